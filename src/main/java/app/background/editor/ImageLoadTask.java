package app.background.editor;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;
import com.dranolio.framework.impl.AndroidFastRenderView;

import app.background.assets.MaskPainter;

/**
 * Decodes the image at imagePath off the UI thread, then hands the result to the UI thread.
 */
public final class ImageLoadTask implements Runnable {

    public final MainActivity activity;
    public final String imagePath;

    @Override
    public final void run() {
        String str = imagePath;
        if (str == null) {
            throw new NullPointerException("imagePath");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and mime type, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        int rawWidth = options.outWidth;
        int rawHeight = options.outHeight;
        // EXIF reading is optional; if it fails the raw, unswapped size is used.
        try {
            ExifInterface exifInterface = new ExifInterface(str);
            // A missing tag defaults to orientation 1, which keeps the size as it is.
            int orientation = exifInterface.getAttributeInt("Orientation", 1);
            // orientations 5 to 8 are rotated by 90 degrees, so width and height swap
            if ((orientation == 6) || (orientation == 8) || (orientation == 7) || (orientation == 5)) {
                int temp = rawHeight;
                rawHeight = rawWidth;
                rawWidth = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageInfo imageInfo = new ImageInfo(rawWidth, rawHeight, options.outMimeType);
        // The sample size is worked out from the oriented size, so a portrait photo stored
        // sideways is scaled by its displayed size.
        int sampleSize = MainActivity.computeSampleSize(activity, imageInfo.width, imageInfo.height);
        ImageUtils imageUtils = ImageUtils.INSTANCE;
        Bitmap bitmap = imageUtils.loadOrientedBitmap(this.imagePath, sampleSize, null);
        final String mimeType = imageInfo.mimeType;
        MainActivity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // A progress dialog must already be showing; a null one throws on the UI thread.
                ProgressDialog progressDialog = ImageLoadTask.this.activity.progressDialog;
                if (progressDialog == null) {
                    throw new NullPointerException();
                }
                progressDialog.dismiss();
                MainActivity activity4 = ImageLoadTask.this.activity;
                Bitmap bitmap3 = bitmap;
                String str = mimeType;
                String path2 = imagePath;
                // The mask frame is cleared before any result is applied, even when decoding
                // failed.
                activity4.maskRestored = false;
                MaskPainter maskPainter = activity4.graphics;
                if (maskPainter == null) {
                    throw new NullPointerException("graphics");
                }
                maskPainter.frameRect.setEmpty();
                if (bitmap3 == null) {
                    activity4.showToastById(R.string.couldnt_load_image);
                } else if (!(activity4.screen instanceof BackgroundEditorView)) {
                    ((AndroidFastRenderView) activity4.findCachedView(R.id.render_view)).post(new ImageApplyTask(activity4, bitmap3, str, path2));
                } else {
                    activity4.saveResult(bitmap3, str, path2);
                }
            }
        });
    }

    public ImageLoadTask(MainActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }
}
