/*
 * Supplies ad query signals for a placement. requestSignal builds a default AdRequest and calls
 * QueryInfo.generate. The result goes through GmaQueryInfoCallback, which holds the placement id,
 * and a ScarSignalCallback that combines the caller's callback, this provider's SignalConfig and
 * the listener. Requests without a placement are always routed to the base class's error path.
 */
package scar;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import signal.BaseSignalProvider;
import signal.ScarSignalCallback;
import signal.SignalConfig;
import signal.SignalListener;
import signal.SignalProvider;

public class GmaScarSignalProvider extends BaseSignalProvider implements SignalProvider {

  /**
   * The same config is passed into every ScarSignalCallback this provider creates.
   */
  private SignalConfig signalConfig;

  public GmaScarSignalProvider(SignalConfig signalConfig) {
    super();
    this.signalConfig = signalConfig;
  }

  @Override
  public void requestSignalWithoutPlacement(
      Context context,
      boolean isTaggedForChildDirectedTreatmentSet,
      com.unity3d.scar.adapter.common.a_2 signalQueryCallback,
      SignalListener signalListener) {
    // GMA signals need the placementId
    String message = "GMA v1920 - SCAR signal retrieval required a placementId";
    // Fails at once without calling the ads SDK, handing the message, the callback and the
    // listener to the base class's error handling.
    onSignalError(message, signalQueryCallback, signalListener);
  }

  @Override
  public void requestSignal(
      Context context,
      String placementId,
      boolean isTaggedForChildDirectedTreatmentSet,
      com.unity3d.scar.adapter.common.a_2 queryCallback,
      SignalListener signalListener) {

    // No targeting is set, so the query is built from a default request.
    AdRequest adRequest = new AdRequest.Builder().build();
    QueryInfo.generate(
        context,
        isTaggedForChildDirectedTreatmentSet ? AdFormat.INTERSTITIAL : AdFormat.REWARDED,
        adRequest,
        new GmaQueryInfoCallback(placementId, new ScarSignalCallback(queryCallback, signalConfig, signalListener)));
  }
}
