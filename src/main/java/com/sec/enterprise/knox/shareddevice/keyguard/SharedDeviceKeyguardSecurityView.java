package com.sec.enterprise.knox.shareddevice.keyguard;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import firmware.widget.LockPatternUtils;

public class SharedDeviceKeyguardSecurityView extends RelativeLayout {
    protected SharedDeviceKeyguardSecurityCallback mCallback = null;
    protected LockPatternUtils mLockPatternUtils = null;
    protected TextView mHeading1 = null;
    /**
     * Static, so one screen-off flag is shared by every security view in the process, whichever
     * instance set it.
     */
    protected static Boolean mRefreshUI = false;

    public SharedDeviceKeyguardSecurityView(Context context) {
        this(context, null);
    }

    public SharedDeviceKeyguardSecurityView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Sets the SharedDeviceKeyguardSecurityCallback for communicating back with
     * {@link SharedDeviceKeyguardViewHost}. More
     * commonly, the user's call into {@link SharedDeviceKeyguardSecurityCallback#dismiss}
     * when they know the lockscreen may be dismissed.
     */
    void setKeyguardCallback(SharedDeviceKeyguardSecurityCallback callback) {
        mCallback = callback;
    }

    /**
     * Set {@link LockPatternUtils} object, useful for accessing and saving
     * lock pattern settings.
     */
    void setLockPatternUtils(LockPatternUtils utils) {
        mLockPatternUtils = utils;
    }

    public TextView getHeading1(){
        return mHeading1;
    }

    /**
     * Called when the screen is turned on.
     */
    void notifyScreenOn() {
    }

    /**
     * Called when the keyguard is about to finish.
     */
    void notifyFinish() {
    }

    /**
     * Sets the particular stage of the security view.
     *
     * @param stage The stage needed to set.
     */
    void setStage(int stage) {}

    /**
     * Keeps track if screen is off or not.
     *
     * @param value If user hits the power button this parameter is true otherwise false.
     */
    public static void refreshUIOnScreenOff(Boolean value) {
        // Called by the keyguard service: false when the screen turns on, true on screen off when
        // the keyguard is re-shown.
        mRefreshUI = value;
    }

    /**
     * Listener for each window focus change.
     * Sends a broadcast when the keyguard gains focus, i.e. is shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d("SharedDeviceKeyguardSecurityView", "onWindowFocusChanged: " + hasWindowFocus);
        // Only gaining focus sends the broadcast; losing focus only logs. The broadcast goes to
        // all users and carries this process's user id as personaId.
        if(hasWindowFocus) {
            Intent bc=new Intent("com.sec.knox.keyguard.show");
            bc.putExtra("isShown", hasWindowFocus);
            bc.putExtra("personaId", UserHandle.myUserId());
            mContext.sendBroadcastAsUser(bc,UserHandle.ALL);
        }
    }
}
