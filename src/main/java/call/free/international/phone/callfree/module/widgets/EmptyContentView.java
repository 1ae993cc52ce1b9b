/*
 * Builds its three children in code and stacks them in a centred vertical column: image,
 * description, then action text. The setters fill these children in. The view registers itself as
 * the action text's click listener and passes each click on to one optional listener.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a list shows while it has no rows: an image, a description and an optional action button.
 * The action button stays hidden until setActionLabel gives it a text; a click on it goes to the
 * listener.
 */
public class EmptyContentView extends LinearLayout implements View.OnClickListener {

    public interface EmptyContentActionListener {
        void onEmptyActionClick();
    }

    private ImageView imageView;
    private TextView descriptionView;
    private TextView actionView;
    private EmptyContentActionListener listener;

    /**
     * Passes null attributes, so no XML values apply.
     */
    public EmptyContentView(Context context) {
        this(context, null);
    }

    public EmptyContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16dp converted to pixels, for example 48 at density 3. The action text uses half of it
        // vertically.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextColor(0xFF757575);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setPadding(padding, padding, padding, padding);
        addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        actionView = new TextView(context);
        actionView.setGravity(Gravity.CENTER);
        actionView.setTextColor(0xFF1E88E5);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionView.setPadding(padding, padding / 2, padding, padding / 2);
        actionView.setClickable(true);
        actionView.setOnClickListener(this);
        // GONE takes no space in the column, so the empty state shows only the image and
        // description until a label is set.
        actionView.setVisibility(GONE);
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setDescription(int resId) {
        descriptionView.setText(resId);
    }

    /**
     * Setting a label is also what makes the action visible.
     */
    public void setActionLabel(int resId) {
        actionView.setText(resId);
        actionView.setVisibility(VISIBLE);
    }

    /**
     * Returned so callers can restyle or change the action text directly.
     */
    public TextView getActionView() {
        return actionView;
    }

    public void setActionClickedListener(EmptyContentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Registered only on actionView, so every click here comes from the action text. Without a
     * listener the click is ignored.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onEmptyActionClick();
        }
    }
}
