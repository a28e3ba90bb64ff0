/*
 * Process-wide application state kept in static fields: a Context, the language of the default
 * locale, and a Handler. The Handler shows a network error dialog when it gets message 0. onCreate
 * stores the base context, starts the metrics library with activity tracking, and schedules the
 * locale read 550 ms later. showDialog lets code on any thread ask for the error dialog through
 * the Handler.
 */
package com.mireno;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.Locale;

import app.utils.NetworkErrorDialog;
import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    private static String language = "";
    /**
     * Null until onCreate runs setContext, and the dialog code uses it.
     */
    private static Context context;
    private static Locale locale;

    public static Context getContext() {
        return context;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Only message 0 is handled, and any other value is ignored. The dialog is built inside
     * handleMessage, so callers on background threads never touch views directly.
     */
    private static final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0: {
                    NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog(getContext());
                    networkErrorDialog.show();
                    break;
                }
            }
        }
    };

    public static Handler getHandler() {
        return handler;
    }

    /**
     * The preferences object that is looked up is not used; only the default locale's language
     * code is stored.
     */
    private static void initLocale(App app) {
        PreferenceManager.getDefaultSharedPreferences(app);
        locale = Locale.getDefault();
        language = locale.getLanguage();
    }

    public static void setContext(Context context) {
        App.context = context;
    }
    public static void showDialog() {
        // Called from HttpTask's offline path inside doInBackground, which is why it goes through
        // the handler and does not build the dialog itself.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.setContext(getBaseContext());
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        // getLanguage returns its initial value for the first 550 ms after start.
        handler.postDelayed(() -> {
            initLocale(this);
        }, 550);
    }
}
