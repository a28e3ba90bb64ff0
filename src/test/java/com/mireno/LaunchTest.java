/*
 * Checks the launch path: the application class is App, LaunchActivity shows its version line, and
 * it starts MainActivity at one second and not before. The test then builds MainActivity from the
 * intent LaunchActivity sent and waits for its brand list to reach four rows. It also checks the
 * application's language and context values.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts, LaunchActivity shows the version and opens MainActivity after 1 s. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTestBase {

    @Test
    public void launchShowsVersionThenOpensMain() throws Exception {
        assertSame(App.class, RuntimeEnvironment.getApplication().getClass());
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        assertEquals("version: 1.2.1 (20)", ((TextView) launch.findViewById(R.id.version)).getText().toString());
        pass(900);
        // At 900 ms no activity has been started yet.
        assertNull(shadowOf(launch).getNextStartedActivity());
        pass(100);
        // The extra 100 ms reaches one second. getNextStartedActivity removes the intent it
        // returns, so it is read once and kept.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // The app language is taken from the default locale's language code.
        assertEquals(Locale.getDefault().getLanguage(), App.getLanguage());

        // Building with the same intent means MainActivity sees exactly what LaunchActivity sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> main.getAutoSelector().getBrandList().getDataSource().getRowCount() == 4);
        // The context App hands out is the new MainActivity itself.
        assertSame(main, App.getContext());
    }
}
