package com.mireno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.ValueAnimator;

import app.config.JsonSelectController;
import app.panels.VehicleSelectorPanel;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import configurator.ConfiguratorServer;

/**
 * Starts the server replacement from stubs/ once, points the app's server settings at it and
 * grants the install-time permissions, as the start does.
 */
public abstract class ServerTestBase {
    protected static ConfiguratorServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        ValueAnimator.clearAllAnimations();
        if (server == null) {
            server = ConfiguratorServer.start(0);
        }
        String resources = server.baseUrl() + "/resources/";
        MainActivity.DATA_URL = resources + "getData.php";
        MainActivity.IMAGE_URL = resources + "image.cgi";
        MainActivity.WHEELS_ADMIN_URL = resources + "wheels_admin.php";
        MainActivity.CARFIT_DATA_URL = resources + "getData.php";
        MainActivity.WHEEL_IMG_URL = resources + "getData.php?action=getWheelImg&isFull&id=";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** A request answered after the test would reach the next test's main looper. */
    @After
    public void finishRequests() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the main looper until the condition holds; requests answer on real threads. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 500) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Lets delayed posts and animations run for the given time. */
    protected static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts MainActivity as the launcher's intent does and waits for the brand list. */
    protected static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.getAutoSelector().getBrandList().getDataSource().getRowCount() > 0);
        return main;
    }

    /** Taps the row with this label once the list has it. */
    protected static void pick(JsonSelectController list, String label) throws Exception {
        ListView listView = list.getListView();
        waitUntil(() -> rowOf(listView, label) >= 0);
        int row = rowOf(listView, label);
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
    }

    private static int rowOf(ListView listView, String label) {
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (label.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses brand, model, year and size in the vehicle panel and waits for the car's width. */
    protected static void selectVehicle(MainActivity main, String brand, String model, String year, String size)
            throws Exception {
        VehicleSelectorPanel selector = main.getAutoSelector();
        pick(selector.getBrandList(), brand);
        pick(selector.getModelList(), model);
        pick(selector.getSubmodelList(), year);
        pick(selector.getModificationList(), size);
        waitUntil(() -> selector.getWidthCm() > 0);
    }
}
