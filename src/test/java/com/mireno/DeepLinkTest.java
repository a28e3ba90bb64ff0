/*
 * Starts MainActivity with a VIEW intent whose query comes from the test, as a tapped link would.
 * With a colour in the query, a ProgressDialog shows during setup and the selector ends on
 * modification 2113 with the year and header text filled. The dialog is gone by the time the
 * picture arrives, and the canvas pixel checked is pure red. Without a colour, no progress dialog
 * shows and the brand stays at id "0" with "?" shown.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import app.panels.VehicleSelectorPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J12: a configurator.php link restores the car and its colour, then shows the sketch. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends ServerTestBase {
    /**
     * The query is appended straight after "?", so callers pass "key=value&..." with no leading
     * separator.
     */
    private static final String LINK = "https://configurator.example/configurator.php?";

    private static MainActivity open(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + query));
        // setup() runs the create, start and resume steps, so the intent's Uri is already read
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, link).setup().get();
    }

    private static boolean redCarShown(Bitmap car) {
        // Samples the middle column at 60% of the height using integer arithmetic, e.g. 280x112
        // gives (140, 67). Only fully opaque pure red passes.
        return car.getPixel(car.getWidth() / 2, car.getHeight() * 6 / 10) == 0xFFFF0000;
    }

    /**
     * Returns the first ProgressDialog among those shown so far, or null if none has been shown.
     */
    private static Dialog progress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void linkRestoresCarColourAndSketch() throws Exception {
        MainActivity main = open("overlay_id=502&modify_id=2113&color=ff0000");
        // Read straight after setup, so the dialog must have been shown synchronously during
        // setup.
        Dialog progress = progress();
        VehicleSelectorPanel selector = main.getAutoSelector();
        // The car picture arrives last, drawn by the server in the link's colour.
        waitUntil(() -> selector.getWidthCm() > 0 && redCarShown(main.getCanvas().getBitmap()));
        assertFalse(progress.isShowing());
        assertEquals("2113", selector.getModificationId());
        assertEquals("2012-2020", ((TextView) main.findViewById(R.id.yearSelectedText)).getText().toString());
        assertEquals("Volkswagen Golf 2.0 TDI \n225/45 R17",
                ((TextView) main.findViewById(R.id.headerAutoName)).getText().toString());
    }

    @Test
    public void linkWithoutColourRequestsNothing() throws Exception {
        MainActivity main = open("overlay_id=502&modify_id=2113");
        assertNull(progress());
        // Waits for the brand list to load, then passes more time so that any late selection from
        // the link would already have happened.
        waitUntil(() -> main.getAutoSelector().getBrandList().getDataSource().getRowCount() > 0);
        pass(1000);
        assertEquals("0", main.getAutoSelector().getBrandId());
        assertEquals("?", ((TextView) main.findViewById(R.id.brandSelectedText)).getText().toString());
    }
}
