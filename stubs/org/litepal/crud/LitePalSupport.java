/*
 * Stand-in for LitePal (org.litepal, not served here): the base class of stored models. save()
 * inserts a new row or updates the row the model was read from or last saved to.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LitePalSupport {
    /** The row id, 0 before the model is stored. */
    public transient long baseObjId;

    public boolean save() {
        try {
            SQLiteDatabase db = LitePal.table(getClass());
            // Only this model's own column values are written, with no transaction; LitePal's real
            // save() also stores the models associated with this one and their links, which this
            // stub never does.
            ContentValues values = values();
            if (baseObjId > 0 && db.update(LitePal.tableName(getClass()), values, "id = ?",
                    new String[]{String.valueOf(baseObjId)}) > 0) {
                return true;
            }
            long id = db.insertOrThrow(LitePal.tableName(getClass()), null, values);
            baseObjId = id;
            return id > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates every row that matches the conditions with this model's values, or saves it as a new
     * row when none matches.
     */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            return save();
        }
        try {
            SQLiteDatabase db = LitePal.table(getClass());
            List<Long> ids = new ArrayList<>();
            try (Cursor c = db.query(LitePal.tableName(getClass()), new String[]{"id"},
                    LitePal.whereClause(conditions), LitePal.whereArgs(conditions), null, null, "id")) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            if (ids.isEmpty()) {
                return save();
            }
            ContentValues values = values();
            for (Long id : ids) {
                db.update(LitePal.tableName(getClass()), values, "id = ?", new String[]{String.valueOf(id)});
            }
            baseObjId = ids.get(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private ContentValues values() throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : LitePal.columns(getClass())) {
            Object v = f.get(this);
            String name = f.getName();
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Boolean) {
                values.put(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof Character) {
                values.put(name, v.toString());
            } else if (v instanceof Number && !(v instanceof Double) && !(v instanceof Float)) {
                values.put(name, ((Number) v).longValue());
            } else if (v instanceof Number) {
                values.put(name, ((Number) v).doubleValue());
            } else {
                values.put(name, v.toString());
            }
        }
        return values;
    }

    /** Reads one column of the cursor into a mapped field of the model. */
    public static void read(Cursor c, int index, Field f, Object model) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(index)) {
            if (!t.isPrimitive()) f.set(model, null);
        } else if (t == String.class) {
            f.set(model, c.getString(index));
        } else if (t == long.class || t == Long.class) {
            f.set(model, c.getLong(index));
        } else if (t == int.class || t == Integer.class) {
            f.set(model, c.getInt(index));
        } else if (t == short.class || t == Short.class) {
            f.set(model, c.getShort(index));
        } else if (t == byte.class || t == Byte.class) {
            f.set(model, (byte) c.getInt(index));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(model, c.getInt(index) != 0);
        } else if (t == double.class || t == Double.class) {
            f.set(model, c.getDouble(index));
        } else if (t == float.class || t == Float.class) {
            f.set(model, c.getFloat(index));
        } else if (t == char.class || t == Character.class) {
            String s = c.getString(index);
            f.set(model, s.isEmpty() ? '\0' : s.charAt(0));
        }
    }
}
