/*
 * Turns a URI into a file path string, either straight from the URI itself or by reading the
 * "_data" column from a content query.
 */
package app.background.editor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class FilePathResolver {

    public static final FilePathResolver INSTANCE = new FilePathResolver();

    public final String getRealPath(Uri uri) {
        if (uri.toString().contains("%")) {
            return uri.getEncodedPath();
        }
        return uri.getPath();
    }

    @SuppressWarnings("UnusedParameters")
    public final String queryDataPath(Context context, Uri contentUri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        String result = null;
        String[] projection = {"_data"};

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection,
                    selectionArgs, null);
            // Only the first row of the result is read; no row, a null cursor or any exception all
            // give null, and the finally block closes the cursor in every case.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
