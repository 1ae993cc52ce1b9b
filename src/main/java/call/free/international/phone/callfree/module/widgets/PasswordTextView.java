/*
 * Keeps its own copy of the content in textContent and shows that same string as its text.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-character input slot: shows the content it is given and hands it back.
 */
public class PasswordTextView extends TextView {

    /**
     * Never null: it starts empty, and a null passed in is stored as an empty string.
     */
    private String textContent = "";

    public PasswordTextView(Context context) {
        super(context);
    }

    public PasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * getTextContent returns what was set here. Text put in with setText directly is not
     * reflected.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent == null ? "" : textContent;
        setText(this.textContent);
    }

    public String getTextContent() {
        return textContent;
    }
}
