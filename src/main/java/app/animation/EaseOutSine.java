package app.animation;

import l1.a_2;

@SuppressWarnings("unused")
public class EaseOutSine extends a_2 {

	@Override
	public Float b(float t, float b, float c, float d) {
		// Reaches b + c at t = d; at t = d/2 it gives about b + 0.707c.
		return c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
	}
}
