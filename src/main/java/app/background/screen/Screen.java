package app.background.screen;

import android.graphics.Canvas;

import com.dranolio.backgroundreplacer.MainActivity;

/**
 * One screen of the app: the activity's render view updates, presents and draws the current
 * screen, and hands it the touches and the activity's life cycle.
 */
public abstract class Screen {
    /**
     * The owning activity, fixed for the screen's lifetime; the activity keeps the images, the
     * painter and the input.
     */
    public final MainActivity activity;

    public Screen(MainActivity activity) {
        this.activity = activity;
    }

    /** Advances the screen's state; called on the render thread or directly after a load. */
    public abstract void update(float deltaTime);

    /** Redraws the frame buffer before the view is drawn. */
    public abstract void present(float deltaTime);

    /** Draws the controls over the frame buffer. */
    public abstract void draw(Canvas canvas);

    /** True when the screen handled the back press. */
    public abstract boolean onBackPressed();

    /**
     * Called by setScreen after the previous screen is hidden and disposed, with the activity's
     * screen already pointing here.
     */
    public abstract void onShow();

    /** Screens that keep nothing when hidden or paused leave these as they are. */
    public void onHide() {
    }

    public void onPause() {
    }

    /**
     * pauses counts the earlier resumes: 0 on the first, then 1, 2 and so on.
     */
    public abstract void onResume(int pauses);

    /**
     * Called after onHide when another screen replaces this one; the screen is not shown again.
     */
    public abstract void onDispose();

    /** A finger touches down; true when the touch is handled here and not a drag or pinch. */
    public abstract boolean onTouchBegin(int x, int y);

    /** A finger touches down on a drag or pinch gesture. */
    public abstract void onTouchDown(int x, int y);

    /** A double tap. */
    public abstract void onDoubleTap(int x, int y);

    /** A finger lifts. */
    public abstract void onTouchUp(int x, int y);

    /** A second finger ends a stroke or drag. */
    public abstract void onDragEnd(int x, int y);
}
