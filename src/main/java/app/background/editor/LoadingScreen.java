/*
 * An empty, input-ignoring screen whose first update starts a thread that turns the buttons, minis
 * and bar_on drawables into bitmaps, stores them in GameAssets together with the click sound, sets
 * MainActivity.frameWidth to half the buttons bitmap width, and then calls restoreSessionOrIntent
 * on that same thread. onPermissionResult is the other entry point: a grant leads to loading the
 * activity's image, and a refusal finishes the activity. Drawing, presenting, lifecycle calls and
 * touch events do nothing here.
 */
package app.background.editor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;

import app.background.assets.BitmapHolder;
import app.background.screen.Screen;

/** 
 * Loads the shared button bitmaps and the click sound on a background thread.
 */

public final class LoadingScreen extends Screen {

    public LoadingScreen(MainActivity activity) {
        super(activity);
        if (activity == null) {
            throw new NullPointerException("activity");
        }
    }

    /**
     * Loads the current image when granted, falling back to an empty editor if there is
     * no image; otherwise closes the activity.
     */
    public final void onPermissionResult(boolean granted) {
        // The image URI must already be set on the activity, or this throws; the resolved URI
        // replaces it before loading.
        if (granted) {
            Uri uri = activity.getImageUri();
            if (uri == null) {
                throw new NullPointerException();
            }
            // When the resolved URI is null, the user gets an error toast and an empty editor
            // instead of a load.
            activity.setImageUri(activity.resolveUri(uri));
            if (this.activity.getImageUri() != null) {
                this.activity.loadImage(this.activity.getImageUri());
            } else {
                this.activity.showToastById(R.string.something_went_wrong);
                // Posting to the render view runs the switch on the UI thread; one update and one
                // present with zero elapsed time come before invalidate, so the new editor has
                // updated and presented once before the view is redrawn.
                this.activity.findCachedView(R.id.render_view).post(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity activity = LoadingScreen.this.activity;
                        activity.setScreen(new BackgroundEditorView(activity));
                        Screen screen = LoadingScreen.this.activity.getScreen();
                        if (screen == null) {
                            throw new NullPointerException();
                        }
                        screen.update(0.0F);
                        Screen screen2 = LoadingScreen.this.activity.getScreen();
                        if (screen2 == null) {
                            throw new NullPointerException();
                        }
                        screen2.present(0.0F);
                        LoadingScreen.this.activity.findCachedView(R.id.render_view).invalidate();
                    }
                });
            }
        } else {
            // A refused permission closes the activity without loading anything.
            this.activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, with no other effect.
        return true;
    }

    /**
     * Set by the first update call, so the loading thread starts only once.
     */
    public boolean started;

    @Override
    public void onPause() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onResume(int pauses) {
    }

    /**
     * draw only checks the canvas; nothing is drawn while assets load.
     */
    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException("canvas");
        }
    }

    @Override
    public void present(float deltaTime) {
    }

    /** Starts the asset loading thread. */
    @Override
    public void update(float deltaTime) {
        if (!started) {
            // The flag is set before the thread starts, so later update calls cannot start a
            // second thread, even while loading is still running.
            started = true;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // Every resource fetch is followed by a null check that throws, so a missing
                    // drawable stops the thread before any GameAssets field is written and before
                    // restoreSessionOrIntent is called.
                    Resources resources = activity.getResources();
                    if (resources == null) {
                        throw new NullPointerException("resources");
                    }
                    Drawable drawable;
                    // From API 21 the two-argument getDrawable is used with a null theme, and
                    // older versions use the one-argument form; the same pattern repeats for minis
                    // and bar_on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = resources.getDrawable(R.drawable.buttons, null);
                        if (drawable == null) {
                            throw new NullPointerException("resources.getDrawable(id, null)");
                        }
                    } else {
                        drawable = resources.getDrawable(R.drawable.buttons);
                        if (drawable == null) {
                            throw new NullPointerException("resources.getDrawable(id)");
                        }
                    }
                    Resources resources2 = activity.getResources();
                    if (resources2 == null) {
                        throw new NullPointerException("resources");
                    }
                    Drawable minis;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        minis = resources2.getDrawable(R.drawable.minis, null);
                        if (minis == null) {
                            throw new NullPointerException("resources.getDrawable(id, null)");
                        }
                    } else {
                        minis = resources2.getDrawable(R.drawable.minis);
                        if (minis == null) {
                            throw new NullPointerException("resources.getDrawable(id)");
                        }
                    }

                    Resources resources3 = activity.getResources();
                    if (resources3 == null) {
                        throw new NullPointerException("resources");
                    }
                    Drawable barOn;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        barOn = resources3.getDrawable(R.drawable.bar_on, null);
                        if (barOn == null) {
                            throw new NullPointerException("resources.getDrawable(id, null)");
                        }
                    } else {
                        barOn = resources3.getDrawable(R.drawable.bar_on);
                        if (barOn == null) {
                            throw new NullPointerException("resources.getDrawable(id)");
                        }
                    }
                    Bitmap bitmap;
                    if (drawable == null) {
                        throw new NullPointerException("drawable");
                    }
                    // A BitmapDrawable's own bitmap is used as it is; any other drawable is
                    // rendered at its intrinsic size onto a new ARGB_8888 bitmap, which needs a
                    // positive intrinsic width and height. The next two blocks do the same.
                    if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap == null) {
                            throw new NullPointerException("drawable.bitmap");
                        }
                    } else {
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        if (bitmap == null) {
                            throw new NullPointerException("bitmap");
                        }
                    }
                    Bitmap bitmap2;
                    if (minis == null) {
                        throw new NullPointerException("drawable");
                    }
                    if (minis instanceof BitmapDrawable) {
                        bitmap2 = ((BitmapDrawable) minis).getBitmap();
                        if (bitmap2 == null) {
                            throw new NullPointerException("drawable.bitmap");
                        }
                    } else {
                        bitmap2 = Bitmap.createBitmap(minis.getIntrinsicWidth(), minis.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas2 = new Canvas(bitmap2);
                        minis.setBounds(0, 0, canvas2.getWidth(), canvas2.getHeight());
                        minis.draw(canvas2);
                        if (bitmap2 == null) {
                            throw new NullPointerException("bitmap");
                        }
                    }
                    Bitmap bitmap3;
                    if (barOn == null) {
                        throw new NullPointerException("drawable");
                    }
                    if (barOn instanceof BitmapDrawable) {
                        bitmap3 = ((BitmapDrawable) barOn).getBitmap();
                        if (bitmap3 == null) {
                            throw new NullPointerException("drawable.bitmap");
                        }
                    } else {
                        bitmap3 = Bitmap.createBitmap(barOn.getIntrinsicWidth(), barOn.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas3 = new Canvas(bitmap3);
                        barOn.setBounds(0, 0, canvas3.getWidth(), canvas3.getHeight());
                        barOn.draw(canvas3);
                        if (bitmap3 == null) {
                            throw new NullPointerException("bitmap");
                        }
                    }
                    // All three holders are set before the sound is created and before
                    // restoreSessionOrIntent runs at the end of this thread.
                    GameAssets.buttonsPixmap = new BitmapHolder(bitmap, bitmap.getConfig());
                    GameAssets.minisPixmap = new BitmapHolder(bitmap2, bitmap2.getConfig());
                    GameAssets.barOnPixmap = new BitmapHolder(bitmap3, bitmap3.getConfig());
                    // Half the buttons bitmap width in pixels: a 400 px wide sheet gives
                    // frameWidth 200, and integer division drops the odd pixel, so 401 also gives
                    // 200.
                    MainActivity.frameWidth = bitmap.getWidth() / 2;
                    // The click sound is read from the app's assets folder, not from resources.
                    GameAssets.clickSound = new SoundPlayer(activity, "audio/click.mp3");

                    activity.restoreSessionOrIntent();
                }
            }).start();
        }
    }

    @Override
    public void onDispose() {
    }

    @Override
    public boolean onTouchBegin(int x, int y) {
        // Touch begin is reported as not handled, and the other touch events are ignored while
        // loading.
        return false;
    }

    @Override
    public void onTouchDown(int x, int y) {
    }

    @Override
    public void onDoubleTap(int x, int y) {
    }

    @Override
    public void onTouchUp(int x, int y) {
    }

    @Override
    public void onDragEnd(int dx, int dy) {
    }
}
