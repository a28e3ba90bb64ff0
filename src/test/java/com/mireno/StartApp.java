/*
 * Runs the app's start under Robolectric with native graphics. It sets up LaunchActivity, takes
 * the intent that activity starts and builds MainActivity from it. After the brand list arrives it
 * taps the left header button and lets three seconds pass. It then prints every non-empty text in
 * visible views and writes the window, drawn into a bitmap, as a PNG under target.
 */
package com.mireno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the server replacement, prints the texts on
 * MainActivity's screen and writes a screenshot. Not part of the default test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        // One second of looper time lets LaunchActivity's delayed posts run, so it has started
        // MainActivity before the intent is read.
        pass(1000);
        Intent next = shadowOf(launch).getNextStartedActivity();
        // Building from the captured intent gives MainActivity whatever extras LaunchActivity put
        // in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> main.getAutoSelector().getBrandList().getDataSource().getRowCount() > 0);
        main.findViewById(R.id.btnLeft).performClick();
        pass(3000);

        View root = main.getWindow().getDecorView();
        System.out.println("Texts on screen:");
        printTexts(root);
        // The NATIVE graphics mode makes draw produce real pixels; the bitmap is the decor view's
        // size in ARGB_8888.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/main-activity.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE returns early, so no text anywhere in a hidden panel's
        // subtree is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
