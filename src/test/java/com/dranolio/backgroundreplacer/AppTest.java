package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.background.editor.BackgroundEditorView;

import com.dranolio.framework.impl.AndroidFastRenderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user would and drives it through the render view. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Serves test images as content URIs, as a gallery app would. */
    public static final class Images extends ContentProvider {
        static final Map<String, File> files = new HashMap<>();
        static final Map<String, String> types = new HashMap<>();

        static Uri serve(String name, File file, String type) {
            files.put(name, file);
            types.put(name, type);
            return new Uri.Builder().scheme("content").authority("test.images").appendPath(name).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri.getLastPathSegment());
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static MainActivity started;

    /** The render thread of a finished test must not go on drawing an old activity. */
    @After
    public void stopRendering() {
        if (started != null) {
            ((AndroidFastRenderView) started.findViewById(R.id.render_view)).stopRender();
        }
    }

    static MainActivity start(Intent intent) throws InterruptedException {
        Robolectric.setupContentProvider(Images.class, "test.images");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        started = activity;
        await(() -> activity.screen instanceof BackgroundEditorView);
        return activity;
    }

    static BackgroundEditorView editor(MainActivity activity) {
        return (BackgroundEditorView) activity.screen;
    }

    static void touch(MainActivity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.findViewById(R.id.render_view).dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(MainActivity activity, Rect frame) {
        touch(activity, MotionEvent.ACTION_DOWN, frame.centerX(), frame.centerY());
        touch(activity, MotionEvent.ACTION_UP, frame.centerX(), frame.centerY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frame of the editor's button or menu item ("buttons" or "menuItems") at index. */
    static Rect frame(MainActivity activity, String field, int index) throws Exception {
        java.lang.reflect.Field f = BackgroundEditorView.class.getDeclaredField(field);
        f.setAccessible(true);
        Object item = ((Object[]) f.get(editor(activity)))[index];
        return new Rect((Rect) item.getClass().getField("frame").get(item));
    }

    /** A PNG of one colour in the app's cache folder. */
    static File png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    static Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
    }
}
