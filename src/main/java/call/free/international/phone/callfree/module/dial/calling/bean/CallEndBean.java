/*
 * Response model for the end of a call, carrying status, cost, remaining credit and duration.
 * isError always reports false, and no test JSON is built.
 */
package call.free.international.phone.callfree.module.dial.calling.bean;

import com.cysabex.nethunter.response.ResponseModel;

public class CallEndBean extends ResponseModel {

    public String callStatus;        //呼叫状态
    public double cost;                //通话消耗
    public double credit;              //账户余额
    public int duration;             //通话消耗时长

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
