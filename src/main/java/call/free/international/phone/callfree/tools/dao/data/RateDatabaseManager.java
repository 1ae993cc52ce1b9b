/*
 * Looks up call and SMS prices by phone number in a local SQLite rate database copied from the
 * app's assets on first use, and applies server rate updates to it. The singleton's constructor
 * calls initialize, which copies the file on a background thread when it is missing and then sets
 * the volatile ready flag; until then every lookup returns null and every write returns false.
 * Each find method passes its SQL to a query helper that normalizes the number, opens the
 * database, reads the rows and closes it again. fetchRates sends the stored rate versions to the
 * server and hands the reply to RateUpdateThread, which rewrites rows one by one and then saves
 * the last written versions in shared preferences.
 */
package call.free.international.phone.callfree.tools.dao.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.util.image.PhoneNumberHelper;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.dao.bean.CallFreeRate;
import call.free.international.phone.callfree.tools.dao.bean.CallRate;
import call.free.international.phone.callfree.tools.dao.bean.MsgRate;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.AppPrefs;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateDatabaseManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static RateDatabaseManager instance = null;
    private Context context;
    /**
     * The most recent update thread; handleRate reads it to decide whether a new reply should
     * start another one, and nothing shown here resets it to null.
     */
    private RateUpdateThread updateThread;

    /**
     * Applies one server reply off the caller's thread: call rates first, then SMS rates, each
     * batch on its own database connection.
     */
    class RateUpdateThread extends Thread {
        CallFreeRate rate;

        RateUpdateThread(CallFreeRate rate) {
            this.rate = rate;
        }

        @Override
        public void run() {

            SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
            // Both versions default to 1 when nothing is stored yet, the same defaults fetchRates
            // sends.
            int version = prefs.getInt("call_rate_version", 1);
            int smsVersion = prefs.getInt("msg_new_rate_version", 1);

            List<CallRate> items = rate.getCallRateList();
            List<MsgRate> msgItems = rate.getSmsRateList();
            if(items != null && items.size() > 0) {
                // This may be null when the asset copy failed; writeCallRate then returns false on
                // the first row and the run ends.
                SQLiteDatabase sql = openRateDatabase(context);
                System.currentTimeMillis();
                try {
                    for(int i = 0; i < items.size(); ++i) {
                        CallRate item = items.get(i);
                        if(writeCallRate(sql, item)) {
                            // version ends as the version of the last row written, so the stored
                            // value comes from the list's final item, not from the largest one.
                            version = item.version;
                        } else {
                            // a failed write stops the whole update
                            return;
                        }
                        // Yields between rows so this low-priority thread gives way to other work
                        // during long lists.
                        Thread.yield();
                    }
                } finally {
                    // Runs on the early return as well, so a failed write still closes the
                    // connection.
                    if(sql != null) {
                        sql.close();
                    }
                }

                // Reached only when every call row was written; a failed row leaves the stored
                // version unchanged and also skips the whole SMS part below.
                AppPrefs.getInstance().putInt2("call_rate_version", version);
            }

            if(msgItems != null && msgItems.size() > 0) {
                SQLiteDatabase sql = openRateDatabase(context);
                try {
                    for(int i = 0; i < msgItems.size(); ++i) {
                        MsgRate item = msgItems.get(i);
                        // Rows are matched by description here, not by country code.
                        if(writeMsgRate(sql, item)) {
                            smsVersion = item.version;
                        } else {
                            // Returns without saving smsVersion, so the stored SMS version stays
                            // unchanged.
                            return;
                        }
                        Thread.yield();
                    }
                } finally {
                    if(sql != null) {
                        sql.close();
                    }
                }

                AppPrefs.getInstance().putInt2("msg_new_rate_version", smsVersion);
            }
        }
    }

    /**
     * Lazy creation; the first call also runs the constructor and with it initialize.
     */
    public static RateDatabaseManager getInstance() {
        if(instance == null) {
            instance = new RateDatabaseManager();
        }

        return instance;
    }

    /**
     * Returns 0 when no row matches or the database is not ready yet, so a 0 means either free or
     * unknown.
     */
    public static double getMsgPrice(String number) {
        double price = 0;

        // The number goes through the two PhoneNumberHelper steps before findMsgRate, which picks
        // the longest matching country code and the lowest price within it.
        MsgRateRecord rate = getInstance().findMsgRate(PhoneNumberHelper.replaceZeroPrefixWithPlus(PhoneNumberHelper.stripToDialable(number)));
        if(rate != null) {
            price = rate.price;
        }

        return price;
    }

    /**
     * Uses the application context so the singleton holds no activity; initialize starts here, so
     * the database is prepared as soon as the manager is first used.
     */
    private RateDatabaseManager() {
        this.context = CallFreeApplication.getInstance().getApplicationContext();
        initialize();
    }

    private static final String[] rateDbNames = {
        "rate.db"
    };

    /**
     * volatile so that the value set by initialize's background thread is seen by the query and
     * write threads.
     */
    private volatile boolean ready = false;

    // Opens the rate database, copying it from the assets first if it does not exist yet
    private synchronized SQLiteDatabase openRateDatabase(Context context) {
            // Resolves to a file in the app's private databases directory; whether it exists
            // decides between opening it directly and copying it from the assets.
            File rateFile1 = context.getDatabasePath("rate1.db");
            if(rateFile1.exists()) {
                return SQLiteDatabase.openOrCreateDatabase(rateFile1, null);
            }

            File path = rateFile1.getParentFile();
            // mkdir creates only this last directory level, which is enough when the app's data
            // directory already exists.
            if(!path.exists()) {
                path.mkdir();
            }

            InputStream is = null;
            FileOutputStream fos = null;
            byte[] buffer = new byte[1024];
            try {
                is = context.getAssets().open("rate1.db");
                fos = new FileOutputStream(rateFile1);

                int bytes = 0;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((bytes = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytes);
                }
                fos.flush();

                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(fos);
                closeQuietly(is);
                rateFile1.delete();
                return null;
            }

            // The file now exists, so this second call takes the direct-open branch; it re-enters
            // the same monitor, which Java allows because the lock is reentrant.
            return openRateDatabase(context);
    }

    /**
     * Null-safe close that only prints a failure, so cleanup in an error path cannot throw a
     * second exception.
     */
    private static void closeQuietly(Closeable c) {
        if(c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row of the given SQL as a call rate, or null when not ready, when the
     * number is empty before or after normalizing, when the database cannot be opened, when no row
     * matches or when the query throws.
     */
    private CallRateRecord queryCallRate(String number, String sql) {
        if(ready) {
            if(!TextUtils.isEmpty(number)) {
                // stripSeparators drops formatting characters such as spaces and dashes; the
                // result then goes through removeInternationalPrefix before being bound.
                String queryStr = PhoneNumberUtils.stripSeparators(number);
                if(queryStr != null) {
                    queryStr = PhoneNumberHelper.removeInternationalPrefix(queryStr);
                } else {
                    return null;
                }

                if(TextUtils.isEmpty(queryStr)) {
                    return null;
                }

                // Every lookup opens its own connection and closes it in the finally block, so no
                // connection is kept open between calls.
                SQLiteDatabase sql1 = openRateDatabase(context);
                if (sql1 != null) {
                    CallRateRecord ret = null;
                    Cursor cursor = null;
                    try {
                        // The normalized number is bound to the single ? in the SQL, never pasted
                        // into the query text.
                        cursor = sql1.rawQuery(sql,
                                new String[]{queryStr});
                        // Only the first row is read, so the SQL's ORDER BY decides which match
                        // wins.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            ret = new CallRateRecord();
                            ret.code = cursor.getString(0);
                            ret.country = cursor.getString(1);
                            ret.outPerMin = cursor.getDouble(2);
                            ret.inPerMin = cursor.getDouble(3);
                        }
                    } catch (Exception e) {
                        // An exception is only printed; ret stays null and the caller sees it as
                        // no match.
                        e.printStackTrace();
                    } finally {
                        if(cursor != null) {
                            cursor.close();
                        }

                        sql1.close();
                    }

                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * Same flow and null cases as queryCallRate, but it fills the six SMS columns, read in the
     * order iso, country code, country, description, price, incoming rate.
     */
    private MsgRateRecord queryMsgRate(String number, String sql) {
        if(ready) {
            if(!TextUtils.isEmpty(number)) {
                String queryStr = PhoneNumberUtils.stripSeparators(number);
                if(queryStr != null) {
                    queryStr = PhoneNumberHelper.removeInternationalPrefix(queryStr);
                } else {
                    return null;
                }

                if(TextUtils.isEmpty(queryStr)) {
                    return null;
                }

                SQLiteDatabase sql1 = openRateDatabase(context);
                if (sql1 != null) {
                    MsgRateRecord ret = null;
                    Cursor cursor = null;
                    try {
                        cursor = sql1.rawQuery(sql,
                                new String[]{queryStr});
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            ret = new MsgRateRecord();
                            ret.iso = cursor.getString(0);
                            ret.countryCode = cursor.getString(1);
                            ret.country = cursor.getString(2);
                            ret.description = cursor.getString(3);
                            ret.price = cursor.getDouble(4);
                            ret.inSmsPerMsg = cursor.getDouble(5);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(cursor != null) {
                            cursor.close();
                        }

                        sql1.close();
                    }

                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * Returns every leading row that shares the first row's country code, or null in the same
     * cases as queryCallRate, including when no row matches.
     */
    private ArrayList queryMsgRates(String number, String sql) {
        if(ready) {
            if(!TextUtils.isEmpty(number)) {
                String queryStr = PhoneNumberUtils.stripSeparators(number);
                if(queryStr != null) {
                    queryStr = PhoneNumberHelper.removeInternationalPrefix(queryStr);
                } else {
                    return null;
                }

                if(TextUtils.isEmpty(queryStr)) {
                    return null;
                }

                SQLiteDatabase sql1 = openRateDatabase(context);
                if (sql1 != null) {
                    ArrayList ret = null;
                    Cursor cursor = null;
                    try {
                        cursor = sql1.rawQuery(sql,
                                new String[]{queryStr});
                        if (cursor != null && cursor.getCount() > 0) {
                            // The list exists only when at least one row matched, so an empty
                            // result comes back as null, not as an empty list.
                            ret = new ArrayList();

                            String code = null;
                            // The cursor starts before the first row, so moveToNext reads the
                            // first row too.
                            while(cursor.moveToNext()) {
                                MsgRateRecord record = new MsgRateRecord();
                                record.iso = cursor.getString(0);
                                record.countryCode = cursor.getString(1);
                                record.country = cursor.getString(2);
                                record.description = cursor.getString(3);
                                record.price = cursor.getDouble(4);
                                record.inSmsPerMsg = cursor.getDouble(5);

                                // The first row's code becomes the reference; with the DESC order
                                // in findMsgRates that is the longest matching code.
                                if(code == null) {
                                    code = record.countryCode;
                                }

                                // When the first row's code is an empty string, code stays empty
                                // and every following row is kept.
                                if(TextUtils.isEmpty(code)) {
                                    ret.add(record);
                                } else if(code.equals(record.countryCode)) {
                                    ret.add(record);
                                } else {
                                    // different country code
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(cursor != null) {
                            cursor.close();
                        }

                        sql1.close();
                    }

                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * With the file already present the database is usable at once; otherwise the copy runs on a
     * new thread and lookups return null until it finishes.
     */
    public void initialize() {
        File rateFile1 = context.getDatabasePath("rate1.db");
        if(!rateFile1.exists()) {
            new Thread() {
                @Override
                public void run() {
                    synchronized (this) {
                        SQLiteDatabase sql1 = openRateDatabase(context);
                        if (sql1 != null) {
                            sql1.close();

                            // Set only after a successful open, so a failed copy leaves ready
                            // false and every lookup and write keeps returning null or false.
                            ready = true;
                        }
                    }
                }
            }.start();
        } else {
            ready = true;
        }
    }

    /**
     * Returns true when nothing is written because of a null rate. An exception, a null
     * database or not ready returns false.
     */
    private boolean writeCallRate(SQLiteDatabase sql, CallRate rate) {
        // Locks the manager, the same monitor that openRateDatabase uses, so a row write cannot
        // overlap an asset copy or another write.
        synchronized (this) {
            if(!ready || sql == null) {
                return false;
            }
            // By this point ready and sql are known to be set, so only a null rate skips the write
            // and still returns true.
            if(ready && rate != null && sql !=  null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("outvoicepermin", rate.outPerMin);
                    values.put("invoicepermin", rate.inPerMin);

                    // An update, never an insert: a country code with no existing row changes
                    // nothing and still counts as written.
                    sql.update("tb_call_rate",
                            values,
                            "code = ? ",
                            new String[] { rate.countryCode });
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Same rules as writeCallRate, but it sets price and incoming per-message rate on rows whose
     * description matches, and a null rate is likewise skipped with true.
     */
    private boolean writeMsgRate(SQLiteDatabase sql, MsgRate rate) {
        synchronized (this) {
            if(!ready || sql == null) {
                return false;
            }
            if(ready && rate != null && sql !=  null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("price", rate.price);
                    values.put("insmspermsg", rate.insmsper);

                    sql.update("tb_msg_rate",
                            values,
                            "description = ? ",
                            new String[] { rate.description });
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The stored code must be a prefix of the number, and DESC puts the longest prefix first: for
     * 12125551234, codes 1212 and 1 both match and 1212 wins.
     */
    public CallRateRecord findCallRate(String number) {
        String sql = "select code,country,outvoicepermin,invoicepermin from tb_call_rate where ? like code||'%' order by code DESC";
        return queryCallRate(number, sql);
    }

    /**
     * Inverted match: codes that start with the number, cheapest outgoing rate first; for 44,
     * codes 44 and 447 both qualify.
     */
    public CallRateRecord findCheapestCallRate(String number) {
        String sql = "select code,country,outvoicepermin,invoicepermin from tb_call_rate where code like ?||'%' order by outvoicepermin ASC";
        return queryCallRate(number, sql);
    }

    /**
     * Longest matching country code first, then the lowest price within that code.
     */
    public MsgRateRecord findMsgRate(String number) {
        String sql = "select iso,cntycode,country,description,price,insmspermsg from tb_msg_rate where ? like cntycode||'%' order by cntycode DESC, price ASC";
        return queryMsgRate(number, sql);
    }

    /**
     * Like findCheapestCallRate, but over SMS prices: country codes starting with the number,
     * cheapest first.
     */
    public MsgRateRecord findCheapestMsgRate(String number) {
        String sql = "select iso,cntycode,country,description,price,insmspermsg from tb_msg_rate where cntycode like ?||'%' order by price ASC";
        return queryMsgRate(number, sql);
    }

    /**
     * No price order here, so the rows of the winning code come back in whatever order SQLite
     * returns them.
     */
    public ArrayList findMsgRates(String number) {
        String sql = "select iso,cntycode,country,description,price,insmspermsg from tb_msg_rate where ? like cntycode||'%' order by cntycode DESC";
        return queryMsgRates(number, sql);
    }

    /**
     * Does nothing when no user is logged in; otherwise it sends the request, and the reply is
     * handled on the callback.
     */
    public void fetchRates() {
        if(!User.getInstance().isLoggedIn()) {
            return;
        }

        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        // Sends the versions held now; the update thread stores newer ones only after its rows are
        // written.
        int version = prefs.getInt("call_rate_version", 1);
        int smsVersion = prefs.getInt("msg_new_rate_version", 1);

        final ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(User.getInstance().getUid()).url("https://service.example/getCallFee.php")
            .checkParam("call_version", String.valueOf(version))
            .checkParam("new_msg_version", String.valueOf(smsVersion))
            .checkFingerprint();
        // The callback is given CallFreeRate.class, and onSuccess casts its result to that type.
        NetHunter.getInstance().execute(builder, new DataCallback(CallFreeRate.class) {
            // A null reply is ignored. The first reply always starts a thread; later replies start
            // a new one only when both call lists are non-null and their sizes differ, and are
            // dropped otherwise.
            public void handleRate(CallFreeRate rate) {
                if (rate != null) {
                    if (updateThread == null) {
                        updateThread = new RateUpdateThread(rate);
                        updateThread.setPriority(Thread.MIN_PRIORITY);
                        updateThread.start();
                    } else if (rate.getCallRateList() != null
                        && updateThread.rate.getCallRateList() != null
                        && rate.getCallRateList().size() != updateThread.rate.getCallRateList().size()) {
                        // The previous thread is not stopped, so two update threads can run at
                        // once; their row writes are serialized by the manager's lock.
                        updateThread = new RateUpdateThread(rate);
                        updateThread.setPriority(Thread.MIN_PRIORITY);
                        updateThread.start();
                    }
                }
            }

            @Override
            public void onSuccess(Object obj) {
                handleRate((CallFreeRate) obj);
            }

            @Override
            public void onError(int code, String msg) {
                // Errors are only logged; nothing retries, so the rates stay as they were until
                // fetchRates is called again.
                LogUtils.logWarning("->CallRateDataManager", "onError@412 --> " + code + " " + msg);
            }

            @Override
            public void onLoading(String msg) {

            }
        });
    }
}
