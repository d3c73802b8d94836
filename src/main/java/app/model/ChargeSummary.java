/*
 * Holds public count and charge fields per service; getTotalCharge adds only the three charges.
 */
package app.model;

public class ChargeSummary {

    public int dataCount;

    public int smsCount;

    public double dataCharge;

    public double voiceCharge;

    public int voiceCount;

    public double smsCharge;

    public double getTotalCharge() {
        return dataCharge + voiceCharge + smsCharge;
    }
}
