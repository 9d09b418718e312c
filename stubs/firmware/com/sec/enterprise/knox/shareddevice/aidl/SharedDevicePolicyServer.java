// Stand-in for the firmware's shared-device policy server in this keyguard's host (stubs/):
// directory sign-in over an account table, the signed-in user, sign-out and the integrity (TIMA) check.
package com.sec.enterprise.knox.shareddevice.aidl;

import android.content.Context;
import android.os.UserHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SharedDevicePolicyServer extends IEnterpriseSharedDevicePolicy.Stub {
    static final int SIGNED_IN = 0;
    /** Kerberos: client not found in the directory. */
    static final int PRINCIPAL_UNKNOWN = -1765328378;
    /** Kerberos: pre-authentication failed (wrong password). */
    static final int PREAUTH_FAILED = -1765328360;
    /** Kerberos: cannot contact any KDC for the realm. */
    static final int KDC_UNREACHABLE = -1765328228;

    /** Realm (upper case) -> user (lower case) -> password. */
    private final Map<String, Map<String, String>> mAccounts = new HashMap<>();
    private final Set<Integer> mTimaFailedUsers = new HashSet<>();
    private boolean mDirectoryUnreachable;
    private UserCredentials mSignedInUser;

    public SharedDevicePolicyServer(Context context) {
    }

    // set by a test or the start
    public synchronized void addAccount(String domain, String user, String password) {
        mAccounts.computeIfAbsent(realm(domain), d -> new HashMap<>()).put(principal(user), password);
    }

    // set by a test or the start
    public synchronized void setDirectoryUnreachable(boolean unreachable) {
        mDirectoryUnreachable = unreachable;
    }

    // set by a test or the start
    public synchronized void setTimaFailed(int userId, boolean failed) {
        if (failed) {
            mTimaFailedUsers.add(userId);
        } else {
            mTimaFailedUsers.remove(userId);
        }
    }

    // read by a test or the start
    public synchronized UserCredentials getSignedInUser() {
        return mSignedInUser;
    }

    @Override
    public synchronized int performUserAuthentication(UserCredentials credentials) {
        Map<String, String> users = mAccounts.get(realm(credentials.getDomainName()));
        // No KDC answers for an unknown realm, as for an unreachable directory.
        if (mDirectoryUnreachable || users == null) {
            return KDC_UNREACHABLE;
        }
        String password = users.get(principal(credentials.getUserName()));
        if (password == null) {
            return PRINCIPAL_UNKNOWN;
        }
        return password.equals(credentials.getPassword()) ? SIGNED_IN : PREAUTH_FAILED;
    }

    @Override
    public synchronized void notifyUserSignedIn(UserCredentials credentials) {
        mSignedInUser = credentials;
    }

    /** False when nobody was signed in; switching changes nothing in this server's sign-out. */
    @Override
    public synchronized boolean signOutUser(boolean switching) {
        if (mSignedInUser == null) {
            return false;
        }
        mSignedInUser = null;
        return true;
    }

    @Override
    public void cancelProgressDialog() {
        // The server shows no progress dialog on this host, so there is none to cancel.
    }

    /** Wipes the signing-out user's TIMA record; shared users live in the owner user. */
    @Override
    public synchronized void clearSDTIMA(String userName) {
        mTimaFailedUsers.remove(UserHandle.USER_SYSTEM);
    }

    @Override
    public synchronized boolean checkTIMAStatusSD(int userId) {
        return !mTimaFailedUsers.contains(userId);
    }

    private static String realm(String domain) {
        return domain.toUpperCase(Locale.ROOT);
    }

    private static String principal(String user) {
        return user.toLowerCase(Locale.ROOT);
    }
}
