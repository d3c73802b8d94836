/*
 * Mutable plan record with a name, description, integer price and validity, code, recurring flag
 * and rank. Rank has only a setter.
 */
package app.model;

public class Plan {

    private String name;

    private String description;

    /**
     * price and validity are ints with no unit conversion or range check in this class.
     */
    private int price;

    private int validity;

    private String code;

    private boolean recurring;

    private int rank;

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public String getCode() {
        return code;
    }

    public int getValidity() {
        return validity;
    }

    public String getName() {
        return name;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public void setName(String name) {
        this.name = name;
    }
}
