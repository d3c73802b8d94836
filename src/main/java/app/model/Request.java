/*
 * Mutable request holding a ResponseStatus, code, description, amount and requested amount.
 */
package app.model;

public class Request {

    public enum ResponseStatus {
        NONE, ACCEPTED, REJECTED
    }

    /**
     * Stays null until setStatus runs; NONE is not assigned by default.
     */
    private ResponseStatus status;

    private String code;

    private double amount;

    private double requestedAmount;

    private String description;

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public double getRequestedAmount() {
        return requestedAmount;
    }

    /**
     * Returns amount with no rounding step, so it always equals getAmount.
     */
    public double getRoundedAmount() {
        return amount;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setRequestedAmount(double requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
