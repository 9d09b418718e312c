// Stand-in for the firmware's SSOPolicy in this keyguard's host (stubs/): sets up the single
// sign-on app and writes the krb5.conf pushed to it under that app's data dir.
package android.app.enterprise;

import android.app.enterprise.sso.GenericSSO;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SSOPolicy {
    private static final String KRB_CONF_DATA = "SSO_KRB_CONF_DATA";

    private final Context mContext;
    private final ApplicationPolicy mApplicationPolicy;
    private final GenericSSO mGenericSSO;

    SSOPolicy(Context context, ApplicationPolicy applicationPolicy, GenericSSO genericSSO) {
        mContext = context;
        mApplicationPolicy = applicationPolicy;
        mGenericSSO = genericSSO;
    }

    /** Enrolls an installed package as the single sign-on vendor: 0, or -1 when it is missing. */
    public int setupSSOInUserSpace(String packageName) {
        if (packageName == null || !mApplicationPolicy.isApplicationInstalled(packageName)) {
            return -1;
        }
        mGenericSSO.setEnrolledSSOVendor(packageName);
        return 0;
    }

    /**
     * Writes the bundle's krb5.conf bytes to <dataDir>/kerberos/krb5.conf of the package: 0, or -1
     * when there are no bytes, the package or its data dir is missing, or the write fails.
     */
    public int pushSSODataInUserSpace(String packageName, Bundle data) {
        byte[] conf = data == null ? null : data.getByteArray(KRB_CONF_DATA);
        if (conf == null) {
            return -1;
        }
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getPackageInfo(packageName, 0).applicationInfo;
            if (info == null || info.dataDir == null) {
                return -1;
            }
            File dir = new File(info.dataDir, "kerberos");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return -1;
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "krb5.conf"))) {
                out.write(conf);
            }
            return 0;
        } catch (PackageManager.NameNotFoundException | IOException e) {
            return -1;
        }
    }
}
