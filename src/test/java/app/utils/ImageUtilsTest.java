/*
 * Robolectric tests for ImageUtils helpers: proportional integer scaling, form-encoded parameters,
 * Base64 image decoding, joining and sorting JSON arrays, scaling by screen size, and reading
 * picked URIs from an Intent.
 */
package app.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void proportionalValueScalesTruncatesAndGivesZeroForZeroSides() {
        // The expected values fit second × third ÷ first, truncated: 200 × 500 / 1000 = 100, and
        // 10 × 2 / 3 = 6.67 gives 6. A zero first or second side gives 0.
        assertEquals(100, ImageUtils.proportionalValue(1000, 200, 500));
        assertEquals(6, ImageUtils.proportionalValue(3, 10, 2));
        assertEquals(0, ImageUtils.proportionalValue(0, 10, 2));
        assertEquals(0, ImageUtils.proportionalValue(3, 0, 2));
    }

    @Test
    public void encodeParamsJoinsUrlEncodedPairs() {
        // A LinkedHashMap keeps insertion order, so the joined string is predictable.
        Map<String, String> params = new LinkedHashMap<>();
        assertEquals("", ImageUtils.encodeParams(params));
        params.put("q", "a b");
        params.put("img", "base64,x/+=");
        // Form encoding turns the space into + and escapes the comma, slash, plus and equals sign.
        assertEquals("q=a+b&img=base64%2Cx%2F%2B%3D", ImageUtils.encodeParams(params));
    }

    @Test
    public void decodeBase64BitmapTakesPlainOrDataUriAndGivesNullForBadInput() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 3 by 2 PNG is written with ImageIO so the decoded size can be checked.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        Bitmap plain = ImageUtils.decodeBase64Bitmap(base64);
        assertEquals(3, plain.getWidth());
        assertEquals(2, plain.getHeight());
        // The data URI prefix is removed before decoding.
        assertEquals(3, ImageUtils.decodeBase64Bitmap("data:image/png;base64," + base64).getWidth());
        assertNull(ImageUtils.decodeBase64Bitmap("not base64!"));
        assertNull(ImageUtils.decodeBase64Bitmap(null));
    }

    @Test
    public void jsonArraysConcatSkippingNullAndSortIntoANewArray() throws Exception {
        JSONArray first = new JSONArray("[3,1]");
        // The null argument is skipped rather than failing.
        assertEquals("[3,1,2]", ImageUtils.concatJsonArrays(first, null, new JSONArray("[2]")).toString());
        assertEquals("[1,3]", ImageUtils.sortJsonArray(first, (a, b) -> ((Integer) a).compareTo((Integer) b)).toString());
        // Sorting returned a new array; the input keeps its order.
        assertEquals("[3,1]", first.toString());
    }

    /** 600 and 720 dp smallest widths are the top of the lower tier. */
    @Test
    public void scaleForScreenGrowsWithTheSmallestWidth() {
        // Each screen's smallest width sets the factor: 600 gives 1 (10), 601 gives 1.5 (15), 720
        // gives 1.5 (15) and 721 gives 2 (20).
        String[] screens = {"w600dp-h900dp", "w601dp-h900dp", "w1000dp-h720dp", "w1000dp-h721dp"};
        float[] scaled = {10f, 15f, 15f, 20f};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i]);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The qualifier string is the failure message, and a delta of 0 demands exact values.
            assertEquals(screens[i], scaled[i], ImageUtils.scaleForScreen(activity, 10f), 0f);
        }
    }

    @Test
    public void handleSelectedUrisPassesDataOrEachClipItem() {
        List<Uri> got = new ArrayList<>();
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        ImageUtils.handleSelectedUris(new Intent().setData(a), got::add);
        assertEquals(Collections.singletonList(a), got);

        got.clear();
        Intent multiple = new Intent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Asking for multiple items with neither data nor clip data passes nothing.
        ImageUtils.handleSelectedUris(multiple, got::add);
        assertEquals(Collections.emptyList(), got);
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        multiple.setClipData(clip);
        // Each clip item is passed, in order.
        ImageUtils.handleSelectedUris(multiple, got::add);
        assertEquals(java.util.Arrays.asList(a, b), got);
    }
}
