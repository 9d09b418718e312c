// Stand-in for the firmware's shared-device policy that EnterpriseDeviceManager hands out, in this
// keyguard's host (stubs/): whether the device runs in shared-device mode.
package android.app.enterprise;

public class SharedDevicePolicy {
    private boolean mEnabled;

    SharedDevicePolicy() {
    }

    public boolean isSharedDeviceEnabled() {
        return mEnabled;
    }

    // set by a test or the start
    public void setSharedDeviceEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
