/*
 * Handles the outcome 400 ms after the wheel stops, unless the fragment or its activity is gone or
 * finishing. It re-enables the arrow, then does nothing more if a result was already applied. If
 * the prize was 0 or the server has not answered yet, it shows a dialog, non-cancelable when an ad
 * is ready and cancelable otherwise. If the server answered and an ad is ready, it clears pending
 * handler work and posts one credit refresh.
 */
package call.free.international.phone.callfree.module.credit;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;

import analytics.Analytics;

class SpinEndTask implements Runnable {

    final SpinAnimationListener listener;

    SpinEndTask(SpinAnimationListener listener){
        this.listener = listener;
    }
    @Override
    public void run() {
        if (listener.controller.getFragment() == null
                || listener.controller.getFragment().getActivity() == null
                || listener.controller.getFragment().getActivity().isFinishing())
            return;

        // Re-enabled before the resultShown check so the arrow unlocks on every path past the
        // activity check.
        listener.controller.getArrowImage().setClickable(true);

        if (listener.controller.isResultShown())
            return;

        if (listener.prizeIndex == 0 || !listener.controller.isSpinFinished()) {
            // For a prize still awaiting the server, this marks the result shown so a late handler
            // message does not retarget the stopped wheel.
            if (listener.prizeIndex != 0)
                listener.controller.applyTargetAngle(0, false);

            if (listener.controller.getFragment().isAdReady()) {
                listener.controller.showDialog(listener.controller.getContext()
                        .getResources().getString(R.string.luck_plate_rest_ad_tip), false);
            } else {
                Analytics.logEvent("turn_credit_get_ads_failed");
                listener.controller.showDialog(listener.controller.getContext()
                        .getResources().getString(R.string.luck_plate_rest_no_ad_tip), true);
            }
        } else {
            if (listener.controller.isSpinFinished() && listener.controller.getFragment().isAdReady()) {

                // Drops the handler's pending retry and delayed refresh, since the refresh is
                // posted directly below.
                listener.controller.getHandler().removeCallbacksAndMessages(null);

                EventMessenger.post("messenger_refresh_credit",
                        ValueBox.of(0, "update credit"));
            }
        }
    }
}
