package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Applies an elevation overlay to a given color.
 *
 * <p>The overlay color is blended over the background color with an opacity that grows with the
 * elevation. The overlay is only applied when the given color is the background color.
 */
public class ElevationOverlay {

    private final boolean enabled;
    private final int surfaceColor;
    private final int backgroundColor;
    private final float density;

    /** Creates an instance of ElevationOverlay, reading its values from the context's theme. */
    public ElevationOverlay(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.backgroundColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Only the given color's alpha is forced to 255, so a match also requires the theme background
     * to be opaque.
     */
    private boolean isBackgroundColor(int color) {
        // Compare with the alpha set to 255 (fully opaque)
        return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
    }

    /**
     * Calculates overlay alpha for the specified elevation.
     *
     * <p>The amount of overlay alpha correlates to how high the elevation is on the surface.
     *
     * @param elevation the elevation of the surface in pixels
     * @return the calculated alpha
     */
    public float calculateAlpha(float elevation) {
        // Zero or negative elevation gives no overlay, and a zero density returns here before the
        // division.
        if (density <= 0 || elevation <= 0) {
            return 0;
        }

        // Pixels to dp. With density 2, 8 px is 4 dp, so alpha = (4.5 * ln 5 + 2) / 100 ≈ 0.092.
        float elevationDp = elevation / density;

        // Overlay opacity grows logarithmically with the elevation
        float alphaValue = (4.5f * (float) Math.log1p(elevationDp) + 2) / 100f;

        // Cap the alpha value at 100%.
        alphaValue = Math.min(alphaValue, 1);

        return alphaValue;
    }

    /**
     * Blends the overlay color into the given color, using the alpha calculated for the elevation.
     *
     * @param color the color to blend the overlay into
     * @param elevation the elevation of the color
     * @return the overlaid color, keeping the original alpha of the given color
     */
    public int blendOverlay(int color, float elevation) {
        float alphaValue = calculateAlpha(elevation);

        // The blend is done on the opaque color, and the original alpha is put back afterward, so
        // translucent colors stay translucent.
        int originalAlpha = Color.alpha(color);
        color = ColorUtils.setAlphaComponent(color, 255);

        int colorWithOverlay = MaterialColors.layer(color, surfaceColor, alphaValue);

        return ColorUtils.setAlphaComponent(colorWithOverlay, originalAlpha);
    }

    /**
     * If the overlay is enabled and the given color is the background color, returns it blended with
     * the overlay for the given elevation; otherwise returns the color as is.
     *
     * @param overlayColor the color to overlay
     * @param elevation the elevation value for the given color
     * @return the overlaid color, or the given color if the overlay is skipped
     */
    public int applyOverlay(int overlayColor, float elevation) {
        // When disabled, or for any color other than the background, the color passes through
        // unchanged.
        if (enabled && isBackgroundColor(overlayColor)) {
            return blendOverlay(overlayColor, elevation);
        }
        return overlayColor;
    }

    /**
     * Applies the overlay for the given elevation to the background color.
     *
     * @param elevation the elevation value
     * @return the overlaid background color, or the background color if the overlay is disabled
     */
    public int overlayForElevation(float elevation) {
        return applyOverlay(backgroundColor, elevation);
    }

    /**
     * Returns whether the ElevationOverlay feature is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
