// Stand-in for the firmware's UserCredentials in this keyguard's host (stubs/): the directory
// user, password and domain that the keyguard hands to the shared-device policy server.
package com.sec.enterprise.knox.shareddevice.aidl;

/**
 * Not Parcelable, unlike a type that a device's AIDL interface passes.
 */
public class UserCredentials {
    private final String mUserName;
    private final String mPassword;
    private final String mDomainName;

    public UserCredentials(String userName, String password, String domainName) {
        mUserName = userName;
        mPassword = password;
        mDomainName = domainName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDomainName() {
        return mDomainName;
    }
}
