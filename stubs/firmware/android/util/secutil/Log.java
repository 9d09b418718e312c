// Stand-in for the firmware's secutil Log in this keyguard's host (stubs/): hands each message on
// to android.util.Log.
package android.util.secutil;

public final class Log {

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
