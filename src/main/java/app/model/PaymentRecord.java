/*
 * Serializable payment record holding a reference, method, amount, currency, position, status and
 * paid flag, all filled through setters.
 */
package app.model;

import java.io.Serializable;

public class PaymentRecord implements Serializable {

    private String reference;

    private String method;

    /**
     * Stored as an int with no scaling in this class, so it has no fractional part and tops out at
     * Integer.MAX_VALUE.
     */
    private int amountCents;

    private String currency;

    private int position;

    /**
     * paid and status are set independently, and nothing here keeps them consistent.
     */
    private boolean paid;

    private String status;

    public String getReference() {
        return reference;
    }

    public int getAmountCents() {
        return amountCents;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMethod() {
        return method;
    }

    public int getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setAmountCents(int amountCents) {
        this.amountCents = amountCents;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
