/*
 * Base for Robolectric tests that drive MainActivity as a user would. start registers Images under
 * both the test authority and the MediaStore media authority, builds the activity and waits until
 * the editor shows; started keeps it so stopRendering can halt its render thread after each test.
 * The other helpers build MotionEvents for the render view, answer the activity's picker requests
 * with content URIs from Images, and write PNG files to load. await connects worker threads and
 * the paused main looper by idling the looper until a condition holds.
 */
package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.view.View;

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
        /**
         * Shared by every registered instance, since the same class is set up for two authorities;
         * keyed by the URI's last path segment.
         */
        static final Map<String, File> files = new HashMap<>();
        static final Map<String, String> types = new HashMap<>();
        /** A full storage: MediaStore makes no new image. */
        static boolean full;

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
            // Answers any query with one row whose display name is the last path segment, whatever
            // projection or selection is asked for.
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
            // An unknown name throws, so opening that URI fails as it would for a missing file.
            File file = files.get(uri.getLastPathSegment());
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /** As MediaStore does: a new image named by its display name, to be written. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null is how a failed MediaStore insert reaches pickImageSource's camera
            // branch.
            if (full) {
                return null;
            }
            // The keys are the values of MediaStore.MediaColumns.DISPLAY_NAME and MIME_TYPE that
            // pickImageSource puts; the file itself only appears when it is opened for writing.
            String name = values.getAsString("_display_name");
            files.put(name, new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
            types.put(name, values.getAsString("mime_type"));
            // Appending the name makes the returned URI end with it, so openFile and getType find
            // the entry.
            return uri.buildUpon().appendPath(name).build();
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
        // Polls for up to ten seconds. Each round idles the paused main looper so runnables posted
        // by worker threads run, and sleeps 5 ms so those threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle and check, so a condition met just at the deadline still passes, and a
        // timeout fails the test.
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
        // Registering under media routes MediaStore.Images.Media.EXTERNAL_CONTENT_URI, whose
        // authority that is, to Images as well.
        Robolectric.setupContentProvider(Images.class, "test.images");
        Robolectric.setupContentProvider(Images.class, "media");
        // full is static, so a value set by an earlier test would otherwise carry over.
        Images.full = false;
        // setup() runs create, start and resume; the editor appears later through worker threads
        // and posted runnables, hence the wait.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        started = activity;
        await(() -> activity.screen instanceof BackgroundEditorView);
        return activity;
    }

    static BackgroundEditorView editor(MainActivity activity) {
        return (BackgroundEditorView) activity.screen;
    }

    /** A touch at the given milliseconds after the gesture's start, with the fingers at xy. */
    static void touch(MainActivity activity, int action, long at, float... xy) {
        touch(activity.findViewById(R.id.render_view), action, at, xy);
    }

    /** The same touch dispatched to target, which hands it on as the device's window would. */
    static void touch(View target, int action, long at, float... xy) {
        // xy holds one x,y pair per finger, and finger i gets pointer id i; two fingers take four
        // values.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long start = SystemClock.uptimeMillis();
        // The down time is now and the event time is at ms later. After meta and button state,
        // both 0, come x and y precision of 1, then device, edge flags, source and flags, all 0.
        MotionEvent event = MotionEvent.obtain(start, start + at, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(MainActivity activity, Rect frame) {
        tap(activity.findViewById(R.id.render_view), frame);
    }

    static void tap(View target, Rect frame) {
        // A down and an up 50 ms apart at the frame's centre, then an idle so anything the tap
        // posted runs.
        touch(target, MotionEvent.ACTION_DOWN, 0, frame.centerX(), frame.centerY());
        touch(target, MotionEvent.ACTION_UP, 50, frame.centerX(), frame.centerY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn slowly along the points, lifted where it stopped. */
    static void drag(MainActivity activity, float... xy) {
        touch(activity, MotionEvent.ACTION_DOWN, 0, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            // Point k (i = 2k) moves at 200k ms: three points, or six values, give moves at 200
            // and 400 ms and the lift at 600 ms.
            touch(activity, MotionEvent.ACTION_MOVE, 100L * i, xy[i], xy[i + 1]);
        }
        touch(activity, MotionEvent.ACTION_UP, 100L * xy.length, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses;
        // setAccessible opens private fields.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The frame of the editor's button or menu item ("buttons" or "menuItems") at index. */
    static Rect frame(MainActivity activity, String field, int index) throws Exception {
        // Reads the named array from the editor, then the element's public frame field, and copies
        // the Rect so a test can't move the editor's own.
        Object item = ((Object[]) field(editor(activity), field))[index];
        return new Rect((Rect) item.getClass().getField("frame").get(item));
    }

    /** Image 1 shared at the start. */
    static MainActivity startWith(File image1) throws InterruptedException {
        MainActivity activity = start(share(Uri.fromFile(image1)));
        // Waits past start until Image 1 is decoded and the editor is in Ready mode.
        await(() -> activity.image1.bitmap != null && editor(activity).getMode() == BackgroundEditorView.Mode.Ready);
        return activity;
    }

    /** A tap on the Image 1 (1) or Image 2 (2) half of the bar at the top. */
    static void selectTab(MainActivity activity, int tab) {
        int width = activity.findViewById(R.id.render_view).getWidth();
        // A zero-width rectangle at x = width / 4 for tab 1 or 3 × width / 4 for tab 2, centred in
        // the bar's height; onImageLoaded taps the same points.
        tap(activity, new Rect(width * (2 * tab - 1) / 4, 0, width * (2 * tab - 1) / 4, activity.graphics.barHeight));
    }

    /** Image 2 loaded as a user does: its tab, its menu, Load photo and the gallery's answer. */
    static void loadImage2(MainActivity activity, File image) throws Exception {
        selectTab(activity, 2);
        // Index 6 of buttons and index 0 of menuItems follow the editor's arrays, so reordering
        // those arrays moves these taps.
        tap(activity, frame(activity, "buttons", 6));
        tap(activity, frame(activity, "menuItems", 0));
        // Takes the picker intent the activity started and answers it with RESULT_OK and a content
        // URI served by Images, which reaches onActivityResult as a gallery's answer would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Images.serve(image.getName(), image, "image/png")));
        await(() -> activity.image2.bitmap != null && editor(activity).getMode() == BackgroundEditorView.Mode.Ready);
    }

    /** A PNG of one colour in the app's cache folder. */
    static File png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the name: a name ending in png gives PNG, and any other gives
            // JPEG at quality 100.
            bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    static Intent share(Uri uri) {
        // The same shape sharedImage reads: ACTION_SEND with the image in EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
    }
}
