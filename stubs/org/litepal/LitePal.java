/*
 * Stand-in for LitePal (org.litepal, not served here): a small ORM over SQLite with only the calls
 * the app makes. Each LitePalSupport subclass is one table, named after the class, created (or given
 * its missing columns) on first use; fields of plain types are its columns, and "id" is the row id.
 * Conditions are SQL with "?" placeholders followed by their values.
 */
package org.litepal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LitePal {
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<String> readyTables = new HashSet<>();

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        if (helper == null) {
            // Here the file name and version are fixed and both callbacks are empty, so tables
            // come only from table() on first use; real LitePal takes the database name, version
            // and mapped classes from its litepal.xml configuration and upgrades the schema when
            // that version rises.
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = table(modelClass);
        return db.delete(tableName(modelClass), whereClause(conditions), whereArgs(conditions));
    }

    /** The table of a model class. */
    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /** The mapped fields of a model class: non-static, non-transient fields of plain types. */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Column column = f.getAnnotation(Column.class);
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || sqlType(f.getType()) == null
                        || (column != null && column.ignore()) || f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class) return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
                || type == byte.class || type == Byte.class) return "INTEGER";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        // Fields of a type with no column type here, such as java.util.Date or byte[], are left
        // unmapped, whereas real LitePal stores both.
        return null;
    }

    /** The database, with the model's table created and given any missing column. */
    public static synchronized SQLiteDatabase table(Class<?> modelClass) {
        SQLiteDatabase db = getDatabase();
        String table = tableName(modelClass);
        if (readyTables.contains(table)) {
            return db;
        }
        List<Field> fields = columns(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            sql.append(", ").append(columnDef(f));
        }
        db.execSQL(sql.append(")").toString());
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : fields) {
            if (!existing.contains(f.getName().toLowerCase(Locale.ROOT))) {
                // SQLite cannot add a UNIQUE column to an existing table; the column comes without it.
                Column column = f.getAnnotation(Column.class);
                String def = f.getName() + " " + sqlType(f.getType());
                if (column != null && !column.defaultValue().isEmpty()) {
                    def += " DEFAULT " + DatabaseUtils.sqlEscapeString(column.defaultValue());
                }
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + def);
            }
        }
        readyTables.add(table);
        return db;
    }

    private static String columnDef(Field f) {
        StringBuilder def = new StringBuilder(f.getName()).append(' ').append(sqlType(f.getType()));
        Column column = f.getAnnotation(Column.class);
        if (column != null) {
            if (column.unique()) def.append(" UNIQUE");
            if (!column.nullable()) def.append(" NOT NULL");
            if (!column.defaultValue().isEmpty()) def.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
        }
        return def.toString();
    }

    public static String whereClause(String... conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] whereArgs(String... conditions) {
        return conditions == null || conditions.length <= 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
