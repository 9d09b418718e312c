// Stand-in for the firmware's SineInOut33 interpolator in this keyguard's host (stubs/).
package android.view.animation.interpolator;

import android.view.animation.Interpolator;

public class SineInOut33 implements Interpolator {

    /** Sine ease-in-out: a half cosine wave from 0 to 1, slow at both ends. */
    @Override
    public float getInterpolation(float t) {
        return (float) ((1 - Math.cos(Math.PI * t)) / 2);
    }
}
