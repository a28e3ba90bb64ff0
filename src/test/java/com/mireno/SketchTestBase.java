package com.mireno;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mireno.Views.UserCanvas;

import java.util.Set;
import java.util.TreeSet;

/** Opens the Golf's sketch. */
public abstract class SketchTestBase extends ServerTestBase {

    /** Chooses the Golf 2.0 TDI (41 R17 wheels), taps "Car sketch" and waits for the first wheel on the picture. */
    protected static MainActivity openGolfSketch() throws Exception {
        return openGolfSketch("2.0 TDI (225/45 R17)");
    }

    protected static MainActivity openGolfSketch(String size) throws Exception {
        MainActivity main = startMain();
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", size);
        main.findViewById(R.id.fTrySketch).performClick();
        waitUntil(() -> main.getCanvas().getWheels().size() == 2);
        pass(1000);
        return main;
    }

    /** Counts the changes that the wheel strip's adapter reports from now on. */
    protected static int[] stripChanges(MainActivity main) {
        int[] changes = {0};
        main.<RecyclerView>findViewById(R.id.listFenlaZa).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changes[0]++;
                    }
                });
        return changes;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** The first view in the tree whose text is this, or null. */
    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The wheel centres on the canvas as sorted "x,y" texts. */
    protected static String wheelCentres(MainActivity main) {
        Set<String> centres = new TreeSet<>();
        for (UserCanvas.WheelPoint wheel : main.getCanvas().getWheels()) {
            centres.add(wheel.getPosX() + "," + wheel.getPosY());
        }
        return centres.toString();
    }
}
