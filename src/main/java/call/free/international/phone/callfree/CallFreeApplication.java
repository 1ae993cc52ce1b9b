/*
 * Sets up the process as the Android Application at launch. attachBaseContext records the
 * singleton and installs MultiDex, then onCreate hands off to onCreateImpl. That method gives
 * WebView a per-process data directory and, only in the main process or when the process name is
 * unknown, publishes the application context to GlobalProperties, configures Settings2,
 * initializes billing, runs the base onCreate and finally starts the ad SDK. Other code reads
 * state through getInstance, getSettings, getCountryCode and getTelephonyManager; getSettings
 * returns null in secondary processes.
 */
package call.free.international.phone.callfree;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.Logger2;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkManager;
import com.evroria.billing.Billing;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import base.MultiDexBaseApplication;

import billing.BillingConfig;

import voip.GlobalProperties;
import voip.Settings2;

public class CallFreeApplication extends MultiDexBaseApplication {
	public static long startTime;
	public static String appName;
	private static CallFreeApplication instance = null;
	private Settings2 settings;
	private long launchMillis = 0;
	
	private TelephonyManager telephonyManager;
	
	public static synchronized CallFreeApplication getInstance() {
		return instance;
	}

	private void initBilling() {
  	  // Registers two subscription ids and one one-time product id, using this Application as the
  	  // context.
  	  BillingConfig config = new BillingConfig.Builder()
              .addSubscriptions("subscription_callfree_1200","subscription_callfree_4200")
              .addInAppProduct("iap_callfree_1000")
              .build();
  	  Billing.INSTANCE.init(this, config);
    }

    private void initAds() {
        // 设置默认广告平台
        OxAdSdkManager.getInstance().setDefaultMediationPlatform(0);
        // 初始化SDK
        OxAdSdkManager.getInstance().initialize(this, new OnSdkInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // SDK初始化完成后的回调
            }
        });
        
        // Each ad SDK tracking event is forwarded under the same name and data to both the
        // analytics and the tracking helpers.
        OxAdSdkManager.getInstance().setAdEventCallback(new AdEventCallback() {
            @Override
            public void onTrackEvent(String eventName, Bundle logData) {
                // 埋点
                analytics.Analytics.logEvent(CallFreeApplication.this,eventName,logData);
                tracking.Analytics.trackEvent(eventName,logData);
            }
        });
    }
	
	@Override
	protected boolean isEnabled() {
	    return true;
	}

	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // Assigned before onCreate runs, so getInstance returns this object to any code called
	    // during startup; it is null until Android attaches the context.
	    instance = this;
		MultiDex.install(this);
	}
	
	public static void onCreateImpl(CallFreeApplication app) {
	    app.initWebView2();
		String processName = CommonTools.getProcessName(app, android.os.Process.myPid());
		// only the main process continues the initialization
		if (TextUtils.isEmpty(processName) || processName.equals(app.getPackageName())) { 
	    	GlobalProperties.values.put("context", app.getApplicationContext());
	    	GlobalProperties.values.put("sharedContext", app.getApplicationContext());
	    	app.settings = Settings2.getInstance();
	    	app.settings.setDebug(false);
			app.initBilling();
	    	// The base onCreate runs only after billing is set up and before ads start; in
	    	// secondary processes it is never called.
	    	app.superOnCreate();
			app.initAds();
	    }
	}

	private void initWebView2() {
	    try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = CommonTools.getProcessName(this, android.os.Process.myPid());
                // From Android 9, processes that use WebView need separate data directories, so
                // only non-main processes get their name plus "_web" as a suffix; a null name
                // yields "null_web".
                if (!getPackageName().equals(processName)) {
                    //给不同进程的 webview 目录添加后缀
                    WebView.setDataDirectorySuffix(processName + "_web");
                }
            }
        } catch (Exception e) {
	        // Failures are logged and swallowed so that application startup continues.
	        e.printStackTrace();
	        Logger2.logMessage("initWebView()  exception : " + e.toString());
	    }
    } 

    @Override
    public void onCreate() {
	    Logger.d("SafeDK|SafeDK: App> Lcall/free/international/phone/callfree/CallFreeApplication;->onCreate()V");
	    DexBridge.appClassOnCreateBefore(this);
		onCreateImpl(this);
	}

	public Settings2 getSettings() {
		return settings;
	}

	public String getCountryCode() {
		TelephonyManager tm = getTelephonyManager();;
		// Example: SIM ISO "gb" gives "GB", while a missing telephony service or an empty ISO
		// falls back to "US".
		String cc = tm!=null?tm.getSimCountryIso():"";
		if(TextUtils.isEmpty(cc)){
			cc = "us";
		}
		return cc.toUpperCase();
	}

	public long getLaunchMillis() {
		return launchMillis;
	}
	
	public TelephonyManager getTelephonyManager() {
		// Fetched on first call and cached; if the service lookup returns null, the next call
		// tries again.
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	private void superOnCreate() {
		// Lets onCreateImpl call the base onCreate at a chosen point, because this class overrides
		// onCreate.
		super.onCreate();
	}
}
