/*
 * Quadratic ease-out from b by c over d; t = d/2 gives b + 3c/4.
 */
package easing;

import animation.Easing;

public class EaseOutQuad
        extends Easing
{
    @Override
    public Float ease(float t, float b, float c, float d)
    {
        float tt = t / d;
        return -c * tt * (tt - 2.0F) + b;
    }
}
