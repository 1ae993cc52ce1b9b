/*
 * Produces ad query signals for a placement by asking the Google Mobile Ads SDK to generate a
 * QueryInfo. The result reaches the SignalListener through a QueryInfoCallbackAdapter wrapped
 * around a ScarSignalCallback built with the stored config.
 */
package scar.signal;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import signals.BaseSignalProvider;
import signals.ScarSignalCallback;
import signals.SignalConfig;
import signals.SignalListener;
import signals.SignalProvider;

public class ScarSignalGenerator extends BaseSignalProvider implements SignalProvider {
    private SignalConfig config;

    public ScarSignalGenerator(SignalConfig signalConfig) {
        super();
        config = signalConfig;
    }

    @Override
    public void getSignal(final Context context, final boolean isInterstitial,
                  final com.unity3d.scar.adapter.common.a_2 mediationAdapter, final SignalListener signalListener) {
        // Without a placement id no signal is generated, and the request ends at reportError with
        // this message.
        final String errorMessage = "GMA v1950 - SCAR signal retrieval required a placementId";
        reportError(errorMessage, mediationAdapter, signalListener);
    }

    @Override
    public void getSignalForPlacement(final Context context, final String placementId, final boolean isInterstitial,
                  final com.unity3d.scar.adapter.common.a_2 mediationAdapter, final SignalListener signalListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Interstitial requests use the interstitial format and all other requests use the
        // rewarded format. The result arrives later on the callback, not as a return value.
        QueryInfo.generate(context, isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED, adRequest,
                new QueryInfoCallbackAdapter(placementId, new ScarSignalCallback(mediationAdapter, config, signalListener)));
    }

}
