/*
 * A button that draws a background bitmap into its frame, optionally an icon on the left, and a
 * white text label, and moves itself by 5 pixels while pressed. textBounds is scratch space: draw
 * first fills it with the icon's target rectangle and then overwrites it with the measured text
 * bounds. The state field and the state constants are plain ints; StateCompanion's getters return
 * the same values as the stateOne to stateFour methods.
 */
package app.background.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImageTextButton {

    public static final int DEFAULT_STATE;
    public static final int LOAD_PHOTO = 0, TAKE_PHOTO = 1, GOOGLE_PHOTOS = 2, OTHER = 3, SOUND = 4;

    public Bitmap icon;
    public Bitmap background;
    public Rect frame;
    public Rect iconFrame;
    public Rect textBounds;
    public String text;
    public boolean visible;
    public Paint paint;
    public boolean pressed;
    public boolean muted;
    public int state;

    public ImageTextButton(Bitmap icon, Bitmap background, Rect frame, Rect iconFrame, int state,
            String text) {
        if (background == null) {
            throw new NullPointerException("background");
        }
        if (frame == null) {
            throw new NullPointerException("frame");
        }
        if (iconFrame == null) {
            throw new NullPointerException("leftImageFrame");
        }
        if (text == null) {
            throw new NullPointerException("text");
        }
        this.icon = icon;
        this.background = background;
        this.frame = frame;
        this.iconFrame = iconFrame;
        this.text = text;
        this.visible = true;
        this.state = state;
        this.textBounds = new Rect();
        this.paint = new Paint();
        Paint paint2 = this.paint;
        paint2.setAntiAlias(true);
        paint2.setFilterBitmap(true);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setColor(Color.WHITE);
        paint2.setAlpha(255);
    }

    public final void draw(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException("canvas");
        }
        // A null source rectangle draws the whole background bitmap scaled into frame.
        canvas.drawBitmap(background, (Rect) null, frame, paint);
        if (icon != null) {
            // The icon is 70% of the frame height, centred vertically, with a left margin three
            // times the top margin and a width that keeps iconFrame's aspect ratio: frame height
            // 100 and a 50x100 iconFrame give newHeight 70, y0 15, x0 45 and a box from (45,15) to
            // (80,85) before it is moved by the frame's top-left corner.
            float ratio = ((float) iconFrame.width()) / (((float) iconFrame.height()) * 1.0f);
            int newHeight = (int) (((float) frame.height()) * 0.7f);
            int y0 = (frame.height() - newHeight) / 2;
            int x0 = y0 * 3;
            int x1 = x0 + ((int) (((float) newHeight) * ratio));
            int y1 = y0 + newHeight;
            textBounds.set(x0, y0, x1, y1);
            textBounds.offset(frame.left, frame.top);
            Bitmap bitmap = icon;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, iconFrame, textBounds, paint);
                paint.setStrokeWidth(2.0f);
                Paint paint2 = paint;
                // Text size is 34% of the frame height, so a 100 px frame gives 34 px text.
                paint2.setTextSize(((float) frame.height()) * 0.34f);
                paint2.setColor(Color.WHITE);
                paint2.setAlpha(255);
                // the text is centered between the icon's right edge and the frame's right edge
                int iconRight = textBounds.right;
                int xOfs = (frame.right - iconRight) / 2;
                Paint paint3 = paint;
                // Only the first character is measured, so text must not be empty; half of its
                // height below centerY is used as the baseline so the glyph sits about centred
                // vertically.
                paint3.getTextBounds(text, 0, 1, textBounds);
                Canvas canvas2 = canvas;
                canvas2.drawText(text, iconRight + xOfs, frame.centerY() + (textBounds.height() / 2), paint3);
                return;
            }
            throw new NullPointerException();
        }
        paint.setStrokeWidth(2.0f);
        Paint paint4 = paint;
        paint4.setTextSize(((float) frame.height()) * 0.34f);
        paint4.setColor(Color.WHITE);
        paint4.setAlpha(255);
        Rect rect = frame;
        // Without an icon, the text is centred on the frame's horizontal midpoint.
        int x = (rect.left + rect.right) / 2;
        Paint paint5 = paint;
        paint5.getTextBounds(text, 0, 1, textBounds);
        canvas.drawText(text, (float) x, (float) (frame.centerY() + (textBounds.height() / 2)), paint5);
    }

    public final void unpress() {
        // The pressed flag keeps repeated press or unpress calls from moving the frame more than
        // once; press moves it 5 pixels right and down, and unpress moves it back.
        if (pressed) {
            pressed = false;
            frame.offset(-5, -5);
        }
    }

    public final void press() {
        if (!pressed) {
            pressed = true;
            frame.offset(5, 5);
        }
    }

    public static final class StateCompanion {
        public StateCompanion(DefaultConstructorMarker marker) {}

        /**
         * Each getter calls the matching static method and returns the same constant; getDefault
         * returns DEFAULT_STATE, which the static block sets to 0.
         */
        public final int getOne$library_release() {
            stateOne();
            return 1;
        }

        public final int getTwo$library_release() {
            stateTwo();
            return 2;
        }

        public final int getThree$library_release() {
            stateThree();
            return 3;
        }

        public final int getFour$library_release() {
            stateFour();
            return 4;
        }

        public final int getDefault$library_release() {
            return ImageTextButton.DEFAULT_STATE;
        }
    }

    public static final int stateOne() {
        return 1;
    }

    public static final int stateTwo() {
        return 2;
    }

    public static final int stateThree() {
        return 3;
    }

    public static final int stateFour() {
        return 4;
    }

    public static final StateCompanion companion = new StateCompanion(null);

    static {
        DEFAULT_STATE = 0;
    }
}
