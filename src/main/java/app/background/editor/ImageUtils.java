/*
 * Helpers for image files: clearing a directory tree, turning a MediaStore content URI into a path
 * string, and decoding a file into a mutable Bitmap turned upright from its EXIF orientation tag.
 * The methods are static and share no state, and INSTANCE is a lone instance kept alongside them.
 * Each method checks its required arguments through Preconditions and then executes throw null,
 * which raises a NullPointerException if paramIsNull has not already thrown.
 */
package app.background.editor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import app.collections.Preconditions;

import java.io.File;

public final class ImageUtils {
   public static final ImageUtils INSTANCE;

   static {
      INSTANCE = new ImageUtils();
   }

   /**
    * Deletes everything inside dir but leaves dir itself in place; a null dir throws, and a dir
    * that is a plain file is left alone. Children of each subdirectory are handled here and deeper
    * levels by recursion, and a directory is deleted only after its contents, because File.delete
    * fails on a non-empty directory.
    */
   public static void deleteRecursively(File dir) {
      if (dir == null) {
        Preconditions.paramIsNull("dir");
        throw null;
      }

      if (dir.isDirectory())
         for (var file : dir.listFiles()) {
             Preconditions.checkNotNull(file, "file");
             if (file.isDirectory()) {
                 for (var child : file.listFiles()) {
                    Preconditions.checkNotNull(child, "file");

                    if (child.isDirectory())
                       deleteRecursively(child);
                    child.delete();
                 }

                 file.delete();
             } else {
                file.delete();
             }
         }
   }

   /**
    * Reads only the first row of the query for mediaStoreUri, and returns null when the provider
    * gives no cursor or an empty one.
    */
   public static String resolveMediaPath(Context context, Uri mediaStoreUri) {
       String imagePath = null;

       if (context == null) {
           Preconditions.paramIsNull("context");
           throw null;
       }

       if (mediaStoreUri == null) {
           Preconditions.paramIsNull("mediaStoreUri");
           throw null;
       }

       // From API 29 the path is built from RELATIVE_PATH and DISPLAY_NAME, so the result is
       // relative to the storage volume: "Pictures/Edits/" plus "photo.jpg" gives
       // "Pictures/Edits/photo.jpg". Older versions read the DATA column, which holds the full
       // file path.
       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
         // API level 29 (Android 10) and above

          var projection = new String[] {
             MediaStore.MediaColumns.RELATIVE_PATH,
             MediaStore.MediaColumns.DISPLAY_NAME
          };

          var cursor = context.getContentResolver().query(mediaStoreUri, projection, null, null, null);

          try {
              if (cursor != null && cursor.moveToFirst()) {
                  var pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                  var nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                  imagePath = cursor.getString(pathColumn) + cursor.getString(nameColumn);
              }
          } finally {
              // Closing in finally releases the cursor even if reading a column throws.
              if (cursor != null)
                  cursor.close();
          }
       } else {
          // <= API Level 28, Android 9.x
          var projection = new String[] {
              MediaStore.Images.Media.DATA
          };

          var cursor = context.getContentResolver().query(mediaStoreUri, projection, null, null, null);

          try {
              if (cursor != null && cursor.moveToFirst()) {
                  var pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                  imagePath = cursor.getString(pathColumn);
              }
          } finally {
              if (cursor != null)
                  cursor.close();
          }
       }

       return imagePath;
   }

   /**
    * Decodes with inSampleSize set to sampleSize, so 4 turns a 4000x3000 file into 1000x750, and
    * asks for a mutable result; a null preferredConfig keeps the decoder's default. Returns null
    * if the file cannot be decoded.
    */
   public static Bitmap loadOrientedBitmap(String imagePath, int sampleSize, Bitmap.Config preferredConfig) {
      if (imagePath == null) {
        Preconditions.paramIsNull("imagePath");
        throw null;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      options.inMutable = true;

      if (preferredConfig != null)
         options.inPreferredConfig = preferredConfig;

      Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

      if (bitmap == null) {
         return null;
      } else {
         boolean needsTransform = false;
         int orientationValue = 0;
         Matrix matrix = null;

         try {
            // Orientation values follow the EXIF standard; 1, and any value outside 2 to 8,
            // matches no case, leaves needsTransform false and so returns the bitmap as decoded.
            orientationValue = (new ExifInterface(imagePath)).getAttributeInt("Orientation", 1);
            matrix = new Matrix();
            switch(orientationValue) {
            case 2:
               matrix.setScale(-1.0F, 1.0F);
               needsTransform = true;
               break;
            case 3:
               matrix.setRotate(180.0F);
               needsTransform = true;
               break;
            case 4:
               matrix.setRotate(180.0F);
               // postScale is applied after the rotation, so this matrix rotates first and then
               // mirrors horizontally.
               matrix.postScale(-1.0F, 1.0F);
               needsTransform = true;
               break;
            case 5:
               matrix.setRotate(90.0F);
               matrix.postScale(-1.0F, 1.0F);
               needsTransform = true;
               break;
            case 6:
               matrix.setRotate(90.0F);
               needsTransform = true;
               break;
            case 7:
               matrix.setRotate(-90.0F);
               matrix.postScale(-1.0F, 1.0F);
               needsTransform = true;
               break;
            case 8:
               matrix.setRotate(-90.0F);
               needsTransform = true;
               break;
            }
         } catch (Exception e) {
            // A failure still sets needsTransform, so a matrix built before the error is applied;
            // when the ExifInterface constructor itself throws, matrix is still null and the
            // decoded bitmap is returned unchanged.
            e.printStackTrace();
            needsTransform = true;
         }

         if (!needsTransform)
            matrix = null;

         Bitmap result = bitmap;

         if (matrix != null) {
             // The final true turns on filtering, which smooths pixels while rotating or
             // mirroring.
             Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

             if (transformed == null)
                 return bitmap;

             result = transformed;

             // createBitmap can hand back the source itself, so the original is recycled only when
             // a separate bitmap came back; recycling a shared one would break the returned
             // result.
             if (!Preconditions.areEqual(bitmap, transformed))
                 bitmap.recycle();
         }

         return result;
      }
   }
}
