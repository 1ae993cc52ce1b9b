/*
 * Response model holding a list of number strings; it never reports an error and returns no test
 * JSON.
 */
package call.free.international.phone.callfree.module.realization.billing.bean;

import com.cysabex.nethunter.response.ResponseModel;

import java.util.List;

public class NumbersBean extends ResponseModel {
    public List<String> numbers;

    @Override
    public boolean isError() {

        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
