/*
 * Composites the edited picture onto the shared canvas: image1 is drawn, the areas painted into
 * the mask are cut out of it, and a solid colour, image2 (stretched or tiled) or the activity's
 * tiled bitmap is drawn behind the holes. drawStroke paints into or erases from the mask, and
 * drawBar draws a two-label header. updateMask must run before drawStroke or drawBackground, since
 * it creates maskBitmap and maskCanvas. All methods share one Paint, and reads and writes of the
 * mask are synchronized on MainActivity.lock.
 */
package app.background.assets;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.background.editor.GameAssets;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;

public final class MaskPainter {

    /**
     * 14sp in pixels, so a scaledDensity of 3 gives 42, and drawBar draws at 1.2 times that
     * (50.4).
     */
    public final int textSize;

    /**
     * Each method sets the xfermode or mask filter it needs and clears it afterwards, but colour,
     * alpha and filtering stay as the last method left them.
     */
    public Paint paint = new Paint();

    public Rect barRect = new Rect();
    public int barHeight;
    public int color;
    public int maskColor = 0xff00ff00;
    public Canvas canvas;
    public Bitmap frameBuffer;
    public Rect tileRect = new Rect();
    public Bitmap maskBitmap;
    public Canvas maskCanvas;
    public float[] floatBuffer = new float[16];
    public Rect clipRect = new Rect(0, 0, 0, 0);
    /**
     * Area the background fills; the overlay-only branch of drawBackground overwrites it with
     * image1's full bounds.
     */
    public Rect frameRect = new Rect(0, 0, 0, 0);
    public Rect dstRect = new Rect(0, 0, 0, 0);
    public boolean solidFill;

    public PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public PorterDuffXfermode dstOutMode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_OUT);

    public PorterDuffXfermode dstOverMode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_OVER);

    /**
     * Radius 2 softens the edges of each brush dab in the mask.
     */
    public BlurMaskFilter blurFilter = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);

    public boolean visible;

    public boolean tiled;
    /**
     * Out of 255, so the highlight bitmap is drawn at about a quarter opacity.
     */
    public int barAlpha = 64;

    public MaskPainter(AssetManager assets, MainActivity activity) {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        visible = true;
        // 50dp in pixels, so a density of 3 gives 150.
        barHeight = (int) (activity.getResources().getDisplayMetrics().density * 50);
        textSize = (int) (14 * activity.getResources().getDisplayMetrics().scaledDensity);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final boolean isTiled() {
        return tiled;
    }

    public final void drawBackground(MainActivity activity, boolean shouldOverlay) {
        Bitmap image1Bitmap = activity.getImage1().bitmap;
        // Nothing to draw yet
        if (image1Bitmap == null) return;

        Bitmap image2Bitmap = activity.getImage2().bitmap;

        paint.setAlpha(255);
        paint.setFilterBitmap(true);

        // Draw the original image for the background
        canvas.drawBitmap(image1Bitmap, 0, 0, paint);

        // DST_OUT erases image1 wherever the mask is opaque, leaving transparent holes for the
        // background.
        paint.setXfermode(dstOutMode);

        // Subtract the mask
        synchronized (MainActivity.lock) {
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }

        // DST_OVER draws new content behind the pixels already present, so the background shows
        // only through the holes.
        paint.setXfermode(dstOverMode);

        // See if we are currently filling the mask with a background
        if (solidFill) {

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            canvas.drawRect(frameRect, paint);

            dstRect.set(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

            if (shouldOverlay) {
                paint.setFilterBitmap(false);
                canvas.drawBitmap(activity.getTiledBitmap(), null, dstRect, paint);
            }

            // Draw the background image if there is one
        } else if (image2Bitmap != null) {
            paint.setFilterBitmap(true);

            // Optionally tile it
            if (tiled) {
                tileRect.set(frameRect);
                // Tiles start at frameRect's origin and step by its size until image1's edges; a
                // 100x100 frame at 0,0 over a 250x180 image gives x 0, 100, 200 and y 0, 100, so
                // six tiles.
                for (int y = frameRect.top; y < image1Bitmap.getHeight(); y += frameRect.height()) {
                    for (int x = frameRect.left; x < image1Bitmap.getWidth(); x += frameRect.width()) {
                        tileRect.offsetTo(x, y);
                        canvas.drawBitmap(image2Bitmap, null, tileRect, paint);
                    }
                }
            } else {
                // Stretch it over the frame
                canvas.drawBitmap(image2Bitmap, null, frameRect, paint);
            }

            // Overlay onto it
            if (shouldOverlay) {
                dstRect.set(0, 0, image1Bitmap.getWidth(), image1Bitmap.getHeight());

                paint.setFilterBitmap(false);
                canvas.drawBitmap(activity.getTiledBitmap(), null, dstRect, paint);
            }
        } else if (activity.getTiledBitmap() != null) {
            if (shouldOverlay) {
                // This changes frameRect for every later call as well.
                frameRect.set(0, 0, image1Bitmap.getWidth(), image1Bitmap.getHeight());

                paint.setFilterBitmap(false);
                canvas.drawBitmap(activity.getTiledBitmap(), null, frameRect, paint);
            }
        }

        // Restores normal drawing, so drawBar and later strokes are not composited with DST_OVER.
        paint.setXfermode(null);
    }

    /**
     * When isImage1SwitchEnabled is true, the right half gets the highlight bitmap and the image2
     * label is drawn fully white while image1 is dimmed to 0x77 alpha; otherwise the left half is
     * highlighted the same way.
     */
    public final void drawBar(MainActivity activity, Canvas canvas, boolean isImage1SwitchEnabled) {

        paint.setTextSize(textSize * 1.2f);
        paint.setAntiAlias(true);
        paint.setAlpha(255);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);

        int width = canvas.getWidth();

        if (isImage1SwitchEnabled) {
            paint.setAlpha(barAlpha);
            barRect.set(width / 2, 0, width, barHeight);
            canvas.drawBitmap(GameAssets.barOnPixmap.bitmap, null, barRect, paint);
            paint.setColor(0x77ffffff);
            canvas.drawText(activity.getString(R.string.image1), width / 4,
                    (barHeight / 2) + (textSize / 2), paint);
            paint.setColor(0xffffffff);
            canvas.drawText(activity.getString(R.string.image2), width * 3 / 4,
                    (barHeight / 2) + (textSize / 2), paint);
        } else {
            barRect.set(0, 0, width / 2, barHeight);
            paint.setAlpha(barAlpha);
            canvas.drawBitmap(GameAssets.barOnPixmap.bitmap, null, barRect, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(activity.getString(R.string.image1), width / 4,
                    (barHeight / 2) + (textSize / 2), paint);
            paint.setColor(0x77ffffff);
            canvas.drawText(activity.getString(R.string.image2), width * 3 / 4,
                    (barHeight / 2) + (textSize / 2), paint);
        }
    }

    public final void drawStroke(int x1, int y1, int mode, float brushSize) {

        // Sizes up to 3 are kept, and larger ones double, so 5 becomes 10.
        if (brushSize > 3) {
            brushSize *= 2;
        }

        paint.setMaskFilter(blurFilter);

        // Mode 1 erases from the mask and mode 0 paints into it; any other mode draws nothing.
        if (mode == 1) {
            paint.setAntiAlias(true);
            paint.setXfermode(clearMode);

            paint.setStrokeWidth(brushSize);
            paint.setStrokeCap(Paint.Cap.ROUND);

            synchronized (MainActivity.lock) {
                maskCanvas.drawPoint(x1, y1, paint);
            }

            paint.setXfermode(null);
        } else if (mode == 0) {
            paint.setStrokeWidth(brushSize);
            // Only alpha matters to the DST_OUT cut, and this black colour stays on the shared
            // paint afterwards.
            paint.setARGB(0xff, 0, 0, 0);
            paint.setStrokeCap(Paint.Cap.ROUND);

            synchronized (MainActivity.lock) {
                maskCanvas.drawPoint(x1, y1, paint);
            }
        }

        // Drops the blur so later drawing on this paint stays sharp.
        paint.setMaskFilter(null);
    }

    /**
     * A null bitmap leaves the mask untouched. If the size matches, the existing mask is kept and
     * cleared; otherwise it is recycled and replaced.
     */
    public final void updateMask(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        if (maskBitmap == null || bitmap.getWidth() != maskBitmap.getWidth()
                || bitmap.getHeight() != maskBitmap.getHeight()) {

            if (maskBitmap != null) {
                maskBitmap.recycle();
            }

            maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            maskCanvas = new Canvas(maskBitmap);

        }

        // Makes every pixel transparent, so the mask cuts nothing until drawStroke paints into it.
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
