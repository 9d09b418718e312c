// The host's DevicePolicyManager under Robolectric (stubs/): Robolectric's shadow counts no
// password attempts, so this one keeps the failed-attempt count that the system's policy service
// keeps on a device (reset by a successful attempt or a changed lock), and answers the per-user
// password requirements. Named in robolectric.properties for the tests and the start.
package firmware.host;

import android.app.admin.DevicePolicyManager;
import android.app.admin.PasswordMetrics;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class FailedAttemptsDevicePolicyManager extends ShadowDevicePolicyManager {
    private int mFailedAttempts;

    /**
     * userHandle is ignored: one count serves every user, whereas Android's policy service keeps a
     * separate failed-attempt count for each user.
     */
    @Implementation
    protected void reportFailedPasswordAttempt(int userHandle) {
        mFailedAttempts++;
    }

    @Implementation
    protected void reportSuccessfulPasswordAttempt(int userHandle) {
        mFailedAttempts = 0;
    }

    // A saved or cleared lock starts the count again, as the system's policy service does.
    @Implementation
    protected void reportPasswordChanged(PasswordMetrics metrics, int userHandle) {
        mFailedAttempts = 0;
    }

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return mFailedAttempts;
    }

    // Robolectric answers the password requirements only without a user; the system's policy
    // service answers them per user, the same for each user here.
    @Implementation
    protected int getPasswordQuality(ComponentName admin, int userHandle) {
        return getPasswordQuality(admin);
    }

    @Implementation
    protected int getPasswordMinimumLength(ComponentName admin, int userHandle) {
        return getPasswordMinimumLength(admin);
    }

    @Implementation
    protected int getPasswordMinimumSymbols(ComponentName admin, int userHandle) {
        return getPasswordMinimumSymbols(admin);
    }

    @Implementation
    protected int getPasswordMinimumNumeric(ComponentName admin, int userHandle) {
        return getPasswordMinimumNumeric(admin);
    }

    @Implementation
    protected int getPasswordMinimumUpperCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumUpperCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumLowerCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumLowerCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumNonLetter(ComponentName admin, int userHandle) {
        return getPasswordMinimumNonLetter(admin);
    }

    @Implementation
    protected int getPasswordMinimumLetters(ComponentName admin, int userHandle) {
        return getPasswordMinimumLetters(admin);
    }
}
