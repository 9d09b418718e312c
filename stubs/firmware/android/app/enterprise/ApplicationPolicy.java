// Stand-in for the firmware's ApplicationPolicy in this keyguard's host (stubs/): asks the
// PackageManager whether a package is installed.
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationPolicy {
    private final Context mContext;

    ApplicationPolicy(Context context) {
        mContext = context;
    }

    public boolean isApplicationInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
