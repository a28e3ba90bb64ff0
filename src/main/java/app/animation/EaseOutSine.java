/*
 * Sine ease-out curve: returns b at t = 0 and b + c at t = d, starting fast and slowing near the
 * end.
 */
package app.animation;

import animation.Easing;

@SuppressWarnings("unused")
public class EaseOutSine extends Easing {

	@Override
	public Float ease(float t, float b, float c, float d) {
		return c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
	}
}
