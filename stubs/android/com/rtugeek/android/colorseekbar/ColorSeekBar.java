/*
 * Stand-in for the outside ColorSeekBar widget, which no package registry serves. This is the
 * project's own small replacement, written from what ColorPickerPanel and the colour panel's
 * layout use: a horizontal colour bar that turns a touch into the colour under the finger.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar from black through the hues to white. Touching or dragging along it picks the
 * colour under the finger and reports it to the OnColorChangeListener. Colours are always opaque.
 */
public class ColorSeekBar extends View {

    /**
     * Receives the alpha (255, as there is no alpha bar), the bar position (0..100) and the
     * picked colour.
     */
    public interface OnColorChangeListener {
        void onColorChange(int alphaBarPosition, int colorBarPosition, int color);
    }

    private static final int MAX_POSITION = 100;

    private static final int[] COLORS = {
            Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE
    };

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    private OnColorChangeListener listener;
    private float barHeight;
    private float thumbRadius;
    private boolean showAlphaBar = false;
    /**
     * Where the thumb is along the bar, 0..1.
     */
    private float position = 0f;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        barHeight = 4 * density;
        thumbRadius = 8 * density;
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(2 * density);
        thumbBorderPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Bar thickness in pixels; the thumb is drawn a little larger.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        thumbRadius = Math.max(thumbRadius, barHeight);
        updateBar(getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    /**
     * This replacement has no alpha bar; the flag is kept and the colour stays opaque.
     */
    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(Math.max(barHeight, 2 * thumbRadius)) + getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBar(w, h);
    }

    private void updateBar(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        barRect.set(getPaddingLeft() + thumbRadius, centerY - barHeight / 2,
                w - getPaddingRight() - thumbRadius, centerY + barHeight / 2);
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0,
                COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barRect.width() <= 0) {
            return;
        }
        float corner = barHeight / 2;
        canvas.drawRoundRect(barRect, corner, corner, barPaint);
        float x = barRect.left + barRect.width() * position;
        thumbPaint.setColor(colorAt(position));
        canvas.drawCircle(x, barRect.centerY(), thumbRadius, thumbPaint);
        canvas.drawCircle(x, barRect.centerY(), thumbRadius, thumbBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pick(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                pick(event.getX());
                return true;
            default:
                return true;
        }
    }

    private void pick(float x) {
        float fraction = barRect.width() > 0 ? (x - barRect.left) / barRect.width() : 0f;
        position = Math.max(0f, Math.min(1f, fraction));
        invalidate();
        if (listener != null) {
            listener.onColorChange(255, Math.round(position * MAX_POSITION), colorAt(position));
        }
    }

    /**
     * Interpolates between the two stops around fraction (0..1), channel by channel.
     */
    private static int colorAt(float fraction) {
        float scaled = fraction * (COLORS.length - 1);
        int index = Math.min((int) scaled, COLORS.length - 2);
        float t = scaled - index;
        int from = COLORS[index], to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }
}
