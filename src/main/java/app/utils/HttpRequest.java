/*
 * Sends a blocking GET or POST request and returns the response body as a string, sending and
 * storing cookies through the WebView CookieManager. request writes url, body and method into
 * static fields, runs performRequest on a worker thread and waits for it. performRequest reads
 * those fields and writes its result back into the static response field. A 301 is followed by
 * calling request again, and a status other than 200 or 301 yields an empty string.
 */
package app.utils;

import android.webkit.CookieManager;
import android.widget.Toast;

import com.mireno.App;
import com.mireno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpRequest {
    /**
     * Fallback used for any method other than GET or POST.
     */
    static String defaultMethod = "POST";
    static String body = "";
    static String method = defaultMethod;
    static String response = "";
    static String url = "";

    /**
     * Reads url, method and body from the static fields; requestBody and requestMethod are only
     * passed on when a 301 is followed.
     */
    private static void performRequest(String requestBody, String requestMethod) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(conn.getURL().toString());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(body);
                wr.flush();
                wr.close();
            }
            int status = conn.getResponseCode();
            if (status == 301) {
                conn.disconnect();
                response = request(conn.getHeaderField("Location").replaceFirst("\\?.+", ""), requestBody, requestMethod);
            } else if (status == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer rsp = new StringBuffer();
                // Lines are joined without their line breaks, since readLine drops them.
                while (true) {
                    String inputLine = in.readLine();
                    if (inputLine == null) {
                        break;
                    }
                    rsp.append(inputLine);
                }
                in.close();
                // Cookies set by the server are stored under the final connection URL, where later
                // requests pick them up.
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    for (String cookieString : cookies) {
                        cookieManager.setCookie(conn.getURL().toString(), cookieString);
                    }
                }
                response = rsp.toString();
                conn.disconnect();
            } else {
                Toast.makeText(App.getContext(), R.string.no_connection_to_network, Toast.LENGTH_LONG).show();
                response = "";
            }
        } catch (Exception e) {
            // Failures leave the response as it was.
        }
    }

    public static String request(String requestUrl, String requestBody, String requestMethod) {
        if (!ImageUtils.isNetworkAvailable(App.getContext())) {
            Toast.makeText(App.getContext(), R.string.no_connection_to_network, Toast.LENGTH_LONG).show();
            return "";
        }
        // Cleared first, so a failed or thrown request returns an empty string.
        response = "";
        url = requestUrl;
        body = requestBody;
        // Method is case-insensitive: 'get' becomes GET, and anything but GET or POST becomes
        // POST.
        method = requestMethod.toUpperCase();
        if (!method.equals("GET") && !method.equals("POST")) {
            method = defaultMethod;
        }
        if (method.equals("GET") && !body.equals("")) {
            url += "?" + body;
        }
        // The request runs on a worker thread, but the caller waits for it to finish.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpRequest.performRequest(requestBody, requestMethod);
            }
        });
        thread.start();
        try {
            // On interruption the response as it stands, possibly still empty, is returned without
            // further waiting.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static String requestWithParams(String requestUrl, Map<String, String> params, String requestMethod) {
        // The params are URL-encoded and joined with & before being used as body or query string.
        return request(requestUrl, ImageUtils.encodeParams(params), requestMethod);
    }
}
