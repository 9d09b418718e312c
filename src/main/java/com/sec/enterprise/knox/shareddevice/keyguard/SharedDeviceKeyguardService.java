/*
 * Runs the shared-device lock screen as a service driven by start intents. Each intent carries an
 * event flag that onStartCommand dispatches to a lazily created SharedDeviceKeyguardViewHost,
 * which stays in mViewHost across starts. The flags cover locking, finishing, screen on and off,
 * idle-timeout logout, finishing the persona keyguard and fingerprint registration. On the boot
 * flag it dismisses the system keyguard: it binds to SystemUI's KeyguardService and dismisses it
 * in the connection callback, polling the owner's "isKeyguardLaunched" setting every 100 ms until
 * that setting reads 1. The process is marked important in onCreate and unmarked in onDestroy, and
 * START_STICKY lets a system restart with a null intent rebuild and show the lock.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.policy.IKeyguardService;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;

public class SharedDeviceKeyguardService extends Service {
    /**
     * Created on demand by several flags and by the null-intent restart, reused by later starts,
     * and dropped in onDestroy.
     */
    protected SharedDeviceKeyguardViewHost mViewHost = null;
    private PersonaManager mPm;
    /**
     * Becomes true at most once, when ADB is seen on at a start on a non-eng build. Locking then
     * turns ADB off, and flag 128 turns it back on. Nothing in this class sets it back to false.
     */
    private boolean mIsAdbEnabled = false;
    /**
     * Set only together with mIsAdbEnabled, so the ADB check runs on every start until ADB is
     * first seen on. After that, the ADB-off written by a lock cannot clear the recorded state.
     */
    private boolean mOnStarted = false;
    /**
     * The same token is passed when marking the process important and when clearing that mark.
     */
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();
    private Context mContext = null;
    /**
     * Delay in milliseconds between polls of "isKeyguardLaunched".
     */
    private final int INTERVAL_FORCLOSEKEYGUARD = 100;
    private IKeyguardService mKeyguardService;
    private Handler mhandlerCloseKeyguard = new Handler();

    @Override
    public void onCreate() {
        // Set before any start command, because the runnable, the switch branches and
        // updateStatusBar all read mContext.
        mContext = this;
        // Paired with setProcessForeground(false) in onDestroy.
        setProcessForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.d("SharedDeviceKeyguardService", " keyguard service destroyed");
        super.onDestroy();
        // Removing the pending poll stops the repost loop; without this the runnable would keep
        // firing after the service is gone.
        mhandlerCloseKeyguard.removeCallbacks(mCloseKeyguardRunnable);
        mViewHost = null;
        setProcessForeground(false);
    }

    /**
     * If no binder is registered under that name, asInterface yields null and nothing is
     * cancelled. A RemoteException is only printed.
     */
    private void stopProgressDialog(){
        // Cancel any progress dialog shown by the shared device policy service.
        IEnterpriseSharedDevicePolicy mService = IEnterpriseSharedDevicePolicy.Stub.asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
        if(mService != null){
            try{
                mService.cancelProgressDialog();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds as the owner user with BIND_AUTO_CREATE. The dismissal itself happens later in
     * mKeyguardConnection.onServiceConnected. Any exception from the bind is logged and nothing
     * further is done.
     */
    public void bindToDeviceKeyguard() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.systemui", "com.android.systemui.keyguard.KeyguardService");
            this.getApplicationContext().bindServiceAsUser(intent, mKeyguardConnection,
                    Context.BIND_AUTO_CREATE, UserHandle.OWNER);
        } catch (Exception e) {
            Log.e("SharedDeviceKeyguardService", e.toString());
        }
    }
    /*
     * Dismisses the normal keyguard once it has launched, polling until then.
    */
    private Runnable mCloseKeyguardRunnable = new Runnable () {
        @Override
        public void run() {
            // Reads the owner's setting with a default of 0, so a missing value counts as not
            // launched; only exactly 1 counts as launched.
            int isKeyguardShown = Settings.System.getIntForUser(mContext.getContentResolver(),
                            "isKeyguardLaunched", 0, UserHandle.USER_OWNER);
            if(isKeyguardShown == 1){
                Log.d("SharedDeviceKeyguardService", "Timer keyguard already launched so close it");
                bindToDeviceKeyguard();
            } else {
                Log.d("SharedDeviceKeyguardService", "Timer keyguard not launched so wait for some time");
                // Reposts itself, so it checks every 100 ms until the setting reads 1. The loop
                // ends only on that success or when onDestroy removes the callback.
                mhandlerCloseKeyguard.postDelayed(mCloseKeyguardRunnable,INTERVAL_FORCLOSEKEYGUARD);
            }
        }
    } ;
    /**
     * service connection object to bind Normal Keyguard.
     */
    private final ServiceConnection mKeyguardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("SharedDeviceKeyguardService", "Bound to Normal Keyguard!");
            mKeyguardService = IKeyguardService.Stub.asInterface(service);
            if(mKeyguardService!=null) {
                Log.d("SharedDeviceKeyguardService", "Normal Keyguard Service dismissed!");
                try {
                    // Asks the bound system keyguard to dismiss, passing null for both arguments.
                    // A failure is logged, and the unbind below still runs.
                    mKeyguardService.dismiss(null, null);
                }catch (Exception e){
                    Log.e("SharedDeviceKeyguardService", e.toString());
                }
                // Released once dismissed, so that the next bind connects and dismisses again.
                getApplicationContext().unbindService(this);
            } else
                Log.d("SharedDeviceKeyguardService", "Normal Keyguard Service not found!");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("SharedDeviceKeyguardService", "Unbound from Normal Keyguard!");
            // Clears the interface so a dead binder is not kept.
            mKeyguardService = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

         // A fresh handler is built on each start. State shared between starts lives in
         // SharedDeviceHandler's static fields, such as SHARED_DEVICE_PENDING_LOGOUT.
         SharedDeviceHandler mSharedDevice = new SharedDeviceHandler(this);
         Log.d("SharedDeviceKeyguardService", "Shared devices" + mSharedDevice.isSharedDeviceEnabled());
         // This check comes before any intent processing, so no flag is handled while shared
         // device mode is off. START_NOT_STICKY keeps the system from restarting the service
         // afterwards.
         if(mSharedDevice != null && mSharedDevice.isSharedDeviceEnabled()== false) {
             // Shared device mode is disabled: stop this service.
             stopForeground(true);
             stopSelf();
             return START_NOT_STICKY;
         }

        if (intent != null){
            boolean mSharedDeviceBootFlag = intent.getBooleanExtra(SharedDeviceHandler.SHARED_DEVICE_BOOTED, false);
            if(mSharedDeviceBootFlag) {
                //Flag denotes that the shared device has just booted
                SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE = true;
                // This is the same test the runnable makes: dismiss at once if the system keyguard
                // is up, otherwise start the 100 ms poll.
                int isKeyguardShown = Settings.System.getIntForUser(getContentResolver(),
                        "isKeyguardLaunched", 0, UserHandle.USER_OWNER);
                if (isKeyguardShown == 1) {
                    Log.d("SharedDeviceKeyguardService", "keyguard already launched so close it");
                    bindToDeviceKeyguard();
                } else {
                    Log.d("SharedDeviceKeyguardService", "keyguard not launched so wait for some time");
                    mhandlerCloseKeyguard.postDelayed(mCloseKeyguardRunnable, INTERVAL_FORCLOSEKEYGUARD);
                }
            }
       }

        // Runs on every start that passes the enabled check, including the null-intent restart.
        stopProgressDialog();

        // Fetched once and reused; the null-intent branch below also needs it.
        if (mPm == null) {
            mPm = (PersonaManager) getSystemService("persona");
        }

        if (intent != null) {
            // Engineering builds never record ADB state, so their ADB setting is left alone.
            if (!mOnStarted && !"eng".equals(Build.TYPE)
                    && Settings.Secure.getInt(getContentResolver(),
                            Settings.Secure.ADB_ENABLED, 0) != 0) {
                mIsAdbEnabled = true;
                mOnStarted = true;
                Log.d("SharedDeviceKeyguardService", "it is not ENG binary and ADB Enabled");
            }
            // A missing flag gives -1, which falls to the default case and is logged in hex as
            // "ffffffff". Likewise 96 logs as "60" and 144 as "90".
            int flag = intent.getIntExtra("SharedDeviceKeyguardEventFlag", -1);
            Log.d("SharedDeviceKeyguardService", "onStartCommand with flag " + Integer.toHexString(flag));
            // Both extras default to 0, so only an explicit 1 selects the screen-on or screen-off
            // branch of flag 16.
            int isScreenOn = intent.getIntExtra("isScreenOn", 0);
            int isScreenOff = intent.getIntExtra("isScreenOff", 0);

            switch (flag) {

                // lock the screen
                case 1:
                    if (mViewHost == null) {
                        mViewHost = new SharedDeviceKeyguardViewHost(this);
                    }

                    // The view host is reset from the intent before the persona manager is told
                    // the keyguard is showing.
                    mViewHost.reset(intent);
                    Settings.System.putIntForUser(mContext.getContentResolver(),
                            "isEmergencyCall", 0, UserHandle.USER_OWNER);
                    mPm.notifyKeyguardShow(UserHandle.myUserId(), true);
                    if (mIsAdbEnabled) {
                        Settings.Secure.putInt(
                            getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
                    }

                    // This only ever sets the field to true; nothing in this class clears it.
                    if(intent.getBooleanExtra("isMoveToKnox", false)) {
                        Log.d("SharedDeviceKeyguardService","move to knox case");
                        mViewHost.mIsMoveToKnox = true;
                    }
                    break;

                // finish LockActivity
                case 2:
                    // If no host exists yet, this flag does nothing.
                    if (mViewHost != null) {
                        // With multifactor auth enforced, the keyguard is reset instead of finished.
                        if (mViewHost.mIsMultifactorAuthEnforced == true) {
                            mViewHost.reset(intent);
                        } else {
                            // While the status dialog is showing, the lock screen is left up so
                            // the signout can finish.
                            if (mViewHost.mSharedDevice.mStatusDialog != null &&
                                    mViewHost.mSharedDevice.mStatusDialog.isShowing()) {
                                Log.d("SharedDeviceKeyguardService", "Signout in progress");
                            } else {
                                mViewHost.setStateUpdateNeeded(false);
                                mViewHost.finishLockScreen();
                            }
                        }
                    }
                    break;
                // Please note 16 in %x format is 10
                case 16:
                    // If both extras are 1, the screen-on branch wins. If neither is 1, the third
                    // branch rebuilds and shows the lock.
                    if(isScreenOn == 1){
                        if (mViewHost != null) {
                            SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(false);
                            mViewHost.sendScreenOn();
                            Log.d("SharedDeviceKeyguardService", " screen is on");
                        }
                    }else if(isScreenOff == 1){
                        if (mViewHost != null) {
                            // If the persona manager reports no keyguard showing, the lock is
                            // reset and reported shown. If it is showing, a reset happens only for
                            // that exact quality and lock type pair. In every case, screen-off is
                            // then sent.
                            if(!mPm.getKeyguardShowState(UserHandle.myUserId())) {
                                // send simple keyguard
                                SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(true);
                                mViewHost.reset(intent);
                                mPm.notifyKeyguardShow(UserHandle.myUserId(), true);
                            }
                            else if(mViewHost.mActiveQuality == 397312 &&
                                    mViewHost.mCurrentLockType == 1){
                                SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(true);
                                mViewHost.reset(intent);
                            }
                            mViewHost.sendScreenOff();
                            Log.d("SharedDeviceKeyguardService", " screen is off");
                        }
                    }else{
                        // The break leaves the whole switch, so a disabled device gets no host and
                        // skips the work below.
                        if (mViewHost == null) {
                            if (mSharedDevice.isSharedDeviceEnabled() == false) {
                                Log.d("SharedDeviceKeyguardService", " shared device not enabled");
                                break;
                            }
                            mViewHost = new SharedDeviceKeyguardViewHost(this);
                        }
                        if(mSharedDevice.isSharedDeviceEnabled() == true) {
                            mPm.notifyKeyguardShow(UserHandle.myUserId(), true);
                            // "LogoutProgess" defaults to -1 and is stored in the static field for
                            // other code to read. Only the value 1 runs the deletion sequence:
                            // delete user data, show progress, clear the owner's lock, then clear
                            // TIMA.
                            int mDeleteData = intent.getIntExtra("LogoutProgess", -1);
                            SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT = mDeleteData;
                            mSharedDevice.setKeyguardHostView(mViewHost);
                            if(mDeleteData == 1) {
                                // A logout is in progress: continue deleting the user data.
                                mSharedDevice.performSharedUserDataDelete();
                                mSharedDevice.showProgressDialog(mContext, false);
                                mViewHost.mLockPatternUtils.clearLock(
                                        UserHandle.USER_OWNER);
                                //to clear TIMA
                                mSharedDevice.clearTima();
                            }
                            // Whether or not a logout ran, the lock is reset and screen-on is
                            // sent.
                            SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(false);
                            mViewHost.reset(intent);
                            mViewHost.sendScreenOn();
                            Log.d("SharedDeviceKeyguardService","Keyguard state "+mPm.getKeyguardShowState(
                                    UserHandle.myUserId()));
                        }
                        Log.d("SharedDeviceKeyguardService", " keyguard service screen on receive, remove all dialogs");
                    }
                    break;

                // Please note 32 in %x format is 20
                case 32:
                    // A missing host is created only while shared device mode is on; otherwise the
                    // switch is left without sending screen-off.
                    if (mViewHost == null) {
                        if (mSharedDevice.isSharedDeviceEnabled() == false) {
                            Log.d("SharedDeviceKeyguardService", " lock type is not password");
                            break;
                        }
                        mViewHost = new SharedDeviceKeyguardViewHost(this);
                    }
                    Log.d("SharedDeviceKeyguardService", " keyguard service screen off receive, remove all dialogs");
                    mViewHost.sendScreenOff();
                    break;

                //when the idle timeout logout and clear data
                case 96:
                    Log.d("SharedDeviceKeyguardService", " keyguard service Idle timeout receive");
                    // Unlike flag 16, the host is created here without checking that shared device
                    // mode is on.
                    if (mViewHost == null) {
                        mViewHost = new SharedDeviceKeyguardViewHost(this);
                    }
                    // A reset happens only when no security view is present, because notifyFinish
                    // below dereferences mKeyguardSecurityView.
                    if (mViewHost.mKeyguardSecurityView == null) {
                        mViewHost.reset(intent);
                    }
                    // Unlike flag 16, the pending logout is set to 1 without reading the intent.
                    SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT = 1;
                    mSharedDevice.setKeyguardHostView(mViewHost);
                    mViewHost.mKeyguardSecurityView.notifyFinish();
                    mSharedDevice.performSharedUserDataDelete();
                    mSharedDevice.showProgressDialog(mContext, false);
                    mViewHost.mKeyEventHandler.removeAllViews();
                    mViewHost.mLockPatternUtils.clearLock(UserHandle.USER_OWNER);
                    // A host reset above is reset twice: once before the logout starts and once
                    // after its views are cleared.
                    mViewHost.reset(intent);
                    break;

                // finish current persona's keyguard
                case 128:
                    // Reports the keyguard hidden first. It then turns ADB back on if it was
                    // recorded as enabled, and broadcasts USER_PRESENT.
                    mPm.notifyKeyguardShow(UserHandle.myUserId(), false);
                    Log.d("SharedDeviceKeyguardService","Keyguard state Finish " + mPm.getKeyguardShowState(
                            UserHandle.myUserId()));
                    if(mIsAdbEnabled){
                        Settings.Secure.putInt(
                                getContentResolver(), Settings.Secure.ADB_ENABLED,1);
                    }
                    //Announce that the user is present once the keyguard is finished
                    Intent keyguardFin = new Intent();
                    keyguardFin.setAction(Intent.ACTION_USER_PRESENT);
                    mContext.sendBroadcast(keyguardFin);
                    break;

                // register finger print.
                case 144:
                    // Defaults to finger index 1 when the extra is missing. The index is used only
                    // by the older registration screen.
                    int fingerIndex = intent.getIntExtra("enrolledFingers", 1);
                    registerForNewFingerPrint(fingerIndex);
                    break;

                default:
                    Log.e("SharedDeviceKeyguardService","invalid keyguard flag");
                    break;
            }

            // A null host at this point is only logged; the service keeps running.
            if ( mViewHost == null ) {
                Log.d("SharedDeviceKeyguardService", "mViewHost is null");
                ActivityManager am =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if(PersonaManager.isKioskModeEnabled(this) ||
                        am.isInLockTaskMode()) {
                    //Only log here; the knox keyguard service is not stopped in kiosk or lock task mode.
                    Log.e("SharedDeviceKeyguardService","Exceptional case handling - Kiosk Mode won't stop the knox keyguard service");
                }
            }

            // Runs after every non-null intent, whatever the flag.
            updateStatusBar();
        } else {
            // A null intent comes from the system restarting this sticky service. The lock is
            // rebuilt and shown as on screen-on: the scrim is hidden, the keyguard reported shown,
            // and the host reset.
            Log.d("SharedDeviceKeyguardService", "Intent is null-restarted by system");
            if (mViewHost == null) {
                mViewHost = new SharedDeviceKeyguardViewHost(this);
            }
            mPm.hideScrim();
            mPm.notifyKeyguardShow(UserHandle.myUserId(), true);
            SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(false);
            mViewHost.reset(intent);
            mViewHost.sendScreenOn();
        }
        // START_STICKY asks the system to restart the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    private void registerForNewFingerPrint(int fingerIndex){
        Log.d("SharedDeviceKeyguardService", "registerForNewFingerPrint : Start");
        try {
            Intent mIntent = new Intent();
            int version = Build.VERSION.SDK_INT;
            // Picks a settings screen. With a touch-type sensor on an SDK above LOLLIPOP_MR1 (for
            // example SDK 23), FingerprintLockSettings opens with a previous stage and a null
            // hw_auth_token. Otherwise RegisterFingerprint opens with the finger index and
            // credential confirmation off.
            if (mViewHost.mIsTouchTypeSensor && version > Build.VERSION_CODES.LOLLIPOP_MR1) {
                byte[] mToken = null;
                mIntent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintLockSettings");
                mIntent.putExtra("previousStage", "lock_screen_pin_pattern_password");
                mIntent.putExtra("hw_auth_token", mToken);
            } else {
                mIntent.setClassName("com.android.settings", "com.android.settings.fingerprint.RegisterFingerprint");
                mIntent.putExtra("fingerIndex", fingerIndex);
                mIntent.putExtra("confirm_credentials", false);
            }

            mIntent.putExtra("isSharedDevice",true);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // NEW_TASK is needed to start an activity from the application context rather than an
            // activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(mIntent);
        }catch (Exception e){
            // Any failure, including a missing settings activity, is logged and registration is
            // skipped.
            Log.e("SharedDeviceKeyguardService", e.toString());
        }
        Log.d("SharedDeviceKeyguardService", "registerForNewFingerPrint : End");
    }


    private void updateStatusBar() {
        // Collapsing panels that are already collapsed changes nothing, so this runs
        // unconditionally whenever the manager is present.
        StatusBarManager statusBarManager = (StatusBarManager)mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        // Collapsing a collapsed panel changes nothing.
        if(statusBarManager != null){
            //Collapse an expanded status bar panel while locked
            statusBarManager.collapsePanels();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are only logged; the lock UI is not rebuilt here.
        Log.d("SharedDeviceKeyguardService", "onconfigurationChanged");
    }

    private void setProcessForeground(boolean isForeground) {
        Log.d("SharedDeviceKeyguardService", "setProcessForeground, Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // Runs only on API 18 and above; on older versions the process importance is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), isForeground, "keyguard");
                Log.i("SharedDeviceKeyguardService", "setProcessForeground, " + isForeground+ " of JB_MR2 complete ");
            } catch (RemoteException e) {
                Log.w("SharedDeviceKeyguardService", "setProcessForeground, RemoteException", e);
            }
        }
    }
}
