/*
 * A pattern-unlock screen for the shared-device keyguard. It wires a LockPatternView grid to a
 * listener that checks each finished pattern against the current user's credential and reports
 * success or failure through the inherited callback. Touches on this outer view are shifted into
 * the grid's coordinates and forwarded. They also turn input back on, unless the one-second
 * lockout posted after a wrong pattern is still pending. Before each check, the shared-device
 * policy service is asked for its TIMA status, and a false answer locks the device instead.
 * onFinishInflate has to run first, because every other method uses the grid it looks up.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.graphics.Rect;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import firmware.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.LockPatternView.Cell;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;

import java.util.List;

public class SharedDeviceKeyguardPatternView extends SharedDeviceKeyguardSecurityView {

    private static final String TAG = "SharedDeviceKeyguardPatternView";
    /**
     * Passed to userActivity once a pattern has three or more cells. It also sets the gap (minus
     * 100 ms) between refreshes of mLastPokeTime.
     */
    private static final int USER_ACTIVITY_TIMEOUT_SETTINGS = 7000;
    /**
     * Shorter activity extension, used while a pattern has only one or two cells.
     */
    private static final int USER_ACTIVITY_TIMEOUT = 2000;

    private LockPatternView mLockPatternView;
    private Context mContext;
    private SharedDeviceHandler mSharedDevice;
    /**
     * Binder proxy looked up lazily by getSharedDeviceService and kept once it is non-null.
     */
    private IEnterpriseSharedDevicePolicy mSharedDeviceTimaService = null;
    // time of the last touch that was taken into account while entering a pattern
    private long mLastPokeTime = -USER_ACTIVITY_TIMEOUT_SETTINGS;

    /**
     * Posted for one second after a wrong pattern. When it runs it turns input back on and clears
     * the Wrong display. While it is pending, onTouchEvent leaves input off.
     */
    private Runnable mCancelPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.enableInput();
            mLockPatternView.setEnabled(true);
            mLockPatternView.clearPattern();
        }
    };
    /**
     * Scratch rect reused by every onTouchEvent call to hold the grid's offset.
     */
    private Rect mTempRect = new Rect();

    public SharedDeviceKeyguardPatternView(Context context) {
        this(context, null);
    }

    public SharedDeviceKeyguardPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        
        // The handler is created only once, so a repeated inflate keeps the existing instance.
        if (mSharedDevice == null) {
            mSharedDevice = new SharedDeviceHandler(mContext);
       }
        
        Log.d(TAG, "pattern inflated");
        mLockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
        // Turning off state saving keeps a half-drawn pattern from being restored when the view is
        // recreated.
        mLockPatternView.setSaveEnabled(false);
        mLockPatternView.setFocusable(true);
        LockPatternUtils utils = new LockPatternUtils(mContext);
        // Grid haptics follow LockPatternUtils, while the wrong-pattern vibration in resetPattern
        // follows a separate setting read by isTactileFeedbackEnabled.
        mLockPatternView.setHapticFeedbackEnabled(utils.isTactileFeedbackEnabled());
        mLockPatternView.setOnPatternListener(new UnlockPatternListener());

        mHeading1 = (TextView) findViewById(R.id.pattern_heading1);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)mContext.getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        // Stealth mode hides the drawn line when the enterprise password policy turns pattern
        // visibility off.
        mLockPatternView.setInStealthMode(!passPolicy.isScreenLockPatternVisibilityEnabled());
        // Android's grid fades a drawn pattern by default, which would replace the Wrong mode.
        mLockPatternView.setFadePattern(false);

        setFocusableInTouchMode(true);
        // Starts the grid empty.
        reset();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch on this page turns input back on, except while the grid is locked for the
        // second after a wrong pattern.
        if (getHandler() == null || !getHandler().hasCallbacks(mCancelPatternRunnable)) {
            mLockPatternView.enableInput();
            mLockPatternView.setEnabled(true);
        }
        boolean result = super.onTouchEvent(ev);
        Log.d(TAG, "Touch Event Received" + ev.getAction());
        // remember when a handled touch event last arrived while the user is entering a pattern
        final long elapsed = SystemClock.elapsedRealtime() - mLastPokeTime;
        // A handled event refreshes the time only when more than 6900 ms have passed since the
        // last refresh. For example, a refresh at 5000 ms followed by a touch at 10000 ms gives
        // 5000, which is not above 6900, so the value stays 5000. The initial value of -7000 lets
        // the first handled touch always count.
        if (result && (elapsed > (USER_ACTIVITY_TIMEOUT_SETTINGS - 100))) {
            mLastPokeTime = SystemClock.elapsedRealtime();
        }
        // A zeroed rect mapped into the grid's coordinates becomes the offset to apply. For
        // example, a grid placed at (40,120) inside this view yields (-40,-120), so a touch at
        // (100,200) reaches the grid as (60,80).
        mTempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(mLockPatternView, mTempRect);
        ev.offsetLocation(mTempRect.left, mTempRect.top);

        // The result is true if either this view's own handling or the grid consumed the event.
        if (mLockPatternView.dispatchTouchEvent(ev) == false) {
            if (result == false) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        // Undoes the shift so the caller sees the event at its original coordinates.
        ev.offsetLocation(-mTempRect.left, -mTempRect.top);
        return result;
    }

    private class UnlockPatternListener implements LockPatternView.OnPatternListener {

        public void onPatternStart() {
            // Drops a pending lockout release so it can't clear the pattern now being drawn.
            mLockPatternView.removeCallbacks(mCancelPatternRunnable);
            mCallback.showAttempts();
        }

        public void onPatternCleared() {

        }
        
        public void onPatternCellAdded(List<Cell> pattern) {
            // Patterns with 2 or less dots only extend the user activity timeout briefly.
            if (pattern.size() > 2) {
                mCallback.userActivity(USER_ACTIVITY_TIMEOUT_SETTINGS);
            } else {
                mCallback.userActivity(USER_ACTIVITY_TIMEOUT);
            }
        }

        /**
         * The TIMA check runs first. A RemoteException is only logged and the pattern check still
         * runs, and a missing service skips the check entirely. A throttled check takes the same
         * path as a wrong pattern.
         */
        public void onPatternDetected(List<Cell> pattern) {
            try {
                // Check TIMA Status for SD
                if (getSharedDeviceService() != null) {
                    try {
                        if (!mSharedDeviceTimaService.checkTIMAStatusSD(0)) {
                            mCallback.lockDevice(1);
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (mLockPatternUtils.checkPattern(pattern, SharedDeviceKeyguardViewHost.getCurrentUser()) ) {
                    Log.d(TAG, "Correct Pattern , Dismissing View");
                    mCallback.reportSuccessfulUnlockAttempt();
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    // Resets the owner user's isEmergencyCall setting to 0 before the view is
                    // dismissed.
                    Settings.System.putIntForUser(mContext.getContentResolver(), "isEmergencyCall", 0, UserHandle.USER_OWNER);
                    mCallback.dismiss(true, 4);
                } else {
                    resetPattern(pattern);
                }

            } catch (LockPatternUtils.RequestThrottledException ex) {
                Log.d(TAG, "In onPatternDetected Exception :"+ex);
                resetPattern(pattern);
            }
        }

        private void resetPattern(List<Cell> pattern) {
            // Only patterns of four or more cells count as failed attempts. A three-cell pattern
            // still shows Wrong and locks the grid, but adds no failed attempt.
            if (pattern.size() > 3) {
                mCallback.reportFailedUnlockAttempt();
            }
            mCallback.dismiss(false, 4);

            // Input is turned off before Wrong is shown, so the wrong pattern stays on screen
            // until the posted runnable clears it.
            mLockPatternView.disableInput();
            mLockPatternView.setEnabled(false);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            
            Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrates for 50 ms only when the current user's lock_screen_vibration_feedback
            // setting is nonzero.
            if(isTactileFeedbackEnabled())
              vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));

            mLockPatternView.postDelayed(mCancelPatternRunnable, 1000L);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus clears any pattern left on the grid.
        if (hasWindowFocus) {
            Log.d(TAG, "reset on Window Focus Change");
            reset();
        }
    }

    public void reset() {
        // reset lock pattern
        mLockPatternView.clearPattern();
    }

    private IEnterpriseSharedDevicePolicy getSharedDeviceService() {
        // Returns null while the service is not registered. The lookup is then retried on the next
        // call.
        if (mSharedDeviceTimaService == null)
            mSharedDeviceTimaService = IEnterpriseSharedDevicePolicy.Stub.asInterface(
                    ServiceManager.getService("enterprise_shared_device_policy"));
        return mSharedDeviceTimaService;
    }


    private boolean isTactileFeedbackEnabled() {
       // An unset value defaults to 0, which reads as off.
       return Settings.System.getIntForUser(mContext.getContentResolver(),
            "lock_screen_vibration_feedback", 0, UserHandle.USER_CURRENT) != 0;
    }

    @Override
    public void notifyScreenOn() {
        Log.d(TAG, "notifyScreenOn in patternView");
        // Only setEnabled is called here. Input turned off by a wrong pattern comes back through
        // the posted runnable or a touch.
        mLockPatternView.setEnabled(true);
        if (mHeading1 != null) {
            mHeading1.setText(R.string.draw_pattern);
        }
    }

    @Override
    void notifyFinish() {
        // Disables the grid before the superclass finishes.
        mLockPatternView.setEnabled(false);
        super.notifyFinish();
    }
}
