/*
 * Keeps the colour picked on a seek bar palette as three 0–255 fields, red, green and blue, each
 * starting at 203. Every palette change overwrites them from the ARGB int, and restoreColor does
 * the same from a saved hex string. Lifting the finger off the palette runs the end callback given
 * to the constructor. show and hide slide the panel in and out over 700 ms.
 */
package app.panels;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.mireno.MainActivity;
import com.mireno.R;

import app.utils.ImageUtils;

import com.nineoldandroids.animation.Animator;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Панель выбора цвета
 */
public class ColorPickerPanel extends BasePanel {

    /**
     * Public so other code can read the chosen colour; within this class only setColor writes
     * them.
     */
    public int red = 203, green = 203, blue = 203;
    ColorSeekBar colorBar;
    View.OnClickListener hideListener;

    public ColorPickerPanel(MainActivity activity, View view, Runnable end){
        super(activity,view);
        hideListener = (View v) -> onHideClick(v);

        view.findViewById(R.id.hideBtn).setOnClickListener(hideListener);
        colorBar = view.findViewById(R.id.palleteBar);
        colorBar.setBarHeight(ImageUtils.scaleForScreen(activity, 5.0F));
        // With the alpha bar hidden, the user picks only the hue part of the colour.
        colorBar.setShowAlphaBar(false);
        colorBar.setOnTouchListener((View v, MotionEvent event) -> handlePaletteTouch(end, v, event));
        colorBar.setOnColorChangeListener((int selectedAlpha, int selectedColor, int color) -> onColorChanged(selectedAlpha, selectedColor, color));
    }

    private static boolean handlePaletteTouch(Runnable end, View v, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP && end !=null) {
            end.run();
        }
        // Returning false leaves the touch unconsumed, so the seek bar still follows the drag. end
        // runs only on ACTION_UP and only when it is not null.
        return false;
    }

    private void onColorChanged(int selectedAlpha, int selectedColor, int color){   // Событие перехвата смены цвета в Палитре
        setColor(color);
    }


    private void onHideClick(View v){
        hide();
    }


    private void setColor(int color){
        // Expects eight hex digits, which holds when alpha is 0x10 or more. For example,
        // 0xFF3366CC gives "#ff3366cc"; characters 3–5, 5–7 and 7–9 give 51, 102 and 204, and the
        // alpha pair at 1–3 is skipped.
        String selectedColorStr = "#" + Integer.toHexString(color);
        red = Integer.valueOf(selectedColorStr.substring(3, 5), 16);
        green = Integer.valueOf(selectedColorStr.substring(5, 7), 16);
        blue = Integer.valueOf(selectedColorStr.substring(7, 9), 16);
    }

    @Override
    public void hide() {
        YoYo.with(Techniques.SlideOutUp)
                .duration(700)
                .delay(0)
                .withListener(new   Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Set to GONE on both end and cancel, so the panel does not stay laid out
                        // after sliding away.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(view);
    }


    @Override
    public void show() {
        YoYo.with(Techniques.SlideInDown)
                .duration(700)
                .delay(0)
                .withListener(new   Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Made visible when the animation starts, so the slide-in is drawn on a
                        // view that was GONE.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .playOn(view);
    }

    public void restoreColor(MainActivity.ConfiguratorParams p) {

        try{
            // parseColor takes six or eight hex digits, and six gives full alpha, which meets
            // setColor's eight-digit need. A null or malformed value throws and is ignored, so the
            // current components stay as they were; the seek bar itself is never moved here.
            int color = Color.parseColor("#" + p.color);
            setColor(color);
        } catch (Exception e){}

    }
}
