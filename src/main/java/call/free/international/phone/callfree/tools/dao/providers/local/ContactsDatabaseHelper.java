package call.free.international.phone.callfree.tools.dao.providers.local;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one open helper of the app's local database (the call log of LocalDbProvider), shared by
 * the readers outside the provider such as the dialpad search.
 */
public final class ContactsDatabaseHelper {
    private static SQLiteOpenHelper instance;

    private ContactsDatabaseHelper() {
    }

    public static synchronized SQLiteOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDbProvider.DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
}
