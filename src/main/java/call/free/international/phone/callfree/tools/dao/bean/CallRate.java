package call.free.international.phone.callfree.tools.dao.bean;

/**
 * One call rate row: the per-minute prices of a country code, from the rate list of that version.
 */
public class CallRate {
    public int version;
    public String countryCode;
    public double outPerMin;
    public double inPerMin;
}
