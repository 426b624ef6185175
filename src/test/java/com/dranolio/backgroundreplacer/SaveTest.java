/*
 * Checks saving the composite, the result dialog with its share and close paths, the back-button
 * flow, and the session kept in preferences that restores both images, the frame and the mask at
 * the next start. cutOut builds the shared starting state: Image 1 with a stroke erased across it,
 * over Image 2. save clears the ciu string preference, presses the save button and waits until the
 * saved URI appears there. Session writes are throttled on the main looper, so tests advance that
 * looper with idleFor before a second activity reads the session back.
 */
package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.background.editor.BackgroundEditorView;
import app.background.util.PrefsKt;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SaveTest extends AppTest {
    /**
     * The two test images' colours, compared as exact ARGB ints in the decoded outputs.
     */
    static final int BLUE = 0xff2040c0;
    static final int YELLOW = 0xffe0c020;

    /** Image 1 with a stroke erased across its middle, over Image 2. */
    static MainActivity cutOut() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, BLUE));
        loadImage2(activity, png("back.png", 100, 100, YELLOW));
        selectTab(activity, 1);
        tap(activity, frame(activity, "buttons", 3));
        drag(activity, EditTest.stroke(activity, 50));
        // Waits until Image 2's yellow shows through the erased pixel and the input queue is
        // empty, so no stroke event is still pending when button 0 is tapped.
        await(() -> activity.frameBitmap.getPixel(100, 50) == YELLOW && activity.input.queuedEvents.isEmpty());
        Thread.sleep(50);
        tap(activity, frame(activity, "buttons", 0));
        return activity;
    }

    static String save(MainActivity activity) throws Exception {
        // Clearing ciu first means the wait below can only succeed on the URI written by this
        // save, not on an earlier one.
        PrefsKt.putStringPref(activity, "ciu", null);
        tap(activity, frame(activity, "buttons", 4));
        await(() -> PrefsKt.getStringPref(activity, "ciu", null) != null);
        return PrefsKt.getStringPref(activity, "ciu", null);
    }

    static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main-looper work queued by the button's handler, so its effects can be asserted
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void saveWritesTheCompositeAndShowsIt() throws Exception {
        MainActivity activity = cutOut();
        String saved = save(activity);
        assertTrue(saved.endsWith(".png"));
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(saved))) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // The decoded output shows Image 2 at the erased pixel (100, 50) and Image 1 at (100, 10).
        assertEquals(YELLOW, bitmap.getPixel(100, 50));
        assertEquals(BLUE, bitmap.getPixel(100, 10));
        assertEquals(View.GONE, activity.findViewById(R.id.global_loading_indicator).getVisibility());
        assertTrue(activity.isPanelVisible);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedSaveSaysSo() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, BLUE));
        // With Images.full set, the write fails, and the save reports the generic toast.
        Images.full = true;
        tap(activity, frame(activity, "buttons", 4));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theResultSharesComesBackAfterLeavingAndCloses() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, BLUE));
        String saved = save(activity);
        AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button opens a chooser that wraps a SEND intent whose stream extra is the
        // saved URI, while the panel stays visible.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(activity.isPanelVisible);

        // A simulated return through onResume(1) shows a new result dialog, not the old one. Its
        // negative button closes the panel and clears ciu.
        editor(activity).onResume(1);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(result, again);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isPanelVisible);
        assertNull(PrefsKt.getStringPref(activity, "ciu", null));
    }

    @Test
    public void backClosesTheMenuThenAsksBeforeQuitting() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, BLUE));
        // After 1500 ms of main-looper time, the session is expected to be stored.
        idleFor(1500);
        assertTrue(prefs(activity).contains("session_image1"));
        tap(activity, frame(activity, "buttons", 1));
        // The first back press only leaves Menu2 for Ready. The next one asks first: negative
        // keeps the activity, while positive finishes it, drops Image 1 and removes the session.
        activity.onBackPressed();
        assertEquals(BackgroundEditorView.Mode.Ready, editor(activity).getMode());

        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(activity.image1.bitmap);
        assertFalse(prefs(activity).contains("session_image1"));
    }

    @Test
    public void startingAgainShowsTheSameImagesCutAndFrame() throws Exception {
        MainActivity activity = cutOut();
        // Lets the throttled session write run before the second start. The new activity must
        // rebuild both images, the frame and the mask, opaque on stroke row 50 and clear at row
        // 10.
        idleFor(2500);
        MainActivity again = start(new Intent(Intent.ACTION_MAIN));
        await(() -> again.image2.bitmap != null && editor(again).getMode() == BackgroundEditorView.Mode.Ready);
        assertEquals(BLUE, again.image1.bitmap.getPixel(1, 1));
        assertEquals(YELLOW, again.image2.bitmap.getPixel(1, 1));
        assertEquals(activity.graphics.frameRect, again.graphics.frameRect);
        assertEquals(255, Color.alpha(again.graphics.maskBitmap.getPixel(100, 50)));
        assertEquals(0, Color.alpha(again.graphics.maskBitmap.getPixel(100, 10)));
    }

    @Test
    public void aSessionWhoseImage1IsGoneFallsBackToThePlainStart() throws Exception {
        File image = png("gone.png", 200, 100, BLUE);
        startWith(image);
        idleFor(2500);
        // With Image 1's file deleted, the restore falls back to an empty editor and stores ars as
        // false.
        assertTrue(image.delete());
        MainActivity again = start(new Intent(Intent.ACTION_MAIN));
        assertNull(again.image1.bitmap);
        assertFalse(prefs(again).getBoolean("ars", true));
    }

    @Test
    public void theThrottleSavesAtOnceThenKeepsTheLastChange() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, BLUE));
        idleFor(2500);
        // After the session has settled, the first call writes at once, as "left top right
        // bottom".
        activity.graphics.frameRect.set(1, 2, 3, 4);
        activity.saveSessionThrottled();
        assertEquals("1 2 3 4", prefs(activity).getString("session_frame", null));
        activity.graphics.frameRect.set(5, 6, 7, 8);
        // Two quick calls inside the throttle window write nothing yet. After 1000 ms only the
        // last value, 9 9 9 9, is stored.
        activity.saveSessionThrottled();
        activity.graphics.frameRect.set(9, 9, 9, 9);
        activity.saveSessionThrottled();
        assertEquals("1 2 3 4", prefs(activity).getString("session_frame", null));
        idleFor(1000);
        assertEquals("9 9 9 9", prefs(activity).getString("session_frame", null));
    }

    @Test
    public void pngIsForcedWithoutImage2OrAFrameLeavingImage1Uncovered() throws Exception {
        MainActivity activity = startWith(png("photo.jpg", 200, 100, BLUE));
        // A .jpg Image 1 on its own still saves as PNG.
        assertTrue(save(activity).endsWith(".png"));
        click(DialogInterface.BUTTON_NEGATIVE);
        loadImage2(activity, png("back.png", 100, 100, YELLOW));
        // Once Image 2 is loaded and button 10 is applied, the save keeps the source's .jpg
        // extension.
        tap(activity, frame(activity, "buttons", 10));
        selectTab(activity, 1);
        assertTrue(save(activity).endsWith(".jpg"));
    }

    @Test
    public void saveBitmapPicksTheFormatByExtensionAndGivesNullOnFailure() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Each file must start with the bytes at the same index as its name, so the encoder is
        // chosen by the extension: .png, .webp and .jpeg.
        byte[][] magic = {{(byte) 0x89, 'P', 'N', 'G'}, {'R', 'I', 'F', 'F'}, {(byte) 0xff, (byte) 0xd8, (byte) 0xff}};
        String[] names = {"out.png", "out.webp", "out.jpeg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(activity.getCacheDir(), names[i]);
            // saveBitmap returns null for each of these written files, and the first bytes read
            // back are checked.
            assertNull(editor(activity).saveBitmap(file, "out", bitmap, false, 90));
            byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), magic[i].length);
            assertArrayEquals(magic[i], head);
        }
        // A path inside a folder that doesn't exist also gives null.
        assertNull(editor(activity).saveBitmap(new File(activity.getCacheDir(), "missing/out.png"), "out", bitmap, true, 90));
    }
}
