/*
 * Builds the account list after Host.start, lays out its decor view at a fixed 480 by 800 pixels,
 * draws it into a bitmap and saves it as PNG; native graphics mode makes the drawing produce real
 * pixels.
 */
package com.melrolia.cloudagent2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melrolia.cloudagent2.ui.AccountListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start runner (README: mvn test -Dtest=AppStart): starts the app in Robolectric as Android
 * would, opens the launcher screen and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        // Setup runs create, start and resume, and idling the main looper lets posted list
        // refreshes finish before drawing.
        Activity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        // EXACTLY specs fix the window's size, and measure then layout must both run before draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The start.png system property can redirect the file, though the message below names the
        // default path either way.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started: " + activity.getTitle() + ", screenshot in target/start.png");
    }
}
