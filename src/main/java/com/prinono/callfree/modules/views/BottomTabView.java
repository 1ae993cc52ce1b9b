/*
 * Shows a bottom-bar tab item with an icon, a title and a red dot marker. Constructors that
 * receive attributes read the icon, title and initial focus. The child views are looked up only in
 * onFinishInflate, so setFocus, setTabTitle and setRedPointVisible need inflation to have finished
 * first. The single-argument constructor reads no attributes.
 */
package com.prinono.callfree.modules.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;

public class BottomTabView extends RelativeLayout {
    private int iconResId;
    private String title;
    private boolean focused;
    private ImageView iconView;
    private TextView titleView;
    private ImageView redPointView;

    public BottomTabView(Context context) {
        super(context);
    }

    /**
     * Attribute indices: 1 is the icon, with fab_ic_dial as the default; 2 is the title; 0 is the
     * initial focus, default false.
     */
    private void parseAttributes(AttributeSet attrs, int defStyle){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.bottom_tab_view, defStyle, 0);

        iconResId = typedArray.getResourceId(1,
                R.drawable.fab_ic_dial);
        title = typedArray.getString(2);
        focused = typedArray.getBoolean(0,false);
        typedArray.recycle();
    }

    /**
     * Applies the stored attributes to the children of the inflated layout, then runs setFocus
     * with the parsed state.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.btm_tab_image);
        redPointView = (ImageView) findViewById(R.id.tab_dial_red_point);
        iconView.setImageDrawable(getResources().getDrawable(iconResId));
        titleView = (TextView) findViewById(R.id.btm_tab_title);
        titleView.setText(title);
        setFocus(focused);
    }

    /**
     * Focus drives the icon's selected state, which a state-list drawable can react to. It also
     * swaps the title between the primary and normal tab colours.
     */
    public void setFocus(boolean f) {
        focused = f;
        iconView.setSelected(focused);
        if (f) {
            titleView.setTextColor(getResources().getColor(R.color.primary_color));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.tab_text_normal_color));
        }
    }

    public void setTabTitle(String title) {
        titleView.setText(title);
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs, 0);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(attrs, defStyleAttr);
    }

    @TargetApi(21)
    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(attrs, defStyleAttr);
    }

    public void setRedPointVisible(boolean show) {
        if (show) {
            redPointView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the dot's space in the layout, so hiding it does not shift
            // neighbouring views.
            redPointView.setVisibility(View.INVISIBLE);
        }
    }
}
