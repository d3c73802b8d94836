/*
 * Serializable holder for one account's values, filled through setters and read through getters.
 * Plan name, limit, rank and the active flag have setters but no getters in this class. Usage,
 * quota and daysLeft are plain ints with no checks, so nothing here ties usage to quota or keeps
 * any of them non-negative.
 */
package app.model;

import java.io.Serializable;

public class AccountInfo implements Serializable {

    private String accountNumber;

    private String planName;

    /**
     * Kept as a double, so amounts are binary fractions and sums of balances may not be exact to
     * the cent.
     */
    private double balance;

    private int usage;

    private int quota;

    private int limit;

    /**
     * Kept as the text it was given; no parsing or format check happens here.
     */
    private String expiryDate;

    private int rank;

    private String title;

    private String description;

    private int daysLeft;

    private boolean active;

    public String getDescription() {
        return description;
    }

    public int getQuota() {
        return quota;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public int getUsage() {
        return usage;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public double getBalance() {
        return balance;
    }

    public String getTitle() {
        return title;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }
}
