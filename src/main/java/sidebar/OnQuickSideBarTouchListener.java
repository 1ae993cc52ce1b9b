package sidebar;

/**
 * Touches on a QuickSideBarView: the letter under the finger (its index and y in the bar) and
 * whether the bar is being touched.
 */
public interface OnQuickSideBarTouchListener {
    void onLetterChanged(String letter, int position, float y);

    void onLetterTouching(boolean touching);
}
