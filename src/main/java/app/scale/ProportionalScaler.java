package app.scale;

import animation.Easing;

public class ProportionalScaler extends Easing {
    @Override
    public Float ease(float timeInAxis, float scaleFactor, float relativeMaxFloodMagnitude, float timeToCollectionPoint) {
        // Grows linearly from scaleFactor at time 0 to scaleFactor plus relativeMaxFloodMagnitude
        // at timeToCollectionPoint.
        return scaleFactor + relativeMaxFloodMagnitude * timeInAxis / timeToCollectionPoint;
    }
}
