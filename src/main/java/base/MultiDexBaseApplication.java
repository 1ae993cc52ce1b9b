package base;

import com.cysabex.localpreferences.components.LocalPrefsApplication;

/**
 * Base of the app's Application: the subclass's isEnabled() decides whether preferences are kept
 * in the local store.
 */
public abstract class MultiDexBaseApplication extends LocalPrefsApplication {

    protected abstract boolean isEnabled();

    @Override
    protected boolean isLocalStorageRequired() {
        return isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
