/*
 * Sends an implicit broadcast with the dataset-changed action, so receivers registered for that
 * action can refresh.
 */
package config;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public abstract class DatasetWidgetProvider extends AppWidgetProvider {

    /** Broadcasts that the data set changed. */
    public static void notifyDatasetChanged(Context context) {
        context.sendBroadcast(new Intent("com.prinono.callfree.action.ACTION_NOTIFY_DATASET_CHANGED"));
    }

}
