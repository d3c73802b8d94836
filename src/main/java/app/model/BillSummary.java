/*
 * Groups a titled list of Bill objects with a count. The count is set on its own and is not
 * derived from the list, so the two can disagree. getBills returns the stored list reference.
 */
package app.model;

import java.util.List;

public class BillSummary {

    private int count;

    private List<Bill> bills;

    private String title;

    public int getCount() {
        return count;
    }

    public List<Bill> getBills() {
        return bills;
    }

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setBills(List<Bill> bills) {
        this.bills = bills;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
