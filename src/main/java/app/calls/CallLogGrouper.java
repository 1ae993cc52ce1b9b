/*
 * Walks a call-log cursor in its given order and groups consecutive rows whose numbers match,
 * driving a GroupingListener as it goes. groupCalls sends onGroupingStart once, onRowGrouped for
 * every row with a day section, and onGroupMarked for each run of two or more rows. numbersMatch
 * decides whether neighbouring rows belong together. URI-style numbers are compared by user part
 * and case-insensitive domain, and other numbers by PhoneNumberUtils.compare. The day section is
 * derived by dayRelation through a static Time that all instances reuse.
 */
package app.calls;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.format.Time;

import utils.CallTimeUtils;
import utils.PhoneNumberChecker;

public class CallLogGrouper {
    /**
     * Reused for every day computation instead of allocating a Time per row.
     */
    private static final Time sharedTime = new Time();
    private final GroupingListener listener;

    public interface GroupingListener {
        void onGroupMarked(int position, int groupSize, boolean large);

        void onGroupingStart();

        void onRowGrouped(long rowId, int section);
    }

    public CallLogGrouper(GroupingListener groupingListener) {
        this.listener = groupingListener;
    }

    private void markGroup(int position, int size) {
        this.listener.onGroupMarked(position, size, false);
    }

    /**
     * Collapses CallTimeUtils.dayDifference into three sections: 0 stays 0, 1 stays 1, and any
     * other difference becomes 2.
     */
    private int dayRelation(long callTime, long now) {
        int relation = CallTimeUtils.dayDifference(sharedTime, callTime, now);
        if (relation == 0) {
            return 0;
        }
        return relation == 1 ? 1 : 2;
    }

    /**
     * Only adjacent rows can join a group, so the cursor's order decides the groups. An empty
     * cursor produces no listener calls at all.
     */
    public void groupCalls(Cursor cursor) {
        int count = cursor.getCount();
        if (count != 0) {
            this.listener.onGroupingStart();
            long currentTimeMillis = System.currentTimeMillis();
            cursor.moveToFirst();
            String lastNumber = cursor.getString(cursor.getColumnIndex("number"));
            // The call type is read but not used for grouping.
            cursor.getInt(cursor.getColumnIndex("type"));
            long lastDate = cursor.getLong(cursor.getColumnIndex("date"));
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            // A run's section is computed once, from its first row. Later rows that join the run
            // report that same section even if their own date falls on another day.
            int lastSection = dayRelation(lastDate, currentTimeMillis);
            this.listener.onRowGrouped(rowId, lastSection);
            int lastGroupSize = 1;
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                cursor.getInt(cursor.getColumnIndex("type"));
                boolean match = numbersMatch(lastNumber, number);
                long rowIdX = cursor.getLong(cursor.getColumnIndex("_id"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                if (match) {
                    lastGroupSize++;
                } else {
                    int section = dayRelation(date, currentTimeMillis);
                    if (lastGroupSize > 1) {
                        // The cursor now sits on the first row of the new run, so the finished run
                        // started lastGroupSize rows earlier. For numbers A,A,A,B,B at positions
                        // 0–4, reaching position 3 gives markGroup(0, 3), and the end check below
                        // gives markGroup(5 - 2, 2) = markGroup(3, 2).
                        markGroup(cursor.getPosition() - lastGroupSize, lastGroupSize);
                    }
                    lastNumber = number;
                    lastGroupSize = 1;
                    lastSection = section;
                }
                this.listener.onRowGrouped(rowIdX, lastSection);
            }
            if (lastGroupSize > 1) {
                markGroup(count - lastGroupSize, lastGroupSize);
            }
        }
    }

    boolean equalsIgnoreDomain(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        int indexOf = first.indexOf(64);
        String left = "";
        String firstDomain = indexOf != -1 ? first.substring(indexOf) : left;
        if (indexOf != -1) {
            first = first.substring(0, indexOf);
        }
        int secondIndex = second.indexOf(64);
        if (secondIndex != -1) {
            left = second.substring(secondIndex);
        }
        if (secondIndex != -1) {
            second = second.substring(0, secondIndex);
        }
        return first.equals(second) && firstDomain.equalsIgnoreCase(left);
    }

    /**
     * If either side looks like a URI number, both are compared by the '@' split rather than by
     * phone-number rules.
     */
    boolean numbersMatch(String firstNumber, String secondNumber) {
        if (PhoneNumberChecker.isUriNumber(firstNumber) || PhoneNumberChecker.isUriNumber(secondNumber)) {
            return equalsIgnoreDomain(firstNumber, secondNumber);
        }
        return PhoneNumberUtils.compare(firstNumber, secondNumber);
    }
}
