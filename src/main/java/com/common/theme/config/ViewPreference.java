/*
 * Applies theme-named settings to a View. The constructor reads six string keys from the
 * ViewPreference styleable, and updateView looks each key up in the named theme through
 * ThemeCompatUtil. Visibility is settled first, and a hidden view ends the update. After that, the
 * existing background may be tinted, and a new background is built either from normal and pressed
 * colors or, if no normal color key applies, from normal and pressed drawables. getDrawable joins
 * a normal and a pressed drawable into a StateListDrawable, and the boolean setters turn single
 * steps off.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import call.free.international.phone.call.R;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.utils.ViewUtils;

public class ViewPreference extends MessagePreference{

	private static final String TAG = "ViewPreference";
	
	/**
	 * Theme keys read from XML attributes. Each is null when its attribute is absent, and
	 * updateView then skips the matching step.
	 */
	private String mImageBgColor;
	private String mNormalBG;
	private String mPressedBG;
	private String mNormalColor;
	private String mPressedColor;
	private String mShown;
	
	/**
	 * Per-step switches checked in updateView. All start true and change only through the boolean
	 * setters.
	 */
	private boolean mRefreshImageBgColor = true;
	private boolean mRefreshNormalBG = true;
	private boolean mRefreshPressedBG = true;
	private boolean mRefreshNormalColor = true;
	private boolean mRefreshPressedColor = true;
	private boolean mRefreshShown = true;

	public ViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read by index into the styleable array, and the array is recycled
		// straight after, so it must not be read later.
		TypedArray ta = context.obtainStyledAttributes(attrs, com.prinono.callfree.R.styleable.ViewPreference, 0, 0);

        mImageBgColor =  ta.getString(0);
        mNormalBG =  ta.getString(1);        
        mPressedBG =  ta.getString(3);        
        mNormalColor =  ta.getString(2);        
        mPressedColor =  ta.getString(4);        
        mShown =  ta.getString(5);
        
        ta.recycle();
	}
	
	/**
	 * ColorStateList uses the first state set the view matches, so order decides the result. A
	 * pressed, enabled view gets pressedneColorColor. An enabled view that is not pressed gets
	 * enabledFocusedColor when focused and enabledColor otherwise. The empty last set matches any
	 * state, so defaultColor is the fallback.
	 */
	public ColorStateList getButtonColor(int pressedneColorColor,int enabledFocusedColor, int enabledColor, int focusedColor, int windowFocusedColor, int defaultColor)
	{
		int[] colors = new int[6];
		colors[0] = pressedneColorColor;
		colors[1] = enabledFocusedColor;
		colors[2] = enabledColor;
		colors[3] = focusedColor;
		colors[4] = windowFocusedColor;
		colors[5] = defaultColor;
		int[][] states = new int[6][];
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
		states[2] = new int[] { android.R.attr.state_enabled };
		states[3] = new int[] { android.R.attr.state_focused };
		states[4] = new int[] { android.R.attr.state_window_focused };
		states[5] = new int[0];
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Returns null when there is no normal drawable, and normal alone when pressed is null, so
	 * callers must handle null. Otherwise each pressed entry is placed before the unpressed entry
	 * with the same states, because StateListDrawable uses the first match. The final empty set
	 * makes normal the fallback for any state not listed.
	 */
	public Drawable getDrawable(Drawable normal, Drawable pressed)
	{
		if (normal != null) {
			if (pressed == null) {
				return normal;
			}
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] { android.R.attr.state_single, android.R.attr.state_pressed }, pressed);
			stateListDrawable.addState(new int[] { android.R.attr.state_single }, normal);
			stateListDrawable.addState(new int[] { android.R.attr.state_active, android.R.attr.state_pressed }, pressed);
			stateListDrawable.addState(new int[] { android.R.attr.state_active }, normal);
			stateListDrawable.addState(new int[] { android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_pressed }, pressed);
			stateListDrawable.addState(new int[] { android.R.attr.state_checkable, android.R.attr.state_pressed }, pressed);
			stateListDrawable.addState(new int[] { android.R.attr.state_checkable, android.R.attr.state_checked }, normal);
			stateListDrawable.addState(new int[] { android.R.attr.state_checkable }, normal);
			// A view in state_empty shows the no_drawable resource instead of either drawable.
			stateListDrawable.addState(new int[] { android.R.attr.state_empty }, this.mContext.getResources().getDrawable(R.drawable.no_drawable));
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
			stateListDrawable.addState(new int[0], normal);
			return stateListDrawable;
		}
		return null;
	}

	public String getImageBGColor() {
		return mImageBgColor;
	}
	
	public String getNormalBG() {
		return mNormalBG;
	}
	
	public String getNormalColor() {
		return mNormalColor;
	}

	public String getPressedBG() {
		return mPressedBG;
	}

	public String getPressedColor() {
		return mPressedColor;
	}

	public String getShown() {
		return mShown;
	}

	/**
	 * These setters take a flag that turns the matching refresh step in updateView on or off; they
	 * do not change the key.
	 */
	public void setImageBGColor(boolean refreshImageBgColor) {
		mRefreshImageBgColor = refreshImageBgColor;
	}
	
	public void setNormalBG(boolean refreshNormalBG) {
		mRefreshNormalBG = refreshNormalBG;
	}
	
	public void setNormalColor(boolean refreshNormalColor) {
		mRefreshNormalColor = refreshNormalColor;
	}

	public void setPressedBG(boolean refreshPressedBG) {
		mRefreshPressedBG = refreshPressedBG;
	}
	
	public void setPressedColor(boolean refreshPressedColor) {
		mRefreshPressedColor = refreshPressedColor;		
	}

	public void setShown(boolean refreshShown) {
		mRefreshShown = refreshShown;		
	}
	
	/**
	 * Returns false when the argument is not a View, or when the theme hides it, in which case no
	 * background is touched. Otherwise it returns true, even if no step ran.
	 */
	@Override
	public boolean updateView(Object view, String themeName) {
		if (view instanceof View) {
			View vw = (View) view;	
			if(mRefreshShown && getShown() != null){
				// The shown key is read from the theme as a boolean. False sets the view GONE and
				// ends the update early.
				if(ThemeCompatUtil.getBoolean(mContext, themeName, getShown())){
					vw.setVisibility(View.VISIBLE);
				} else{
					vw.setVisibility(View.GONE);
					return false;
				}
			}
			// Tints the existing background in place; a view without one is skipped. SRC_IN
			// keeps the drawable's shape and replaces its color.
			if (mRefreshImageBgColor && !TextUtils.isEmpty(getImageBGColor()) && vw.getBackground() != null) {
				int color = ThemeCompatUtil.getColor(mContext, themeName, getImageBGColor());
				vw.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			// The color path wins: when a normal color key is set and enabled, the drawable keys
			// are ignored.
			if (mRefreshNormalColor && getNormalColor() != null) {
				ColorDrawable normal = new ColorDrawable();
				int nc = ThemeCompatUtil.getColor(mContext, themeName, getNormalColor());
				// A resolved color of 0 is not applied, so the ColorDrawable keeps its initial
				// color. The pressed color has no such check.
				if(nc != 0)
					normal.setColor(nc);
				ColorDrawable pressed = null;
			    if(mRefreshPressedColor && getPressedColor() != null){
		            pressed = new ColorDrawable();
		            pressed.setColor(ThemeCompatUtil.getColor(mContext, themeName, getPressedColor()));
			    }
	            ViewUtils.setBackground(vw, getDrawable(normal, pressed));
			} else if (mRefreshNormalBG && getNormalBG() != null){
				Drawable normal = ThemeCompatUtil.getDrawable(mContext, themeName, getNormalBG());
				// With pressed drawables turned off, pressed is null and getDrawable returns
				// normal alone. A null normal drawable makes bgd null, and the current background
				// is kept.
				Drawable pressed = mRefreshPressedBG ? ThemeCompatUtil.getDrawable(mContext, themeName, getPressedBG()) : null;
				Drawable bgd = getDrawable(normal, pressed);
				if(bgd!=null){
    				ViewUtils.setBackground(vw, bgd);
				}
			}
			return true;
		} else {
			return false;
		}		
	}
}
