package call.free.international.phone.callfree.module.mine.recharge;

import com.cysabex.nethunter.response.ResponseModel;

import java.util.List;

/**
 * The server's reply to the recharge history request: {"records": [...]}.
 */
public class CreditRecordModel extends ResponseModel {
    public List<CreditRecordItem> records;

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
