/*
 * Holds the remote-configurable choice between the Firebase and server code-sending routes, and a
 * daily send limit for each, as a lazily created singleton. The defaults, Firebase with a limit of
 * 3 on each route, apply until loadRemoteConfig copies values from Firebase Remote Config.
 * canRequestCode reads the per-number count and day that LoginVerifyCodeActivity writes to shared
 * preferences, and resets the count when the stored day is not today.
 */
package call.free.international.phone.callfree.module.login;

import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.AppPrefsProvider;

public class VerifyLimitConfig {
    private long solutionType = VerifyLimitConfig.SOLUTION_FIREBASE;
    
    private long firebaseLimit = 3;
    private long twilioLimit = 3;
    
    private VerifyLimitConfig() {}
    
    
    /**
     * The holder class is only initialised on the first getInstance call, and JVM class
     * initialisation makes that single creation happen once even across threads.
     */
    private static abstract class InstanceHolder {

        private static final VerifyLimitConfig _INSTANCE = new VerifyLimitConfig();

        static VerifyLimitConfig getInstance() {
            return _INSTANCE;
        }
    }
    
    
    public static VerifyLimitConfig getInstance() {
        return InstanceHolder.getInstance();
    }
    
   
    public long getSolutionType() {
        return solutionType;
    }

    /**
     * Any unrecognised solution type falls back to the Firebase limit.
     */
    public long getDailyLimit() {
        if (solutionType == SOLUTION_FIREBASE) {
            return firebaseLimit;
        } else if (solutionType == SOLUTION_TWILIO) {
            return twilioLimit;
        } else {
            return firebaseLimit;
        }
    }
    
    // On a new day the stored count is reset and a request is allowed
    public boolean canRequestCode(String areaCode, String phoneNum) {
        if (solutionType == SOLUTION_FIREBASE) {
            String day = PreferenceHelper.getInstance().getPrefs().getString(LoginVerifyCodeActivity.fbsDayPrefix + areaCode + phoneNum, "");
            boolean differentDay = false;
            // An empty stored day, meaning no send was ever recorded for this number, never
            // matches today, so first use counts as a new day and is allowed.
            if (!day.equals(CommonTools.formatTimestamp(System.currentTimeMillis(),"yyyyMMdd"))) {
                // Only the count is zeroed here; the day key is rewritten by the next successful
                // send.
                PreferenceHelper.getInstance().getPrefs().edit().putInt(LoginVerifyCodeActivity.fbsCountPrefix + areaCode + phoneNum, 0).apply();
                differentDay = true;
            }
            if (!differentDay) {
                int todayCount = PreferenceHelper.getInstance().getPrefs().getInt(LoginVerifyCodeActivity.fbsCountPrefix + areaCode + phoneNum, 0);
                // Blocks once today's count reaches the limit: with a limit of 3, counts 0 to 2
                // pass and 3 returns false.
                if (todayCount > firebaseLimit - 1) {
                    return false;
                }
            } else {
                return true;
            }
        } else if (solutionType == SOLUTION_TWILIO) {
            String day = PreferenceHelper.getInstance().getPrefs().getString(LoginVerifyCodeActivity.twDayPrefix + areaCode + phoneNum, "");
            boolean differentDay = false;
            if (!day.equals(CommonTools.formatTimestamp(System.currentTimeMillis(),"yyyyMMdd"))) {
                PreferenceHelper.getInstance().getPrefs().edit().putInt(LoginVerifyCodeActivity.twCountPrefix + areaCode + phoneNum, 0).apply();
                differentDay = true;
            }
            if (!differentDay) {
                int todayCount = PreferenceHelper.getInstance().getPrefs().getInt(LoginVerifyCodeActivity.twCountPrefix + areaCode + phoneNum, 0);
                if (todayCount > twilioLimit - 1) {
                    return false;
                }
            }
            else {
                return true;
            }
        }
        // Reached when a known route is under its limit on the same day, or for any solution type
        // other than the two known values.
        return true;
    }

    public void loadRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = AppPrefsProvider.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            // The defaults are overwritten only when a remote config instance exists, and all
            // three values are replaced together.
            solutionType = remoteConfig.getLong("long_verification_solution_type");
            firebaseLimit = remoteConfig.getLong("long_firebase_verify_limit");
            twilioLimit = remoteConfig.getLong("long_twilio_verify_limit");
        }
    }


    // Values of the "long_verification_solution_type" remote config
    public static final long SOLUTION_FIREBASE = 0;
    public static final long SOLUTION_TWILIO = 1;

}
