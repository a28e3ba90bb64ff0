/*
 * Checks the save/share panel on the Golf sketch. openSharePanel starts the app with the Golf,
 * opens the sketch, waits for the wheels and opens the panel. tap clicks a panel button and, if
 * that starts an activity for result, answers the storage request with whatever the app currently
 * holds. The save test checks the file under Pictures/Mireno, its JPEG format, square size, logo
 * and media-scanner broadcast, then how name clashes get numbered. The share test first points
 * DATA_URL at an endpoint with no data, restores it, and then inspects the chooser and its send
 * intent.
 */
package com.mireno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest extends ServerTestBase {
    /**
     * Pattern.quote makes the dots and parentheses in the car's file name match literally inside
     * every regex built from NAME below.
     */
    private static final String NAME = Pattern.quote("Volkswagen_Golf_2.0_TDI_(225_45_R17)");

    /** The Golf's sketch with its first wheel, and the save/share panel opened. */
    private static MainActivity openSharePanel() throws Exception {
        MainActivity main = OwnPhotoTest.startWithGolf();
        main.findViewById(R.id.fTrySketch).performClick();
        // Waits until the strip has a selected wheel and the canvas holds two wheel points, so the
        // result image exists before the panel opens.
        waitUntil(() -> main.getFenlaZa().getSelectedWheel() != null && main.getCanvas().getWheels().size() == 2);
        return reopen(main);
    }

    private static MainActivity reopen(MainActivity main) {
        // Each save or share needs the panel opened again, so reopen is called before every later
        // tap and returns main so the calls can be chained.
        main.findViewById(R.id.shareAutoBtn).performClick();
        // One second of looper time lets the panel's delayed posts and animations finish before
        // any button in it is tapped.
        pass(1000);
        return main;
    }

    /**
     * Taps a panel button that saves; a storage request it makes is answered as Android does: at
     * once with "granted" where the permission is, else declined.
     */
    private static void tap(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // A non-null peek means the tap started an activity for result, taken here as the
        // permission request; peeking leaves it queued for answerPermission.
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            OwnPhotoTest.answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    main.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
    }

    @Test
    public void resultIsSavedAsJpegWithLogoAndScanned() throws Exception {
        MainActivity main = openSharePanel();
        // Granting first makes checkSelfPermission in tap report granted, so the save goes ahead.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(main, R.id.saveResultBtn);
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Mireno");
        assertEquals(main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Exactly one file after the first save.
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0], dir.list()[0].matches(NAME + "\\.jpg"));
        File saved = dir.listFiles()[0];
        // A JPEG square as wide as the canvas, the logo drawn above the picture.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(saved)).next().getFormatName());
        BufferedImage image = ImageIO.read(saved);
        // Both sides are compared with the canvas width, so the image must be square; joining them
        // into one string shows both numbers on failure.
        assertEquals(main.getCanvas().getWidth() + "x" + main.getCanvas().getWidth(), image.getWidth() + "x" + image.getHeight());
        assertTrue(shadowOf(main.getCanvas().getResult()).getDescription().contains("drawable/logo"));
        // The scan request is expected as the first broadcast the application sent.
        Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        // The same car again: the first file stays, the new one is NAME_<n>.jpg.
        tap(reopen(main), R.id.saveResultBtn);
        String[] files = dir.list();
        // Sorting puts the plain name first, because '.' (0x2E) sorts before '_' (0x5F), so
        // files[1] is the numbered copy.
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[1], files[1].matches(NAME + "_\\d+\\.jpg"));

        // Clashes that repeat: with every number but 9999 taken, the next save still finds it.
        new File(dir, files[1]).delete();
        // Cuts the 4-character ".jpg" to get the base name.
        String name = files[0].substring(0, files[0].length() - 4);
        // Creates NAME_0 through NAME_9998, 9999 files, so 9999 is the only free number from 0 to
        // 9999.
        for (int n = 0; n < 9999; n++) {
            new File(dir, name + "_" + n + ".jpg").createNewFile();
        }
        tap(reopen(main), R.id.saveResultBtn);
        assertTrue(new File(dir, name + "_9999.jpg").exists());
    }

    @Test
    public void resultIsSharedThroughAChooserWithServerTextAndFileUri() throws Exception {
        MainActivity main = openSharePanel();
        // No share data from the server: the loading box closes and no chooser opens.
        String dataUrl = MainActivity.DATA_URL;
        MainActivity.DATA_URL = server.baseUrl() + "/resources/none.php";
        tap(main, R.id.sharePhotoBtn);
        // The latest dialog is the loading box; waiting for it to close means the failed request
        // has been handled.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        Intent next;
        // Drains every activity started so far; none of them may be a chooser.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, next.getAction());
        }
        MainActivity.DATA_URL = dataUrl;

        tap(reopen(main), R.id.sharePhotoBtn);
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        // Each poll takes the next started activity, so intents that are not the chooser are
        // consumed and skipped.
        waitUntil(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        assertEquals("Share photo...", chooser[0].getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg Volkswagen Golf (2012-2020)",
                send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Wheels VW Street 1 (R17) on Volkswagen Golf (2012-2020)\n#Volkswagen #VolkswagenGolf #wheels #R17 \n"
                + server.baseUrl() + "/configurator.php?model_id=21&submodel_id=211", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the com.mireno.provider authority, path
        // pictures/Mireno, with a numbered file name.
        assertTrue(stream.toString(), stream.toString().matches("content://com\\.mireno\\.provider/pictures/Mireno/" + NAME + "_\\d+\\.jpg"));
        // The URI's last segment is the file name, and that file must exist in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/Mireno/" + stream.getLastPathSegment()).exists());
        // The read grant flag lets the app picked in the chooser open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
