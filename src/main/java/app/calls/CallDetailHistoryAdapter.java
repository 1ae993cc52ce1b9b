/*
 * Builds the rows of a call-detail history list: position 0 is a fixed header and each later
 * position shows one CallDetails entry from the array given to the constructor. getView fills an
 * item row with the first call type's icon and label, a formatted date and, unless the call is
 * voicemail or of an unknown type, a duration string with optional data usage. The getCount,
 * getItem, getItemId and getItemViewType methods all shift positions by one for the header. No row
 * is enabled, so the list only displays.
 */
package app.calls;

import android.content.Context;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.adapter.CallTypeIconsView;
import callrecord.CallRecordUtils;
import calllog.CallUtils;
import call.free.international.phone.callfree.tools.CollectionFactory;

import java.util.ArrayList;

/**
 * Adapter for the call detail history: a header row followed by one row per call.
 */
public class CallDetailHistoryAdapter extends BaseAdapter {
    /**
     * Resource access for duration strings, data-size formatting and the markRead call.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final CallTypeLabels callTypeLabeler;
    private final CallDetails[] calls;

    /**
     * Scratch list reused by formatDurationAndSize on each call to build the duration and size
     * pair; it is cleared before each use.
     */
    private ArrayList formatArgs = CollectionFactory.createList();

    public CallDetailHistoryAdapter(Context context, LayoutInflater inflater, CallTypeLabels callTypeHelper,
            CallDetails[] calls) {
        this.context = context;
        this.inflater = inflater;
        this.callTypeLabeler = callTypeHelper;
        this.calls = calls;
    }

    /**
     * Uses the long format for 60 seconds or more. For example, 125 seconds gives minutes 2 and
     * seconds 5. Anything under 60, including 0, uses the short format with the raw seconds.
     */
    private CharSequence formatDuration(long elapsedSeconds) {
        long minutes = 0;
        long seconds = 0;

        if (elapsedSeconds >= 60) {
            minutes = elapsedSeconds / 60;
            // Keeps only the remainder after whole minutes, so seconds always falls in 0 to 59.
            elapsedSeconds -= minutes * 60;
            seconds = elapsedSeconds;
            return context.getString(R.string.callDetailsDurationFormat, Long.valueOf(minutes),
                    Long.valueOf(seconds));
        }

        return context.getString(R.string.callDetailsShortDurationFormat, elapsedSeconds);
    }

    /**
     * When dataUsage is null only the duration is returned. Otherwise the duration and a short
     * file size such as "1.2 MB" are joined through CallUtils.joinNames.
     */
    private CharSequence formatDurationAndSize(long elapsedSeconds, Long dataUsage) {
        CharSequence durationString = formatDuration(elapsedSeconds);
        if (dataUsage != null) {
            formatArgs.clear();
            formatArgs.add(durationString);
            formatArgs.add(Formatter.formatShortFileSize(context, dataUsage));
            return CallUtils.joinNames(context.getResources(), formatArgs);
        }
        return durationString;
    }

    @Override
    public int getCount() {
        // One extra row for the header at position 0.
        return calls.length+1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return null;
        }
        // Position 1 maps to calls[0].
        return calls[position - 1];
    }

    @Override
    public long getItemId(int position) {
        if (position ==0) {
            return -1;
        }
        // Item ids are the index into calls, so position 3 gives id 2; the header uses -1.
        return position-1;
    }


    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and type 1 is a call row; this must agree with
        // getViewTypeCount returning 2.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A recycled view at position 0 is always a header, because the two view types keep
            // header and item views apart.
            if (convertView == null) {
                return inflater.inflate(R.layout.call_detail_history_header, parent, false);
            }
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_detail_history_item, parent, false);
        }

        // Assumes position is in 1..calls.length, which getCount guarantees.
        CallDetails details = calls[position - 1];

        CallTypeIconsView callTypeIconsView =
                (CallTypeIconsView) convertView.findViewById(R.id.call_type_icon);
        TextView callTypeTextView = (TextView) convertView.findViewById(R.id.call_type_text);
        TextView dateView = (TextView) convertView.findViewById(R.id.date);
        TextView durationView = (TextView) convertView.findViewById(R.id.duration);

        // Only the first entry of callTypes drives the icon, the label and the duration
        // visibility.
        int callType = details.callTypes[0];
        int features = details.features;
        boolean hasVideoFeature = (features & CallLog.Calls.FEATURES_VIDEO) == CallLog.Calls.FEATURES_VIDEO;
        // A set video bit in features triggers CallRecordUtils.markRead before the row is filled.
        if (hasVideoFeature) {
            CallRecordUtils.markRead(context);
        }
        // Clears the recycled icon view so icons from a previous binding do not remain.
        callTypeIconsView.clear();
        callTypeIconsView.addType(callType);
        callTypeTextView.setText(callTypeLabeler.labelFor(callType));

        // Passing the same start and end time formats a single instant with weekday, date, year
        // and time.
        dateView.setText(DateUtils.formatDateRange(context, details.date, details.date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));

        // Voicemail and unknown call types hide the duration. The else branch sets VISIBLE again
        // so a recycled row that was hidden shows its duration.
        if (CallLog.Calls.VOICEMAIL_TYPE == callType || CallTypeLabels.isUnknownType(callType)) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(formatDurationAndSize(
                    details.duration, details.dataUsage));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row, including the header, can be clicked or selected.
        return false;
    }
}
