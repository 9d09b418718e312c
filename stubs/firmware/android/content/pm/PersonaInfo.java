// Stand-in for the firmware's PersonaInfo in this keyguard's host (stubs/): a persona's id, kind
// and the finger-unlock flags that PersonaManager's setters store.
package android.content.pm;

public class PersonaInfo {
    public final int id;
    /** A persona its user manages himself, not an enterprise. */
    // set by a test or the start
    public boolean isUserManaged;
    /** A persona whose protected data is re-keyed when a sign-in sets a new password. */
    // set by a test or the start
    public boolean isSdpMinor;

    private boolean mIsUnlockedAfterTurnOn;
    private boolean mIsFingerTimeout;
    private boolean mIsFingerReset;
    private boolean mIsFingerIdentifyFailed;
    private boolean mIsAdminLockedJustBefore;

    public PersonaInfo(int id) {
        this.id = id;
    }

    public synchronized boolean getIsUnlockedAfterTurnOn() {
        return mIsUnlockedAfterTurnOn;
    }

    public synchronized void setIsUnlockedAfterTurnOn(boolean value) {
        mIsUnlockedAfterTurnOn = value;
    }

    public synchronized boolean getIsFingerTimeout() {
        return mIsFingerTimeout;
    }

    public synchronized void setIsFingerTimeout(boolean value) {
        mIsFingerTimeout = value;
    }

    public synchronized boolean getIsFingerReset() {
        return mIsFingerReset;
    }

    public synchronized void setIsFingerReset(boolean value) {
        mIsFingerReset = value;
    }

    public synchronized boolean getIsFingerIdentifyFailed() {
        return mIsFingerIdentifyFailed;
    }

    public synchronized void setIsFingerIdentifyFailed(boolean value) {
        mIsFingerIdentifyFailed = value;
    }

    public synchronized boolean getIsAdminLockedJustBefore() {
        return mIsAdminLockedJustBefore;
    }

    public synchronized void setIsAdminLockedJustBefore(boolean value) {
        mIsAdminLockedJustBefore = value;
    }
}
