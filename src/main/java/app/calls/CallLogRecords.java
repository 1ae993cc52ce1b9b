package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.call.R;
import support.DeviceIdProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the app's call log as CallLogFragment lists them: consecutive calls of one number
 * form one row (CallLogGrouper), each row under a day header (today, yesterday, older). A tap on
 * a row opens or closes its actions.
 */
public class CallLogRecords extends RecyclerView.Adapter<CallLogViewHolder> implements View.OnClickListener {

    /** One shown row: its newest call-log id, the ids of the whole group, and its details. */
    public static final class Row {
        long id;
        long[] ids;
        int section;
        CallDetails details;
        ContactInfo info;
    }

    private final Context context;
    private final PhoneAccountLabelCache accountLabeler;
    private final CallLogItemHelper itemHelper;
    private List<Row> rows = new ArrayList<>();
    private int expandedPosition = -1;

    public CallLogRecords(Context context) {
        this.context = context;
        this.accountLabeler = new PhoneAccountLabelCache(context);
        this.itemHelper = new CallLogItemHelper(new CallDetailFormatter(context.getResources()),
                context.getResources(), accountLabeler);
    }

    /**
     * Groups the cursor's rows (newest first, columns of CallLogDao) and looks their numbers up in
     * the contacts. At most limit rows are made when limit is positive. Touches no adapter state,
     * so it may run off the main thread; hand the result to setRows.
     */
    public static List<Row> buildRows(Context context, Cursor cursor, int limit) {
        final List<Row> result = new ArrayList<>();
        final ArrayList<long[]> groups = new ArrayList<>();
        final ArrayList<Integer> sections = new ArrayList<>();
        new CallLogGrouper(new CallLogGrouper.GroupingListener() {
            @Override
            public void onGroupMarked(int position, int groupSize, boolean large) {
                groups.add(new long[]{position, groupSize});
            }

            @Override
            public void onGroupingStart() {
            }

            @Override
            public void onRowGrouped(long rowId, int section) {
                sections.add(section);
            }
        }).groupCalls(cursor);
        String iso = DeviceIdProvider.getDeviceId(context);
        CallHistoryHelper lookup = new CallHistoryHelper(context, iso);
        int position = 0;
        int groupIndex = 0;
        while (position < cursor.getCount() && (limit <= 0 || result.size() < limit)) {
            int size = 1;
            if (groupIndex < groups.size() && groups.get(groupIndex)[0] == position) {
                size = (int) groups.get(groupIndex)[1];
                groupIndex++;
            }
            Row row = new Row();
            row.ids = new long[size];
            int[] types = new int[size];
            long duration = 0;
            for (int i = 0; i < size; i++) {
                cursor.moveToPosition(position + i);
                row.ids[i] = cursor.getLong(cursor.getColumnIndex("_id"));
                types[i] = cursor.getInt(cursor.getColumnIndex("type"));
                duration += cursor.getLong(cursor.getColumnIndex("duration"));
            }
            cursor.moveToPosition(position);
            row.id = row.ids[0];
            row.section = sections.get(position);
            String number = cursor.getString(cursor.getColumnIndex("number"));
            row.info = lookup.lookupNumber(number, iso);
            CallDetails details = new CallDetails(context, number, 1, row.info.formattedNumber);
            details.callTypes = types;
            details.date = cursor.getLong(cursor.getColumnIndex("date"));
            details.duration = duration;
            details.deviceId = iso;
            details.name = row.info.name;
            details.numberType = row.info.numberType;
            details.numberLabel = row.info.numberLabel;
            details.contactUri = row.info.contactUri;
            details.photoId = row.info.photoId;
            details.photoUri = row.info.photoUri;
            row.details = details;
            result.add(row);
            position += size;
        }
        return result;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
        expandedPosition = -1;
        accountLabeler.clearCache();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_log_list_item, parent, false);
        return CallLogViewHolder.createViewHolder(view, context, this, accountLabeler, itemHelper);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        Row row = rows.get(position);
        holder.rowIndex = position;
        holder.callLogId = row.id;
        holder.callLogIds = row.ids;
        holder.number = row.details.number == null ? null : row.details.number.toString();
        holder.contactInfo = row.info;
        holder.phoneAccount = row.details.phoneAccountHandle;
        holder.primaryActionView.setTag(holder);
        itemHelper.bindDescriptions(holder, row.details);
        holder.bindPhoto(row.details.photoId, row.details.photoUri, row.details.contactUri,
                String.valueOf(holder.displayLabel), false);
        // The day header is shown above the first row of each day section.
        if (position == 0 || rows.get(position - 1).section != row.section) {
            holder.dayGroupLabel.setVisibility(View.VISIBLE);
            holder.dayGroupLabel.setText(row.section == 0 ? R.string.call_log_header_today
                    : row.section == 1 ? R.string.call_log_header_yesterday : R.string.call_log_header_other);
        } else {
            holder.dayGroupLabel.setVisibility(View.GONE);
        }
        holder.setActionsVisible(position == expandedPosition);
    }

    /** A tap on a row's main area opens its actions and closes those of the row open before. */
    @Override
    public void onClick(View v) {
        CallLogViewHolder holder = (CallLogViewHolder) v.getTag();
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int previous = expandedPosition;
        expandedPosition = previous == position ? -1 : position;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        if (expandedPosition != -1) {
            notifyItemChanged(expandedPosition);
        }
    }
}
