/*
 * Bridges the ads SDK's query-info generation callback to a SignalCallback. Failures are forwarded
 * as they are, and a success passes on the stored placement id together with the query string and
 * the QueryInfo object.
 */
package scar.signal;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import signals.SignalCallback;

public class QueryInfoCallbackAdapter extends QueryInfoGenerationCallback {
    private SignalCallback callback;
    private String placementId;

    public QueryInfoCallbackAdapter(String placementId, SignalCallback signalCallback) {
        this.placementId = placementId;
        this.callback = signalCallback;
    }

    @Override
    public void onFailure(String error) {
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        callback.onSuccess(placementId, queryInfo.getQuery(), queryInfo);
    }
}
