package app.panels;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fenlaza.WheelPicker;

import com.mireno.MainActivity;
import com.mireno.R;

import l3.a_2;

import x0.b_2;
import x0.c_2;

/**
 * Панель выбора диаметра диска
 */
public class RadiusPanel extends BasePanel {

    RecyclerView radiusList;
    CheckBox extremeBox;
    public boolean extremeChecked = false;

    public RadiusPanel(MainActivity activity, View view){
        super(activity, view);

        radiusList = view.findViewById(R.id.listRadius);
        extremeBox = view.findViewById(R.id.extremeCheckBox);
        // markExtreme only ever sets extremeChecked to true. Nothing in this class clears it, so
        // once the box reports an extreme choice the flag stays set.
        activity.getFenlaZa().bindExtremeCheckBox(extremeBox, this::markExtreme);
        radiusList.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        radiusList.setHorizontalScrollBarEnabled(true);
        // Each tap on a radius in the picker closes this panel through the animated hide below.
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
        // The view is set to GONE from two of the listener callbacks, so it ends hidden whichever
        // of them fires.
        c_2.c(b_2.SlideOutUp)
                .h(700)
                .g(0)
                .j(new   a_2.a_3() {
                    @Override
                    public void a(a_2 animator) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void b(a_2 animator) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void c(a_2 animator) {

                    }

                    @Override
                    public void e(a_2 animator) {

                    }
                })
                .i(view);
    }


    @Override
    public void show2() {
        // Here the view is made VISIBLE from the other two callbacks, the mirror of hide().
        c_2.c(b_2.SlideInDown)
                .h(700)
                .g(0)
                .j(new   a_2.a_3() {
                    @Override
                    public void a(a_2 animator) {

                    }

                    @Override
                    public void b(a_2 animator) {

                    }

                    @Override
                    public void c(a_2 animator) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void e(a_2 animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .i(view);
    }

}
