// Stand-in for the Meizu vendor BezierInterpolator (also named animation.BezierInterpolator).
package anim;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * A cubic Bezier easing curve from (0,0) to (1,1) with the two control points given.
 */
public class BezierInterpolator implements Interpolator {
    private final Interpolator path;

    public BezierInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        path = PathInterpolatorCompat.create(controlX1, controlY1, controlX2, controlY2);
    }

    @Override
    public float getInterpolation(float input) {
        return path.getInterpolation(input);
    }
}
