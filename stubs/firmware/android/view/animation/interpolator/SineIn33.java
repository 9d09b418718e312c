// Stand-in for the firmware's SineIn33 interpolator in this keyguard's host (stubs/).
package android.view.animation.interpolator;

import android.view.animation.Interpolator;

public class SineIn33 implements Interpolator {

    /** Sine ease-in: starts slowly and ends at full speed. */
    @Override
    public float getInterpolation(float t) {
        return (float) (1 - Math.cos(t * Math.PI / 2));
    }
}
