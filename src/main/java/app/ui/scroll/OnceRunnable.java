/*
 * Wraps a task so that calling run repeatedly executes it at most once after it succeeds;
 * exceptions are printed, not thrown. delayMillis is only stored here.
 */
package app.ui.scroll;

public class OnceRunnable implements Runnable {

    public Runnable task;
    public long delayMillis;

    public OnceRunnable(Runnable task) {
        this.task = task;
    }

    public OnceRunnable(Runnable task, long delayMillis) {
        this.task = task;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        try {
            if (task != null) {
                task.run();
                // The task is cleared only after a normal return, so if it throws, a later run
                // tries it again.
                task = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
