/*
 * Runs as the delayed long-press task of ClickTouchListener, reading its owner's fields directly.
 */
package call.free.international.phone.callfree.tools;

class LongPressRunnable implements Runnable {

    final ClickTouchListener owner;

    LongPressRunnable(ClickTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ClickTouchListener touch = this.owner;
        if (touch.longPressListener != null) {
            // The flag is set before the callback so the following up event skips the click; the
            // callback's return value is ignored.
            touch.pressedFlag[0] = true;
            touch.longPressListener.onLongClick(touch.targetView);
        }

    }
}
