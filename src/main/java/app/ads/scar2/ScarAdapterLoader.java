/*
 * Loads interstitial and rewarded ads for a placement, each with the query info that the
 * SignalConfig field holds for that placement id, and passes the loading step to k_2.a as a
 * Runnable. The constructor gives the same SignalConfig to the ScarSignalGenerator it stores in a,
 * so that generator and both load methods share one object. When a load reports onAdLoaded, its
 * loader is put into b under the placement id; a load that never reports success adds nothing.
 */
package app.ads.scar2;

import android.content.Context;

import app.ads.admob.InterstitialAdLoader;
import app.ads.admob.RewardedAdLoader;
import app.ads.base.AdConfig;
import app.ads.base.AdEventCallback2;
import app.ads.signal.SignalConfig;
import scar.signal.ScarSignalGenerator;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.k_2;

public class ScarAdapterLoader extends j_2 implements f_2 {

    private SignalConfig queryInfoGenerator = new SignalConfig();

    public ScarAdapterLoader(d_2 scarAdapter) {
        super(scarAdapter);
        a = new ScarSignalGenerator(queryInfoGenerator);
    }

    @Override
    public void d(Context context, final AdConfig config, final g_2 scarInterstitialAdHandler) {
        // Query info is read when d is called, not when the Runnable runs, and is cast to
        // QueryInfo; an object of another type makes the cast throw ClassCastException.
        final InterstitialAdLoader adLoader = new InterstitialAdLoader(context,
                (QueryInfo) queryInfoGenerator.getQueryInfo(config.getPlacementId()), config, d, scarInterstitialAdHandler);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                adLoader.load(new AdEventCallback2() {
                    @Override
                    public void onAdLoaded() {
                        // Only a load that calls onAdLoaded is recorded; ScarAdapterLoader.this
                        // reaches the inherited b from inside the nested anonymous classes.
                        ScarAdapterLoader.this.b.put(config.getPlacementId(), adLoader);
                    }
                });
            }
        });
    }

    @Override
    public void e(Context context, final AdConfig config, final h_2 scarRewardedAdHandler) {
        // Same flow as d, but builds a RewardedAdLoader with the rewarded handler.
        final RewardedAdLoader adLoader = new RewardedAdLoader(context,
                (QueryInfo) queryInfoGenerator.getQueryInfo(config.getPlacementId()), config, d, scarRewardedAdHandler);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                adLoader.load(new AdEventCallback2() {
                    @Override
                    public void onAdLoaded() {
                        ScarAdapterLoader.this.b.put(config.getPlacementId(), adLoader);
                    }
                });
            }
        });
    }

}
