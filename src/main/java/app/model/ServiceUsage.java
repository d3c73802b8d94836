/*
 * Holds usage figures for one service type and converts stored raw numbers into display units
 * according to that type. getConsumed converts the consumed field, and getAllowance converts the
 * used field. getPercentage, getRemaining and getRemainingPercent are built on those two getters,
 * so all of them report display units.
 */
package app.model;

public class ServiceUsage {

    private int allowance;

    private int consumed;

    private String name;

    private String label;

    private String details;

    private int rate;

    private int rank;

    private ServiceType type;

    private int limit;

    private int remaining;

    private String[] tags;

    private int extra;

    private int used;

    private int bonus;

    public ServiceUsage(ServiceType type) {
        this.type = type;
    }

    /**
     * DATA, ADDON and BONUS divide by 1024 and round to the nearest whole number, so 1536 becomes
     * 2. VOICE divides by 60 and rounds down, so 150 becomes 2. CORE and TEXT pass the value
     * through unchanged.
     */
    private int toDisplayUnits(int value) {
        if (getType() == ServiceType.DATA) {
            return Math.round(value / 1024.0f);
        } else if (getType() == ServiceType.ADDON) {
            return Math.round(value / 1024.0f);
        } else if (getType() == ServiceType.BONUS) {
            return Math.round(value / 1024.0f);
        } else if (getType() == ServiceType.VOICE) {
            return (int)Math.floor(value / 60.0f);
        } else {
            return value;
        }
    }

    public int getConsumed() {
        return toDisplayUnits(consumed);
    }

    /**
     * Returns 0 when used is zero, which also avoids dividing by a zero raw value. Otherwise it
     * gives consumed over allowance in display units, times 100: for DATA, consumed 512 and used
     * 2048 give 1 of 2, which is 50.0.
     */
    public float getPercentage() {
        if (used == 0)
            return 0;
        else
        return ((float)getConsumed() / (float)getAllowance()) * 100.0f;
    }

    public String getLabel() {
        return label;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Derived from the used field, not from allowance.
     */
    public int getAllowance() {
        return toDisplayUnits(used);
    }

    public ServiceType getType() {
        return type;
    }

    /**
     * With DATA used 2048 and consumed 512, this gives 2 - 1 = 1. It turns negative when consumed
     * exceeds used.
     */
    public int getRemaining() {
        return getAllowance() - getConsumed();
    }

    /**
     * A percentage of 50.0 gives 50, and a zero used value gives 100.
     */
    public int getRemainingPercent() {
        return Math.round(100.0f - getPercentage());
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setAllowance(int allowance) {
        this.allowance = allowance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public enum ServiceType {
        CORE, VOICE, DATA, TEXT, BONUS, ADDON
    }
}
