/*
 * Serves as the root layout of the shared-device lock screen, seeing back-key presses and touches
 * before its children do. A back press does one of two things. When the host's active quality is
 * 397312, it finishes and resets the host's security view. Otherwise it asks the host to leave its
 * container. Every touch wakes the screen, and it reports user activity to the power manager at
 * most once per second.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SharedDeviceKeyguardEventHandler extends RelativeLayout {
    private final SharedDeviceKeyguardViewHost mViewHost;
    private PowerManager mPowerManager = null;
    /**
     * Set on a touch and cleared one second later by mUnblockWakeupHandler, so userActivity is
     * called at most once a second however many touches arrive.
     */
    private boolean mIsWakeupBlocked = false;

    /**
     * Created with the thread that builds this view, so the flag is cleared on that thread's
     * looper; the message contents are ignored.
     */
    private Handler mUnblockWakeupHandler = new Handler() {
        public void handleMessage(Message msg) {
            mIsWakeupBlocked = false;
        }
    };

    public SharedDeviceKeyguardEventHandler(Context context, SharedDeviceKeyguardViewHost viewHost) {
        super(context);
        mViewHost = viewHost;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            Log.i("SharedDeviceKeyguardEventHandler", " dispatch " + event);
            if (this.mViewHost != null) {
                // For quality 397312 the press resets the host and returns false without calling
                // super, so the children never see it; for any other quality the host leaves its
                // container and the event is still passed on.
                if (this.mViewHost.mActiveQuality == 397312) {
                    SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE = true;
                    this.mViewHost.mKeyguardSecurityView.notifyFinish();
                    SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(false);
                    this.mViewHost.reset(null);
                    return false;
                } else {
                    this.mViewHost.outOfContainer();
                }
            } else {
                Log.d("SharedDeviceKeyguardEventHandler", "backKey but mViewHost is null");
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Looked up on the first touch and cached for later ones.
        if (mPowerManager == null) {
            mPowerManager = (PowerManager) mContext.getSystemService("power");
        }
        if (!mIsWakeupBlocked) {
            mIsWakeupBlocked = true;
            mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
            mUnblockWakeupHandler.sendEmptyMessageDelayed(0, 1000);
        }
        // Briefly take a wake lock that turns the screen on
        PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "show_shareddevicekeyguard");
        // Acquired and released at once on every touch, unlike the throttled userActivity call, so
        // nothing keeps holding the lock afterward.
        wl.acquire();
        wl.release();
        return super.dispatchTouchEvent(event);
    }
}
