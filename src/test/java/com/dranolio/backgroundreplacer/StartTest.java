/*
 * Checks that a plain launch leaves the editor ready, loads the shared button art, shows the
 * privacy policy view and loads no image.
 */
package com.dranolio.backgroundreplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import app.background.editor.BackgroundEditorView;
import app.background.editor.GameAssets;

import org.junit.Test;

/**
 * start and editor are not declared here, so they are inherited from AppTest.
 */
public class StartTest extends AppTest {
    @Test
    public void startsToTheEmptyEditor() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(BackgroundEditorView.Mode.Ready, editor(activity).getMode());
        assertNotNull(GameAssets.buttonsPixmap.bitmap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy).getVisibility());
        assertNull(activity.image1.bitmap);
    }
}
