/*
 * Pairs a non-null bitmap holder with an origin point whose x and y start at 0.
 */
package app.background.editor;

import app.background.assets.BitmapHolder;

public final class PixmapState {

    public PixmapState(BitmapHolder pixmap) {
        if (pixmap == null) {
            throw new NullPointerException("pixmap");
        }
        this.pixmap = pixmap;
    }

    public BitmapHolder pixmap;
    public int originX;
    public int originY;
}
