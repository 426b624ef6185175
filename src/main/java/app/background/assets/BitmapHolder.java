/*
 * Holds one decoded Bitmap together with its MIME type and path, and recycles the previous bitmap
 * whenever setContents replaces it or recycle drops it.
 */
package app.background.assets;

import android.graphics.Bitmap;

public final class BitmapHolder {
    public Bitmap bitmap;
    public String mimeType;
    public String path;

    public final void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = null;
    }

    /**
     * Callers must check bitmap first, because after recycle or the no-argument constructor it is
     * null and these size getters would throw a NullPointerException.
     */
    public final int getHeight() {
        return bitmap.getHeight();
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }

    public BitmapHolder(Bitmap bitmap, Bitmap.Config config) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        this.bitmap = bitmap;
    }

    public BitmapHolder() {
    }

    public final void setContents(Bitmap bitmap, String mimeType,
                                  String path) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        this.bitmap = bitmap;
        if (bitmap != null) {
            bitmap.getConfig();
        }

        this.mimeType = mimeType;
        this.path = path;
    }
}
