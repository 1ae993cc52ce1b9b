package adconfig;

/**
 * Ad switches as read from remote config (json_control_ad_bg): per place, plus the default and
 * the one for the new-version audience.
 */
public class AdSwitchConfig {
    public boolean convListEnabled;
    public boolean subscribeEnabled;
    public boolean defaultEnabled;
    public boolean newVersionEnabled;
}
