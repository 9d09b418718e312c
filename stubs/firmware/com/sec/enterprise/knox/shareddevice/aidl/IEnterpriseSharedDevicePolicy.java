// Stand-in for the firmware's IEnterpriseSharedDevicePolicy in this keyguard's host (stubs/): the
// binder interface of the shared-device policy server, served locally (no proxy).
package com.sec.enterprise.knox.shareddevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEnterpriseSharedDevicePolicy extends IInterface {

    /** Signs the user in at the directory; answers 0 or a Kerberos error code. */
    int performUserAuthentication(UserCredentials credentials) throws RemoteException;

    void notifyUserSignedIn(UserCredentials credentials) throws RemoteException;

    /** switching is true when another user signs in next. */
    boolean signOutUser(boolean switching) throws RemoteException;

    void cancelProgressDialog() throws RemoteException;

    void clearSDTIMA(String userName) throws RemoteException;

    boolean checkTIMAStatusSD(int userId) throws RemoteException;

    /**
     * Unlike a generated Stub, no onTransact dispatches incoming binder calls.
     */
    public static abstract class Stub extends Binder implements IEnterpriseSharedDevicePolicy {
        private static final String DESCRIPTOR =
                "com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Only a binder that holds a local implementation answers; this host has no proxy. */
        public static IEnterpriseSharedDevicePolicy asInterface(IBinder b) {
            // Unlike an AIDL-generated Stub, a binder with no local implementation gives null
            // here, not a Proxy.
            if (b == null) {
                return null;
            }
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEnterpriseSharedDevicePolicy) {
                return (IEnterpriseSharedDevicePolicy) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
