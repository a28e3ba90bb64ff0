/*
 * Tests PagedJsonSource against the server from ServerTestBase and on local rows. It covers
 * clamped paging, an added row kept ahead of loaded pages, sorting that compares numbers as
 * numbers, and lookups by key.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mireno.MainActivity;
import com.mireno.ServerTestBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagedJsonSourceTest extends ServerTestBase {

    private static String names(PagedJsonSource source) {
        String names = "";
        for (int i = 0; i < source.getRowCount(); i++) {
            names += (i > 0 ? "," : "") + source.getValue(i, "name");
        }
        return names;
    }

    @Test
    public void pagesAreClampedToTheServerTotalAndExtraRowsComeFirst() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "get_brands");
        // The source pages three rows at a time and posts with these params. loadPage writes page,
        // start and limit into the same map, which the test reads back.
        PagedJsonSource brands = new PagedJsonSource(MainActivity.CARFIT_DATA_URL, "POST", params, 3, false);
        brands.addRow(new String[] {"id", "name"}, new String[] {"0", "All"});
        brands.loadPage(1, true);
        assertEquals("All,BMW,Volkswagen,Toyota", names(brands));
        assertEquals(2, brands.getPageCount());   // 4 brands, 3 a page; the extra row does not count
        brands.loadPage(2, false);   // appended after the rows that hold the extra row already
        assertEquals("All,BMW,Volkswagen,Toyota,Lada", names(brands));

        // Page 9 is clamped to the last page, 2, so start is (2 - 1) × 3 = 3. Replacing the rows
        // keeps the added row in front of the one brand on that page.
        brands.loadPage(9, true);
        assertEquals("2 3 3", params.get("page") + " " + params.get("start") + " " + params.get("limit"));
        assertEquals("All,Lada", names(brands));
        // Page 0 is raised to page 1, giving start 0.
        brands.loadPage(0, true);
        assertEquals("1 0", params.get("page") + " " + params.get("start"));
    }

    @Test
    public void sortsNumbersAsNumbersAndFindsRowsByKey() throws Exception {
        PagedJsonSource source = new PagedJsonSource();
        source.setRows(new JSONArray("[{\"id\":\"10\",\"name\":\"b\"},{\"id\":\"9\",\"name\":\"c\"},{\"id\":\"100\",\"name\":\"a\"}]"));
        // The ids compare as numbers, 9 < 10 < 100. Compared as text, 10 < 100 < 9 would give
        // b,a,c.
        source.sortBy("id");
        assertEquals("c,b,a", names(source));
        source.sortBy("name");
        assertEquals("a,b,c", names(source));
        source.sort("name", "DESC");
        assertEquals("c,b,a", names(source));

        assertEquals(Integer.valueOf(2), source.findRowIndex("id", "100"));
        assertNull(source.findRowIndex("id", "7"));
        // A null row index or a missing field reads as an empty string.
        assertEquals("", source.getValue(null, "name"));
        assertEquals("", source.getValue(0, "is_overlay"));
    }
}
