/*
 * Response model that carries a credit amount; it never reports an error and builds no test JSON.
 */
package call.free.international.phone.callfree.module.message.data.bean;

import com.cysabex.nethunter.response.ResponseModel;

public class SmsResultModel extends ResponseModel {
    public double credit ;

    @Override
    public String buildTestJson() {
        return null;
    }

    @Override
    public boolean isError() {
        return false;
    }
}
