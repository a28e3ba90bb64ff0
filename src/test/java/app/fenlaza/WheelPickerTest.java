package app.fenlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.mireno.MainActivity;
import com.mireno.R;
import com.mireno.SketchTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Golf 2.0 TDI (podbor 2113): 41 R17 wheels (Replica 1-40, OZ Racing 42) over two pages of 35, one R18. */
@RunWith(RobolectricTestRunner.class)
public class WheelPickerTest extends SketchTestBase {

    private static void loaded(WheelPicker picker, int count) throws Exception {
        waitUntil(() -> !picker.loading && picker.wheels.size() == count);
    }

    /** Marks the wheel in the grid, as a tap on it does. */
    private static void mark(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridWheelsView);
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    @Test
    public void pagesAreClampedAndMovingPastTheLoadedWheelsLoadsTheNextPage() throws Exception {
        MainActivity main = openGolfSketch();
        WheelPicker picker = main.getFenlaZa();
        assertEquals(2, picker.getPageCount());
        mark(main, 34);
        picker.restoreSelection();
        assertEquals("35", picker.getSelectedWheel().getId());
        assertTrue(picker.selectNext());
        loaded(picker, 41);
        assertEquals("35", picker.getSelectedWheel().getId());
        assertFalse(picker.selectNext());
        assertEquals("36", picker.getSelectedWheel().getId());

        int[] told = stripChanges(main);
        picker.loadPage(0);
        assertEquals(1, told[0]);   // the strip hears of the emptied list before the answer
        loaded(picker, 35);
        assertEquals(1, picker.page);
        picker.loadPage(5);
        loaded(picker, 41);
        assertEquals(2, picker.page);
        // At the last wheel with no further page, next neither moves nor loads.
        mark(main, 40);
        picker.restoreSelection();
        assertFalse(picker.selectNext());
        assertEquals("42", picker.getSelectedWheel().getId());
    }

    @Test
    public void aNewBrandDropsTheMarkAndABrandWithoutTheDiameterFallsBackToAll() throws Exception {
        MainActivity main = openGolfSketch();
        WheelPicker picker = main.getFenlaZa();
        picker.loadNextPage();
        loaded(picker, 41);
        mark(main, 40);
        // Replica's list is a new one: the mark on the 41st wheel goes back to its first.
        pick(picker.getFilterPanel().getBrandSpinner(), "Replica");
        waitUntil(() -> !picker.loading && "1".equals(picker.getSelectedWheel().getId()));
        picker.restoreSelection();
        assertEquals("1", picker.getSelectedWheel().getId());

        pick(picker.getFilterPanel().getBrandSpinner(), "OZ Racing");
        loaded(picker, 1);
        main.getRadiusButton().performClick();
        pass(1000);
        RecyclerView radii = main.findViewById(R.id.listRadius);
        radii.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitUntil(() -> !picker.loading && "43".equals(picker.getSelectedWheel().getId()));
        assertEquals("0", picker.brandId);
        assertEquals("All brands", text(main, R.id.brandWSelectedText));
        // A diameter without wheels, for all brands already, is asked for once.
        picker.getFilterPanel().getDiameterSpinner().selectValue("15");
        loaded(picker, 0);
    }

    @Test
    public void extremeBoxesOfTheRadiusAndFilterPanelsStayInStep() throws Exception {
        MainActivity main = openGolfSketch();
        WheelPicker picker = main.getFenlaZa();
        CheckBox radiusBox = main.findViewById(R.id.wheelsRadiusWrapper).findViewById(R.id.extremeCheckBox);
        CheckBox filterBox = main.findViewById(R.id.wheelsSelectWrapper).findViewById(R.id.extremeCheckBox);
        RecyclerView radii = main.findViewById(R.id.listRadius);
        main.getRadiusButton().performClick();
        pass(1000);

        radiusBox.performClick();
        assertTrue(filterBox.isChecked());
        waitUntil(() -> radii.getAdapter().getItemCount() == 4 && !picker.loading);
        assertTrue(picker.extreme);
        // The radius panel stays open for the selection that follows the extreme choice.
        pass(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wheelsRadiusWrapper).getVisibility());

        filterBox.performClick();
        assertFalse(radiusBox.isChecked());
        waitUntil(() -> radii.getAdapter().getItemCount() == 3 && !picker.extreme);
    }
}
