// Stand-in for the firmware's RCPManager ("rcp") in this keyguard's host (stubs/): file checks and
// copies across users, and the sign-in account's password check.
package android.os;

import android.content.Context;
import android.content.ISAccountCallback;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RCPManager {
    static final int COPY_OK = 0;
    static final int COPY_BAD_ARGUMENT = -1;
    static final int COPY_NO_SOURCE = -2;
    static final int COPY_IO_ERROR = -3;

    private String mAccountPassword;

    public RCPManager(Context context) {
    }

    // set by a test or the start
    public synchronized void setAccountPassword(String password) {
        mAccountPassword = password;
    }

    /** On this host every user sees the one file system, so a path names the same file for all. */
    public boolean isFileExist(String path, int userId) throws RemoteException {
        return userId >= 0 && path != null && new File(path).isFile();
    }

    /**
     * Copies srcPath from offset on into dstPath at the same offset, chunkSize bytes at a time, and
     * deletes the source afterwards when deleteSrc is set. The copy ends within this call, so no
     * session outlives it. Answers 0, or a negative code.
     */
    public int copyChunks(int srcUser, String srcPath, int dstUser, String dstPath, long offset,
            int chunkSize, long sessionId, boolean deleteSrc) throws RemoteException {
        if (srcUser < 0 || dstUser < 0 || srcPath == null || dstPath == null || offset < 0
                || chunkSize <= 0) {
            return COPY_BAD_ARGUMENT;
        }
        File src = new File(srcPath);
        if (!src.isFile()) {
            return COPY_NO_SOURCE;
        }
        File dst = new File(dstPath);
        File dstDir = dst.getAbsoluteFile().getParentFile();
        if (dstDir != null) {
            dstDir.mkdirs();
        }
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
                RandomAccessFile out = new RandomAccessFile(dst, "rw")) {
            in.seek(offset);
            out.setLength(offset);
            out.seek(offset);
            byte[] chunk = new byte[chunkSize];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
        } catch (IOException e) {
            return COPY_IO_ERROR;
        }
        if (deleteSrc && !src.delete()) {
            return COPY_IO_ERROR;
        }
        return COPY_OK;
    }

    /** Compares with the account's password and answers through callback (before returning). */
    public void checkSAccountPassword(String password, ISAccountCallback callback) {
        boolean pass;
        synchronized (this) {
            pass = mAccountPassword != null && mAccountPassword.equals(password);
        }
        try {
            callback.sAccountCallback(pass);
        } catch (RemoteException e) {
            Log.e("RCPManager", "account callback failed: " + e);
        }
    }
}
