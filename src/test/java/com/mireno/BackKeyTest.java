/*
 * Robolectric test of MainActivity's back key, run in steps. After a vehicle is selected and a
 * photo is picked into the cropper, each press undoes one level, and leaving the task takes two
 * presses within 2 seconds. pickPhoto drives the real upload flow: the permission request, the
 * grant, the picker intent, and an image served from the shadow content resolver.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J14: back leaves the crop step, then closes panels, then a second press within 2 s sends the task back. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest extends ServerTestBase {

    /** Picks a photo through the upload button, the permission request and the picker. */
    private static void pickPhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.fUploadPhoto).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Granting on the application shadow and then calling onRequestPermissionsResult acts like
        // a user accepting the dialog.
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 600 by 400 PNG registered under the picked URI gives the activity real image bytes to
        // read.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // pass lets queued loading finish before the caller checks the cropper.
        pass(1000);
    }

    @Test
    public void backLeavesCropThenClosesPanelThenExitsOnSecondPress() throws Exception {
        MainActivity main = startMain();
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");
        pickPhoto(main);
        assertTrue(main.getCanvas().isCropperActive());

        // The first press only leaves the crop step, which uncovers the photo panel.
        main.onBackPressed();
        pass(1000);
        assertFalse(main.getCanvas().isCropperActive());
        View photoPanel = main.findViewById(R.id.loadPhotoWrapper);
        assertEquals(View.VISIBLE, photoPanel.getVisibility());

        main.onBackPressed();
        // The second press closes that panel without showing the exit hint.
        assertEquals(View.GONE, photoPanel.getVisibility());
        assertNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        assertEquals(main.getString(R.string.press_once_to_exit), ShadowToast.getTextOfLatestToast());
        // A second press after more than 2 s (the app reads the wall clock) only shows the hint again.
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // This press comes within 2 s of the one before, so the task moves to the back.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
