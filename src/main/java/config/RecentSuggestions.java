/*
 * Keeps one process-wide instance, created when the nested Holder class is first used, and lazily
 * builds a SearchRecentSuggestions for the suggestions authority on the first request.
 */
package config;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Provides access to recent search suggestions.
 */
public class RecentSuggestions {

    private SearchRecentSuggestions suggestions;

    /**
     * Gets the shared RecentSuggestions instance.
     */
    public static RecentSuggestions getInstance() {
        return Holder.get();
    }

    /**
     * Gets the SearchRecentSuggestions object (lazy loading).
     */
    public SearchRecentSuggestions getSuggestions(Context context) {
        // This check is not synchronized. The context passed on the first call is the one kept,
        // and contexts passed later are ignored.
        if (suggestions == null) {
            // These mode flags must equal the ones the matching SearchRecentSuggestionsProvider
            // passes to setupSuggestions, or saved entries will not line up with its columns.
            suggestions = new SearchRecentSuggestions(context, "com.prinono.callfree.sms_suggestions",
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
                            | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
        }
        return suggestions;
    }

    private RecentSuggestions() {
        // Prevent external instantiated.
    }

    private static abstract class Holder {
        /**
         * The JVM initializes Holder, and so INSTANCE, only on the first call to get, and class
         * initialization is thread-safe, so no locking is needed.
         */
        private static final RecentSuggestions INSTANCE = new RecentSuggestions();

        static RecentSuggestions get() {
            return INSTANCE;
        }
    }
}
