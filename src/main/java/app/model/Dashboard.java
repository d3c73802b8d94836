package app.model;

import java.util.ArrayList;

/**
 * Public fields with no copying; callers share the same list and usage objects.
 */
public class Dashboard {

    public ServiceUsage addonUsage;

    public ServiceUsage coreUsage;

    public ServiceUsage voiceUsage;

    public ServiceUsage dataUsage;

    public String title;

    public String subtitle;

    public ArrayList<ServiceUsage> usages;

    public String footer;

    public String updated;

}
