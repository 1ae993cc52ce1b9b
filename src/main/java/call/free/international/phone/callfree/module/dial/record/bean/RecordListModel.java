/*
 * Response model wrapping a list of recordings; isError always reports false and buildTestJson
 * returns null.
 */
package call.free.international.phone.callfree.module.dial.record.bean;

import com.cysabex.nethunter.response.ResponseModel;

import java.util.List;

public class RecordListModel extends ResponseModel{
    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
    public List<RecordInfo> records;
}
