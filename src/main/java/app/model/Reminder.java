/*
 * Reminder record that can carry an Offer; its equality and hash rest on priority alone.
 */
package app.model;

import java.util.Date;

public class Reminder {

    private String code;

    private String title;

    private String description;

    private Date dueDate;

    /**
     * scheduledAt and description have setters but no getters in this class.
     */
    private Date scheduledAt;

    private int priority;

    private Offer offer;

    public Reminder() {

    }

    /**
     * Sets only the code and due date, so priority stays 0 and every reminder built this way is
     * equal to the others until setPriority runs.
     */
    public Reminder(String code, Date date) {
        this.code = code;

        this.dueDate = date;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public Offer getOffer() {
        return offer;
    }

    /**
     * Two reminders with different codes, titles or dates but both at priority 2 are equal, so a
     * HashSet keeps one of them. Changing priority after a reminder is in a hash collection leaves
     * it in the wrong bucket.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Reminder && ((Reminder) o).getPriority() == getPriority();
    }

    @Override
    public int hashCode() {
        return getPriority();
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }
}
