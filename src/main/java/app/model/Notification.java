/*
 * Mutable notification record with a title, body, link, time, count, read flag and
 * NotificationType kind. The empty constructor supports filling everything through setters, while
 * the other sets only type and time.
 */
package app.model;

import java.util.Date;

public class Notification {

    private String title;

    private String body;

    private String link;

    private Date time;

    private int count;

    private NotificationType type;

    /**
     * Defaults to false, so a new notification is unread until setRead(true).
     */
    private boolean read;

    public Notification() {

    }

    /**
     * Title, body and link stay null and count stays 0 until setters run.
     */
    public Notification(NotificationType type, Date time) {
        this.type = type;
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public NotificationType getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public boolean isRead() {
        return read;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public enum NotificationType {

        LOADER, MESSAGE, LINK, ATTENTION, OFFER, IMAGE

    }
}
