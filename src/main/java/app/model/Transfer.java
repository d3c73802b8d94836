/*
 * Transfer entry typed by TransferType, with a date, a sequence number, sender and recipient Offer
 * objects and an optional Request response. Its identity rests on the sequence number alone.
 */
package app.model;

import java.util.Date;

public class Transfer {

    private Request response;

    private int sequence;

    private Date date;

    private Offer sender;

    private Offer recipient;

    private TransferType type;

    public Transfer() {

    }

    /**
     * Sets only type and date, so sequence stays 0.
     */
    public Transfer(TransferType type, Date date) {
        this.type = type;

        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public int getSequence() {
        return sequence;
    }

    public Offer getSender() {
        return sender;
    }

    public Offer getRecipient() {
        return recipient;
    }

    public Request getResponse() {
        return response;
    }

    /**
     * Two entries are equal exactly when their sequences match. Entries that share a sequence but
     * differ in type or parties therefore count as one in sets and in List.contains and indexOf,
     * and every entry never given a sequence shares 0.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Transfer && ((Transfer) o).getSequence() == getSequence();
    }

    @Override
    public int hashCode() {
        return getSequence();
    }

    public TransferType getType() {
        return type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setSender(Offer sender) {
        this.sender = sender;
    }

    public void setRecipient(Offer recipient) {
        this.recipient = recipient;
    }

    public void setResponse(Request response) {
        this.response = response;
    }

    public void setType(TransferType type) {
        this.type = type;
    }

    public enum TransferType {
        LOADER, INCOMING_REQUEST, OUTGOING_REQUEST,
        INCOMING_TRANSFER, OUTGOING_TRANSFER, INCOMING_RESPONSE, OUTGOING_RESPONSE
    }
}
