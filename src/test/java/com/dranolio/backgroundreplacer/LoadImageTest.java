/*
 * Checks each way an image can arrive: menu picks answered through activity results, shared
 * intents at start or through onNewIntent, undecodable data, EXIF rotation, sample-size choice,
 * and the copy of picked content into the app's images folder. Picks are answered by handing a
 * result to the shadow activity. The tests then poll with await until the bitmap is set and the
 * editor is back in Ready mode, because the image appears after the result is delivered rather
 * than during that call. ImageCopyTask is run directly on the test thread so the files it writes
 * can be inspected right after.
 */
package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import app.background.editor.BackgroundEditorView;
import app.background.editor.ImageCopyTask;
import app.background.editor.ImageUtils;
import app.background.editor.PathList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoadImageTest extends AppTest {
    static final Intent MAIN = new Intent(Intent.ACTION_MAIN);

    static boolean ready(MainActivity activity) {
        // Ready is the mode the editor is expected to reach once a load has finished or failed.
        return editor(activity).getMode() == BackgroundEditorView.Mode.Ready;
    }

    @Test
    public void theMenuPicksAPhotoAsImage1AfterACancelledPick() throws Exception {
        MainActivity activity = start(MAIN);
        // Button 1 opens the Menu2 mode; item 0 then starts an ACTION_PICK with request code 5.
        tap(activity, frame(activity, "buttons", 1));
        assertEquals(BackgroundEditorView.Mode.Menu2, editor(activity).getMode());
        tap(activity, frame(activity, "menuItems", 0));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(5, pick.requestCode);
        // A cancelled result must leave Image 1 empty.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.image1.bitmap);

        // Item 3 starts ACTION_OPEN_DOCUMENT with request code 8. An OK result carrying a served
        // 40 by 30 PNG loads it, checked by its width and by its colour at the centre (20, 15).
        tap(activity, frame(activity, "menuItems", 3));
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(8, pick.requestCode);
        Uri uri = Images.serve("photo.png", png("photo.png", 40, 30, 0xff336699), "image/png");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> activity.image1.bitmap != null && ready(activity));
        assertEquals(40, activity.image1.getWidth());
        assertEquals(0xff336699, activity.image1.bitmap.getPixel(20, 15));
    }

    @Test
    public void googlePhotosIsOfferedOnlyWhenInstalled() throws Exception {
        // Without the Photos package installed, menu slot 2 is null.
        assertNull(((Object[]) field(editor(start(MAIN)), "menuItems"))[2]);
        PackageInfo photos = new PackageInfo();
        photos.packageName = "com.google.android.apps.photos";
        photos.applicationInfo = new ApplicationInfo();
        photos.applicationInfo.packageName = photos.packageName;
        // The package is installed and given an icon before a new start, so the menu built at that
        // start gets slot 2. Its pick uses request code 7 and targets that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(photos);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(photos.packageName, new ColorDrawable(0xffff0000));
        MainActivity activity = start(MAIN);
        tap(activity, frame(activity, "buttons", 1));
        tap(activity, frame(activity, "menuItems", 2));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, pick.requestCode);
        assertEquals(photos.packageName, pick.intent.getPackage());
    }

    @Test
    public void aSharedImageOpensAsImage1() throws Exception {
        MainActivity activity = start(share(Uri.fromFile(png("shared.png", 30, 20, 0xffaa2200))));
        // A share intent at start loads Image 1, and the frame bitmap takes its width of 30.
        await(() -> activity.image1.bitmap != null && ready(activity));
        assertEquals(0xffaa2200, activity.image1.bitmap.getPixel(3, 3));
        assertEquals(30, activity.frameBitmap.getWidth());
    }

    @Test
    public void anImageSharedLaterReplacesTheChosenImage() throws Exception {
        MainActivity activity = start(share(Uri.fromFile(png("first.png", 30, 20, 0xff00aa00))));
        await(() -> activity.image1.bitmap != null);
        // A later share, with Image 1 loaded, shows a choice dialog. Item 1 followed by OK loads
        // the new image as Image 2, keeps Image 1, and switches the mode to 2.
        activity.onNewIntent(share(Uri.fromFile(png("second.png", 10, 10, 0xff0000aa))));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.image2.bitmap != null && ready(activity));
        assertEquals(0xff0000aa, activity.image2.bitmap.getPixel(5, 5));
        assertEquals(0xff00aa00, activity.image1.bitmap.getPixel(5, 5));
        assertEquals(2, activity.mode);
    }

    @Test
    public void aPhotoThatFailsToDecodeLeavesTheEditorUsable() throws Exception {
        MainActivity activity = start(MAIN);
        File text = new File(activity.getCacheDir(), "notes.png");
        // Text bytes in a .png file fail to decode. Delivered as request 5, they bring the
        // couldnt_load_image toast, leave Image 1 empty and still return the editor to Ready.
        Files.write(text.toPath(), "not an image".getBytes());
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Images.serve("notes.png", text, "image/png")));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.couldnt_load_image), ShadowToast.getTextOfLatestToast());
        assertNull(activity.image1.bitmap);
        assertTrue(ready(activity));
    }

    @Test
    public void anUnreadableSharedImageOpensTheEmptyEditor() throws Exception {
        // A content URI that nothing serves is expected to fail during the start itself, with the
        // generic something_went_wrong toast and no Image 1.
        MainActivity activity = start(share(Uri.parse("content://test.images/gone.png")));
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(activity.image1.bitmap);
    }

    @Test
    public void exifOrientation6SwapsWidthAndHeight() throws Exception {
        File jpeg = png("turned.jpg", 60, 40, 0xff808080);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Sets EXIF orientation 6 on the file. Loading with the argument 2 is expected to halve 60
        // by 40 to 30 by 20, and the rotation then swaps the sides to 20 by 30.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Bitmap bitmap = ImageUtils.loadOrientedBitmap(jpeg.getPath(), 2, null);
        assertEquals(20, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    @Test
    public void theSampleSizeHalvesALargePhotoUntilItFitsTwiceTheDisplay() throws Exception {
        MainActivity activity = start(MAIN);
        // Side is the longer display edge, and the limit is twice that. A 2 * side image needs no
        // reduction (1), while a 6 * side one halves to 3 * side, still over, then to 1.5 * side,
        // giving 4.
        int side = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        assertEquals(1, MainActivity.computeSampleSize(activity, 2 * side, side));
        assertEquals(4, MainActivity.computeSampleSize(activity, side, 6 * side));
    }

    @Test
    public void aCopyIsNamedAfterTheDisplayNameAndMimeTypeAndAFailedOneToasts() throws Exception {
        MainActivity activity = start(MAIN);
        // Gives the activity a progress dialog before the copy tasks run.
        activity.progressDiag = new ProgressDialog(activity);
        File source = png("source.png", 4, 4, 0xffffffff);
        Uri uri = Images.serve("my%photo.jpeg", source, "image/png");
        // The display name my%photo.jpeg with MIME type image/png is saved as my_photo.png: the %
        // becomes _ and the extension follows the MIME type, not the name.
        new ImageCopyTask(new PathList(activity), Collections.singletonList(uri), percent -> { }).run();
        assertTrue(new File(activity.getFilesDir(), "images/my_photo.png").exists());

        // A batch of seven keeps its first copy, the one that is loaded.
        List<Uri> batch = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            batch.add(Images.serve("batch" + i + ".png", source, "image/png"));
        }
        new ImageCopyTask(new PathList(activity), batch, percent -> { }).run();
        assertTrue(new File(activity.getFilesDir(), "images/batch0.png").exists());

        // A read that fails leaves no partial copy for a later pick of the same name to reuse.
        Uri broken = Images.serve("broken.png", source, "image/png");
        // Every read of this stream throws, so the copy fails after the target name has been
        // chosen.
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        new ImageCopyTask(new PathList(activity), Collections.singletonList(broken), percent -> { }).run();
        assertFalse(new File(activity.getFilesDir(), "images/broken.png").exists());

        // A URI with nothing behind it ends in the generic something_went_wrong toast instead of a
        // thrown exception.
        new ImageCopyTask(new PathList(activity), Collections.singletonList(Uri.parse("content://test.images/none")), percent -> { }).run();
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
