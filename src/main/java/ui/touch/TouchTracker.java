package ui.touch;

import android.graphics.Point;

/**
 * Remembers where the screen was last pressed, so a call started from that press can pass the
 * point on to the call screen. (0, 0) means no press has been recorded.
 */
public final class TouchTracker {
    private static final TouchTracker INSTANCE = new TouchTracker();

    private final Point lastTouchPoint = new Point();

    private TouchTracker() {
    }

    public static TouchTracker getInstance() {
        return INSTANCE;
    }

    public void recordTouch(int x, int y) {
        lastTouchPoint.set(x, y);
    }

    public Point getLastTouchPoint() {
        return lastTouchPoint;
    }
}
