// Stand-in for the firmware's BasePasswordPolicy in this keyguard's host (stubs/): hands the wipe
// limit on to DevicePolicyManager.
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class BasePasswordPolicy {
    private final Context mContext;

    BasePasswordPolicy(Context context) {
        mContext = context;
    }

    /** Failed attempts before a wipe, for admin (null: the lowest over all admins); 0 for none. */
    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.getMaximumFailedPasswordsForWipe(admin);
    }
}
