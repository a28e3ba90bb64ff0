/*
 * Drives a photo from the camera to the crop step under Robolectric. A shadow back camera is
 * registered before the activity starts, and the camera permission is then granted. After a car is
 * chosen, the test opens the camera panel and presses the shutter. The preview texture and the
 * captured frame are passed in by hand, because the shadow framework neither draws views nor
 * produces frames. The checks read the canvas picture, the panel's visibility, the capturing flag
 * and the step text, with a pass call after each action.
 */
package com.mireno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.camera.PictureCallback;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraPhotoTest extends ServerTestBase {

    @Test
    public void cameraPhotoGoesOnTheCanvasAndToTheCropStep() throws Exception {
        // Characteristics built by the shadow with only the sensor orientation set; any other key
        // the app reads stays unset.
        CameraCharacteristics backCamera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(backCamera)).set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        // Registering camera "0" before startMain means the panel can find a camera once the
        // permission is granted.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", backCamera);
        MainActivity main = startMain();
        // Without the permission the panel only asks for it; granting opens the camera.
        assertNull(main.getCameraPanel().getCamera());
        // Answers the pending system request the activity started. Before this point getCamera is
        // still null.
        OwnPhotoTest.answerPermission(main, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertTrue(main.getCameraPanel().getCamera().isCameraAvailable());
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");

        // This click must come after the vehicle is selected; pass(1000) then gives the panel
        // change time to finish before its visibility is checked.
        main.findViewById(R.id.fTakePhoto).performClick();
        pass(1000);
        View cameraPanel = main.findViewById(R.id.cameraWrapper);
        assertEquals(View.VISIBLE, cameraPanel.getVisibility());
        assertTrue(main.getCameraPanel().isCapturing());
        // The photo panel it went through drew "create photo" as working, the camera being ready.
        assertEquals(main.getColor(R.color.button), ((ColorDrawable) main.findViewById(R.id.createPhoto).getBackground()).getColor());
        TextView step = main.findViewById(R.id.stepInfo);
        assertEquals(main.getString(R.string.info_create_photo), step.getText().toString());
        // The view's texture comes with drawing, which Robolectric does not do: hand it in.
        TextureView preview = main.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // The listener the app registered is called directly with the view's current width and
        // height, as the framework would do once a texture exists.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());

        // The shutter hides the button wrapper at once, before any frame arrives.
        main.findViewById(R.id.takePhotoBtn).performClick();
        pass(600);
        assertEquals(View.GONE, main.findViewById(R.id.cameraBtnWrapper).getVisibility());
        // The shadow camera delivers no frame: hand one to the callback the app registered.
        Field callback = main.getCameraPanel().getCamera().getClass().getDeclaredField("pictureCallback");
        callback.setAccessible(true);
        ((PictureCallback) callback.get(main.getCameraPanel().getCamera()))
                .onPictureTaken(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        pass(1500);

        // Cut to the panel's size on the canvas, camera closed, J8's crop step.
        assertEquals(cameraPanel.getWidth() + "x" + cameraPanel.getHeight() + " []", OwnPhotoTest.picture(main.getCanvas()));
        assertEquals(View.GONE, cameraPanel.getVisibility());
        assertFalse(main.getCameraPanel().isCapturing());
        assertTrue(main.getCanvas().isCropperActive());
        assertEquals(main.getString(R.string.info_select_crop), step.getText().toString());
    }
}
