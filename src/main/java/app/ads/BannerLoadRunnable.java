/*
 * Reports a banner's state to its listener. run logs the result of an f_2 call for the INVALID and
 * VALID states, even when the view is gone. Then, only if both the listener and the referenced
 * view still exist, it maps the state to callbacks.
 */
package app.ads;

import com.criteo.publisher.CriteoBannerAdListener;
import com.criteo.publisher.CriteoBannerView;
import com.criteo.publisher.CriteoErrorCode;
import com.criteo.publisher.f_2;
import com.criteo.publisher.v_2;

import java.lang.ref.Reference;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Logs the banner state and notifies the banner listener of it.
 */
public class BannerLoadRunnable implements Runnable {
    /**
     * The logger is created per instance from the runtime class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final CriteoBannerAdListener listener;
    /**
     * The view is held through a Reference, so get may return null once it is cleared.
     */
    private final Reference<CriteoBannerView> viewRef;
    private final v_2 state;

    public BannerLoadRunnable(
            CriteoBannerAdListener listener,
            Reference<CriteoBannerView> viewRef,
            v_2 state) {
        this.listener = listener;
        this.viewRef = viewRef;
        this.state = state;
    }

    @Override
    public void run() {
        CriteoBannerView view = viewRef.get();

        // logging
        if (state == v_2.INVALID) {
            logger.log(f_2.a(view));
        } else if (state == v_2.VALID) {
            logger.log(f_2.d(view));
        }

        // notify the listener
        if (listener == null || view == null) {
            // With no listener or no live view, only the logging above takes effect.
            return;
        }

        switch (state) {
            case INVALID:
                listener.onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NO_FILL);
                break;
            case VALID:
                listener.onAdReceived(view);
                break;
            // A click fires two callbacks, in this order: clicked, then left-application.
            case CLICK:
                listener.onAdClicked();
                listener.onAdLeftApplication();
                break;
            // Any other state sends no callback.
            default:
                break;
        }
    }
}
