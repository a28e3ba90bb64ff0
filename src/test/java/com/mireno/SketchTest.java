/*
 * Picks the Golf step by step and first checks that tapping the sketch button before a size is
 * chosen leaves the "Mireno" header and an eye-dropper button with no listener. After the size is
 * chosen, it checks that the sketch shows a "List of wheels" hint while loading. Once loaded, it
 * checks the car picture's width, the Ø17 diameter button, the strip's item count, the selected
 * wheel and the eye-dropper listener, and that the hint is gone.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SketchTest extends SketchTestBase {

    @Test
    public void carSketchLoadsThePictureTheWheelListAndAHint() throws Exception {
        MainActivity main = startMain();
        // Without a size chosen the sketch button does nothing.
        pick(main.getAutoSelector().getBrandList(), "Volkswagen");
        pick(main.getAutoSelector().getModelList(), "Golf");
        pick(main.getAutoSelector().getSubmodelList(), "Golf (2012-2020)");
        // The size list has not been picked yet, so this tap must change nothing.
        main.findViewById(R.id.fTrySketch).performClick();
        pass(500);
        assertEquals("Mireno", text(main, R.id.headerAutoName));
        assertFalse(main.findViewById(R.id.pipetBtn).hasOnClickListeners());

        pick(main.getAutoSelector().getModificationList(), "2.0 TDI (225/45 R17)");
        // The width arrives asynchronously; a positive value shows the chosen size has been
        // applied.
        waitUntil(() -> main.getAutoSelector().getWidthCm() > 0);
        main.findViewById(R.id.fTrySketch).performClick();
        // The hint is checked right after the click, before any waiting, while the sketch is still
        // loading.
        assertNotNull(findText(main.getBodyWrapper(), "List of wheels"));
        assertEquals("Volkswagen Golf 2.0 TDI \n225/45 R17", text(main, R.id.headerAutoName));
        waitUntil(() -> main.getCanvas().getWheels().size() == 2);
        // Three seconds of looper time let the picture load and the animations settle before the
        // picture is measured.
        pass(3000);

        // The car picture is requested at the wrapper's width less 40dp.
        int width = main.findViewById(R.id.canvasWrapper).getWidth() - (int) (40 * main.getDensity());
        assertEquals(width, main.getCanvas().getBitmap().getWidth());
        assertEquals("Ø17", main.getRadiusButton().getText().toString());
        // 35 rows is the strip's first load; WheelBrowsingTest sees 41 once it scrolls to the end.
        assertEquals(35, ((RecyclerView) main.findViewById(R.id.listFenlaZa)).getAdapter().getItemCount());
        assertEquals("Replica VW Street 1", main.getFenlaZa().getSelectedWheel().getName());
        assertTrue(main.findViewById(R.id.pipetBtn).hasOnClickListeners());
        assertNull(findText(main.getBodyWrapper(), "List of wheels"));
    }
}
