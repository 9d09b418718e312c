// Stand-in for the firmware's LockPatternUtils in this keyguard's host (stubs/): each user's lock
// (password or pattern, its quality, the enterprise-identity flag) and its checks.
package firmware.widget;

import android.app.admin.DevicePolicyManager;
import android.app.admin.PasswordMetrics;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.LockscreenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * The locks live in the application's "lock_settings" preferences, so every instance sees one
 * device; only SHA-256 digests of the secrets are kept. A pattern's secret is its cells' row and
 * column digits in drawing order.
 */
public class LockPatternUtils {
    /** The stored quality of a fingerprint lockscreen, whose password is the backup one. */
    private static final int QUALITY_FINGERPRINT = 397312;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private int mCurrentUser = UserHandle.myUserId();

    public LockPatternUtils(Context context) {
        mContext = context;
        Context app = context.getApplicationContext();
        mPrefs = (app != null ? app : context).getSharedPreferences("lock_settings",
                Context.MODE_PRIVATE);
    }

    public void setCurrentUser(int userId) {
        mCurrentUser = userId;
    }

    /** The quality saved with the user's lock; PASSWORD_QUALITY_UNSPECIFIED without one. */
    public int getKeyguardStoredPasswordQuality(int userId) {
        return mPrefs.getInt(key("quality", userId),
                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    public boolean isFingerPrintLockscreen(int userId) {
        return getKeyguardStoredPasswordQuality(userId) == QUALITY_FINGERPRINT;
    }

    /**
     * Saves password as the user's lock with the quality given, replacing any pattern. The old
     * password unlocks no keystore on this host, so it is not needed; null or empty clears the lock.
     */
    public void saveLockPassword(String password, String savedPassword, int quality, int userId) {
        if (password == null || password.isEmpty()) {
            clearLock(userId);
            return;
        }
        mPrefs.edit()
                .remove(key("pattern", userId))
                .putString(key("password", userId), digest(password))
                .putInt(key("quality", userId), quality)
                .apply();
        reportPasswordChanged(LockscreenCredential.createPassword(password), userId);
    }

    // set by a test or the start
    public void saveLockPattern(List<LockPatternView.Cell> pattern, int userId) {
        mPrefs.edit()
                .remove(key("password", userId))
                .putString(key("pattern", userId), digest(patternString(pattern)))
                .putInt(key("quality", userId), DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
                .apply();
        reportPasswordChanged(LockscreenCredential.createPattern(pattern), userId);
    }

    /** Removes the user's password or pattern, its quality and the enterprise-identity flag. */
    public void clearLock(int userId) {
        mPrefs.edit()
                .remove(key("password", userId))
                .remove(key("pattern", userId))
                .remove(key("quality", userId))
                .remove(key("enterprise_identity", userId))
                .apply();
        reportPasswordChanged(LockscreenCredential.createNone(), userId);
    }

    /**
     * True when password is the user's saved password (the backup password of a fingerprint
     * lockscreen too). This host does not throttle: the keyguard counts failures itself.
     */
    public boolean checkPassword(String password, int userId) throws RequestThrottledException {
        String stored = mPrefs.getString(key("password", userId), null);
        return stored != null && password != null && stored.equals(digest(password));
    }

    /** True when the user has a fingerprint lockscreen and password is its backup password. */
    public boolean checkFingerprintPassword(String password, int userId)
            throws RequestThrottledException {
        return isFingerPrintLockscreen(userId) && checkPassword(password, userId);
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern, int userId)
            throws RequestThrottledException {
        String stored = mPrefs.getString(key("pattern", userId), null);
        return stored != null && pattern != null && stored.equals(digest(patternString(pattern)));
    }

    /** Marks (or unmarks) the user's password as the one of their enterprise identity. */
    public void setEnterpriseIdentitySelected(boolean selected, int userId) {
        mPrefs.edit().putBoolean(key("enterprise_identity", userId), selected).apply();
    }

    /** True when the current user's lock is a saved enterprise-identity password. */
    public boolean isEnterpriseIdentityLockSet() {
        return mPrefs.getBoolean(key("enterprise_identity", mCurrentUser), false)
                && mPrefs.contains(key("password", mCurrentUser));
    }

    /** The system's haptic feedback setting (on unless turned off). */
    public boolean isTactileFeedbackEnabled() {
        // Reads the calling user's setting, whereas Android's LockPatternUtils reads it for the
        // current foreground user (UserHandle.USER_CURRENT).
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
    }

    public int getRequestedPasswordQuality(int userId) {
        return dpm().getPasswordQuality(null, userId);
    }

    public int getRequestedMinimumPasswordLength(int userId) {
        return dpm().getPasswordMinimumLength(null, userId);
    }

    public int getRequestedPasswordMinimumSymbols(int userId) {
        return dpm().getPasswordMinimumSymbols(null, userId);
    }

    public int getRequestedPasswordMinimumNumeric(int userId) {
        return dpm().getPasswordMinimumNumeric(null, userId);
    }

    public int getRequestedPasswordMinimumUpperCase(int userId) {
        return dpm().getPasswordMinimumUpperCase(null, userId);
    }

    public int getRequestedPasswordMinimumLowerCase(int userId) {
        return dpm().getPasswordMinimumLowerCase(null, userId);
    }

    public int getRequestedPasswordMinimumNonLetter(int userId) {
        return dpm().getPasswordMinimumNonLetter(null, userId);
    }

    public int getRequestedPasswordMinimumLetters(int userId) {
        return dpm().getPasswordMinimumLetters(null, userId);
    }

    /** As on Android, a saved or cleared lock is reported to the policy service. */
    private void reportPasswordChanged(LockscreenCredential credential, int userId) {
        dpm().reportPasswordChanged(PasswordMetrics.computeForCredential(credential), userId);
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static String key(String name, int userId) {
        return name + "_" + userId;
    }

    private static String patternString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append(cell.getRow()).append(cell.getColumn());
        }
        return sb.toString();
    }

    private static String digest(String secret) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Thrown by the checks while the lock refuses attempts; this host never refuses. */
    public static class RequestThrottledException extends Exception {
    }
}
