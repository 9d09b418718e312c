// Stand-in for the firmware's GeneralUtil in this keyguard's host (stubs/): tells tablets from
// phones by the smallest screen width.
package android.util;

import android.content.res.Resources;

public class GeneralUtil {

    /** True where the smallest screen width is 600 dp or more. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
