// The host's DevicePolicyManager under Robolectric (stubs/): Robolectric's shadow counts no
// password attempts, so this one keeps the failed-attempt count that the system's policy service
// keeps on a device, and answers a user's password minimums. Named in robolectric.properties for
// the tests and the start.
package firmware.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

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

    // A device answers a user's password minimums from its admins' policies; Robolectric's shadow
    // keeps them (set through its admin setters) but answers only the admin form of each getter.
    @Implementation
    protected int getPasswordMinimumLength(ComponentName admin, int userHandle) {
        return getPasswordMinimumLength(admin);
    }

    @Implementation
    protected int getPasswordMinimumLetters(ComponentName admin, int userHandle) {
        return getPasswordMinimumLetters(admin);
    }

    @Implementation
    protected int getPasswordMinimumLowerCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumLowerCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumUpperCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumUpperCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumNonLetter(ComponentName admin, int userHandle) {
        return getPasswordMinimumNonLetter(admin);
    }

    @Implementation
    protected int getPasswordMinimumNumeric(ComponentName admin, int userHandle) {
        return getPasswordMinimumNumeric(admin);
    }

    @Implementation
    protected int getPasswordMinimumSymbols(ComponentName admin, int userHandle) {
        return getPasswordMinimumSymbols(admin);
    }
}
