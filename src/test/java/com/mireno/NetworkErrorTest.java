/*
 * Tests HttpTask's offline queue and the network error dialog by setting the shadow
 * ConnectivityManager's active network to null and back. In the UI test, a brand picked offline
 * raises one NetworkErrorDialog; after the network returns, its confirm button runs the queued
 * request and the models load. The direct test shows each offline task calls back with "" and is
 * queued. Only tasks that differ are queued, and executePending runs them once and leaves the
 * queue empty. The queue is static and shared between tests, so goOffline drains it first and each
 * test closes its dialog.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mireno.Utils.HttpTask;

import app.config.PagedJsonSource;
import app.panels.VehicleSelectorPanel;
import app.utils.NetworkErrorDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J13 and HttpTask's offline queue: requests made offline wait, the dialog's button runs them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest extends ServerTestBase {

    /** Runs what an earlier test left queued, closes a dialog it left open, then goes offline. */
    private static NetworkInfo goOffline(ConnectivityManager cm) {
        // Tasks left in the shared queue would otherwise run during this test and call back into a
        // finished test's code.
        HttpTask.executePending();
        new NetworkErrorDialog(RuntimeEnvironment.getApplication()).cancel();
        // The online NetworkInfo is kept so the test can restore it later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        return online;
    }

    private static List<Dialog> networkDialogs() {
        // Works on a copy, so removeIf does not change the shadow's own list of shown dialogs.
        List<Dialog> found = new ArrayList<>(ShadowDialog.getShownDialogs());
        found.removeIf(d -> !(d instanceof NetworkErrorDialog));
        return found;
    }

    @Test
    public void offlinePickIsQueuedAndRunFromTheDialog() throws Exception {
        MainActivity main = startMain();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = goOffline(cm);
        VehicleSelectorPanel selector = main.getAutoSelector();
        PagedJsonSource models = selector.getModelList().getDataSource();
        pick(selector.getBrandList(), "Volkswagen");
        // The dialog appears after the failed request returns, so the test waits for it.
        waitUntil(() -> networkDialogs().size() == 1);
        Dialog dialog = networkDialogs().get(0);
        // Picking again while offline fails again, but no second dialog is stacked on the first.
        pick(selector.getBrandList(), "Volkswagen");
        pass(1000);
        assertEquals(1, networkDialogs().size());
        // No models arrived from either offline pick.
        assertEquals(0, models.getRowCount());

        // The network is restored before the button is pressed, so the request it runs can reach
        // the server.
        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.findViewById(R.id.confirm_button).performClick();
        assertFalse(dialog.isShowing());
        // The list holds two rows once the replayed request is answered; the name is read from row
        // 1.
        waitUntil(() -> models.getRowCount() == 2);
        assertEquals("Passat", models.getValue(1, "name"));
    }

    @Test
    public void methodIsNormalisedAndEqualityIgnoresTheCallback() {
        String url = MainActivity.DATA_URL;
        HttpTask.ResponseCallback a = r -> { }, b = r -> { };
        // Equal although the callbacks differ and the method is written in lower case.
        assertEquals(new HttpTask(url, "x=1", "POST", a), new HttpTask(url, "x=1", "post", b));
        assertEquals(new HttpTask(url, "x=1", "GET", a), new HttpTask(url, "x=1", "get", a));
        // "put" compares equal to "POST" here, while GET and POST stay distinct in the next line.
        assertEquals(new HttpTask(url, "x=1", "POST", a), new HttpTask(url, "x=1", "put", a));
        assertNotEquals(new HttpTask(url, "x=1", "GET", a), new HttpTask(url, "x=1", "POST", a));
        // A different body alone makes the tasks unequal.
        assertNotEquals(new HttpTask(url, "x=1", "GET", a), new HttpTask(url, "x=2", "GET", a));
    }

    @Test
    public void offlineTasksAreQueuedOnceAndRunAgainWhenPendingIsExecuted() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = goOffline(cm);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        String url = MainActivity.CARFIT_DATA_URL;
        new HttpTask(url, "action=getModels&brand_id=2", "POST", r -> got.add("vw:" + r)).execute();
        // Same URL, body and method as the task above, so it counts as the same task; only its
        // callback differs.
        new HttpTask(url, "action=getModels&brand_id=2", "POST", r -> got.add("twin:" + r)).execute();
        new HttpTask(url, "action=getModels&brand_id=4", "POST", r -> got.add("lada:" + r)).execute();
        waitUntil(() -> got.size() == 3);
        // Offline, all three callbacks run at once with an empty response.
        assertEquals("[vw:, twin:, lada:]", got.toString());   // offline: each callback hears ""

        shadowOf(cm).setActiveNetworkInfo(online);
        // Replays the queue: only the first of the two equal tasks and the third task run, so got
        // grows from 3 to 5.
        HttpTask.executePending();
        waitUntil(() -> got.size() == 5);
        assertTrue(got.get(3), got.get(3).startsWith("vw:{") && got.get(3).contains("Golf"));
        assertTrue(got.get(4), got.get(4).startsWith("lada:{") && got.get(4).contains("2107"));
        HttpTask.executePending();   // the queue is empty now
        pass(500);
        // The second drain added nothing, so executePending removes each task it runs.
        assertEquals(5, got.size());
        // Closes the error dialog these offline calls may have opened.
        new NetworkErrorDialog(RuntimeEnvironment.getApplication()).cancel();
    }
}
