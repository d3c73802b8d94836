/*
 * Maps each backend user field onto one inherited Offer setter, so code that reads an Offer sees
 * the user's values: id goes to slot, balance to score, unread count to ratio, and the text fields
 * to the matching text setters. It adds no state of its own.
 */
package app.model;

import java.util.Date;

/**
 * The user as parsed from backend JSON. Every value goes into the Offer field its getters read, so
 * a wallet from parseUser and one updated by the socket share one balance, id and unread count.
 */
public class User extends Offer {

    public void setId(int id) {
        setSlot(id);
    }

    public void setName(String name) {
        setTitle(name);
    }

    public void setUsername(String username) {
        setSubtitle(username);
    }

    public void setMobile(String mobile) {
        setKind(mobile);
    }

    public void setEmail(String email) {
        setDetail(email);
    }

    public void setLocation(String location) {
        setValidity(location);
    }

    public void setAvatar(String avatar) {
        setShortName(avatar);
    }

    public void setPidImage(String pidImage) {
        setPrice(pidImage);
    }

    public void setPid(String pid) {
        setCode(pid);
    }

    public void setGender(String gender) {
        setBrand(gender);
    }

    public void setBirthday(Date birthday) {
        setExpiry(birthday);
    }

    /**
     * The balance is stored as score; ModelParserTest shows a later setScore changing the balance
     * the wallet reports.
     */
    public void setRbBalance(double rbBalance) {
        setScore(rbBalance);
    }

    public void setUnreadNotificationsCount(int unreadNotificationsCount) {
        setRatio(unreadNotificationsCount);
    }
}
