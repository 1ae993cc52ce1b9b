/*
 * Response model for the number-binding request, holding a uid and the bound number; it never
 * reports an error and builds no test JSON.
 */
package call.free.international.phone.callfree.module.user;

import com.cysabex.nethunter.response.ResponseModel;

public class BindBean extends ResponseModel {

    public String uid = "";
    public String bindAreaNumber = "";

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
