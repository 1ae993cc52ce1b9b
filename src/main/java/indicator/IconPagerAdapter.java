package indicator;

/**
 * A pager adapter whose tabs show an icon resource of this app.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);
}
