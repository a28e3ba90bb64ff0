/*
 * Gathers image and device helpers. Image loading checks an LRU memory cache keyed by URL and, on
 * a miss, downloads on a new thread with stored cookies. The body is decoded as a binary image or
 * else as base64 text, cached, and applied through App's handler, with a default resource or an
 * empty image after a failed load. saveBitmap and saveBitmapToFile share the pending bitmap and
 * name fields to write a JPEG under the Pictures folder. The rest covers screen-size scaling,
 * query encoding, JSON array merging and sorting, network checks and picked URIs.
 */
package app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mireno.App;
import com.mireno.MainActivity;
import com.mireno.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class ImageUtils {
    /**
     * Bitmap and base file name that saveBitmapToFile writes; saveBitmap sets them.
     */
    private static Bitmap pendingBitmap;
    private static String pendingFileName;
    /**
     * Memory cache of decoded bitmaps keyed by the URL they were fetched from, sized in kilobytes.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private static int cacheSize;
    private static int maxMemoryKb;

    public interface UriCallback {
        void onUriReceived(Uri uri);
    }

    /**
     * Mutable box so the download thread and the applying runnable share one bitmap reference.
     */
    public static class BitmapHolder {
        public Bitmap bitmap;
    }

    public static String encodeParams(Map<String, String> params) {
        List<String> tmp = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                // Each key and value is encoded as UTF-8 form data, so {q: 'a b'} gives q=a+b;
                // pairs are joined with & in the map's iteration order.
                tmp.add(URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (Exception e) {
                // If encoding fails, the pair is added unencoded.
                tmp.add(param.getKey() + "=" + param.getValue());
            }
        }
        if (tmp.size() > 0) {
            return TextUtils.join("&", tmp);
        }
        // An empty map yields an empty string.
        return "";
    }

    static {
        // Heap limit in kilobytes; the cache gets one eighth, so a 256 MB limit gives 262144 KB
        // and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        maxMemoryKb = maxMemory;
        cacheSize = maxMemory / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in kilobytes, matching the unit of the cache size.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Doubles value when the smallest screen width exceeds 720 dp and multiplies it by 1.5 above
     * 600 dp; otherwise it is unchanged, and exactly 720 dp gets 1.5.
     */
    public static float scaleForScreen(Activity activity, float value) {
        float smallestWidthDp = getSmallestWidthDp(activity);
        if (smallestWidthDp > 720.0f) {
            return 2.0f * value;
        }
        if (smallestWidthDp > 600.0f) {
            return 1.5f * value;
        }
        return value;
    }

    public static float getSmallestWidthDp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int smallestWidth = metrics.widthPixels;
        if (metrics.heightPixels < smallestWidth) {
            smallestWidth = metrics.heightPixels;
        }
        // Shorter side in pixels over density, so 1080 by 1920 at density 3 gives 360 dp.
        return ((float) smallestWidth) / metrics.density;
    }

    public static Drawable getDrawable(Context ctx, int id) {
        return ContextCompat.getDrawable(ctx, id);
    }

    public static void setDrawableBackground(Drawable drawable, View view) {
        view.setBackground(drawable);
    }

    /**
     * Same as setDrawableBackground with the arguments swapped.
     */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static Bitmap decodeBase64Bitmap(String src) {
        if (src == null) {
            return null;
        }
        try {
            // Drops everything up to the first comma, so a data URI such as
            // data:image/png;base64,... is reduced to its base64 payload.
            if (src.indexOf(",") >= 0) {
                src = src.substring(src.indexOf(",") + 1);
            }
            byte[] decodedString = Base64.decode(src.getBytes(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and invalid base64
            // throws, which also ends in null.
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasPermission(Context ctx, String permission) {
        // Below API 23 permissions are granted at install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void loadImageWithDefault(ImageView view, String url, int def) {
        loadImage(view, url, null, def);
    }

    public static void loadImageWithCallback(ImageView view, String url, Runnable postRunnable) {
        loadImage(view, url, postRunnable, -1);
    }

    /**
     * def is a drawable resource shown when no bitmap is obtained; -1 means none, and the image is
     * cleared instead.
     */
    public static void loadImage(final ImageView view, final String url, final Runnable postRunnable, final int def) {
        final BitmapHolder bitmapHolder = new BitmapHolder();
        final Runnable applyRunnable = new Runnable() {
            public void run() {
                ImageUtils.postApplyBitmap(bitmapHolder, view, def, postRunnable);
            }
        };
        bitmapHolder.bitmap = getCachedBitmap(url);
        // A cache hit is applied without a new thread, still through the handler post.
        if (bitmapHolder.bitmap != null) {
            applyRunnable.run();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                ImageUtils.downloadImage(url, view, postRunnable, def, bitmapHolder, applyRunnable);
            }
        }).start();
    }

    /**
     * Posts to App's handler so the ImageView is updated on that handler's thread rather than on
     * the download thread.
     */
    private static void postApplyBitmap(final BitmapHolder bitmapHolder, final ImageView imageView, final int def, final Runnable postRunnable) {
        App.getHandler().post(new Runnable() {
            public void run() {
                ImageUtils.applyBitmap(bitmapHolder, imageView, def, postRunnable);
            }
        });
    }

    /**
     * A bitmap takes precedence over def; postRunnable runs in every case, even after a failed
     * load.
     */
    private static void applyBitmap(BitmapHolder bitmapHolder, ImageView view, int def, Runnable postRunnable) {
        if (bitmapHolder.bitmap != null) {
            view.setImageBitmap(bitmapHolder.bitmap);
        } else if (def != -1) {
            view.setImageBitmap(BitmapFactory.decodeResource(view.getContext().getResources(), def));
        } else {
            view.setImageBitmap(null);
        }
        if (postRunnable != null) {
            postRunnable.run();
        }
    }

    private static void downloadImage(String url, ImageView view, Runnable postRunnable, int def, BitmapHolder bitmapHolder, Runnable runnable) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(conn.getURL().toString());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // A 301 starts a fresh load of the Location address with its own holder and thread;
            // this load ends here without applying anything.
            if (conn.getResponseCode() == 301) {
                loadImage(view, conn.getHeaderField("Location"), postRunnable, def);
                return;
            }
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // Marking with the largest limit lets the whole body be reread after a failed binary
            // decode.
            bis.mark(Integer.MAX_VALUE);
            bitmapHolder.bitmap = BitmapFactory.decodeStream(bis);
            // Not a binary image: the body, read again from its start, may hold a base64-encoded one.
            if (bitmapHolder.bitmap == null) {
                bis.reset();
                BufferedReader in = new BufferedReader(new InputStreamReader(bis));
                StringBuffer rsp = new StringBuffer();
                while (true) {
                    String inputLine = in.readLine();
                    if (inputLine == null) {
                        break;
                    }
                    rsp.append(inputLine);
                }
                in.close();
                bitmapHolder.bitmap = decodeBase64Bitmap(rsp.toString());
            }
            if (bitmapHolder.bitmap != null) {
                // Cached under the URL actually fetched, so after a redirect the key is the
                // Location address.
                cacheBitmap(url, bitmapHolder.bitmap);
            }
            bis.close();
            is.close();
            runnable.run();
        } catch (IOException e) {
            runnable.run();
            Log.e("AcmeAppsDebug", "Error getting bitmap", e);
        }
    }

    private static Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    private static void cacheBitmap(String url, Bitmap bitmap) {
        // Keeps the first bitmap stored for a URL; later ones do not replace it.
        if (getCachedBitmap(url) == null) {
            bitmapCache.put(url, bitmap);
        }
    }

    public static int proportionalValue(int ic_w, int orig_w, int ui_w) {
        int x;
        if (orig_w == 0 || ic_w == 0) {
            x = 0;
        } else {
            // Equals orig_w * ui_w / ic_w, truncated: ic_w 1000, orig_w 200 and ui_w 500 give 100.
            // A ui_w of 0 divides by float zero and also yields 0.
            x = (int) (((float) orig_w) / (((float) ic_w) / ((float) ui_w)));
        }
        return x;
    }

    public static int getScreenWidth() {
        // Uses the system resources' display metrics, not those of a particular activity.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static JSONArray concatJsonArrays(JSONArray... arrays) {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrays) {
            // Null arrays are skipped and elements keep their order; if reading one throws, the
            // rest of that array is dropped, but the next array is still appended.
            if (arr != null) {
                int i = 0;
                try {
                    while (i < arr.length()) {
                        result.put(arr.get(i));
                        i++;
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns a new sorted array and leaves the input unchanged; Collections.sort keeps equal
     * elements in their original order.
     */
    public static JSONArray sortJsonArray(JSONArray array, Comparator comparator) {
        List<Object> asList = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            asList.add(array.opt(i));
        }
        Collections.sort(asList, comparator);
        JSONArray result = new JSONArray();
        for (Object obj : asList) {
            result.put(obj);
        }
        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            // Without a context, the network is assumed to be available.
            return true;
        }
        // Both permissions must be granted; after that, the active network must exist and be
        // connected or connecting.
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) || !hasPermission(context, Manifest.permission.INTERNET)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    /**
     * The permission is asked for only while it is not granted. requestPermissions returns at
     * once, so the save below runs before the user answers; the pending fields stay set for the
     * saveBitmapToFile that a grant brings.
     */
    public static File saveBitmap(Activity activity, Bitmap bitmap, String fileName) {
        pendingBitmap = bitmap;
        pendingFileName = fileName;
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQUEST_STORAGE_PERMISSION);
        }
        // Returns the written file, or null when writing fails.
        return saveBitmapToFile(activity);
    }

    public static File saveBitmapToFile(Activity activity) {
        // Target folder is Pictures/<app name> under external storage; mkdirs just returns false
        // when the folder already exists.
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + App.getContext().getResources().getString(R.string.app_name));
        path.mkdirs();
        Random generator = new Random();
        String fileName = pendingFileName + ".jpg";
        File filePath = new File(path, fileName);
        // On a name clash, tries pendingFileName_<n>.jpg, with each n drawn under 10000.
        int n = 10000;
        while (filePath.exists()) {
            fileName = pendingFileName + "_" + generator.nextInt(n) + ".jpg";
            filePath = new File(path, fileName);
        }
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            Toast.makeText(App.getContext(), R.string.saved, Toast.LENGTH_LONG).show();
            // The media scan broadcast lets gallery apps list the new file.
            notifyMediaScanner(activity, filePath);
            return filePath;
        } catch (Exception e) {
            // Any failure, including a null pending bitmap, shows the not-saved toast and returns
            // null.
            e.printStackTrace();
            Toast.makeText(App.getContext(), R.string.not_saved_result, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private static void notifyMediaScanner(Activity activity, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        activity.sendBroadcast(mediaScanIntent);
    }

    public static void handleSelectedUris(Intent data, UriCallback callback) {
        int i = 0;
        // Without the allow-multiple extra, only the single data URI is delivered; with it, each
        // ClipData item's URI is passed in order, and none when ClipData is null.
        if (!data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            callback.onUriReceived(data.getData());
            return;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            while (i < clipData.getItemCount()) {
                callback.onUriReceived(clipData.getItemAt(i).getUri());
                i++;
            }
        }
    }
}
