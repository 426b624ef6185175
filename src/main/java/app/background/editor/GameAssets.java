/*
 * Static slots for the shared button bitmaps and the click sound, null until LoadingScreen's
 * loading thread fills them.
 */
package app.background.editor;

import app.background.assets.BitmapHolder;

public final class GameAssets {

    public static final GameAssets instance = new GameAssets();

    public static BitmapHolder buttonsPixmap, minisPixmap, barOnPixmap;
    public static SoundPlayer clickSound;
}
