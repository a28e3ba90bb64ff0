/*
 * Sine ease-in curve: returns b at t = 0 and b + c at t = d, starting slowly and speeding up.
 */
package app.animation;

import animation.Easing;

@SuppressWarnings("unused")
public class EaseInSine extends Easing {

	@Override
	public Float ease(float t, float b, float c, float d) {
		return -c * (float) Math.cos(t / d * (Math.PI / 2)) + c + b;
	}
}
