/*
 * Installs a touch listener that turns touches into click and long-click callbacks, with a fresh
 * one-element flag per view shared by the listener and its long-press task.
 */
package call.free.international.phone.callfree.tools;

import android.os.Handler;
import android.view.View;

public abstract class ClickUtils {

    public static void setClickAndLongClick(Handler handler, View view, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, long sus) {
        boolean[] pressedFlag = new boolean[1];
        view.setOnTouchListener(new ClickTouchListener(handler, pressedFlag, clickListener, sus, longClickListener, view));
    }
}
