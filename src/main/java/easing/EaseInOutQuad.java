/*
 * Quadratic ease-in-out from b, changing by c over duration d; halfway, at t = d/2, it gives b +
 * c/2.
 */
package easing;

import animation.Easing;

public class EaseInOutQuad
        extends Easing
{
    @Override
    public Float ease(float t, float b, float c, float d)
    {
        float tt = t / (d / 2.0F);
        if (tt < 1.0F) {
            return c / 2.0F * tt * tt + b;
        }
        tt -= 1.0F;
        
        return -c / 2.0F * (tt * (tt - 2.0F) - 1.0F) + b;
    }
}
