package tasks;

import android.os.AsyncTask;

/**
 * Runs the call log's AsyncTasks; the identifier names the kind of action for the record.
 */
public interface CallLogExecutor {
    <T> AsyncTask<T, ?, ?> submit(Object identifier, AsyncTask<T, ?, ?> task, T... params);
}
