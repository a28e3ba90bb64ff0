package animation;

/**
 * An easing curve: the value at time t of a change from b by c over duration d, so t=0 gives b
 * and t=d gives b+c.
 */
public abstract class Easing {
    public abstract Float ease(float t, float b, float c, float d);
}
