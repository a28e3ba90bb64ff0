/*
 * Robolectric tests for JsonSelectController, which binds the rows of a PagedJsonSource to a
 * ListView. Taps, selectValue and selectIndex set the selected key and label, and the selection
 * listener records every requested value, known or not.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSelectControllerTest {

    private static void tap(ListView list, int row) {
        // Builds the row's view from the adapter and sends a click with its position and id, as a
        // real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    @Test
    public void selectsByTapAndByValue() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        PagedJsonSource source = new PagedJsonSource();
        JsonSelectController models = new JsonSelectController(activity, list, source, "0", "id", "name");
        List<String> picked = new ArrayList<>();
        models.setSelectionListener((value, controller) -> picked.add(value));
        // Setting the rows refills the list through the controller, and the adapter shows each
        // row's name field.
        source.setRows(new JSONArray("[{\"id\":\"21\",\"name\":\"Golf\"},{\"id\":\"22\",\"name\":\"Passat\"}]"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Passat", list.getAdapter().getItem(1));

        tap(list, 1);
        assertEquals("22", models.getSelectedKey());
        assertEquals("Passat", models.getSelectedLabel());

        models.selectValue("21");
        assertEquals("21", models.getSelectedKey());
        assertEquals("Golf", models.getSelectedLabel());
        models.selectValue("99");   // unknown: the listener hears it, the selection stays
        assertEquals("21", models.getSelectedKey());
        assertEquals("Golf", models.getSelectedLabel());

        // While not interactive, the tap reaches nobody: picked holds 22 from the earlier tap and
        // 21 and 99 from selectValue, and nothing more.
        models.setInteractive(false);
        tap(list, 1);
        assertEquals("[22, 21, 99]", picked.toString());
        models.setInteractive(true);
        models.selectIndex(5);   // past the rows: nothing selected
        assertEquals("", models.getSelectedKey());
        assertEquals("", models.getSelectedLabel());
    }

    @Test
    public void aRowWithoutItsKeyIsLeftOut() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        PagedJsonSource source = new PagedJsonSource();
        JsonSelectController models = new JsonSelectController(activity, list, source, null, "id", "name");
        // The first row has no id, so only the second remains, now at row 0.
        source.setRows(new JSONArray("[{\"name\":\"Golf\"},{\"id\":\"22\",\"name\":\"Passat\"}]"));
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        assertEquals("22", models.getSelectedKey());
    }
}
