/*
 * Public-field container for per-service ServiceUsage entries, a usage list and display texts.
 */
package app.model;

import java.util.ArrayList;

public class Dashboard {

    public ServiceUsage bonusUsage;

    public ServiceUsage voiceUsage;

    public ServiceUsage dataUsage;

    public ServiceUsage textUsage;

    public String title;

    public String dataText;

    public ArrayList<ServiceUsage> usages;

    public String smsText;

    public String voiceText;

}
