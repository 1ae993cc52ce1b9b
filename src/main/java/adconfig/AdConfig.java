package adconfig;

/**
 * One ad slot as read from remote config (e.g. json_conv_list_ad_config): the unit id, the ad
 * type and the placement name.
 */
public class AdConfig {
    public String unitId;
    public int adType;
    public String placement;
}
