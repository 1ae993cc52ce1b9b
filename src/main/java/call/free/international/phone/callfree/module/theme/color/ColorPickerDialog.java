/*
 * Shows a color chooser dialog in which the chosen color can come from a picker view, a grid of
 * tagged preset swatches or a typed hex field. Whichever source changes, the code pushes the color
 * into the other two and into the "new" panel, while the "old" panel keeps the starting color.
 * Changes are then forwarded once to the optional listener. The shared flag mSettingText is raised
 * around programmatic text updates so the text watcher does not report the same change twice.
 */
package call.free.international.phone.callfree.module.theme.color;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import call.free.international.phone.call.R;

public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {
	private ColorPickerView mColorPicker;

	private ColorPanelView mOldColor;
	private ColorPanelView mNewColor;

	private EditText mColorText;
	private ColorPickerView.OnColorChangedListener mListener;
    private OnColorViewClickListener mOnColorViewClickListener;
    private boolean mSettingText;

	public ColorPickerDialog(Context context, int initialColor) {
		this(context, initialColor, null);
        init(initialColor);
    }

	public ColorPickerDialog(Context context,
			int initialColor, ColorPickerView.OnColorChangedListener listener) {
		super(context);
		this.mListener = listener;
        mOnColorViewClickListener = new OnColorViewClickListener();
		init(initialColor);
	}

    /**
     * Forces a 32-bit RGBA window format before the layout is inflated and filled in.
     */
    private void init(int initialColor) {
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setUp(initialColor);
    }

    private void setUp(int initialColor) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_color_picker, null);

        setView(layout);

        // Rows 3 and 4 are read only when row2 exists and are then assumed present, while row1 is
        // always expected in the layout.
        LinearLayout row = (LinearLayout) layout.findViewById(R.id.row2);
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                ColorPanelView view = ((ColorPanelView) row.getChildAt(i));
                // Each swatch's tag must be a string Color.parseColor accepts, such as "#FF0000";
                // any other tag makes inflation throw.
                view.setColor(Color.parseColor((String) view.getTag()));
                view.setOnClickListener(mOnColorViewClickListener);
            }
            row = (LinearLayout) layout.findViewById(R.id.row3);
            for (int i = 0; i < row.getChildCount(); i++) {
                ColorPanelView view = ((ColorPanelView) row.getChildAt(i));
                view.setColor(Color.parseColor((String) view.getTag()));
                view.setOnClickListener(mOnColorViewClickListener);
            }
            row = (LinearLayout) layout.findViewById(R.id.row4);
            for (int i = 0; i < row.getChildCount(); i++) {
                ColorPanelView view = ((ColorPanelView) row.getChildAt(i));
                view.setColor(Color.parseColor((String) view.getTag()));
                view.setOnClickListener(mOnColorViewClickListener);
            }
        }
        row = (LinearLayout) layout.findViewById(R.id.row1);
        for (int i = 0; i < row.getChildCount(); i++) {
            ColorPanelView view = ((ColorPanelView) row.getChildAt(i));
            view.setColor(Color.parseColor((String) view.getTag()));
            view.setOnClickListener(mOnColorViewClickListener);
        }
        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mOldColor = (ColorPanelView) layout.findViewById(R.id.color_panel_old);
		mOldColor.setColor(initialColor);

		mNewColor = (ColorPanelView) layout.findViewById(R.id.color_panel_new);
		mNewColor.setColor(initialColor);

		mColorText = (EditText) layout.findViewById(R.id.hex);
		mColorText.setText(colorToHexString(initialColor));

		// Typing updates the picker and the new panel live; incomplete or invalid text throws
		// inside parseColor and is swallowed, so the last valid color stays until the text parses.
		mColorText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					String color = s.toString();
                    // The field holds hex without '#', so "FF64CC6F" becomes "#FF64CC6F" before
                    // parsing.
                    color = "#" + color;
                    int c = Color.parseColor(color);
                    mColorPicker.setColor(c);
					mNewColor.setColor(c);
					// When the text was set by this class, the caller notifies the listener
					// itself, so this path stays silent.
					if (mListener != null && !mSettingText)
						mListener.onColorChanged(c);
				} catch (Exception e) { e.printStackTrace(); }
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) { }
		});

		// No color saved yet: start the picker from the default color
		if (initialColor == 0xFFFFFF) {
            mColorPicker.setColor(0xFE64CC6F, true);
        }
        else {
            mColorPicker.setColor(initialColor, true);
		}
		mColorPicker.setOnColorChangedListener(this);
	}

	/**
	 * Called by the picker view; it updates the panel and hex text, then notifies the listener
	 * exactly once.
	 */
	public void onColorChanged(int color) {
		mNewColor.setColor(color);
        // Setting the text also fires the TextWatcher above; mSettingText keeps it from notifying
        // the listener a second time.
        mSettingText = true;
        mColorText.setText(colorToHexString(color));
        mSettingText = false;

		if (mListener != null) {
			mListener.onColorChanged(color);
		}
	}

	public void setAlphaSliderVisible(boolean visible) {
		mColorPicker.setAlphaSliderVisible(visible);
        // The label is overwritten on every call, whether the slider is shown or hidden.
        mColorPicker.setAlphaSliderText("Transparency");
	}

	/**
	 * Reflects the last color from the picker, a swatch or valid typed text.
	 */
	public int getColor() {
		return mNewColor.getColor();
	}

	private String colorToHexString(int color) {
		// Produces eight uppercase digits with alpha first and no '#', e.g. 0xFF000000 gives
		// "FF000000".
		return String.format("%08X", (0xFFFFFFFF & color));
	}

    /**
     * Applies a preset swatch's tagged color to the picker, panel and text, then notifies the
     * listener directly.
     */
    private class OnColorViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int color = Color.parseColor((String) view.getTag());

            mColorPicker.setColor(color);
            mNewColor.setColor(color);
            mSettingText = true;
            mColorText.setText(colorToHexString(color));
            mSettingText = false;

            if (mListener != null) {
                mListener.onColorChanged(color);
            }

        }
    }
}
