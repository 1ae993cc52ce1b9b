/*
 * Carries one SMS price row: iso, country code, country, description, price and incoming
 * per-message rate.
 */
package call.free.international.phone.callfree.tools.dao.data;

public class MsgRateRecord {

    public String iso;
    public String countryCode;
    public String country;
    public String description;
    public double price;
    public double inSmsPerMsg;

    public MsgRateRecord() {
    }
}
