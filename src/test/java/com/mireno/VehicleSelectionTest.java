/*
 * Covers the vehicle selector's cascade. The first test picks the whole Golf path and checks the
 * selected-text labels, the width, the modification id, the size list's order and which start
 * buttons get click listeners. It then picks an older year without a sketch, where only photo
 * upload stays active. The second test checks the "?" placeholders, the toast each tab gives when
 * tapped before the level above it is set, and how year and size labels come out of names with and
 * without a "(".
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.panels.VehicleSelectorPanel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleSelectionTest extends ServerTestBase {

    /**
     * Local text helper reading a TextView straight from the activity.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingTheCarCascadesThroughTheLists() throws Exception {
        MainActivity main = startMain();
        View sketch = main.findViewById(R.id.fTrySketch), upload = main.findViewById(R.id.fUploadPhoto);
        // Before any vehicle is chosen, the upload button has no click listener.
        assertNull(shadowOf(upload).getOnClickListener());
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");
        assertEquals("Volkswagen", text(main, R.id.brandSelectedText));
        assertEquals("2012-2020", text(main, R.id.yearSelectedText));
        assertEquals("2.0 TDI", text(main, R.id.modifySelectedText));
        assertEquals(426, main.getAutoSelector().getWidthCm());
        // The modification id is kept as a string, here "2113".
        assertEquals("2113", main.getAutoSelector().getModificationId());
        ListAdapter sizes = main.getAutoSelector().getModificationList().getListView().getAdapter();
        // Joining the first three rows with "|" checks their order in one assert.
        assertEquals("1.4 TSI (205/55 R16)|1.6 TDI (205/55 R16)|2.0 TDI (225/45 R17)",
                sizes.getItem(0) + "|" + sizes.getItem(1) + "|" + sizes.getItem(2));   // the server sends 2.0 first
        assertNotNull(shadowOf(sketch).getOnClickListener());
        assertNotNull(shadowOf(upload).getOnClickListener());

        // A year without a server sketch (is_overlay "0"): photo upload only.
        pick(main.getAutoSelector().getSubmodelList(), "Golf (2008-2012)");
        pick(main.getAutoSelector().getModificationList(), "1.6 (195/65 R15)");
        waitUntil(() -> main.getAutoSelector().getWidthCm() == 420);
        // This car loses the sketch listener but keeps upload.
        assertNull(shadowOf(sketch).getOnClickListener());
        assertNotNull(shadowOf(upload).getOnClickListener());
    }

    @Test
    public void tabsHintAndLabelsStopAtTheFirstUnsetLevel() throws Exception {
        MainActivity main = startMain();
        VehicleSelectorPanel selector = main.getAutoSelector();
        ViewGroup lists = main.findViewById(R.id.autoListSelector);
        // Brand shows "?" while model shows nothing before any choice.
        assertEquals("?|", text(main, R.id.brandSelectedText) + "|" + text(main, R.id.modelSelectedText));
        // Tapping the model tab before a brand only raises the first_select_mark toast; the size
        // tab before a year gives first_select_year.
        main.findViewById(R.id.modelBtn).performClick();
        assertEquals(main.getString(R.string.first_select_mark), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.modifyBtn).performClick();
        assertEquals(main.getString(R.string.first_select_year), ShadowToast.getTextOfLatestToast());
        // The brand list is still the first child of autoListSelector, so neither early tap
        // switched lists.
        assertEquals(selector.getBrandList().getListView(), lists.getChildAt(0));

        pick(selector.getBrandList(), "BMW");
        assertEquals("BMW|?", text(main, R.id.brandSelectedText) + "|" + text(main, R.id.modelSelectedText));
        main.findViewById(R.id.yearBtn).performClick();
        assertEquals(main.getString(R.string.first_select_model), ShadowToast.getTextOfLatestToast());

        // Labels without "(": the year shows the whole label, the size shows nothing.
        pick(selector.getModelList(), "X5");
        // Waiting for the server's two rows means its answer has already arrived before setRows
        // replaces them with a single hand-made row.
        waitUntil(() -> selector.getSubmodelList().getDataSource().getRowCount() == 2);
        selector.getSubmodelList().getDataSource().setRows(new JSONArray("[{\"id\":\"111\",\"name\":\"X5 F15\"}]"));
        pick(selector.getSubmodelList(), "X5 F15");
        // A year name without "(" shows whole as the label, and the size label is still "?".
        assertEquals("X5 F15|?", text(main, R.id.yearSelectedText) + "|" + text(main, R.id.modifySelectedText));
        waitUntil(() -> selector.getModificationList().getDataSource().getRowCount() == 3);
        // The same replacement for sizes, after the server's three rows are in.
        selector.getModificationList().getDataSource().setRows(new JSONArray("[{\"id\":\"1111\",\"name\":\"30d\"}]"));
        pick(selector.getModificationList(), "30d");
        assertEquals("1111", selector.getModificationId());
        // A size name without "(" leaves the size label empty, while the id still comes from the
        // row.
        assertEquals("", text(main, R.id.modifySelectedText));
    }
}
