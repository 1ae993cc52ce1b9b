/*
 * Builds the compose screen under Robolectric, opens its emoji panel, taps the first emoji of the
 * first non-empty emoji grid and checks that the editor holds just that emoji. It then opens the
 * quick-response list, taps its first row and checks that the reply is added after the emoji.
 * emojiGrid searches the keyboard container depth first. Each panel switch is followed by half a
 * second of main-looper time, so posted work runs before the panel is read.
 */
package call.free.international.phone.callfree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The compose screen's own keyboard puts what is picked on it into the message editor. */
@RunWith(AppRunner.class)
public class ComposeKeyboardTest {

    /** The first emoji grid that has emojis (the recents page before it starts empty). */
    static GridView emojiGrid(View view) {
        // The count check lets the search pass over an empty grid and keep looking in later
        // siblings and subtrees.
        if (view instanceof GridView && view.getId() == R.id.emoji_gridview && ((GridView) view).getCount() > 0) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are visited in layout order and a null from a subtree means "keep looking",
            // so the first non-empty grid in that order wins. The search returns null only when
            // none exists, which assertNotNull then reports.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = emojiGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedEmojiAndQuickReplyGoIntoTheEditor() {
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createComposeIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        TextView editor = compose.findViewById(R.id.embedded_text_editor);
        View keyboard = compose.findViewById(R.id.attachment_view_container);

        compose.findViewById(R.id.emoji_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        GridView grid = emojiGrid(keyboard);
        assertNotNull(grid);
        // The cell is built fresh from the adapter, with no recycled view, so the test does not
        // depend on which grid children have been laid out yet.
        View cell = grid.getAdapter().getView(0, null, grid);
        String emoji = ((TextView) cell.findViewById(R.id.icon)).getText().toString();
        cell.performClick();
        assertEquals(emoji, editor.getText().toString());

        compose.findViewById(R.id.quickresponse_btn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView responses = keyboard.findViewById(R.id.response_list);
        responses.getAdapter().getView(0, null, responses).performClick();
        String reply = compose.getResources().getStringArray(R.array.default_quick_response)[0];
        // The expected text is the emoji followed by the reply: a picked quick response is added
        // to what the editor already holds and does not replace it.
        assertEquals(emoji + reply, editor.getText().toString());
    }
}
