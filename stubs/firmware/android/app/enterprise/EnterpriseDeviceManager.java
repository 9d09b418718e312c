// Stand-in for the firmware's EnterpriseDeviceManager in this keyguard's host (stubs/): the
// "enterprise_policy" service, owning one of each policy object for the application.
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.sso.GenericSSO;
import android.content.Context;

public class EnterpriseDeviceManager {
    private final Context mContext;
    private final SharedDevicePolicy mSharedDevicePolicy = new SharedDevicePolicy();
    private final PasswordPolicy mPasswordPolicy = new PasswordPolicy();
    private final BasePasswordPolicy mBasePasswordPolicy;
    private final ApplicationPolicy mApplicationPolicy;
    private final GenericSSO mGenericSSO;
    private final SSOPolicy mSSOPolicy;

    public EnterpriseDeviceManager(Context context) {
        mContext = context;
        mBasePasswordPolicy = new BasePasswordPolicy(context);
        mApplicationPolicy = new ApplicationPolicy(context);
        mGenericSSO = new GenericSSO(context);
        mSSOPolicy = new SSOPolicy(context, mApplicationPolicy, mGenericSSO);
    }

    public SharedDevicePolicy getEnterpriseSharedDevicePolicy() {
        return mSharedDevicePolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return mPasswordPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return mBasePasswordPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return mApplicationPolicy;
    }

    /** Each SSOPolicy call names its package, so one policy object serves every package. */
    public SSOPolicy getSSOPolicy(String packageName) {
        return mSSOPolicy;
    }

    public GenericSSO getGenericSSO() {
        return mGenericSSO;
    }

    /** The failed unlock attempts the device policy manager has counted for this user. */
    public int getCurrentFailedPasswordAttempts() {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.getCurrentFailedPasswordAttempts();
    }
}
