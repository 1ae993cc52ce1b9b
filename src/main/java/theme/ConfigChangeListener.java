package theme;

import android.content.res.Configuration;

/**
 * A keyboard panel told of a configuration change by the view that holds it.
 */
public interface ConfigChangeListener {
    void onConfigChanged(Configuration newConfig);
}
