/*
 * Lets the user pick a disc diameter from a horizontal RecyclerView. Its adapter is a
 * WheelPicker.SpinnerAdapter built over the activity's getFenlaZa() object, and it is given a
 * Runnable that hides this panel. The panel also records whether the extreme checkbox callback has
 * run. show and hide slide the panel in and out over 700 ms, like the colour picker.
 */
package app.panels;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fenlaza.WheelPicker;

import com.mireno.MainActivity;
import com.mireno.R;

import com.nineoldandroids.animation.Animator;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Панель выбора диаметра диска
 */
public class RadiusPanel extends BasePanel {

    RecyclerView radiusList;
    CheckBox extremeBox;
    /**
     * Set to true by markExtreme; nothing in this class sets it back to false, so once set it
     * stays set.
     */
    public boolean extremeChecked = false;

    public RadiusPanel(MainActivity activity, View view){
        super(activity, view);

        radiusList = view.findViewById(R.id.listRadius);
        extremeBox = view.findViewById(R.id.extremeCheckBox);
        // markExtreme is passed as the callback; when it runs is decided by bindExtremeCheckBox.
        activity.getFenlaZa().bindExtremeCheckBox(extremeBox, this::markExtreme);
        radiusList.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        radiusList.setHorizontalScrollBarEnabled(true);
        // The adapter decides when this Runnable is called; the Runnable itself only hides the
        // panel.
        radiusList.setAdapter(new WheelPicker.SpinnerAdapter(activity.getFenlaZa(), new Runnable() {   // Нажатие на любой радиус - закрываем панель
            @Override
            public void run() {
                hide();
            }
        }));
    }

    private void markExtreme(){
        extremeChecked = true;
    }


    @Override
    public void hide() {
        YoYo.with(Techniques.SlideOutUp)
                .duration(700)
                .delay(0)
                .withListener(new   Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Set to GONE on end or cancel, so a slide-out that is cut short still
                        // removes the panel.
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
                        // Made visible when the animation starts, so the slide-in is drawn instead
                        // of playing on a view that is GONE.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .playOn(view);
    }

}
