package app.data;

import android.database.Cursor;

/**
 * Helper class to read values from a Cursor by column name.
 */
public abstract class CursorHelper {

    /**
     * Any lookup failure, including an unknown column name, becomes -1, so callers test the sign
     * instead of catching an exception.
     */
    private static int columnIndexOf(Cursor cursor, String name) {
        try {
            return cursor.getColumnIndexOrThrow(name);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 根据字段的名称，获取到相应的int值类型
     *
     * @param cursor ：游标
     * @param name   ：字段名称
     * @return ：字段的值，字段不存在时返回-1
     */
    public static int getIntColumn(Cursor cursor, String name) {
        int columnIndex = columnIndexOf(cursor, name);
        if (columnIndex >= 0) {
            return cursor.getInt(columnIndex);
        }

        // A stored -1 and a missing column both come back as -1.
        return -1;
    }

    /**
     * 根据字段的名称，获取到相应的long值类型
     *
     * @param cursor ：游标
     * @param name   ：字段名称
     * @return ：字段的值，字段不存在时返回-1
     */
    public static long getLongColumn(Cursor cursor, String name) {
        int columnIndex = columnIndexOf(cursor, name);
        if (columnIndex >= 0) {
            return cursor.getLong(columnIndex);
        }

        return -1L;
    }

    /**
     * 根据字段的名称，获取到相应的String值类型
     *
     * @param cursor ：游标
     * @param name   ：字段名称
     * @return ：字段的值，字段不存在时返回null
     */
    public static String getStringColumn(Cursor cursor, String name) {
        int columnIndex = columnIndexOf(cursor, name);
        if (columnIndex >= 0) {
            return cursor.getString(columnIndex);
        }

        return null;
    }

}
