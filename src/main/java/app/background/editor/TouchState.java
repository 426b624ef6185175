/*
 * Keeps one PixmapState for each of the activity's two images, a reference to the one in use, and
 * a remembered scroll position. saveScrollPosition copies the render view rectangle's top-left
 * corner, truncated to whole pixels, into scrollX and scrollY.
 */
package app.background.editor;

import app.collections.Preconditions;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;
import com.dranolio.framework.impl.AndroidFastRenderView;

public final class TouchState {
    public PixmapState current;
    public PixmapState image1;
    public PixmapState image2;
    /**
     * Left edge of the destination rectangle at the last saveScrollPosition call.
     */
    public int scrollX;
    public int scrollY;

    public TouchState(MainActivity activity) {
        if (activity == null) {
            Preconditions.paramIsNull("activity");
            throw null;
        }

        // Each tab's image gets its own state; Image 1's is current at start.
        image1 = new PixmapState(activity.getImage1());
        image2 = new PixmapState(activity.getImage2());
        current = image1;
    }

    public final void onPointerDown(int id) {

    }

    public final void onPointerUp(int id) {

    }

    public final void onPointerMove(int id) {

    }

    public final void onPointerCancel(int id) {

    }

    public final void saveScrollPosition(MainActivity activity) {
        if (activity == null) {
           Preconditions.paramIsNull("activity");
           throw null;
        } else {
           scrollX = (int)((AndroidFastRenderView)activity.findCachedView(R.id.render_view)).getDstRectF().left;
           scrollY = (int)((AndroidFastRenderView)activity.findCachedView(R.id.render_view)).getDstRectF().top;
        }
    }
}
