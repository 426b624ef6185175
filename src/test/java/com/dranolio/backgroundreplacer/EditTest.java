/*
 * Drives the editor with simulated touches on the render view and checks the results in Image 1's
 * mask, the composited frame bitmap, Image 2's frame rectangle, the editor's private fields and
 * the default preferences. The static helpers turn Image 1 pixel positions into screen points
 * through the view's destination rectangle, so a stroke lands on the same image pixels whatever
 * the screen scale. Other helpers read the editor's tool field by reflection, and sample a
 * software-drawn copy of the view to tell which half of the bar is highlighted. Each test starts
 * its own activity, though the sound setting is expected to carry over to a later start.
 */
package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import app.background.assets.MaskPainter;
import app.background.editor.BackgroundEditorView;
import app.background.editor.GameAssets;

import com.dranolio.framework.impl.AndroidFastRenderView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditTest extends AppTest {
    /**
     * Looks the view up on every call instead of caching it, so each helper works on whichever
     * activity it is given.
     */
    static AndroidFastRenderView view(MainActivity activity) {
        return activity.findViewById(R.id.render_view);
    }

    /** The screen point over Image 1's pixel (x, y). */
    static float[] onImage(MainActivity activity, int x, int y) {
        // The same width ratio scales both axes, which matches the result only while Image 1 is
        // drawn with one uniform scale; e.g. a 200-pixel-wide image in a 400-wide rectangle gives
        // scale 2, and pixel (100, 50) maps to (left + 200, top + 100).
        RectF dst = view(activity).getDstRectF();
        float scale = dst.width() / activity.image1.getWidth();
        return new float[]{dst.left + x * scale, dst.top + y * scale};
    }

    /**
     * Builds a three-point horizontal path as x,y pairs, from image x 20 to x 180 on row y, with a
     * midpoint so the drag has an intermediate move. On the 200 by 100 test photo it crosses pixel
     * (100, y) and leaves row 10 untouched, which the tests rely on.
     */
    static float[] stroke(MainActivity activity, int y) {
        float[] from = onImage(activity, 20, y);
        float[] to = onImage(activity, 180, y);
        return new float[]{from[0], from[1], (from[0] + to[0]) / 2, from[1], to[0], to[1]};
    }

    /** Whether the render view, drawn with its render thread stopped, shows bar_on over the Image 1 (1) or Image 2 (2) half of the bar. */
    static boolean barOn(MainActivity activity, int tab) {
        AndroidFastRenderView view = view(activity);
        // The render thread is stopped before the view is drawn onto a bitmap here, so the
        // snapshot is made on this thread alone.
        view.stopRender();
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Samples 4 pixels left or right of the horizontal centre, halfway down the bar, and
        // compares that pixel with the top-left pixel of the bar_on image, so the check only works
        // while bar_on has that colour at the sampled point.
        return shown.getPixel(view.getWidth() / 2 + (tab == 1 ? -4 : 4), activity.graphics.barHeight / 2)
                == GameAssets.barOnPixmap.bitmap.getPixel(0, 0);
    }

    static int tool(MainActivity activity) throws Exception {
        // The tests expect 0 for the erase tool, 1 for the restore tool and -1 while moving or
        // when no image is loaded.
        return (Integer) field(editor(activity), "tool");
    }

    @Test
    public void aStrokeErasesImage1AndTheRestoreToolBringsItBack() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        // Button 3 picks the erase tool and, on first use, shows the drag hint as a toast.
        tap(activity, frame(activity, "buttons", 3));
        assertEquals(0, tool(activity));
        assertEquals(activity.getString(R.string.drag_your_finger), ShadowToast.getTextOfLatestToast());
        drag(activity, stroke(activity, 50));
        // The stroke makes the mask opaque at (100, 50), while row 10 keeps Image 1's colour. With
        // no Image 2 the erased pixel must be near white: OR-ing with 0x333333 gives 0xffffffff
        // only when the pixel is opaque and every colour channel has all the bits of 0xcc set, so
        // each channel is at least 0xcc.
        await(() -> Color.alpha(activity.graphics.maskBitmap.getPixel(100, 50)) == 255
                && activity.frameBitmap.getPixel(100, 10) == 0xff2040c0
                && (activity.frameBitmap.getPixel(100, 50) | 0x333333) == 0xffffffff);

        // Button 2 switches to the restore tool; the same stroke clears the mask back to 0 and
        // Image 1's colour returns.
        tap(activity, frame(activity, "buttons", 2));
        assertEquals(1, tool(activity));
        drag(activity, stroke(activity, 50));
        await(() -> activity.graphics.maskBitmap.getPixel(100, 50) == 0 && activity.frameBitmap.getPixel(100, 50) == 0xff2040c0);

        // Leaving with button 0 and picking erase again shows no second toast, and showQuickHelp
        // is stored as false, so the hint appears once.
        tap(activity, frame(activity, "buttons", 0));
        tap(activity, frame(activity, "buttons", 3));
        assertEquals(0, tool(activity));
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showQuickHelp", true));

        // After a stroke the bar shows, with the open tab's half highlighted.
        await(() -> barOn(activity, 1) && !barOn(activity, 2));
        // Switching to tab 2 is expected to move the highlight to the right half of the bar.
        selectTab(activity, 2);
        await(() -> activity.mode == 2);
        await(() -> barOn(activity, 2) && !barOn(activity, 1));
    }

    @Test
    public void theSizeDialogSetsTheBrushScale() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        selectTab(activity, 2);
        tap(activity, frame(activity, "buttons", 7));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        // Dialog item 2 must set the brush scale to exactly 1.5, with zero tolerance.
        assertEquals(1.5f, editor(activity).getScaleFactor(), 0f);
    }

    @Test
    public void aDragPansAPinchZoomsADoubleTapZoomsInAndAFlingGlides() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        AndroidFastRenderView view = view(activity);
        float left = view.getDstRectF().left;
        float[] at = onImage(activity, 100, 50);
        touch(activity, MotionEvent.ACTION_DOWN, 0, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, 20, at[0] + 30, at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, 40, at[0] + 60, at[1]);
        // The finger holds its position from 40 ms to 400 ms before the release, so the up event
        // comes after no recent movement. The pan is expected to be 30 pixels, not the finger's
        // full 60, within half a pixel.
        touch(activity, MotionEvent.ACTION_MOVE, 400, at[0] + 60, at[1]);
        touch(activity, MotionEvent.ACTION_UP, 410, at[0] + 60, at[1]);
        assertEquals(left + 30, view.getDstRectF().left, 0.5f);

        float width = view.getDstRectF().width();
        touch(activity, MotionEvent.ACTION_DOWN, 0, at[0] - 100, at[1]);
        // The second pointer's index, 1, is packed into the action's pointer-index bits. The
        // fingers start 200 apart, then spread to 400 and 600, and the expected width of 1.5 times
        // the old width matches 600 / 400, the last two spreads.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, at[0] - 100, at[1], at[0] + 100, at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, 30, at[0] - 200, at[1], at[0] + 200, at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, 50, at[0] - 300, at[1], at[0] + 300, at[1]);
        assertEquals(width * 1.5f, view.getDstRectF().width(), 1f);
        touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, at[0] - 300, at[1], at[0] + 300, at[1]);
        touch(activity, MotionEvent.ACTION_UP, 70, at[0] - 300, at[1]);

        // Clears the editor's busy flag before the double tap.
        editor(activity).setBusy(false);
        // Places the image at a known 200 by 100 rectangle whose centre is (120, 150), where the
        // two taps land 150 ms apart.
        view.getDstRectF().set(20, 100, 220, 200);
        touch(activity, MotionEvent.ACTION_DOWN, 0, 120, 150);
        touch(activity, MotionEvent.ACTION_UP, 50, 120, 150);
        touch(activity, MotionEvent.ACTION_DOWN, 150, 120, 150);
        touch(activity, MotionEvent.ACTION_UP, 200, 120, 150);
        assertTrue(view.getAnimating());
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // The double-tap zoom animates: the view is drawn up to 100 times, 20 ms apart, until it
        // stops. The image must end twice the view's width.
        for (int i = 0; i < 100 && view.getAnimating(); i++) {
            view.draw(canvas);
            Thread.sleep(20);
        }
        assertEquals(2 * view.getWidth(), view.getDstRectF().width(), 1f);

        // A fast drag of 100 pixels within 25 ms leaves the editor busy after the release. Idling
        // the main looper for 200 ms is expected to end that state.
        touch(activity, MotionEvent.ACTION_DOWN, 0, 100, 150);
        touch(activity, MotionEvent.ACTION_MOVE, 10, 140, 150);
        touch(activity, MotionEvent.ACTION_MOVE, 20, 180, 150);
        touch(activity, MotionEvent.ACTION_UP, 25, 200, 150);
        assertTrue(editor(activity).getBusy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(editor(activity).getBusy());
    }

    static RectF clip(MainActivity activity) {
        // Copies clipRect into a new RectF, so the coordinates read by the test stay fixed while
        // the drag moves the frame.
        return new RectF(activity.graphics.clipRect);
    }

    @Test
    public void image2sFrameMovesWithItsInsideTakesAPresetAndImage2Clears() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        loadImage2(activity, png("back.png", 100, 100, 0xffe0c020));
        // A 100 by 100 Image 2 over a 200 by 100 Image 1 starts centred: left = (200 - 100) / 2 =
        // 50.
        assertEquals(new Rect(50, 0, 150, 100), activity.graphics.frameRect);
        RectF clip = clip(activity);
        // Starts inside the clip and ends 20 right and 10 down; the frame is expected to shift by
        // the same amount, to left 70 and top 10.
        drag(activity, clip.centerX(), clip.centerY(), clip.centerX() + 10, clip.centerY() + 5, clip.centerX() + 20, clip.centerY() + 10);
        await(() -> activity.graphics.frameRect.left == 70);
        assertEquals(new Rect(70, 10, 170, 110), activity.graphics.frameRect);

        // Button 8 sizes the square Image 2 to Image 1's width of 200 and centres it vertically:
        // top = (100 - 200) / 2 = -50.
        tap(activity, frame(activity, "buttons", 8));
        assertEquals(new Rect(0, -50, 200, 150), activity.graphics.frameRect);
        // Button 12 removes Image 2, after which the preset button's private locked field reads
        // true.
        tap(activity, frame(activity, "buttons", 12));
        assertNull(activity.image2.bitmap);
        assertTrue((Boolean) field(((Object[]) field(editor(activity), "buttons"))[8], "locked"));
    }

    @Test
    public void aHandleDraggedPastTheOppositeEdgeSwapsTheEdges() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        loadImage2(activity, png("back.png", 100, 100, 0xffe0c020));
        RectF clip = clip(activity);
        // Grabs the left handle at the clip's top-left corner and drags it 30 past the right edge.
        // The edges swap: left becomes the old right, 150, and right becomes 150 + 30 = 180.
        drag(activity, clip.left, clip.top, clip.right, clip.top, clip.right + 30, clip.top);
        await(() -> activity.graphics.frameRect.left == 150);
        assertEquals(new Rect(150, 0, 180, 100), activity.graphics.frameRect);
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void presetOneFitsImage2ToImage1sWidth() throws Exception {
        MainActivity activity = startWith(png("large.png", 1000, 800, 0xff2040c0));
        loadImage2(activity, png("wide.png", 200, 100, 0xffe0c020));
        tap(activity, frame(activity, "buttons", 8));
        // The 200 by 100 Image 2 scaled to Image 1's width of 1000 becomes 1000 by 500, centred in
        // 800 rows: top = (800 - 500) / 2 = 150, bottom = 650.
        assertEquals(new Rect(0, 150, 1000, 650), activity.graphics.frameRect);
    }

    @Test
    public void aDimmedOrLockedButtonAndTheTabsWithoutImage1DoNothing() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // With no Image 1, the erase button leaves tool at -1 and shows no toast, and selecting
        // tab 2 leaves mode at 1.
        tap(activity, frame(activity, "buttons", 3));
        assertEquals(-1, tool(activity));
        assertNull(ShadowToast.getLatestToast());
        selectTab(activity, 2);
        assertEquals(1, activity.mode);

        MainActivity loaded = startWith(png("photo.png", 200, 100, 0xff2040c0));
        loaded.graphics.frameRect.set(1, 2, 3, 4);
        // With Image 1 but no Image 2, the preset button must leave a hand-set frame untouched.
        tap(loaded, frame(loaded, "buttons", 8));
        assertEquals(new Rect(1, 2, 3, 4), loaded.graphics.frameRect);
    }

    @Test
    public void theSoundItemMutesTheClicksAcrossStarts() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.isSoundOn);
        tap(activity, frame(activity, "buttons", 1));
        // Through the root layout, whose privacy link lies over the render view.
        tap(activity.layout, frame(activity, "menuItems", 4));
        // Muting changes both the activity's isSoundOn and the menu item's public muted field,
        // read by reflection, and a fresh start is expected to read the muted state back.
        assertFalse(activity.isSoundOn);
        assertTrue(((Object[]) field(editor(activity), "menuItems"))[4].getClass().getField("muted")
                .getBoolean(((Object[]) field(editor(activity), "menuItems"))[4]));
        assertFalse(start(new Intent(Intent.ACTION_MAIN)).isSoundOn);
    }

    @Test
    public void thePrivacyLinkOpensThePolicyInTheUsersLanguage() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.privacy_policy).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Under the test's default locale, the link's URL carries the language as hl=en.
        assertTrue(view.getDataString().endsWith("background_replacer.php?hl=en"));
    }

    @Test
    public void aStrokePaintsOrClearsTheMaskAndSizesAbove3Double() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Works on a bare MaskPainter over a blank 60 by 60 mask, so the strokes are checked
        // without the editor. The third argument of drawStroke selects painting (0) or clearing
        // (1).
        MaskPainter painter = new MaskPainter(activity.getAssets(), activity);
        painter.updateMask(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        painter.drawStroke(15, 15, 0, 3f);
        painter.drawStroke(45, 45, 0, 4f);
        assertTrue(Color.alpha(painter.maskBitmap.getPixel(15, 15)) > 50);
        // With size 3 the alpha three pixels from the centre is under 50, while with size 4 it is
        // over 100 at the same distance.
        assertTrue(Color.alpha(painter.maskBitmap.getPixel(18, 15)) < 50);
        assertTrue(Color.alpha(painter.maskBitmap.getPixel(48, 45)) > 100);
        painter.drawStroke(45, 45, 1, 4f);
        // The clearing stroke at (45, 45) is expected to bring that pixel's alpha under 20.
        assertTrue(Color.alpha(painter.maskBitmap.getPixel(45, 45)) < 20);
        painter.drawStroke(30, 30, 2, 10f);
        assertEquals(0, painter.maskBitmap.getPixel(30, 30));
    }

    @Test
    public void aSecondFingerDuringAStrokeGoesBackToMoving() throws Exception {
        MainActivity activity = startWith(png("photo.png", 200, 100, 0xff2040c0));
        tap(activity, frame(activity, "buttons", 3));
        float[] at = onImage(activity, 100, 50);
        touch(activity, MotionEvent.ACTION_DOWN, 0, at[0], at[1]);
        // A second finger going down during an erase stroke is expected to drop the tool back to
        // -1, the moving state.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, at[0], at[1], at[0] + 50, at[1]);
        assertEquals(-1, tool(activity));
    }
}
