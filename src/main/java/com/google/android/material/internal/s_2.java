package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;

/**
 * Static helper methods for working with {@link View}.
 */
public class s_2 {

    public static void a(
            View view,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            final d_2 listener
    ) {
        // Each of the three flags defaults to false, so a view without these attributes gets no
        // inset padding from here.
        TypedArray attributes = view.getContext().obtainStyledAttributes(attrs, R.styleable.Insets, defStyleAttr, defStyleRes);
        final boolean paddingBottomSystemWindowInsets =
                attributes.getBoolean(R.styleable.Insets_paddingBottomSystemWindowInsets, false);
        final boolean paddingStartSystemWindowInsets =
                attributes.getBoolean(R.styleable.Insets_paddingLeftSystemWindowInsets, false);
        final boolean paddingEndSystemWindowInsets =
                attributes.getBoolean(R.styleable.Insets_paddingRightSystemWindowInsets, false);
        attributes.recycle();
        b(
                view,
                new d_2() {

                    @Override
                    public WindowInsetsCompat a(
                            View view, WindowInsetsCompat insets, e_2 initialPadding) {
                        // initialPadding is a fresh copy for each dispatch (see b), so adding
                        // insets to it never builds up over repeated passes.
                        if (paddingBottomSystemWindowInsets) {
                            initialPadding.d += insets.getSystemWindowInsetBottom();
                        }
                        // Under RTL the relative fields swap: the start flag adds to c (end) and
                        // the end flag adds to a (start).
                        boolean isRtl = h(view);
                        if (paddingStartSystemWindowInsets) {
                            if (isRtl) {
                                initialPadding.c += insets.getSystemWindowInsetLeft();
                            } else {
                                initialPadding.a += insets.getSystemWindowInsetLeft();
                            }
                        }
                        if (paddingEndSystemWindowInsets) {
                            if (isRtl) {
                                initialPadding.a += insets.getSystemWindowInsetRight();
                            } else {
                                initialPadding.c += insets.getSystemWindowInsetRight();
                            }
                        }
                        // Padding goes onto the view before the optional listener runs, so the
                        // listener sees it applied. With no listener the insets are returned as
                        // received.
                        initialPadding.a(view);
                        return listener != null ? listener.a(view, insets, initialPadding) : insets;
                    }
                });
    }

    public interface d_2 {

        WindowInsetsCompat a(View v, WindowInsetsCompat insets,
                e_2 initialPadding);
    }

    /**
     * Relative padding: a is start, b is top, c is end, d is bottom.
     */
    public static class e_2 {

        public int a;
        public int b;
        public int c;
        public int d;

        public e_2(int start, int top, int end, int bottom) {
            this.a = start;
            this.b = top;
            this.c = end;
            this.d = bottom;
        }

        public e_2(e_2 other) {
            this.a = other.a;
            this.b = other.b;
            this.c = other.c;
            this.d = other.d;
        }

        public void a(View view) {
            ViewCompat.setPaddingRelative(view, a, b, c, d);
        }
    }

    /**
     * Padding is captured once, at registration. Every dispatch starts from a copy of this
     * snapshot, so earlier additions never compound.
     */
    public static void b(View view, final d_2 listener) {
        final e_2 initialPadding =
                new e_2(
                        ViewCompat.getPaddingStart(view),
                        view.getPaddingTop(),
                        ViewCompat.getPaddingEnd(view),
                        view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // listener is called without a null check, so it must not be null.
                return listener.a(view, insets, new e_2(initialPadding));
            }
        });
        // Called after the listener is set so that whatever j triggers reaches it.
        j(view);
    }

    /**
     * Convert dp value to pixels based on the screen density.
     *
     * @param context The application context.
     * @param dps     The number of density-independent pixels.
     * @return The equivalent value in pixels.
     */
    public static float c(Context context, int dps) {
        // The result is not rounded. For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the content view (id android.R.id.content) of the hierarchy containing the given
     * view, or the root view if no content view is found.
     *
     * @param view the start view to find the content view.
     */
    public static ViewGroup d(View view) {
        if (view == null) {
            return null;
        }
        View rootView = view.getRootView();
        ViewGroup contentView = rootView.findViewById(android.R.id.content);
        if (contentView != null) {
            return contentView;
        }
        // Fall back to the root view when no content view is found.
        if (rootView != view && rootView instanceof ViewGroup) {
            return (ViewGroup) rootView;
        }
        return null;
    }

    /**
     * Null when the view is null, or when no content view exists and the view is its own root.
     */
    public static ViewOverlayImpl e(View view) {
        return f(d(view));
    }

    public static ViewOverlayImpl f(View view) {
        if (view == null) {
            return null;
        }
        ViewOverlayImpl overlay;
        if (Build.VERSION.SDK_INT >= 18) {
            overlay = new ViewOverlayApi18(view);
        } else {
            overlay = ViewOverlayApi14.createFrom(view);
        }
        return overlay;
    }

    /**
     * Sums ViewCompat.getTranslationY over every ancestor View, not the view itself. The walk stops at the first
     * parent that is not a View.
     */
    public static float g(View view) {
        float translationY = 0f;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            translationY += ViewCompat.getTranslationY(parentView);
            parent = parentView.getParent();
        }
        return translationY;
    }

    /**
     * Returns true if the given view's layout direction is RTL.
     */
    public static boolean h(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Maps integer codes to blend modes. Any unlisted code falls back to defaultMode: 14 gives
     * MULTIPLY, 7 gives defaultMode.
     */
    public static PorterDuff.Mode i(int mode, PorterDuff.Mode defaultMode) {
        switch (mode) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }

    /**
     * When isAttachedToWindow(view) is false, the requestApplyInsets call is deferred until the view first attaches.
     */
    public static void j(View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The listener removes itself before requestApplyInsets runs, so a later re-attach does not
                    // call it again.
                    view.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
}
