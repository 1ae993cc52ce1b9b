/*
 * Receives two flags from the caller: whether the top and whether the bottom of a scrolling area
 * is reached.
 */
package app.ui.scroll;

public interface ScrollStateListener {
    void onScrollStateChanged(boolean topVisible, boolean bottomVisible);
}
