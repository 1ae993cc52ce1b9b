/*
 * Carries one call price row: prefix code, country and per-minute outgoing and incoming rates.
 */
package call.free.international.phone.callfree.tools.dao.data;

public class CallRateRecord {

    public String code;
    public String country;
    public double outPerMin;
    public double inPerMin;
    
    public CallRateRecord() {
    }

}
