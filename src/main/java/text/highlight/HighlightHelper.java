/*
 * Marks a keyword inside text with a StyleSpan whose Typeface style value comes from the
 * constructor. highlight trims leading non-letter, non-digit characters from the keyword, finds
 * the first word-start match through WordMatcher and returns a SpannableString, or returns the
 * input unchanged when nothing matches. applyHighlight instead styles an explicit range and also
 * colors it with the app's primary color.
 */
package text.highlight;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import call.free.international.phone.call.R;

public class HighlightHelper {
    private final String logTag = HighlightHelper.class.getSimpleName();
    /**
     * Created once in the constructor and reused by highlight on every call, whereas
     * applyHighlight makes a fresh span each time.
     */
    private CharacterStyle style;
    private int styleType;

    public HighlightHelper(int style) {
        this.styleType = style;
        this.style = this.createStyle();
    }

    private CharacterStyle createStyle() {
        return new StyleSpan(this.styleType);
    }

    public void applyHighlight(Context context, SpannableString target, int start, int end) {
        target.setSpan(this.createStyle(), start, end, 0);
        target.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_color)), start, end, 0);
    }

    public CharSequence highlight(CharSequence target, String keyword) {
        CharSequence ret = target;
        if (keyword != null) {
            int i;
            // Skips leading characters that are neither letters nor digits, so "+SM" becomes "SM".
            // An all-symbol keyword becomes empty, which WordMatcher never matches, so the text
            // comes back unstyled.
            for(i = 0; i < keyword.length() && !Character.isLetterOrDigit(keyword.charAt(i)); ++i) {
                ;
            }

            String item = keyword.substring(i);
            int targetIndex = WordMatcher.indexOfWord(target, item);
            if (targetIndex != -1) {
                SpannableString spannable = new SpannableString(target);
                // The span covers the trimmed keyword's length, starting at the match.
                spannable.setSpan(this.style, targetIndex, targetIndex + item.length(), 0);
                ret = spannable;
            }
        }

        return ret;
    }

    public void setHighlightedText(TextView target, String source, String keyword) {
        target.setText(this.highlight(source, keyword));
    }
}
