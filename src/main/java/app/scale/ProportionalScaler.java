package app.scale;

import animation.Easing;

public class ProportionalScaler extends Easing {
    @Override
    public Float ease(float t, float b, float c, float d) {
        // Grows linearly from b at time 0 to b + c at time d.
        return b + c * t / d;
    }
}
