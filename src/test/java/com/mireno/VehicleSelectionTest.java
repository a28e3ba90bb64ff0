package com.mireno;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleSelectionTest extends ServerTestBase {

    @Test
    public void choosingTheCarCascadesThroughTheLists() throws Exception {
        MainActivity main = startMain();
        selectVehicle(main, "Volkswagen", "Golf", "Golf (2012-2020)", "2.0 TDI (225/45 R17)");
        assertEquals("Volkswagen", ((TextView) main.findViewById(R.id.brandSelectedText)).getText().toString());
        assertEquals("2012-2020", ((TextView) main.findViewById(R.id.yearSelectedText)).getText().toString());
        assertEquals("2.0 TDI", ((TextView) main.findViewById(R.id.modifySelectedText)).getText().toString());
        assertEquals(426, main.getAutoSelector().getWidthCm());
        assertEquals("2113", main.getAutoSelector().getModificationId());
    }
}
