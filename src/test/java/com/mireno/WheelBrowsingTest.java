/*
 * Tests wheel browsing on the Golf sketch. Covered are the strip's previous and next buttons, the
 * enlarged image and paging, the wheel grid with "Try wheel", and the radius and filter panels
 * with their shared extreme checkbox. Also covered is paging to a diameter's last wheel and the
 * Lada case, where no standard wheels exist and a dialog offers extreme wheels or a return to the
 * vehicle choice. stripItem and notFoundDialog are the shared lookups, and most steps pass looper
 * time so panel animations finish before visibility is checked.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WheelBrowsingTest extends SketchTestBase {

    /**
     * findViewHolderForAdapterPosition gives null for positions that are not laid out, so only
     * visible strip positions can be used here.
     */
    private static View stripItem(MainActivity main, int position, int id) {
        RecyclerView strip = main.findViewById(R.id.listFenlaZa);
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static AlertDialog notFoundDialog() {
        // getShownDialogs also lists closed dialogs, so only the first AlertDialog still showing
        // is returned; null lets waitUntil keep polling.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void stripPreviousNextAndTheEnlargedImage() throws Exception {
        MainActivity main = openGolfSketch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.wheelInfoWrapper).getVisibility());
        assertEquals("VW Street 1 (Ø17)", text(main, R.id.wheelTitle));
        // Previous on the first wheel stays on the first wheel.
        main.findViewById(R.id.prevWheelBtn).performClick();
        assertEquals("VW Street 1 (Ø17)", text(main, R.id.wheelTitle));
        main.findViewById(R.id.nextWheelBtn).performClick();
        assertEquals("VW Street 2 (Ø17)", text(main, R.id.wheelTitle));
        // Position 3 is the fourth wheel, so its image tap selects VW Street 4.
        stripItem(main, 3, R.id.img).performClick();
        assertEquals("VW Street 4 (Ø17)", text(main, R.id.wheelTitle));
        main.findViewById(R.id.prevWheelBtn).performClick();
        // Going back from position 3 selects the wheel with id "3".
        assertEquals("3", main.getFenlaZa().getSelectedWheel().getId());

        // While the enlarged image is up, the next tap elsewhere only closes it.
        stripItem(main, 1, R.id.showImageBtn).performClick();
        assertNotNull(findText(main.getBodyWrapper(), "Replica VW Street 2 (Ø17)"));
        // With the image up, this tap on item 0 only closes it.
        stripItem(main, 0, R.id.img).performClick();
        assertNull(findText(main.getBodyWrapper(), "Replica VW Street 2 (Ø17)"));
        stripItem(main, 1, R.id.showImageBtn).performClick();
        // The radius tap also only closes the image: the radius panel stays gone and the title
        // keeps Street 3, the wheel selected before.
        main.getRadiusButton().performClick();
        pass(1000);
        assertEquals(View.GONE, main.findViewById(R.id.wheelsRadiusWrapper).getVisibility());
        assertEquals("VW Street 3 (Ø17)", text(main, R.id.wheelTitle));

        // Scrolling near the end of the strip loads the next page.
        RecyclerView strip = main.findViewById(R.id.listFenlaZa);
        // Position 34 is the last of the first 35 rows; reaching it loads 6 more, for 41.
        strip.scrollToPosition(34);
        waitUntil(() -> strip.getAdapter().getItemCount() == 41);
    }

    @Test
    public void gridMarksAWheelAndTryWheelPutsItOn() throws Exception {
        MainActivity main = openGolfSketch();
        main.findViewById(R.id.wheelsBtn).performClick();
        pass(1000);
        // Opening the grid relabels the header buttons.
        assertEquals("Wheel parameters", text(main, R.id.btnLeft));
        assertEquals("Try wheel", text(main, R.id.btnRight));

        GridView grid = main.findViewById(R.id.gridWheelsView);
        assertEquals("Replica VW Street 4 (R17)", text(grid.getChildAt(3), R.id.title));
        // A grid tap only marks the wheel; the title stays on Street 1 until "Try wheel" is
        // tapped.
        grid.getChildAt(3).performClick();
        pass(100);
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.selected).getVisibility());
        assertEquals("VW Street 1 (Ø17)", text(main, R.id.wheelTitle));

        main.getRightButton().performClick();
        assertEquals("VW Street 4 (Ø17)", text(main, R.id.wheelTitle));
        pass(1000);
        // "Try wheel" also closes the grid.
        assertEquals(View.GONE, main.findViewById(R.id.wheelsCollectionWrapper).getVisibility());
    }

    @Test
    public void radiusAndFilterPanelsChooseTheDiameterAndExtreme() throws Exception {
        MainActivity main = openGolfSketch();
        main.getRadiusButton().performClick();
        pass(1000);
        RecyclerView radii = main.findViewById(R.id.listRadius);
        // Row 2 of the radius list is Ø18 here.
        View r18 = radii.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Ø18", text(r18, R.id.spinnerText));
        r18.performClick();
        // Choosing Ø18 selects wheel 43 asynchronously, so the test waits on its id.
        waitUntil(() -> "43".equals(main.getFenlaZa().getSelectedWheel().getId()));
        assertEquals("Ø18", main.getRadiusButton().getText().toString());
        assertEquals("CH-R (Ø18)", text(main, R.id.wheelTitle));
        pass(1000);
        assertEquals(View.GONE, main.findViewById(R.id.wheelsRadiusWrapper).getVisibility());

        // The filter panel opens from "Wheel parameters" beside the grid.
        main.findViewById(R.id.wheelsBtn).performClick();
        main.findViewById(R.id.btnLeft).performClick();
        pass(1000);
        View filter = main.findViewById(R.id.wheelsSelectWrapper);
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals("Ø18", text(filter, R.id.diameterWSelectText));
        // The diameter spinner is a JsonSelectController, so ServerTestBase.pick taps its row.
        pick(main.getFenlaZa().getFilterPanel().getDiameterSpinner(), "Ø17");
        waitUntil(() -> main.getFenlaZa().getSelectedWheel().getId().equals("1"));
        assertEquals("Ø17", main.getRadiusButton().getText().toString());

        // The extreme box here and the radius panel's go together and bring in extreme sizes.
        filter.findViewById(R.id.extremeBtn).performClick();
        // Ticking extreme in the filter panel also ticks the radius panel's box, and the radius
        // list grows to 4 sizes.
        assertTrue(((CheckBox) main.findViewById(R.id.wheelsRadiusWrapper).findViewById(R.id.extremeCheckBox)).isChecked());
        waitUntil(() -> radii.getAdapter().getItemCount() == 4);
    }

    @Test
    public void aDiameterChosenOnTheRadiusPanelPagesOnToItsLastWheel() throws Exception {
        // The 1.4 TSI starts on Ø16 (1 wheel); its Ø17 has 41 wheels, on two pages.
        MainActivity main = openGolfSketch("1.4 TSI (205/55 R16)");
        main.getRadiusButton().performClick();
        pass(1000);
        RecyclerView radii = main.findViewById(R.id.listRadius);
        // For this car row 2 is Ø17, whose first wheel has id "1".
        radii.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitUntil(() -> "1".equals(main.getFenlaZa().getSelectedWheel().getId()));
        RecyclerView strip = main.findViewById(R.id.listFenlaZa);
        strip.scrollToPosition(34);
        // Scrolling to row 34 pulls in the second page, reaching all 41 wheels.
        waitUntil(() -> strip.getAdapter().getItemCount() == 41);
    }

    @Test
    public void noStandardWheelsOffersExtremeOnesOrTheVehicleChoice() throws Exception {
        MainActivity main = startMain();
        // The Lada's size has no standard wheels, so the sketch tap brings up the dialog.
        selectVehicle(main, "Lada", "2107", "2107 (1982-2012)", "1.5 (175/70 R13)");
        main.findViewById(R.id.fTrySketch).performClick();
        waitUntil(() -> notFoundDialog() != null);
        assertEquals("Wheels not found", text(notFoundDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // The negative button leads back to the vehicle selector.
        notFoundDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.autoSelectWrapper).getVisibility());

        main.findViewById(R.id.fTrySketch).performClick();
        waitUntil(() -> notFoundDialog() != null);
        // The positive button loads extreme wheels and ticks the extreme box.
        notFoundDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> main.getFenlaZa().getSelectedWheel() != null);
        assertEquals("Classic (Ø13)", text(main, R.id.wheelTitle));
        CheckBox extreme = main.findViewById(R.id.wheelsRadiusWrapper).findViewById(R.id.extremeCheckBox);
        assertTrue(extreme.isChecked());

        // Without extreme there are no sizes again: the strip hears of its emptied list, the dialog is back.
        int[] told = stripChanges(main);
        extreme.performClick();
        waitUntil(() -> notFoundDialog() != null);
        assertEquals(1, told[0]);
    }
}
