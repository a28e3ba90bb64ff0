/*
 * Background HTTP requests that send GET, plain POST or multipart POST, attach and store cookies
 * through the WebView CookieManager, and deliver the body as a string to a callback. When the
 * network is unavailable, the task is added to a static pending list and the error dialog is
 * requested. executePending later runs copies of each pending task. Only a 200 response yields a
 * body; failures, other codes and redirect overflow all give the empty string.
 */
package com.mireno.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.mireno.App;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.utils.ImageUtils;

public class HttpTask extends AsyncTask<String, Void, String> {

    private String url;
    private String params;
    private String method;
    private String defaultMethod;
    /**
     * Rebuilt from the current time in milliseconds for each instance, for example
     * "*****123*****", and used to separate every multipart part.
     */
    private String boundary;
    private boolean multipart;
    private String boundaryPrefix;
    private String lineEnd;
    /**
     * Caps each file read buffer at 1 MiB.
     */
    private int maxChunkSize;
    private int maxRedirects;
    /**
     * Counts 301 responses handled by this instance; once it exceeds maxRedirects (5), the request
     * gives up with "".
     */
    private int redirectCount;
    private Map<String, String> stringParams;
    private Map<String, Bitmap> bitmapParams;
    /**
     * Scratch state reused for every file part during one request.
     */
    private int bytesRead, bytesAvailable, chunkSize;
    private byte[] buffer;

    /**
     * Shared by all instances: enqueue adds to it and executePending drains it.
     */
    private static List<HttpTask> pendingTasks = new ArrayList<>();

    public interface ResponseCallback {
        public void onResponse(String response);
    }

    /**
     * Replaced by configure; until then the response is ignored.
     */
    private ResponseCallback callback = response -> {
        doNothing(response);
    };

    private static void doNothing(String response) {
        /**
         * Просто ничего не делает
         */

    }

    /**
     * Only sets defaults. clone also uses it, so each copy gets a new boundary and a redirect
     * count of zero.
     */
    private HttpTask() {
        boundaryPrefix = "--";
        boundary =  "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        lineEnd = "\r\n";
        maxChunkSize = 1024 * 1024;
        maxRedirects = 5;
        redirectCount = 0;
        url = "";
        params = "";
        method = "POST";
        defaultMethod = "POST";
        multipart = false;
    }

    /**
     * The method is upper-cased before checking. For example, "get" becomes GET, while "put"
     * becomes "PUT" and falls back to POST.
     */
    private void configure(String url, String params, String method, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        method = method.toUpperCase();
        if(method.equals("GET") || method.equals("POST")) {
            this.method = method;
        } else {
            this.method = this.defaultMethod;
        }
        this.callback = callback;
    }

    public HttpTask(String url, String params, String method, ResponseCallback callback) {
        this();
        configure(url, params, method, callback);
    }

    public HttpTask(String url, Map<String, String> params, String method, ResponseCallback callback) {
        this();
        configure(url, ImageUtils.encodeParams(params), method, callback);
    }

    /**
     * Duplicates are found with equals (url, method, params), so a repeat is not added twice. The
     * dialog is requested even when the task is skipped.
     */
    private void enqueue() {
        boolean skip = false;
        for(int i = 0; i < pendingTasks.size(); i++) {
            HttpTask addedTask = pendingTasks.get(i);
            if(addedTask.equals(this)) {
                skip = true;
                break;
            }
        }
        if(!skip) {
            pendingTasks.add(this);
        }
        App.showDialog();
    }

    /**
     * Each loop takes the head, removes it, then runs a clone, since an AsyncTask instance can
     * execute only once. A failure is printed and the loop moves on to the next task.
     */
    public static void executePending() {
        while(pendingTasks.size() > 0) {
            HttpTask task = pendingTasks.get(0);
            pendingTasks.remove(task);
            try {
                HttpTask cloned = (HttpTask) task.clone();
                cloned.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        Context context = App.getContext();

        if(!ImageUtils.isNetworkAvailable(context)) {
            // Returns "" at once, so the callback of this run still gets an empty string, while a
            // queued copy may run later.
            enqueue();
            return "";
        }

        String responseString = "";

        if(method.equals("GET")) {
            if (!params.equals("")) {
                url += "?" + params;
            }
        }

        try {
            URL aUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(true);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies come from the shared CookieManager for this exact URL, so requests share the
            // session with WebViews.
            String cookie = cookieManager.getCookie((conn.getURL()).toString());
            if(cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            // This branch forces POST whatever the configured method. Each part starts with "--"
            // plus the boundary, and the body ends with "--" plus the boundary plus "--".
            if(multipart) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);

                DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                String parts[];
                if(stringParams != null && stringParams.size() > 0) {
                    for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                        File file = new File(entry.getValue());
                        FileInputStream fileInputStream = new FileInputStream(file);
                        bytesAvailable = fileInputStream.available();
                        chunkSize = Math.min(bytesAvailable, maxChunkSize);
                        buffer = new byte[chunkSize];

                        // The filename is the last path segment, for example "/a/b/photo.png"
                        // gives "photo.png".
                        String nameParts[] = entry.getValue().split("/");
                        int n = nameParts.length - 1;
                        request.writeBytes(boundaryPrefix + boundary + lineEnd);
                        request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + nameParts[n] + "\"" + lineEnd);
                        request.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                        request.writeBytes(lineEnd);
                        // Each read asks for at most min(available, 1 MiB) bytes, and the loop
                        // stops when a read returns 0 or less.
                        bytesRead = fileInputStream.read(buffer, 0, chunkSize);

                        while(bytesRead > 0) {
                            request.write(buffer, 0, chunkSize);
                            bytesAvailable = fileInputStream.available();
                            chunkSize = Math.min(bytesAvailable, maxChunkSize);
                            bytesRead = fileInputStream.read(buffer, 0, chunkSize);
                        }
                        request.writeBytes(lineEnd);
                    }
                }
                if(bitmapParams != null && bitmapParams.size() > 0) {
                    for (Map.Entry<String, Bitmap> entry : bitmapParams.entrySet()) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap bitmap = entry.getValue();
                        // Bitmaps are JPEG-compressed at quality 100, sent as Base64 text, and
                        // named after their key plus ".jpg".
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byte_arr = stream.toByteArray();

                        request.writeBytes(boundaryPrefix + boundary + lineEnd);
                        request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getKey() + ".jpg\"" + lineEnd);
                        request.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                        request.writeBytes(lineEnd);
                        request.writeBytes(Base64.encodeToString(byte_arr, Base64.DEFAULT));
                    }
                }

                // params is split on "&" and then "=". For example, "a=1&b=2" becomes text/plain
                // parts a with 1 and b with 2.
                parts = params.split("&");
                for (String part : parts) {
                    request.writeBytes(boundaryPrefix + boundary + lineEnd);
                    String paramParts[] = part.split("=");
                    request.writeBytes("Content-Disposition: form-data; name=\"" + paramParts[0] + "\"" + lineEnd);
                    request.writeBytes("Content-Type: text/plain" + lineEnd);
                    request.writeBytes(lineEnd);
                    request.writeBytes(paramParts[1]);
                    request.writeBytes(lineEnd);
                }

                request.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineEnd);
                request.flush();
                request.close();
            } else if(method.equals("POST")) {
                // A plain POST sends params unchanged as the body.
                conn.setDoOutput(true);
                DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                request.writeBytes(params);
                request.flush();
                request.close();
            }

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                redirectCount++;
                String location = conn.getHeaderField("Location");
                location = location.replaceFirst("\\?.+", "");
                url = location;
                conn.disconnect();
                if(redirectCount > maxRedirects) {
                    return "";
                } else {
                    return doInBackground(uri);
                }
            }

            StringBuffer response = new StringBuffer();

            // Body lines are joined without line breaks. Set-Cookie headers from the reply are
            // saved back to the CookieManager under the final URL.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in= new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                Map<String, List<String>> headers = conn.getHeaderFields();
                List<String> headerCookies = headers.get("Set-Cookie");
                if(headerCookies != null) {
                    for (String cookieString : headerCookies) {
                        cookieManager.setCookie(conn.getURL().toString(), cookieString);
                    }
                }
                responseString = response.toString();
            } else {
                responseString = "";
            }

            conn.disconnect();

        } catch (Exception e) {
            // Any exception during the request leaves responseString as "", since it is only
            // assigned after the body and cookies are handled.
            Log.e("DemoDebug", "FILE ERROR", e);
        }

        return responseString;
    }

    /**
     * The maps and callback are shared with the original, not copied. The boundary and redirect
     * count are new.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        HttpTask task = new HttpTask();
        task.url = this.url;
        task.params = this.params;
        task.method = this.method;
        task.stringParams = this.stringParams;
        task.bitmapParams = this.bitmapParams;
        task.multipart = this.multipart;
        task.callback = this.callback;
        return task;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // AsyncTask runs this on the main thread, so the callback may touch views.
        callback.onResponse(result);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if(obj instanceof HttpTask) {
            HttpTask task = (HttpTask) obj;
            if(task.url.equals(this.url) && task.method.equals(this.method) && this.params.equals(task.params)) {
                equals = true;
            }
        }

        return equals;
    }
}
