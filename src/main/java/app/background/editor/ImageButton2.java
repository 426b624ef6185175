/*
 * Holds a bitmap button that draws a region of its image into a frame and tracks visibility
 * through its paint's alpha: show sets 255, dim sets 64, and isActive needs exactly 255 plus an
 * unlocked button. The static pressOffset is shared by every button and can be changed through
 * Companion.
 */
package app.background.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A small image button.
 */
public final class ImageButton2 {

    public Bitmap image;
        public final Rect frame;
        public final Rect imageFrame;
        public boolean marked, highlighted, locked;
        public Paint paint;
        public final int id;

        @SuppressWarnings("WeakerAccess")
        public ImageButton2(Bitmap img, Rect frame, Rect imgFrame, int id) {
            if (img == null) {
                throw new NullPointerException("img");
            }
            if (frame == null) {
                throw new NullPointerException("frame");
            }
            if (imgFrame == null) {
                throw new NullPointerException("imgFrame");
            }
            image = img;
            this.frame = frame;
            imageFrame = imgFrame;
            this.id = id;
            // The paint belongs to this button alone, so dimming one button leaves the others
            // unchanged.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }

        /**
         * Draws the button onto the canvas; a marked button gets a red diagonal stroke.
         */
        public final void draw(Canvas canvas) {
            if (canvas == null) {
                throw new NullPointerException("canvas");
            }
            // imageFrame selects the source pixels and frame the destination, so that part of the
            // bitmap is scaled to fill frame.
            canvas.drawBitmap(image, imageFrame, frame, paint);
            if (marked) {
                // The stroke runs from upper right to lower left over 56% of each side: a 100x100
                // frame at (0,0) gives a line from (78,22) to (22,78).
                int x0 = frame.centerX() + (int) (0.28f * frame.width());
                int y0 = frame.centerY() - (int) (0.28f * frame.height());
                int x1 = frame.centerX() - (int) (0.28f * frame.width());
                int y1 = frame.centerY() + (int) (0.28f * frame.height());
                // setColor with opaque red resets alpha to 255, so the saved alpha is put back to
                // keep a dimmed button dimmed and isActive unchanged; the red colour, round cap
                // and width 2 stay on the paint afterwards.
                int alpha = paint.getAlpha();
                paint.setColor(Color.RED);
                paint.setAlpha(alpha);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(2);
                canvas.drawLine(x0, y0, x1, y1, paint);
            }
        }

        /**
         * Show the button
         */
        public final void show() {
            paint.setAlpha(255);
        }

        /**
         * The button needs to be visible and unlocked.
         * 
         */
        public final boolean isActive() {
            // Any alpha other than 255, such as the 64 from dim, counts as inactive.
            return paint.getAlpha() == 255 && !locked;
        }

        /**
         * Dim the button
         */
        public final void dim() {
            paint.setAlpha(64);
        }

        /**
         * The offset of a pressed button; the editor sets it to 3 dp.
         */
        public static int pressOffset = 5;

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {}

            public final void setPressOffset(int value) {
                // Writes the static field, so every ImageButton2 sees the new offset.
                pressOffset = value;
            }
        }
        public static final Companion Companion = new Companion(null);
}
