// Stand-in for the firmware's ISAccountCallback in this keyguard's host (stubs/): the binder
// callback through which the account password check answers.
package android.content;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAccountCallback extends IInterface {

    void sAccountCallback(boolean pass) throws RemoteException;

    public static abstract class Stub extends Binder implements ISAccountCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
