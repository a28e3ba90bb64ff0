package com.mireno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FitWheelTest extends SketchTestBase {

    @Test
    public void chosenWheelIsDrawnAtTheCarsWheelPositions() throws Exception {
        MainActivity main = openGolfSketch();
        // Overlay 502 in a 280 x 112 picture: wheel centres at 0.20 and 0.79 of the width, 0.80 of the height.
        assertEquals(280, main.getCanvas().getBitmap().getWidth());
        assertEquals("[221,90, 56,90]", wheelCentres(main));

        main.findViewById(R.id.nextWheelBtn).performClick();
        assertEquals(0, main.getCanvas().getWheels().size());
        waitUntil(() -> main.getCanvas().getWheels().size() == 2);
        assertEquals("[221,90, 56,90]", wheelCentres(main));

        // A wheel the server does not know: its message shows as a toast.
        main.loadWheels("999", "1999");
        waitUntil(() -> "Wheel 999 not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, main.getCanvas().getWheels().size());
    }
}
