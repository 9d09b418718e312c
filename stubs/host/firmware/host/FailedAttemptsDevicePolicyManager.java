// The host's DevicePolicyManager under Robolectric (stubs/): Robolectric's shadow counts no
// password attempts, so this one keeps the failed-attempt count that the system's policy service
// keeps on a device. Named in robolectric.properties for the tests and the start.
package firmware.host;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class FailedAttemptsDevicePolicyManager extends ShadowDevicePolicyManager {
    private int mFailedAttempts;

    @Implementation
    protected void reportFailedPasswordAttempt(int userHandle) {
        mFailedAttempts++;
    }

    @Implementation
    protected void reportSuccessfulPasswordAttempt(int userHandle) {
        mFailedAttempts = 0;
    }

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return mFailedAttempts;
    }
}
