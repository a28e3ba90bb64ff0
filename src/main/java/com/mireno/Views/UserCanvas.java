/*
 * A custom image view that draws a base bitmap, overlays wheel composites at their centre points,
 * and can show a crop rectangle with draggable corners. It builds the wheel composites from tyre,
 * wheel and shadow bitmaps and lets touches drag wheels or corners. onDraw computes
 * offsetX/offsetY, and findWheelAt and drawWheelMarkers reuse them, so hit tests follow the last
 * drawn frame. Touch handling runs only while wheelsMoveActive or cropperActive is set, and
 * getResult renders the view onto a square white image under a logo.
 */
package com.mireno.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.mireno.R;

import java.util.HashSet;

import app.utils.ImageUtils;

public class UserCanvas extends AppCompatImageView {

    /**
     * Unfiltered fill paint used for the base bitmap, the wheels and the exported result, which
     * keeps hard pixel edges.
     */
    final Paint bitmapPaint;
    Paint strokePaint;
    Paint fillPaint;
    Paint handlePaint;
    Context                   context;
    /**
     * Base image; setImageBitmap swaps null for a placeholder resource, so it is non-null after
     * the first call.
     */
    private       Bitmap                   bitmap      = null;
    private       HashSet<WheelPoint>       wheels;
    /**
     * Maps a touch pointer id to the wheel that pointer grabbed, filled on down events and emptied
     * on up events.
     */
    private       SparseArray<WheelPoint>   pointerWheels;
    private       float                     density;
    /**
     * Draw offsets written by onDraw and read by hit testing and marker drawing; offsetX is reset
     * to 0 on each draw and never changed after that.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Together with layoutPending and an empty wheel set, this makes onDraw skip the frame until
     * the new layout has been applied.
     */
    public boolean wrapContent = false;
    /**
     * True: the bitmap is fitted to the screen and the layout height follows the bitmap. False:
     * the layout height is maxHeight and the image is shifted vertically inside it.
     */
    boolean checkMaxHeight = true;
    int     maxHeight      = 100;
    /**
     * Extra hit area around each wheel, turned into pixels in initPaints; the int compound
     * assignment truncates, e.g. 25 at density 2.75 gives 68.
     */
    int     touchMargin    = 25;
    boolean disableMove    = false;
    public boolean lockWheels = false;

    boolean wheelsMoveActive = false;
    boolean cropperActive    = false;
    /**
     * Crop rectangle in view pixels, edited in place by moveCropperHandle.
     */
    Rect cropperRect = new Rect(50, 50, 700, 300);

    /**
     * Corner being dragged, one of the HANDLE_ values, or 0 for none, in which case moves change
     * nothing.
     */
    int activeHandle = 0;
    private static int HANDLE_TOP_LEFT     = 1;
    private static int HANDLE_TOP_RIGHT    = 2;
    private static int HANDLE_BOTTOM_LEFT  = 3;
    private static int HANDLE_BOTTOM_RIGHT = 4;

    /**
     * Set by setImageBitmap after new layout params are applied, and cleared at the end of a full
     * draw.
     */
    public boolean layoutPending = false;
    /**
     * Previous clamped position of pointer 0; the MOVE delta for wheels is measured from here.
     */
    int lastX = 0;
    int lastY = 0;

    /**
     * Each of the three constructors builds the same paint and collection state through
     * initPaints.
     */
    public UserCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint();
        // HashSet iteration order is unspecified, and WheelPoint keeps identity equality. So the
        // wheel checked in onDraw is not necessarily the one built from leftX/leftY.
        wheels = new HashSet<>(2);
        pointerWheels = new SparseArray<>(2);
        initPaints(context);

    }

    public UserCanvas(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        bitmapPaint = new Paint();
        wheels = new HashSet<>(2);
        pointerWheels = new SparseArray<>(2);
        initPaints(context);
    }

    public UserCanvas(Context context) {
        super(context);
        bitmapPaint = new Paint();
        wheels = new HashSet<>(2);
        pointerWheels = new SparseArray<>(2);
        initPaints(context);
    }

    /**
     * Runs exactly once per instance, from a constructor, because touchMargin is scaled in place
     * and a second call would scale it again.
     */
    private void initPaints(Context context) {
        this.context = context;

        bitmapPaint.setFilterBitmap(false);
        bitmapPaint.setStyle(Paint.Style.FILL);

        density = context.getResources().getDisplayMetrics().density;
        touchMargin *= density;

        strokePaint = new Paint();
        strokePaint.setFilterBitmap(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * 1);
        strokePaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setFilterBitmap(false);
        fillPaint.setStyle(Paint.Style.FILL);
        // Semi-transparent black used to shade the area outside the crop rectangle.
        fillPaint.setColor(0x7f000000);

        handlePaint = new Paint();
        handlePaint.setFilterBitmap(false);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(density * 2);
        handlePaint.setColor(Color.WHITE);


    }

    /**
     * Replaces any previous wheels with two new ones. The coordinates are wheel centres, since
     * onDraw subtracts half the composite size before drawing.
     */
    public void addWheels(Bitmap tyre, Bitmap wheel, int leftX, int leftY, int rightX, int rightY, Bitmap leftShadow, Bitmap rightShadow) {

        final Paint finalPaint = new Paint();
        finalPaint.setFilterBitmap(false);
        finalPaint.setStyle(Paint.Style.FILL);
        wheels.clear();
        for (int i = 0; i < 2; i++) {
            // Builds two composites from the same tyre: index 0 carries the left shadow and index
            // 1 the right one. Both shadows are skipped unless both are non-null. The wheel is
            // drawn last, on top.
            Bitmap finalBitmap = Bitmap.createBitmap(tyre.getWidth(), tyre.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            canvas.drawBitmap(tyre, 0, 0, finalPaint);
            if (leftShadow != null && rightShadow != null) {
                Bitmap image = i == 0 ? leftShadow : rightShadow;
                // both shadows are positioned by the left shadow's width
                float  pos   = tyre.getWidth() / 2f - leftShadow.getWidth() / 2f;
                canvas.drawBitmap(image, pos, pos, finalPaint);
            }
            // The same value is used for x and y, so the wheel is centred on both axes only when
            // the tyre is square.
            float pos = tyre.getWidth() / 2f - wheel.getWidth() / 2f;
            canvas.drawBitmap(wheel, pos, pos, finalPaint);
            wheels.add(new WheelPoint(finalBitmap, i == 0 ? leftX : rightX, i == 0 ? leftY : rightY));
        }
        // Wheels only appear after this redraw; clearWheels, by contrast, does not invalidate.
        invalidate();
    }

    public void clearWheels() {
        wheels.clear();
    }

    /**
     * Draws the outline, shades four strips around it (full-height strips left and right, and
     * strips above and below limited to the rectangle's width), then L-shaped corner handles. Each
     * handle is offset outward by the handle stroke width wd and has arms hs long; at density 2
     * that is 4 and 20 pixels.
     */
    private void drawCropper(Canvas canvas) {
        if (!cropperActive) return;
        canvas.drawRect(cropperRect, strokePaint);
        canvas.drawRect(new Rect(0, 0, cropperRect.left, canvas.getHeight()), fillPaint);
        canvas.drawRect(new Rect(cropperRect.right, 0, canvas.getWidth(), canvas.getHeight()), fillPaint);
        canvas.drawRect(new Rect(cropperRect.left, 0, cropperRect.right, cropperRect.top), fillPaint);
        canvas.drawRect(new Rect(cropperRect.left, cropperRect.bottom, cropperRect.right, canvas.getHeight()), fillPaint);
        float hs = 10 * density;
        float wd = handlePaint.getStrokeWidth();
        canvas.drawLine(cropperRect.left - wd, cropperRect.top - wd, cropperRect.left - wd, cropperRect.top + hs, handlePaint);
        canvas.drawLine(cropperRect.left - wd, cropperRect.top - wd, cropperRect.left + hs, cropperRect.top - wd, handlePaint);
        canvas.drawLine(cropperRect.right + wd, cropperRect.top - wd, cropperRect.right + wd, cropperRect.top + hs, handlePaint);
        canvas.drawLine(cropperRect.right + wd, cropperRect.top - wd, cropperRect.right - hs, cropperRect.top - wd, handlePaint);
        canvas.drawLine(cropperRect.right + wd, cropperRect.bottom + wd, cropperRect.right + wd, cropperRect.bottom - hs, handlePaint);
        canvas.drawLine(cropperRect.right + wd, cropperRect.bottom + wd, cropperRect.right - hs, cropperRect.bottom + wd, handlePaint);
        canvas.drawLine(cropperRect.left - wd, cropperRect.bottom + wd, cropperRect.left - wd, cropperRect.bottom - hs, handlePaint);
        canvas.drawLine(cropperRect.left - wd, cropperRect.bottom + wd, cropperRect.left + hs, cropperRect.bottom + wd, handlePaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn without a bitmap, or while a wrap-content layout is still pending with
        // no wheels.
        if (this.bitmap != null && !(this.layoutPending && this.wrapContent && this.wheels.size() == 0)) {
            // When the bitmap is too tall, fitBitmapToScreen installs a scaled copy and this frame
            // is dropped. The copy's height equals the usable height, so the next check fails and
            // the loop ends.
            if (!disableMove && checkMaxHeight && fitBitmapToScreen()) return;
            offsetX = 0;
            offsetY = 0;
            if (!disableMove) {
                if (!checkMaxHeight) {
                    if (this.bitmap.getHeight() > maxHeight) {
                        // Bitmap taller than maxHeight: shift it up by half the excess plus 15dp.
                        // E.g. maxHeight 400, height 500, density 2 gives offsetY = -(50 + 30) =
                        // -80.
                        offsetY -= (this.bitmap.getHeight() - maxHeight) / 2 + (int) (15 * density);
                    } else {
                        // Shorter bitmap: centre it and add 5dp. E.g. maxHeight 400, height 300,
                        // density 2 gives 50 + 10 = 60.
                        offsetY = (maxHeight - this.bitmap.getHeight()) / 2 + (int) (5 * density);
                    }
                }
                // only the first wheel is checked against the bottom edge
                for (WheelPoint w : this.wheels) {
                    // Raises the image so the wheel's bottom plus a 25dp margin fits. E.g. posY
                    // 350, wheel height 100, offsetY 0, density 2: 350 + 50 + 50 = 450, so offsetY
                    // drops by 50 to -50.
                    if (w.posY + w.bitmap.getHeight() / 2 + offsetY + (int) (25 * density) > maxHeight) {
                        offsetY -= w.posY + w.bitmap.getHeight() / 2 + offsetY + (int) (25 * density) - maxHeight;
                    }
                    break;
                }
            }
            canvas.drawBitmap(bitmap, offsetX, offsetY, bitmapPaint);
            for (WheelPoint w : wheels) {
                // Converts the stored centre to a top-left corner and applies the same offsets as
                // the base bitmap, so wheels move with the image.
                canvas.drawBitmap(w.bitmap, w.posX - w.bitmap.getWidth() / 2 + offsetX, w.posY - w.bitmap.getHeight() / 2 + offsetY, bitmapPaint);
            }
            drawCropper(canvas);
            // Markers are drawn last, over the crop shading.
            drawWheelMarkers(canvas);
            layoutPending = false;
        }
    }

    /**
     * Outlines each wheel's touch area (its bitmap box grown by touchMargin, the same box
     * findWheelAt tests) with a dashed rectangle. Inside it draws a cross with arrowheads stHd
     * long at all four ends. The paints are rebuilt on every draw.
     */
    private void drawWheelMarkers(Canvas canvas) {
        if (!wheelsMoveActive) return;
        int stHd = (int)(6 * density);

        Paint paint = new Paint();
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density*0.5f);

        Paint dash = new Paint();
        dash.setARGB(0xff, 0xff, 0xff, 0xff);
        dash.setStyle(Paint.Style.STROKE);
        dash.setStrokeWidth(density*2f);
        dash.setPathEffect(new DashPathEffect(new float[] {5*density, 5*density}, 0));

        for (WheelPoint wheelPoint : wheels) {
            int w2 = wheelPoint.bitmap.getWidth()/2;
            int h2 = wheelPoint.bitmap.getHeight()/2;
            Rect rect = new Rect(wheelPoint.posX - w2 + offsetX - touchMargin,
                                 wheelPoint.posY - h2 + offsetY - touchMargin,
                                 wheelPoint.posX + w2 + offsetX + touchMargin,
                                 wheelPoint.posY + h2 + offsetY + touchMargin);
            canvas.drawRect(rect, dash);
            canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), paint);
            canvas.drawLine(rect.centerX(), rect.top, rect.centerX(), rect.bottom, paint);
            canvas.drawLine(rect.left, rect.centerY(), rect.left + stHd, rect.centerY() + stHd, paint);
            canvas.drawLine(rect.left, rect.centerY(), rect.left + stHd, rect.centerY() - stHd, paint);
            canvas.drawLine(rect.right, rect.centerY(), rect.right - stHd, rect.centerY() + stHd, paint);
            canvas.drawLine(rect.right, rect.centerY(), rect.right - stHd, rect.centerY() - stHd, paint);
            canvas.drawLine(rect.centerX(), rect.top, rect.centerX() + stHd, rect.top + stHd, paint);
            canvas.drawLine(rect.centerX(), rect.top, rect.centerX() - stHd, rect.top + stHd, paint);
            canvas.drawLine(rect.centerX(), rect.bottom, rect.centerX() + stHd, rect.bottom - stHd, paint);
            canvas.drawLine(rect.centerX(), rect.bottom, rect.centerX() - stHd, rect.bottom - stHd, paint);

        }
    }

    /**
     * Usable height is the display height minus 120dp, e.g. 2000 - 240 = 1760 at density 2. Only a
     * bitmap taller than that is replaced, through setImageBitmap, and the method returns true to
     * tell the caller the bitmap changed.
     */
    private boolean fitBitmapToScreen() {
        WindowManager wm      = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display       display = wm.getDefaultDisplay();
        Point         size    = new Point();
        display.getSize(size);
        int usableHeight = size.y - (int)(density*120);
        if (usableHeight < bitmap.getHeight()) {
            int scaledWidth = ImageUtils.proportionalValue(bitmap.getHeight(), bitmap.getWidth(), usableHeight);
            // The result of proportionalValue is used as the new width for height usableHeight.
            // Scaling without filtering keeps hard pixel edges, like the paints.
            setImageBitmap(Bitmap.createScaledBitmap(bitmap, scaledWidth, usableHeight, false));
            return true;
        }
        return false;
    }

    public boolean isWheelsMoveActive() {
        return wheelsMoveActive;
    }

    /**
     * Only sets the flag; the markers appear on the next redraw.
     */
    public void setActiveWheelsMove(boolean active) {
        wheelsMoveActive = active;
    }

    /**
     * Switching the cropper either way also discards the wheels.
     */
    public void setActiveCropper(boolean active) {
        cropperActive = active;
        wheels.clear();
        invalidate();
    }

    public boolean isCropperActive() {
        return cropperActive;
    }

    /**
     * Clamps each coordinate to 0..bitmap size inclusive, e.g. (-5, 900) on a 600x800 bitmap
     * becomes (0, 800). It needs a non-null bitmap.
     */
    private Point clampToBitmap(int x, int y) {
        Point point = new Point(x,y);
        if (point.x < 0) point.x = 0; else if (point.x > bitmap.getWidth()) point.x = bitmap.getWidth();
        if (point.y < 0) point.y = 0; else if (point.y > bitmap.getHeight()) point.y = bitmap.getHeight();
        return point;
    }

    private void clearPointerWheels() {
        pointerWheels.clear();
    }
    /**
     * Returns the first wheel, in set iteration order, whose box grown by touchMargin strictly
     * contains the point, or null. Half sizes use integer division before the float conversion.
     */
    private WheelPoint findWheelAt(int x, int y) {
        for (WheelPoint wheelPoint : wheels) {
            float w2 = wheelPoint.bitmap.getWidth()/2;
            float h2 = wheelPoint.bitmap.getHeight()/2;
            if (x  > wheelPoint.posX - w2 + offsetX - touchMargin
             && y  > wheelPoint.posY - h2 + offsetY - touchMargin
             && x  < wheelPoint.posX + w2 + offsetX + touchMargin
             && y  < wheelPoint.posY + h2 + offsetY + touchMargin) {
                return wheelPoint;
            }
        }
        return null;
    }

    /**
     * Moves the two edges that meet at the given corner to the touch point. It returns false only
     * for handle 0, so callers can skip the redraw.
     */
    private boolean moveCropperHandle(int handle, int x, int y) {
        if (handle == HANDLE_TOP_LEFT) {
            cropperRect.left = x;
            cropperRect.top = y;
            return true;
        }
        if (handle == HANDLE_TOP_RIGHT) {
            cropperRect.right = x;
            cropperRect.top = y;
            return true;
        }
        if (handle == HANDLE_BOTTOM_LEFT) {
            cropperRect.left = x;
            cropperRect.bottom = y;
            return true;
        }
        if (handle == HANDLE_BOTTOM_RIGHT) {
            cropperRect.right = x;
            cropperRect.bottom = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId;
        boolean handled = false;
        int x = 0;
        int y = 0;
        // only down and move events read the (clamped) first pointer position
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN)
                && (wheelsMoveActive || cropperActive)) {
            Point point = clampToBitmap((int) event.getX(0), (int) event.getY(0));
            x = point.x;
            y = point.y;
            // Down events reset the reference point, so the first MOVE delta is measured from the
            // touch-down spot and not from an earlier gesture.
            if (action != MotionEvent.ACTION_MOVE) {
                lastX = x;
                lastY = y;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (wheelsMoveActive) {
                    // A fresh gesture drops all earlier pointer-to-wheel bindings.
                    clearPointerWheels();
                    WheelPoint wheelPoint = findWheelAt(x, y);
                    if (wheelPoint != null) {
                        pointerWheels.put(event.getPointerId(0), wheelPoint);
                        invalidate();
                    }
                    handled = true;
                }
                if (cropperActive) {
                    // The corner is picked once at touch-down and the edges snap to the finger
                    // right away; with no corner hit, activeHandle stays 0 and later moves do
                    // nothing.
                    moveCropperHandle(activeHandle = findHandleAt(x, y), x, y);
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (wheelsMoveActive) {
                    pointerId = event.getPointerId(index);
                    // the new pointer picks the wheel under itself, not under pointer 0
                    Point down = clampToBitmap((int) event.getX(index), (int) event.getY(index));
                    WheelPoint wheelPoint = findWheelAt(down.x, down.y);
                    if (wheelPoint != null) {
                        pointerWheels.put(pointerId, wheelPoint);
                        // The grabbed wheel jumps so its centre sits at the new pointer's
                        // position.
                        wheelPoint.posX = down.x;
                        wheelPoint.posY = down.y;
                        invalidate();
                    }
                    handled = true;
                }
                if (cropperActive) {
                    // Corner selection here uses pointer 0's position, read above, and not the new
                    // pointer's.
                    if (moveCropperHandle(activeHandle = findHandleAt(x, y), x, y)) invalidate();
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (wheelsMoveActive) {
                    int count = event.getPointerCount();
                    for (index = 0; index < count; index++) {
                        pointerId = event.getPointerId(index);
                        WheelPoint wheelPoint = pointerWheels.get(pointerId);
                        if (wheelPoint != null) {
                            // Every bound wheel moves by pointer 0's delta, e.g. lastX 100 and x
                            // 110 add 10 to posX.
                            wheelPoint.posX += x - lastX;
                            wheelPoint.posY += y - lastY;
                        }
                    }
                    invalidate();
                    handled = true;
                }
                if (cropperActive) {
                    if (moveCropperHandle(activeHandle, x, y)) invalidate();
                    handled = true;
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (wheelsMoveActive) {
                    pointerId = event.getPointerId(index);
                    // Only the lifted pointer loses its wheel; other pointers keep dragging
                    // theirs.
                    pointerWheels.remove(pointerId);
                    invalidate();
                    handled = true;
                }
                if (cropperActive) {
                    activeHandle = 0;
                    invalidate();
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (wheelsMoveActive) {
                    clearPointerWheels();
                    invalidate();
                    handled = true;
                }
                if (cropperActive) {
                    // Releasing ends corner dragging; the rectangle keeps its last size.
                    activeHandle = 0;
                    invalidate();
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                handled = true;
                break;

            default:
                break;
        }

        return super.onTouchEvent(event) || handled;
    }

    private int findHandleAt(int x, int y) {
        // This local 20dp margin hides the field. Corners are tested in the order top-left,
        // top-right, bottom-left, bottom-right, so when the rectangle is narrower than 40dp the
        // first matching corner wins.
        float touchMargin = 20 * density;
        if (x > cropperRect.left - touchMargin && x < cropperRect.left + touchMargin && y > cropperRect.top - touchMargin && y < cropperRect.top + touchMargin) return HANDLE_TOP_LEFT;
        if (x > cropperRect.right - touchMargin && x < cropperRect.right + touchMargin && y > cropperRect.top - touchMargin && y < cropperRect.top + touchMargin) return HANDLE_TOP_RIGHT;
        if (x > cropperRect.left - touchMargin && x < cropperRect.left + touchMargin && y > cropperRect.bottom - touchMargin && y < cropperRect.bottom + touchMargin) return HANDLE_BOTTOM_LEFT;
        if (x > cropperRect.right - touchMargin && x < cropperRect.right + touchMargin && y > cropperRect.bottom - touchMargin && y < cropperRect.bottom + touchMargin) return HANDLE_BOTTOM_RIGHT;
        return 0;
    }

    /**
     * Returns the live set, so changes made by the caller affect drawing and hit testing.
     */
    public HashSet<WheelPoint> getWheels() {
        return wheels;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        this.disableMove = false;
    }

    @Override
    public int getMaxHeight() {
        return this.maxHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);
        }
        if (disableMove || !checkMaxHeight || !fitBitmapToScreen()) {
            // Width always follows the bitmap; height is the bitmap height, or maxHeight when
            // checkMaxHeight is false.
            ViewGroup.LayoutParams layParams = new FrameLayout.LayoutParams(this.bitmap.getWidth(), checkMaxHeight ? this.bitmap.getHeight() : maxHeight, Gravity.CENTER);
            setLayoutParams(layParams);
            layoutPending = true;
            invalidate();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Turning fit checking on or off also re-enables moving.
     */
    public void setCheckMaxHeight(boolean checkMaxHeight) {
        this.checkMaxHeight = checkMaxHeight;
        this.disableMove = false;
    }

    /**
     * Disabling moves forces checkMaxHeight back to true, so the two setters undo each other's
     * flags.
     */
    public void setDisableMove(boolean disable) {
        this.disableMove = disable;
        this.checkMaxHeight = true;
    }

    public Rect getCropperRect() {
        return cropperRect;
    }

    /**
     * Keeps the given object, so later changes to it by the caller show up in drawing and
     * dragging.
     */
    public void setCropperRect(Rect cropperRect) {
        this.cropperRect = cropperRect;
    }

    /**
     * Renders the whole view on white, then places it vertically centred on a white square as wide
     * as the view. The logo is centred in the top band. E.g. a 1000x600 view: the render starts at
     * y = 200, and the logo centre sits at y = 100.
     */
    public Bitmap getResult() {
        Bitmap res = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        canvas.drawRGB(0xff, 0xff, 0xff);
        draw(canvas);
        // The square's side is the view width, so a view taller than it is wide gets a negative
        // render offset and is clipped.
        Bitmap bitmapRes = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvasRes = new Canvas(bitmapRes);
        canvasRes.drawRGB(0xff, 0xff, 0xff);
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        canvasRes.drawBitmap(logo, getWidth() / 2 - logo.getWidth() / 2, ((getWidth() / 2 - getHeight() / 2) / 2 - logo.getHeight() / 2), bitmapPaint);
        canvasRes.drawBitmap(res, 0, getWidth() / 2 - getHeight() / 2, bitmapPaint);
        return bitmapRes;
    }

    /**
     * A wheel composite with a mutable centre position in view-image coordinates. Touch handling
     * moves it in place, and it does not override equals, so sets hold it by identity.
     */
    public static class WheelPoint {

        Bitmap bitmap;
        int    posX;
        int    posY;

        WheelPoint(Bitmap bmp, int x, int y) {
            bitmap = bmp;
            posX = x;
            posY = y;
        }

        public int getPosX() {
            return posX;
        }

        public int getPosY() {
            return posY;
        }

        @Override
        public String toString() {
            // Shows the composite size followed by the centre position, e.g. Wheel(120, 120)[300,
            // 450].
            return "Wheel(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")[" + posX + ", " + posY + "]";
        }
    }
}
