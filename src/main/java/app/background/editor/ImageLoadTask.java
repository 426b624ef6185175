/*
 * Loads an image file for the editor: the file's size and MIME type are read without decoding
 * pixels, the EXIF orientation swaps width and height for rotated images, and the resulting size
 * picks a sample size for the real decode. The decode runs on whichever thread runs the task, and
 * only the result handling moves to the UI thread, where the progress dialog is closed and the
 * bitmap is handed on or a failure toast is shown.
 */
package app.background.editor;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;

import app.background.assets.MaskPainter;

public final class ImageLoadTask implements Runnable {

    public final MainActivity activity;
    public final String imagePath;

    @Override
    public final void run() {
        if (imagePath == null) {
            throw new NullPointerException("imagePath");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth,
        // outHeight and outMimeType.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int rawWidth = options.outWidth;
        int rawHeight = options.outHeight;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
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
        int sampleSize = MainActivity.computeSampleSize(activity, imageInfo.width, imageInfo.height);
        Bitmap bitmap = ImageUtils.loadOrientedBitmap(imagePath, sampleSize, null);
        final String mimeType = imageInfo.mimeType;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ProgressDialog progressDialog = ImageLoadTask.this.activity.progressDialog;
                if (progressDialog == null) {
                    throw new NullPointerException();
                }
                // progressDialog must be set before this task runs, or this line throws.
                progressDialog.dismiss();
                activity.maskRestored = false;
                MaskPainter maskPainter = activity.graphics;
                if (maskPainter == null) {
                    throw new NullPointerException("graphics");
                }
                // The mask frame is cleared and maskRestored reset before the bitmap check, so
                // both happen even when loading failed.
                maskPainter.frameRect.setEmpty();
                if (bitmap == null) {
                    activity.showToastById(R.string.couldnt_load_image);
                } else if (!(activity.screen instanceof BackgroundEditorView)) {
                    activity.findCachedView(R.id.render_view).post(new ImageApplyTask(activity, bitmap, mimeType, imagePath));
                } else {
                    activity.saveResult(bitmap, mimeType, imagePath);
                }
            }
        });
    }

    public ImageLoadTask(MainActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }
}
