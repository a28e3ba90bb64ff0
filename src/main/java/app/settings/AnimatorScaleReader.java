/*
 * Reads the system animator duration scale: from Settings.Global on API 17 and later, from
 * Settings.System on API 16, and 1 on older versions or when the setting is absent.
 */
package app.settings;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

public class AnimatorScaleReader {

	/**
	 * A scale of 1 leaves durations unscaled.
	 */
	private static float defaultScale = 1f;

	public float getDurationScale(ContentResolver resolver) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getFloat(resolver,
					Settings.Global.ANIMATOR_DURATION_SCALE, defaultScale);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			return Settings.System.getFloat(resolver,
					Settings.System.ANIMATOR_DURATION_SCALE, defaultScale);
		}

		return defaultScale;
	}

}
