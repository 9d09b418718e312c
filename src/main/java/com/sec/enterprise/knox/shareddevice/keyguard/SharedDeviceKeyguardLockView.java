/*
 * Supplies the lock variant of the shared-device security view, which sets up its own helpers once
 * inflation finishes: a SharedDeviceHandler, the persona and enterprise-policy services, and a
 * LockPatternUtils bound to the current process's user when the superclass has not already set
 * one.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.Log;

import firmware.widget.LockPatternUtils;

public class SharedDeviceKeyguardLockView extends SharedDeviceKeyguardSecurityView {
    static private final String TAG = "SharedDeviceKeyguardLockView";
    private PersonaManager mPm = null;
    private EnterpriseDeviceManager edm = null;
    private Context mContext;
    private SharedDeviceHandler mSharedDevice;

    public SharedDeviceKeyguardLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedDeviceKeyguardLockView(Context context) {
        this(context, null);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = this.getContext();
        // Guarded so that a second inflation reuses the existing handler.
        if (mSharedDevice == null) {
            mSharedDevice = new SharedDeviceHandler(mContext);
        }
        Log.d(TAG, "lock inflated");
        mPm = (PersonaManager) mContext.getSystemService("persona");
        // mLockPatternUtils is inherited; it is only created here while still null, and is then
        // pointed at this process's user.
        if (mLockPatternUtils == null) {
            mLockPatternUtils = new LockPatternUtils(mContext);
            mLockPatternUtils.setCurrentUser(UserHandle.myUserId());
        }
        edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
    }

    @Override
    void notifyScreenOn() {
        super.notifyScreenOn();
    }

}
