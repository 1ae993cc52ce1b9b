/*
 * RelativeLayout whose setYFraction shifts it vertically by a fraction of its own height; fraction
 * 0.5 on a 400px-tall view moves it down 200px.
 */
package call.free.international.phone.callfree.module.dial.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DialpadSlidingRelativeLayout extends RelativeLayout {

    public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setYFraction(float fraction) {
        setTranslationY(getHeight() * fraction);
    }
}
