// Stand-in for the firmware's AuthenticationConfig in this keyguard's host (stubs/): the
// authenticator package, its request bundle and the admin's remote-authentication rule.
package com.sec.enterprise.identity;

import android.os.Bundle;

public class AuthenticationConfig {
    private Bundle mAuthenticatorConfig;
    private String mAuthenticatorPkgName;
    private boolean mEnforceRemoteAuthAlways;

    public Bundle getAuthenticatorConfig() {
        return mAuthenticatorConfig;
    }

    public void setAuthenticatorConfig(Bundle config) {
        mAuthenticatorConfig = config;
    }

    public String getAuthenticatorPkgName() {
        return mAuthenticatorPkgName;
    }

    public void setAuthenticatorPkgName(String packageName) {
        mAuthenticatorPkgName = packageName;
    }

    /** True when every unlock must be checked with the network authenticator. */
    public boolean getEnforceRemoteAuthAlways() {
        return mEnforceRemoteAuthAlways;
    }

    // set by a test or the start (GenericSSO carries it over on updates)
    public void setEnforceRemoteAuthAlways(boolean enforce) {
        mEnforceRemoteAuthAlways = enforce;
    }
}
