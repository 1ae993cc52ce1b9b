/*
 * Loads two kinds of SCAR ads, PrimaryScarAd through d and SecondaryScarAd through e, each built
 * from the QueryInfo that the shared SignalConfig holds for the ad's id. The same SignalConfig
 * instance is handed to the SignalCollector set up in the constructor, so both use one store. Each
 * load runs inside a Runnable passed to k_2.a, and a loader is put into b under its config id only
 * after it reports onAdLoaded.
 */
package scar.query;

import android.content.Context;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.k_2;

import scarmodel.AdConfig;

import scarmodel.AdEventCallback2;

import scarsignal.SignalConfig;

import scarad.PrimaryScarAd;
import scarad.SecondaryScarAd;

import scarcollector.SignalCollector;

public class QueryAdLoader extends j_2 implements f_2{
    /**
     * Shared between the collector built in the constructor and the lookups by config id in d and
     * e.
     */
    private SignalConfig decoder = new SignalConfig();

    public QueryAdLoader(d_2 handler) {
        super(handler);
        a =  new SignalCollector(decoder);
    }

    @Override
    public void d(Context context, final AdConfig config, g_2 callback) {
        // The QueryInfo stored for this ad id is cast and passed along with the config, the
        // inherited d and the caller's callback.
        final PrimaryScarAd loader =
                new PrimaryScarAd(
                        context,
                        (QueryInfo) decoder.get(config.getId()),
                        config,
                        d,
                        callback);
        k_2.a(
                new Runnable() {
                    @Override
                    public void run() {
                        loader.load(
                                new AdEventCallback2() {
                                    @Override
                                    public void onAdLoaded() {
                                        // The loader is stored only on success, so a loader that
                                        // never reports loaded is not kept in b.
                                        b.put(config.getId(), loader);
                                    }
                                });
                    }
                });
    }

    @Override
    public void e(Context context, final AdConfig config, h_2 callback) {
        // Follows the same steps as d, but for SecondaryScarAd with an h_2 callback.
        final SecondaryScarAd loader =
                new SecondaryScarAd(
                        context,
                        (QueryInfo) decoder.get(config.getId()),
                        config,
                        d,
                        callback);
        k_2.a(
                new Runnable() {
                    @Override
                    public void run() {
                        loader.load(
                                new AdEventCallback2() {
                                    @Override
                                    public void onAdLoaded() {
                                        b.put(config.getId(), loader);
                                    }
                                });
                    }
                });
    }
}
