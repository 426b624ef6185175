package com.dranolio.backgroundreplacer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The test host's SurfaceView. Robolectric's has no surface at all; here the render view gets a
 * valid one that draws into a bitmap about 60 times a second, as a device's display would take
 * the frames.
 */
@Implements(SurfaceView.class)
public class ShadowRenderSurface extends ShadowSurfaceView {
    @RealObject
    SurfaceView view;
    final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    final class Holder extends FakeSurfaceHolder {
        final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        Bitmap frame;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Before layout the view is 0 by 0, and createBitmap rejects a zero size, so at least
            // 1 pixel is used.
            int width = Math.max(1, view.getWidth());
            int height = Math.max(1, view.getHeight());
            // One bitmap is kept across frames and replaced only when the view's size changes.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            try {
                // Holds each post for 16 ms, pacing the drawing thread to about 60 frames a
                // second.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
