/*
 * Gives every ad loader the same load path. load wraps the stored QueryInfo and the config's ad
 * string in an AdInfo, builds an AdRequest around it and passes that to the subclass's doLoad.
 * When no QueryInfo was supplied, no request is built and errorHandler receives b_2.g(adConfig)
 * instead.
 */
package app.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.AdInfo;
import com.google.android.gms.ads.query.QueryInfo;

import adapter.AdConfig;
import adapter.AdEventCallback2;
import adapter.AdLoader2;

public abstract class AdLoaderBase implements AdLoader2 {
    protected AdConfig adConfig;
    protected QueryInfo queryInfo;
    protected com.unity3d.scar.adapter.common.d_2 errorHandler;
    protected Context context;

    public AdLoaderBase(Context context, AdConfig adConfig, QueryInfo queryInfo, com.unity3d.scar.adapter.common.d_2 errorHandler) {
        this.context = context;
        this.adConfig = adConfig;
        this.queryInfo = queryInfo;
        this.errorHandler = errorHandler;
    }

    @Override
    public void load(AdEventCallback2 callback) {
        if (queryInfo != null) {
            AdInfo adInfo = new AdInfo(queryInfo, adConfig.getAdString());
            AdRequest adRequest = new AdRequest.Builder()
                    .setAdInfo(adInfo)
                    .build();
            doLoad(callback, adRequest);
        } else {
            errorHandler.handleError(com.unity3d.scar.adapter.common.b_2.g(adConfig));
        }
    }

    /**
     * Reached only from load, and only with a request built from non-null query info.
     * Implementations attach their listener and start the actual load.
     */
    abstract protected void doLoad(AdEventCallback2 callback, AdRequest adRequest);
}
