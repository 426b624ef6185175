package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.background.editor.BackgroundEditorView;
import app.background.editor.GameAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToTheEmptyEditor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!(activity.screen instanceof BackgroundEditorView) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BackgroundEditorView editor = (BackgroundEditorView) activity.screen;
        assertEquals(BackgroundEditorView.Mode.Ready, editor.getMode());
        assertNotNull(GameAssets.buttonsPixmap.bitmap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy).getVisibility());
        assertTrue(activity.pixmap2.bitmap == null);
    }
}
