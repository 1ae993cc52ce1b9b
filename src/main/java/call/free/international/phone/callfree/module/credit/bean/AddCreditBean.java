/*
 * Response model holding a credit number and a todayCredit string; isError always returns false
 * and buildTestJson returns null.
 */
package call.free.international.phone.callfree.module.credit.bean;

import com.cysabex.nethunter.response.ResponseModel;

public class AddCreditBean extends ResponseModel {

    public String todayCredit;
    public double credit;

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
