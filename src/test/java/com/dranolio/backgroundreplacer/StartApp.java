/*
 * Launches MainActivity under Robolectric, drains the main looper so it can settle, then draws the
 * root layout into a bitmap and saves it as a PNG.
 */
package com.dranolio.backgroundreplacer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs MainActivity, handing it -Dimage=FILE as a shared image when given,
 * lets it settle and writes what the app shows to -Dout (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty default means no image was given, so the plain ACTION_MAIN intent is kept.
        String image = System.getProperty("image", "");
        if (!image.isEmpty()) {
            // Making the path absolute keeps the file Uri independent of the working directory.
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three hundred rounds of idling with 10 ms sleeps give background threads about three
        // seconds to post results, which the looper then runs.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap shot = Bitmap.createBitmap(activity.layout.getWidth(), activity.layout.getHeight(), Bitmap.Config.ARGB_8888);
        activity.layout.draw(new Canvas(shot));
        File out = new File(System.getProperty("out", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out);
    }
}
