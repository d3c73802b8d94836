/*
 * Mutable record of offer fields, plus a second set of getters that return the same fields under
 * other names. Every field is written only by its setter and read either directly or through these
 * aliases. As a result, one setter can change what several getters return.
 */
package app.model;

import java.util.Date;

public class Offer {

    private String code;

    private String shortName;

    private String kind;

    private String title;

    private String subtitle;

    private String detail;

    private String brand;

    private String validity;

    /**
     * Has a setter but neither a getter of its own nor an alias, so this class gives no way to
     * read it back.
     */
    private String price;

    private Date expiry;

    private int ratio;

    private int slot;

    private double score;

    public String getShortName() {
        return shortName;
    }

    public Date getExpiry() {
        return expiry;
    }

    public String getDetail() {
        return detail;
    }

    public String getBrand() {
        return brand;
    }

    public int getSlot() {
        return slot;
    }

    public String getCode() {
        return code;
    }

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getValidity() {
        return validity;
    }

    public double getScore() {
        return score;
    }

    public int getRatio() {
        return ratio;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // The user's values under the names callers read them by (User and ContactManager fill them).
    public int getUserId() { return slot; }
    /**
     * getName and getFullName both return title, so setTitle changes both. Likewise, the three URL
     * getters and getLabel all read shortName.
     */
    public String getName() { return title; }
    public String getFullName() { return title; }
    public String getUsername() { return subtitle; }
    public String getAvatarUrl() { return shortName; }
    public String getImageUrl() { return shortName; }
    public String getPhotoUrl() { return shortName; }
    public String getLabel() { return shortName; }
    /**
     * Four getters return kind, so setKind changes them all along with getKind.
     */
    public String getMobile() { return kind; }
    public String getNumber() { return kind; }
    public String getDetails() { return kind; }
    public String getDisplayText() { return kind; }
    /**
     * getBalance exposes score as a double, and getUnreadCount exposes ratio as an int.
     */
    public double getBalance() { return score; }
    public int getUnreadCount() { return ratio; }
    /**
     * Returns the same Date reference that setExpiry stored, so changing that Date object changes
     * both getExpiry and this getter.
     */
    public Date getBirthday() { return expiry; }
    public String getEmail() { return detail; }
    public String getLocation() { return validity; }
    /**
     * These read code and brand, which getCode and getBrand also return.
     */
    public String getIdNumber() { return code; }
    public String getGender() { return brand; }
}
