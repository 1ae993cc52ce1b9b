/*
 * Caches phone account labels per PhoneAccountHandle so that PhoneAccountHelper.getLabel is called
 * once per handle until clearCache empties both maps.
 */
package app.calls;

import android.content.Context;
import android.telecom.PhoneAccountHandle;

import java.util.HashMap;
import java.util.Map;

public class PhoneAccountLabelCache {
    private final Context context;
    private final Map labelCache = new HashMap();
    private final Map secondaryCache = new HashMap();

    public PhoneAccountLabelCache(Context context) {
        this.context = context;
    }

    public String getLabel(PhoneAccountHandle ph) {
        // Uses containsKey instead of a null check, so a null label is cached too and is not
        // looked up again.
        if (labelCache.containsKey(ph)) {
            return (String) labelCache.get(ph);
        }
        String label = PhoneAccountHelper.getLabel(this.context, ph);
        labelCache.put(ph, label);
        return label;
    }

    public void clearCache() {
        labelCache.clear();
        secondaryCache.clear();
    }


}
