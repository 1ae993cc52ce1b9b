/*
 * Response model of the token request. User keeps its token and credential in memory and passes
 * them, with the application key, to PushDispatcher.
 */
package call.free.international.phone.callfree.module.user;

import com.cysabex.nethunter.response.ResponseModel;

public class TokenBean extends ResponseModel {
    public String token;
    public String credential;
    public String provider;
    public String application_key;

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String buildTestJson() {
        return null;
    }
}
