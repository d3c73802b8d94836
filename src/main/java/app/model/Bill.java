/*
 * Serializable bill record whose getFormattedDate reparses the raw timestamp into date-only text.
 * The other fields are stored and returned unchanged.
 */
package app.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Bill implements Serializable {

    private String billNumber;

    private String type;

    private String dueDate;

    private int count;

    /**
     * Read only by getFormattedDate; there is no plain getter.
     */
    private String rawDate;

    private String status;

    /**
     * Parses rawDate as a date-time with a numeric zone offset, such as a "+0500" suffix, and then
     * formats it as year-month-day in the JVM's default time zone. As a result, near midnight the
     * day can differ from the one written in rawDate. On a ParseException it prints the stack
     * trace and returns the empty string. Both formatters are local, so concurrent calls share no
     * SimpleDateFormat state.
     */
    public String getFormattedDate() {
        DateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        DateFormat output = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        String str = "";
        try {
            date = input.parse(rawDate);
            str = output.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public String getStatus() {
        return status;
    }

    public void setRawDate(String rawDate) {
        this.rawDate = rawDate;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
