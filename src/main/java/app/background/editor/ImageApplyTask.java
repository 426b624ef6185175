/*
 * Runnable that ImageLoadTask posts to the render view when the editor is not the current screen:
 * it installs a new BackgroundEditorView, then passes the loaded bitmap, MIME type and path to
 * saveResult.
 */
package app.background.editor;

import android.graphics.Bitmap;

import com.dranolio.backgroundreplacer.MainActivity;

public final class ImageApplyTask implements Runnable {

    public final MainActivity activity;
    public final Bitmap bitmap;
    public final String mimeType;
    public final String path;

    @Override
    public final void run() {
        // The screen is switched first, so saveResult runs with the editor already current.
        activity.setScreen(new BackgroundEditorView(activity));
        this.activity.saveResult(bitmap, mimeType, path);
    }

    public ImageApplyTask(MainActivity activity, Bitmap bitmap, String mimeType, String path) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.mimeType = mimeType;
        this.path = path;
    }
}
