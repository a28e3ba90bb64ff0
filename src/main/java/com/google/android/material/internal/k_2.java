/*
 * Animates the text scale of a TextView between two scenes. At the start and end of the scene
 * change it records the view's horizontal scale, and createAnimator turns the two values into one
 * float animation. The animation writes each frame's value to both the X and Y scale of the end
 * view. No animator is made when either side is missing or not a TextView, or when the two scales
 * match.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

/**
 * Кастомный класс для ViewTransition
 */
public class k_2 extends Transition {

    /**
     * Stores the view's horizontal scale under one key. Only TextViews get an entry; other views
     * record nothing, which createAnimator later reads as scale 1.
     */
    private void captureValues(TransitionValues transitionValues) {
        View mView = transitionValues.view;
        if (mView instanceof TextView) {
            TextView view = (TextView) mView;
            transitionValues.values.put("android:textscale:scale", view.getScaleX());
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // Any missing side or non-TextView side returns null, so the transition skips that view.
        if (startValues == null || endValues == null || !(startValues.view instanceof TextView)
                || !(endValues.view instanceof TextView)) {
            return null;
        }
        final TextView endTextView = (TextView) endValues.view;
        Map<String, Object> startVals = startValues.values;
        Map<String, Object> endVals = endValues.values;
        // A missing entry counts as 1f. For example, a start view with no entry and an end scale
        // of 1.5 animate from 1.0 to 1.5.
        float startSize = startVals.get("android:textscale:scale") != null ?
                (float) startVals.get("android:textscale:scale") : 1f;
        float endSize = endVals.get("android:textscale:scale") != null ?
                (float) endVals.get("android:textscale:scale") : 1f;
        // Exact float equality is checked, so any difference in scale, however small, still
        // animates.
        if (startSize == endSize) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(startSize, endSize);
        // Only scaleX was recorded, but each frame sets both axes to the same value. An end view
        // whose X and Y scales differ ends with them equal.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                endTextView.setScaleX(value);
                endTextView.setScaleY(value);
            }
        });
        return animator;
    }
}
