package call.free.international.phone.callfree.tools.dao.bean;

import com.cysabex.nethunter.response.ResponseModel;

import java.util.List;

/**
 * Reply of the rate service: the call and SMS rate rows changed since the versions sent, as JSON
 * {"callRateList": [...], "smsRateList": [...]}.
 */
public class CallFreeRate extends ResponseModel {
    public List<CallRate> callRateList;
    public List<MsgRate> smsRateList;

    public List<CallRate> getCallRateList() {
        return callRateList;
    }

    public List<MsgRate> getSmsRateList() {
        return smsRateList;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
