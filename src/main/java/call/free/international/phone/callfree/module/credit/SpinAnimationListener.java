/*
 * Locks the spin arrow while the wheel animates. Once the animation ends, and if the controller
 * still has a context, it schedules a SpinEndTask for the same prize 400 ms later.
 */
package call.free.international.phone.callfree.module.credit;

import android.animation.Animator;
import android.os.Handler;
import android.os.Looper;

class SpinAnimationListener implements Animator.AnimatorListener {
    final LuckWheelController controller;
    final int prizeIndex;

    SpinAnimationListener(LuckWheelController controller, int prizeIndex) {
        this.controller = controller;
        this.prizeIndex = prizeIndex;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Prevents a second spin from starting while this one runs.
        controller.getArrowImage().setClickable(false);

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (controller.getContext() == null)
            return;

        // The 400 ms delay lets the wheel rest visibly before the outcome is handled.
        new Handler(Looper.getMainLooper()).postDelayed(new SpinEndTask(this), 400);

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
