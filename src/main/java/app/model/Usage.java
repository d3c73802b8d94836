/*
 * Serializable usage record with integer max, used, total, rank and level, plus text fields for
 * unit, start, end and period. Only the text fields have getters here, and the numbers have only
 * setters. Nothing here relates used to max or total.
 */
package app.model;

import java.io.Serializable;

public class Usage implements Serializable {

    private int max;

    private int used;

    private int rank;

    private String unit;

    private String start;

    private String end;

    private int total;

    private String period;

    private int level;

    public String getStart() {
        return start;
    }

    public String getPeriod() {
        return period;
    }

    public String getEnd() {
        return end;
    }

    public String getUnit() {
        return unit;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
