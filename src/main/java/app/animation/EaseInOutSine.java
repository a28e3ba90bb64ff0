/*
 * Sine ease-in-out curve: returns b at t = 0 and b + c at t = d, changing slowest near both ends.
 */
package app.animation;

import animation.Easing;

@SuppressWarnings("unused")
public class EaseInOutSine extends Easing {

	@Override
	public Float ease(float t, float b, float c, float d) {
		return -c / 2 * ((float) Math.cos(Math.PI * t / d) - 1) + b;
	}
}
