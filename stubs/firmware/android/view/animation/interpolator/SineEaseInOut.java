// Stand-in for the firmware's SineEaseInOut interpolator in this keyguard's host (stubs/).
package android.view.animation.interpolator;

import android.view.animation.Interpolator;

public class SineEaseInOut implements Interpolator {

    /** Sine ease-in-out: slow at both ends, fastest in the middle. */
    @Override
    public float getInterpolation(float t) {
        return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
    }
}
