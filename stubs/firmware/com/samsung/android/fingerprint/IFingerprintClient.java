// Stand-in for the firmware's IFingerprintClient in this keyguard's host (stubs/): the callback
// through which the fingerprint sensor hands its events to a registered client.
package com.samsung.android.fingerprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerprintClient extends IInterface {

    void onFingerprintEvent(FingerprintEvent event) throws RemoteException;

    /** A client living in the caller's own process; it is its own binder. */
    abstract class Stub extends Binder implements IFingerprintClient {

        /**
         * Unlike a generated AIDL Stub, this attaches no interface descriptor.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
