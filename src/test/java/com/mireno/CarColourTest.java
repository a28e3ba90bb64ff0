/*
 * Checks that the colour bar asks for a new car preview only after the finger lifts, and that two
 * lifts in quick succession give one request carrying the later colour. A local JDK HttpServer
 * sits between the app and the test server because MainActivity.IMAGE_URL is pointed at it. It
 * records each request body, forwards the body to the server's image.cgi and relays the answer.
 * The bodies go into a CopyOnWriteArrayList because the proxy's handler thread adds to it while
 * the test thread reads it.
 */
package com.mireno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarColourTest extends SketchTestBase {

    private static String read(InputStream in) {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token; an empty body would throw NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Passes image.cgi requests on to the server replacement and keeps their bodies. */
    private static HttpServer recordPreviews(List<String> bodies) throws Exception {
        // Port 0 makes the system pick a free loopback port, and backlog 0 takes the default queue
        // length.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context catches every path, so the app's request matches whatever path it uses.
        proxy.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            bodies.add(body);
            HttpURLConnection image = (HttpURLConnection) new URL(server.baseUrl() + "/resources/image.cgi").openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST carrying the recorded body.
            image.setDoOutput(true);
            image.getOutputStream().write(body.getBytes("UTF-8"));
            // The answer is read as UTF-8 text and encoded again, so the length sent in the header
            // equals the number of bytes written.
            byte[] answer = read(image.getInputStream()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        // The URL is set only after start(), because the port is known only once the server is
        // bound.
        MainActivity.IMAGE_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + proxy.getAddress().getPort() + "/";
        return proxy;
    }

    private static void touch(View bar, int action, float fraction) {
        // x is a fraction of the bar's width, e.g. 0.2 of a 500 px bar gives 100, and y is the
        // bar's vertical middle.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, bar.getWidth() * fraction, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pickedColourGoesInOnePreviewRequestAfterTheChangesStop() throws Exception {
        MainActivity main = openGolfSketch();
        List<String> previews = new CopyOnWriteArrayList<>();
        HttpServer proxy = recordPreviews(previews);
        try {
            main.findViewById(R.id.pipetBtn).performClick();
            pass(1000);
            assertEquals(View.VISIBLE, main.findViewById(R.id.colorPickerWrapper).getVisibility());
            View bar = main.findViewById(R.id.palleteBar);
            // Keeps the current bitmap reference; later the canvas is compared to it by identity
            // to see that a new picture arrived.
            Bitmap grey = main.getCanvas().getBitmap();

            // Dragging without lifting the finger asks for nothing yet.
            touch(bar, MotionEvent.ACTION_DOWN, 0f);
            touch(bar, MotionEvent.ACTION_MOVE, 1f);
            pass(500);
            // The proxy runs on a real thread, so a real sleep gives any early request time to
            // arrive before the count is checked.
            Thread.sleep(200);
            assertEquals(0, previews.size());

            // Two lifts in a row: white at the end of the bar, then a red-yellow a fifth along it.
            touch(bar, MotionEvent.ACTION_UP, 1f);
            // The second press and lift come straight after the first lift, with no pass in
            // between.
            touch(bar, MotionEvent.ACTION_DOWN, 0.2f);
            touch(bar, MotionEvent.ACTION_UP, 0.2f);
            // Waits for both a new bitmap object and the two wheels being drawn again.
            waitUntil(() -> main.getCanvas().getBitmap() != grey && main.getCanvas().getWheels().size() == 2);
            pass(500);
            // Exactly one request: the lift at 1.0 produced no request of its own.
            assertEquals(1, previews.size());
            List<String> sent = Arrays.asList(previews.get(0).split("&"));
            // r=255 and b=0, with g neither 0 nor 255, so green lies strictly between the ends.
            // The failure message prints the split body.
            assertTrue(sent.toString(), sent.contains("id=502") && sent.contains("r=255") && sent.contains("b=0")
                    && !sent.contains("g=0") && !sent.contains("g=255"));
            // The wheels are back at the same centres after the picture changes.
            assertEquals("[221,90, 56,90]", wheelCentres(main));
        } finally {
            proxy.stop(0);
        }
    }
}
