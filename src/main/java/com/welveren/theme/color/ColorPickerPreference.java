/*
 * Preference row that shows the color stored under its key in a small preview panel inside its
 * widget layout.
 */
package com.welveren.theme.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.theme.color.ColorPanelView;

public class ColorPickerPreference extends Preference {
    public static final int DEFAULT_COLOR_VALUE = 0xFFFFFF;

    private ColorPanelView mColorPanelView;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_preview_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mColorPanelView = (ColorPanelView) view.findViewById(R.id.color_panel_preview);
        // A missing value yields 0xFFFFFF, which the dialog treats as no saved color.
        int colorVal =   getSharedPreferences().getInt(getKey(),DEFAULT_COLOR_VALUE);
        mColorPanelView.setColor(colorVal);
    }

    /**
     * The panel is assigned only in onBindView, so this and getColor need a bound view; neither
     * writes to SharedPreferences.
     */
    public void setColor(int color) {
        mColorPanelView.setColor(color);
    }

    public int getColor() {
        return mColorPanelView.getColor();
    }
}
