/*
 * Response model carrying credit, consistentTimes and currentCredit; isError always returns false
 * and buildTestJson supplies no sample JSON, returning null.
 */
package call.free.international.phone.callfree.module.credit.bean;

import com.cysabex.nethunter.response.ResponseModel;

public class CheckInBean extends ResponseModel {
    public double credit;
    public int consistentTimes;
    public double currentCredit;

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
