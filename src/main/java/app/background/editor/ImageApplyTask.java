package app.background.editor;

import android.graphics.Bitmap;

import com.dranolio.backgroundreplacer.MainActivity;

public final class ImageApplyTask implements Runnable {

    public final MainActivity activity;
    public final Bitmap bitmap;
    public final String path;
    public final String label;

    /**
     * The editor screen is set before saveResult so the result goes to the new editor.
     */
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.setScreen(new BackgroundEditorView(activity));
        this.activity.saveResult(bitmap, path, label);
    }

    public ImageApplyTask(MainActivity activity, Bitmap bitmap, String path, String label) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.path = path;
        // The label is passed to saveResult as its third argument.
        this.label = label;
    }
}
