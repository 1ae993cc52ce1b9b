/*
 * Account response model that User also keeps in memory as the current account. User stores most
 * of its fields in preferences, but the access token, its stamp and the credential are kept only
 * in memory. isError always returns false.
 */
package call.free.international.phone.callfree.module.user;

import com.cysabex.nethunter.response.ResponseModel;

public class CommonUser extends ResponseModel {

    public double credit = 0d;
    public boolean isNewUser = false;
    public boolean checkInEnable;
    public int consistentTimes = 0;
    public String inviteCode = "";
    public String UID = "";
    public String bindAreaNumber = "";
    public String region = "";
    @Deprecated
    public String firebaseId = "";

    public String accessToken = "";
    public long accessTokenStamp = 0L;
    public String credential = "";

    public SubscriberItem subscriberItem = null;

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
