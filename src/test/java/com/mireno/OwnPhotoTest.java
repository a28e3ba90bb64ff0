package com.mireno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mireno.Views.UserCanvas;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OwnPhotoTest extends ServerTestBase {

    public static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    public static void drag(View view, int x, int y, int toX, int toY) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** The canvas picture's size and its wheels, "WxH [Wheel(size, size)[x, y], ...]" sorted. */
    public static String picture(UserCanvas canvas) {
        TreeSet<String> wheels = new TreeSet<>();
        for (UserCanvas.WheelPoint wheel : canvas.getWheels()) {
            wheels.add(wheel.toString());
        }
        return canvas.getBitmap().getWidth() + "x" + canvas.getBitmap().getHeight() + " " + wheels;
    }

    /** Answers the app's pending permission request as the user would in the system dialog. */
    static void answerPermission(MainActivity main, String permission, int result) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(permission, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(main.getApplication()).grantPermissions(permission);
        }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /** Starts with the camera declined (its request comes first) and the Golf chosen. */
    static MainActivity startWithGolf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startMain();
        answerPermission(main, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");
        return main;
    }

    /** Returns a photo of this size from the picker the app opened. */
    static void deliverPhoto(MainActivity main, int width, int height) {
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                picker.getAction() + " " + picker.getData());
        // Robolectric's legacy graphics decode a content Uri at the size given here.
        Uri photo = Uri.parse("content://media/external/images/media/" + width + "x" + height);
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, width, height);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        pass(1500);
    }

    @Test
    public void ownPhotoIsCroppedGetsWheelsThatMoveAndIsTriedOn() throws Exception {
        MainActivity main = startWithGolf();
        UserCanvas canvas = main.getCanvas();
        View left = main.findViewById(R.id.btnLeft), right = main.findViewById(R.id.btnRight);
        TextView step = main.findViewById(R.id.stepInfo);
        main.findViewById(R.id.fUploadPhoto).performClick();
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main.findViewById(R.id.fUploadPhoto).performClick();
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        deliverPhoto(main, 1200, 800);

        // Fitted to the 320x240 picture area; the cropper sits 25 px inside; corners dragged.
        assertEquals("320x213 []", picture(canvas));
        assertEquals(main.getString(R.string.info_select_crop), step.getText().toString());
        assertEquals("Rect(25, 25 - 295, 188)", canvas.getCropperRect().toString());
        drag(canvas, 27, 24, 40, 30);
        drag(canvas, 293, 190, 280, 180);
        assertEquals("Rect(40, 30 - 280, 180)", canvas.getCropperRect().toString());

        // Crop done: the cut (with margins) from the full photo at the area's height, default wheels.
        right.performClick();
        waitUntil(() -> canvas.getWheels().size() == 2);
        assertEquals("358x240 [Wheel(53, 53)[115, 155], Wheel(53, 53)[243, 155]]", picture(canvas));
        assertEquals(main.getString(R.string.info_move_wheels), step.getText().toString());
        // Back shows the whole photo to crop again.
        left.performClick();
        assertTrue(canvas.isCropperActive());
        assertEquals("320x213 []", picture(canvas));
        right.performClick();
        waitUntil(() -> canvas.getWheels().size() == 2);

        drag(canvas, 115, 155, 135, 145);
        assertEquals("358x240 [Wheel(53, 53)[135, 145], Wheel(53, 53)[243, 155]]", picture(canvas));
        right.performClick();
        assertFalse(canvas.isWheelsMoveActive());
        // Try on: the wheel list loads and its first wheel is fitted where the wheels were put.
        waitUntil(() -> main.getFenlaZa().getTotalCount() == 41
                && picture(canvas).equals("358x240 [Wheel(56, 56)[135, 145], Wheel(56, 56)[243, 155]]"));
    }

    /**
     * A small landscape photo fills the area's height and crop done only measures the crop (no cut):
     * width_px 430 of 480 for the car's 426 cm gives 64 px tyres. A tall photo shrinks to fit both
     * sides, and a cut that would run past the photo's bottom is clamped to it.
     */
    @Test
    public void photoFittingAndCropArithmetic() throws Exception {
        MainActivity main = startWithGolf();
        UserCanvas canvas = main.getCanvas();
        View left = main.findViewById(R.id.btnLeft), right = main.findViewById(R.id.btnRight);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.fUploadPhoto).performClick();
        deliverPhoto(main, 200, 100);
        assertEquals("480x240 []", picture(canvas));
        right.performClick();
        waitUntil(() -> canvas.getWheels().size() == 2);
        assertEquals("480x240 [Wheel(64, 64)[115, 155], Wheel(64, 64)[365, 155]]", picture(canvas));

        // Back twice: to the crop step, then to the photo panel.
        left.performClick();
        left.performClick();
        assertFalse(canvas.isCropperActive());
        pass(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadPhotoWrapper).getVisibility());
        main.findViewById(R.id.loadPhoto).performClick();
        deliverPhoto(main, 600, 1200);
        assertEquals("120x240 []", picture(canvas));
        drag(canvas, 95, 215, 400, 400);
        assertEquals("Rect(25, 25 - 120, 240)", canvas.getCropperRect().toString());
        right.performClick();
        waitUntil(() -> canvas.getWheels().size() == 2);
        assertEquals(109, canvas.getBitmap().getWidth());
    }
}
