/*
 * Runnable that calls the activity's restoreSessionOrIntent on the thread that runs it.
 */
package app.background.editor;

import com.dranolio.backgroundreplacer.MainActivity;

public final class ReloadTask implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        activity.restoreSessionOrIntent();
    }

    public ReloadTask(MainActivity activity) {
        this.activity = activity;
    }
}
