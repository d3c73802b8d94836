package app.model;

/**
 * Total charge is the sum of the three doubles; counts are not included.
 */
public class ChargeSummary {

    public int voiceCount;

    public int dataCount;

    public double voiceCharge;

    public double dataCharge;

    public int smsCount;

    public double smsCharge;

    public double getTotalCharge() {
        return voiceCharge + dataCharge + smsCharge;
    }
}
