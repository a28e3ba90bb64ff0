package com.mireno.Views;

import static com.mireno.OwnPhotoTest.drag;
import static com.mireno.OwnPhotoTest.picture;
import static com.mireno.OwnPhotoTest.touch;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** At density 1: crop handles grab within 20 px of a corner, wheels within 25 px of their box. */
@RunWith(RobolectricTestRunner.class)
public class UserCanvasTest {

    private static UserCanvas canvas400x300() {
        UserCanvas canvas = new UserCanvas(RuntimeEnvironment.getApplication());
        canvas.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        return canvas;
    }

    /** 40 px wheels centred at (100, 150) and (300, 150), in the move step. */
    private static UserCanvas wheelsToMoveAt100And300() {
        UserCanvas canvas = canvas400x300();
        Bitmap tyre = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        canvas.addWheels(tyre, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 100, 150, 300, 150, null, null);
        canvas.setActiveWheelsMove(true);
        return canvas;
    }

    @Test
    public void cropHandlesGrabNearTheirCornerAndStayOnThePicture() {
        UserCanvas canvas = canvas400x300();
        canvas.setCropperRect(new Rect(100, 100, 300, 200));
        canvas.setActiveCropper(true);
        drag(canvas, 319, 81, 350, 60);
        assertEquals(new Rect(100, 60, 350, 200), canvas.getCropperRect());
        // Past the picture's edge the corner stops at the edge.
        drag(canvas, 100, 200, -30, 400);
        assertEquals(new Rect(0, 60, 350, 300), canvas.getCropperRect());
        // 20 px away is outside the handle; a move after release moves nothing.
        drag(canvas, 370, 60, 390, 90);
        touch(canvas, MotionEvent.ACTION_MOVE, 380, 10);
        assertEquals(new Rect(0, 60, 350, 300), canvas.getCropperRect());
        drag(canvas, 369, 300, 390, 250);
        assertEquals(new Rect(0, 60, 390, 250), canvas.getCropperRect());
    }

    @Test
    public void wheelsAreDraggedByTheirMarginAndOnlyWhileHeld() {
        UserCanvas canvas = wheelsToMoveAt100And300();
        // The left wheel's box 80..120 grows by 25: a touch at 56 holds it, at 55 it does not.
        drag(canvas, 55, 150, 75, 170);
        assertEquals("400x300 [Wheel(40, 40)[100, 150], Wheel(40, 40)[300, 150]]", picture(canvas));
        drag(canvas, 56, 150, 76, 160);
        touch(canvas, MotionEvent.ACTION_MOVE, 10, 10);
        assertEquals("400x300 [Wheel(40, 40)[120, 160], Wheel(40, 40)[300, 150]]", picture(canvas));
        // Moves stop at the picture's edge; the cropper step drops the wheels.
        drag(canvas, 300, 150, 450, 350);
        assertEquals("400x300 [Wheel(40, 40)[120, 160], Wheel(40, 40)[400, 300]]", picture(canvas));
        canvas.setActiveCropper(true);
        assertEquals("400x300 []", picture(canvas));
    }

    @Test
    public void aSecondFingerHoldsTheWheelUnderItself() {
        UserCanvas canvas = wheelsToMoveAt100And300();
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 150);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        at[0].x = 100;
        at[0].y = 150;
        at[1].x = 310;
        at[1].y = 160;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("400x300 [Wheel(40, 40)[100, 150], Wheel(40, 40)[310, 160]]", picture(canvas));
    }
}
