/*
 * Opens the filter panel's info tab for the Golf 2.0 TDI by going through the sketch, the grid and
 * "Wheel parameters". It checks which wrappers show and compares every text in autoInfoContent, in
 * tree order, with the expected wheel and tyre blocks. It then switches to the 1.4 TSI and checks
 * that only the factory blocks remain.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the chosen car's wheel and tyre parameters (m.loadAutoInfo) in the filter panel's info tab. */
@RunWith(RobolectricTestRunner.class)
public class VehicleInfoTest extends ServerTestBase {

    /**
     * Collects texts depth-first, a parent before its children, skipping empty ones; it returns
     * out so a call can go straight into toString or contains.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // For a non-ViewGroup the condition is false at once, so recursion stops at leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void infoTabShowsWheelAndTyreParameters() throws Exception {
        MainActivity main = startMain();
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");
        main.findViewById(R.id.fTrySketch).performClick();
        pass(1000);
        main.findViewById(R.id.wheelsBtn).performClick();
        pass(1000);
        main.findViewById(R.id.btnLeft).performClick();   // "Wheel parameters": the filter panel
        pass(1000);
        main.findViewById(R.id.infoWheelsBtn).performClick();
        // The info tab shows the filter wrapper and the info wrapper while hiding the wheel list
        // selector.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wheelsSelectWrapper).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.autoInfoWrapper).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wheelsListSelector).getVisibility());
        ViewGroup content = main.findViewById(R.id.autoInfoContent);
        // The info is filled asynchronously; the wait ends once the first child appears.
        waitUntil(() -> content.getChildCount() > 0);
        // The list's toString keeps order, so the blocks must also appear in this sequence.
        assertEquals("[Wheel parameters, PCD: 5x112; Diameter: 57.1; Bolt M14x1.5,"
                + " Factory set, 7Jx17 ET49, Replacement set, 7.5Jx18 ET51, Tuning set, 8Jx19 ET45, 8.5Jx19 ET45,"
                + " Tyre parameters, Factory set, 225/45 R17, Replacement set, 225/40 R18,"
                + " Tuning set, 225/35 R19, 235/35 R19]", texts(content, new ArrayList<>()).toString());

        // Another size whose server lists have no replacement or tuning sets: those blocks are left out.
        pick(main.getAutoSelector().getModificationList(), "1.4 TSI (205/55 R16)");
        // After the size change the sketch is tapped again, and the wait below polls until the new
        // factory tyre size appears, so stale content is never compared.
        main.findViewById(R.id.fTrySketch).performClick();
        waitUntil(() -> texts(content, new ArrayList<>()).contains("205/55 R16"));
        assertEquals("[Wheel parameters, PCD: 5x112; Diameter: 57.1; Bolt M14x1.5, Tyre parameters, Factory set, 205/55 R16]",
                texts(content, new ArrayList<>()).toString());
    }
}
