/*
 * Stand-in for the AppMetrica (Yandex Metrica) analytics SDK. The served SDK refuses the API key
 * the app passes, and no key may be made up, so this plain replacement keeps the calls the app
 * makes and sends nothing anywhere.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Analytics entry points used by App and MainActivity. Each call is only logged.
 */
public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {}

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.d(TAG, "activate (stand-in, no reporting)");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.d(TAG, "enableActivityAutoTracking");
    }

    public static void resumeSession(Activity activity) {
        Log.d(TAG, "resumeSession " + activity.getClass().getSimpleName());
    }

    public static void pauseSession(Activity activity) {
        Log.d(TAG, "pauseSession " + activity.getClass().getSimpleName());
    }
}
