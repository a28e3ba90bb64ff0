/*
 * Calls helper classes directly and checks the numbers they return. The first test covers easing
 * and scaling curves. The second covers elevation overlays read from material themes, the animator
 * duration scale setting, inset padding on a view, ancestor translation and root lookups, a scale
 * transition, and the lengths of the AttrIds arrays. No server or app screen is involved. The
 * second test runs at xhdpi, where one dp is two pixels, so the pixel values there are double the
 * dp values.
 */
package com.mireno;

import static org.junit.Assert.*;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.transition.TransitionValues;

import com.google.android.material.R;
import com.google.android.material.internal.k_2;
import com.google.android.material.internal.s_2;

import app.animation.EaseInOutSine;
import app.animation.EaseInSine;
import app.animation.EaseOutSine;
import app.elevation.ElevationOverlay;
import app.scale.ProportionalScaler;
import app.settings.AnimatorScaleReader;
import easing.EaseInOutQuad;
import easing.EaseInQuad;
import easing.EaseOutQuad;
import res.AttrIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J15: calls the app offers to other code and never makes itself. */
@RunWith(RobolectricTestRunner.class)
public class OfferedCallsTest {

    /** From 0 by 100 over 10: values at a quarter, half and three quarters of the time. */
    @Test
    public void easingCurves() {
        // Arguments are (time, start, change, duration). The result matches 100·(5/10)² + 0 = 25.
        assertEquals(25f, new EaseInQuad().ease(5, 0, 100, 10), 1e-4);
        // Matches −100·0.5·(0.5−2) = 75.
        assertEquals(75f, new EaseOutQuad().ease(5, 0, 100, 10), 1e-4);
        assertEquals(12.5f, new EaseInOutQuad().ease(2.5f, 0, 100, 10), 1e-4);
        // The second half mirrors the first: at 7.5 the result is 100 − 12.5.
        assertEquals(87.5f, new EaseInOutQuad().ease(7.5f, 0, 100, 10), 1e-4);
        // Matches 100 − 100·cos(π/4) ≈ 29.289.
        assertEquals(29.289f, new EaseInSine().ease(5, 0, 100, 10), 1e-3);
        assertEquals(70.711f, new EaseOutSine().ease(5, 0, 100, 10), 1e-3);
        assertEquals(14.645f, new EaseInOutSine().ease(2.5f, 0, 100, 10), 1e-3);
        // At the full duration the result is start + change, 10 + 100 = 110.
        assertEquals(110f, new EaseInOutSine().ease(10, 10, 100, 10), 1e-4);
        // Linear: 1 + 4·5/10 = 3.
        assertEquals(3f, new ProportionalScaler().ease(5, 1, 4, 10), 1e-4);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void themeSettingsAndViewHelpers() {
        Context app = RuntimeEnvironment.getApplication();
        // Dark material theme: overlay on, surface #121212, white overlay; alpha (4.5 ln 5 + 2) % at 8 px = 4 dp.
        ElevationOverlay dark = new ElevationOverlay(new ContextThemeWrapper(app, R.style.Theme_MaterialComponents));
        assertEquals(0.0924f, dark.calculateAlpha(8), 1e-4);
        // The surface value 18 blended toward 255 by 0.0924 gives 18 + 0.0924·237 ≈ 40, which is
        // 0x28 in each channel.
        assertEquals(0xff282828, dark.overlayForElevation(8));
        // The input's own alpha of 0x80 is kept, and only the colour is overlaid.
        assertEquals(0x80282828, dark.applyOverlay(0x80121212, 8));
        // A colour other than the surface colour comes back unchanged.
        assertEquals(0xff00ff00, dark.applyOverlay(0xff00ff00, 8));
        ElevationOverlay light = new ElevationOverlay(new ContextThemeWrapper(app, R.style.Theme_MaterialComponents_DayNight));
        // The light theme's result at 8 px is plain white.
        assertEquals(0xffffffff, light.overlayForElevation(8));

        // The setting is written through the shadow content resolver, and the reader returns the
        // same 0.5.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f);
        assertEquals(0.5f, new AnimatorScaleReader().getDurationScale(app.getContentResolver()), 0);

        // At xhdpi the result for 16 is 32, twice the input.
        assertEquals(32f, s_2.c(app, 16), 0);
        assertEquals(PorterDuff.Mode.MULTIPLY, s_2.i(14, PorterDuff.Mode.SRC));

        // Inset padding: bottom, left and right flags; each pass starts again from the first padding.
        View view = new View(app);
        view.setPaddingRelative(1, 2, 3, 4);
        // A one-element array lets the lambda store a value that the test reads afterwards.
        int[] seenBottom = new int[1];
        s_2.a(view, Robolectric.buildAttributeSet().addAttribute(R.attr.paddingBottomSystemWindowInsets, "true")
                .addAttribute(R.attr.paddingLeftSystemWindowInsets, "true")
                .addAttribute(R.attr.paddingRightSystemWindowInsets, "true").build(), 0, 0,
                (v, insets, padding) -> {
                    seenBottom[0] = v.getPaddingBottom();
                    return insets;
                });
        // System window insets of left 10, top 20, right 30 and bottom 40.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build();
        ViewCompat.dispatchApplyWindowInsets(view, insets);
        ViewCompat.dispatchApplyWindowInsets(view, insets);
        // Start 1+10 = 11, end 3+30 = 33 and bottom 4+40 = 44 stay the same after the second
        // dispatch; top keeps 2 because no top flag was set.
        assertEquals("11 2 33 44 44", view.getPaddingStart() + " " + view.getPaddingTop() + " " + view.getPaddingEnd()
                + " " + view.getPaddingBottom() + " " + seenBottom[0]);

        // Ancestor translation and content view.
        FrameLayout root = new FrameLayout(app), parent = new FrameLayout(app);
        View child = new View(app);
        root.addView(parent);
        parent.addView(child);
        root.setTranslationY(5);
        parent.setTranslationY(7);
        child.setTranslationY(100);
        // 5 + 7 from the two ancestors; the child's own 100 is not counted.
        assertEquals(12f, s_2.g(child), 0);
        // Without an activity, the topmost view of the tree is returned.
        assertSame(root, s_2.d(child));
        assertNotNull(s_2.e(child));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        activity.setContentView(content);
        // Inside an activity, the result is the frame with id android.R.id.content that holds the
        // content view.
        assertEquals(android.R.id.content, s_2.d(content).getId());

        // Text scale transition: the end view follows the captured scale on both axes.
        TextView text = new TextView(app);
        TransitionValues start = new TransitionValues(text), end = new TransitionValues(text);
        k_2 transition = new k_2();
        transition.captureStartValues(start);
        text.setScaleX(2);
        // Only scaleX changes between the two captures.
        transition.captureEndValues(end);
        ValueAnimator animator = (ValueAnimator) transition.createAnimator(root, start, end);
        animator.setCurrentFraction(0.5f);
        // scaleY halfway is 1 + (2−1)·0.5 = 1.5, so it follows the captured X scale.
        assertEquals(1.5f, text.getScaleY(), 1e-4);
        // Equal start and end values give no animator.
        assertNull(transition.createAnimator(root, end, end));

        // Nothing reads res.AttrIds: CoordinatorLayout's styleables (their app attr ids are another build's).
        assertEquals(android.R.attr.layout_gravity, AttrIds.styleableIds[0]);
        // The styleable arrays have the same lengths as the CoordinatorLayout styleables they are
        // compared with.
        assertEquals(androidx.coordinatorlayout.R.styleable.CoordinatorLayout_Layout.length, AttrIds.styleableIds.length);
        assertEquals(androidx.coordinatorlayout.R.styleable.CoordinatorLayout.length, AttrIds.attrIds.length);
    }
}
