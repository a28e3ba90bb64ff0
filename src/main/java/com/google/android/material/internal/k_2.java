package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * Кастомный класс для ViewTransition
 */
public class k_2 extends u0.m_2 {

    /**
     * Stores the view's horizontal scale under one key. Only TextViews get an entry; other views
     * record nothing, which n later reads as scale 1.
     */
    private void c0(u0.s_2 transitionValues) {
        View mView = transitionValues.b;
        if (mView instanceof TextView) {
            TextView view = (TextView) mView;
            transitionValues.a.put("android:textscale:scale", view.getScaleX());
        }
    }

    @Override
    public void g(u0.s_2 transitionValues) {
        c0(transitionValues);
    }

    @Override
    public void j(u0.s_2 transitionValues) {
        c0(transitionValues);
    }

    @Override
    public Animator n(ViewGroup sceneRoot, u0.s_2 startValues, u0.s_2 endValues) {
        if (startValues == null || endValues == null || !(startValues.b instanceof TextView)
                || !(endValues.b instanceof TextView)) {
            return null;
        }
        final TextView endTextView = (TextView) endValues.b;
        Map<String, Object> startVals = startValues.a;
        Map<String, Object> endVals = endValues.a;
        // A missing entry counts as scale 1, so a TextView captured without a value animates from
        // or to its unscaled size.
        float startSize = startVals.get("android:textscale:scale") != null ?
                (float) startVals.get("android:textscale:scale") : 1f;
        float endSize = endVals.get("android:textscale:scale") != null ?
                (float) endVals.get("android:textscale:scale") : 1f;
        // Equal scales need no animation, so no animator is returned.
        if (startSize == endSize) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(startSize, endSize);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both axes follow the recorded X scale, so the text scales evenly on X and Y.
                float value = (float) animation.getAnimatedValue();
                endTextView.setScaleX(value);
                endTextView.setScaleY(value);
            }
        });
        return animator;
    }
}
