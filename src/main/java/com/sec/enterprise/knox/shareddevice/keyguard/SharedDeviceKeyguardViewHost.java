/*
 * Shows and runs a full-screen lock window for the current persona user on a shared device, and
 * opens the system settings choosers when a password must be set or changed. The constructor adds
 * a key-event root view to the WindowManager, and reset() fills it: it reads the stored lock
 * quality and policy, picks a root layout and then an inner security view through getViewId(), and
 * wires that view with initKeyguardView(). The security view reports back through mKsCallback,
 * where failures go to checkAttempts() and successes go to notifyUnlock(), which fires the persona
 * unlock event and removes the window in finishLockScreen(). Several settings live in static
 * fields here and in SharedDeviceHandler, so they outlast a rebuild and are shared by all
 * instances. reset() must inflate mMainLayout before getViewId() and initKeyguardView() run,
 * because both look up child views in it.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.sso.GenericSSO;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import firmware.widget.LockPatternUtils;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Holds the lock screen state for one persona user between rebuilds. Flags that reset() clears
 * apply to one pass; mIsSecondFactor, mResetPersona, mOnMultifactorAuthEnforced and mIsB2C are not
 * cleared there and carry over to the next rebuild.
 */
public class SharedDeviceKeyguardViewHost {
	private final ContentResolver cr;
	private String mUnlockSoundPath = null;

	protected SharedDeviceHandler mSharedDevice;

	private static final String TAG = "SharedDeviceKeyguardViewHost";

	protected static boolean sRotate=false;

	/**
	 * These four are static, so they are shared by every instance and by the security views.
	 * verifyRecoveryPin() reads sEntry, and finishLockScreen() empties sPassword and sCursor.
	 */
	protected static EditText sEntry;
	protected static Boolean sIsSwitchOn;
	protected static String sPassword;
	protected static int sCursor=0;

	/**
	 * Set by getViewId(): 1 for password, 2 for PIN, 3 for the fingerprint layout, 4 for pattern
	 * and 9 for enterprise identity. checkAttempts() only shows the mIsB2C warning dialog when
	 * this is 1.
	 */
	protected int mCurrentLockType;

	/**
	 * True while a hardware keyboard is exposed. reset() then picks the keypad layouts, and
	 * getViewId() picks the keypad variant of each security view.
	 */
	protected static boolean mCoveredKeypad=false;
	/**
	 * Cache for hasFingerprintFeature(). It is filled on the first call and shared by all
	 * instances.
	 */
	private static boolean mFeatureChecked = false;
	private static boolean mFeatureEnabled = false;

	/**
	 * Failure limit worked out by setPasswordPolicy() from the wipe and disable limits.
	 * checkAttempts() and showAttempts() compare mTotalAttempts against it.
	 */
	protected int mMaxAttempts;
	protected int mActiveQuality;
	/**
	 * Password rules filled by setPasswordPolicy(). callChooseLockPassword() passes them to the
	 * password chooser when the quality is COMPLEX.
	 */
	protected static int mPasswordMaxLength;
	protected static int mPinMinLength;
	protected static int mPasswordMinNonLetter;
	protected static int mPasswordMinNumeric;
	protected static int mPasswordMinLetters;
	protected static int mPasswordMinUpperCase;
	protected static int mPasswordMinLowerCase;
	protected static int mPasswordMinSymbols;
	protected static int mPasswordMinLength;

	/**
	 * Set through the setOldPassword callback and sent to the password chooser as its old
	 * password. finishLockScreen() drops the reference.
	 */
	private static String mOldPassword = null;

	protected final WindowManager mWm;
	private TelephonyManager mTelMgr;
	/**
	 * Static user id taken from the process in the constructor and returned by getCurrentUser().
	 */
	private static int mCurrentUser = 0;
	private FingerprintManager mFPM;
	/**
	 * Set by setPasswordPolicy() to 1000, 1001 or 1002. checkAttempts() uses 1000 to choose the
	 * erase wording in its warnings.
	 */
	private int mLockPolicy;
	private int mMaximumFailedPasswordsForDisable;
	private int mMaximumFailedPasswordsForWipe;
	/**
	 * Binder proxy cached by getSharedDeviceService(). It stays null while the service is not
	 * registered.
	 */
	private IEnterpriseSharedDevicePolicy mSharedDeviceTimaService;
	/**
	 * Records which chooser callChooseLockPassword() or the dismiss callback started last: 101,
	 * 102, 105 or 106.
	 */
	private int mRequestCode;
	private View mViewCheck;
	private View mViewPIN;
	private TextView callLink;

	/**
	 * Sample id from the last SoundPool.load() in notifyUnlock(). The load listener only plays a
	 * sample whose id matches this one.
	 */
	private int mUnlockSoundId;
	private float mLockSoundVolume;
	private int mMasterStreamType = AudioManager.STREAM_SYSTEM;
	private int mLockSoundStreamId;
	private SoundPool mLockSounds;
	private AudioManager mAudioManager;

	/**
	 * Both are read from the extras of the intent passed to reset(). A call to reset(null) clears
	 * them. notifyUnlock() sends mLaunchIntent after unlocking in the reset-password branch and
	 * the plain unlock branch.
	 */
	private PendingIntent mLaunchIntent;
	private Intent mNotiInfoIntent;
	/**
	 * True from the moment any of this class's dialogs is shown until its dismiss listener runs.
	 * The security view reads it through getDialogShown().
	 */
	protected boolean mDialogShown = false;
	/**
	 * Built once in the constructor. fingerShowDialog() rewrites its title, message and dismiss
	 * listener each time it is shown.
	 */
	private AlertDialog mDialog;
	private int mDialogTheme;
	protected boolean mIsFingerAsSupplement = false;

	/**
	 * Static, so the toggle found in the current layout stays reachable from the click handler
	 * after a rebuild. finishLockScreen() nulls it.
	 */
	protected static TextView mToggleButton;

	protected boolean mIsFingerPlus = false;
	protected boolean mIsPasswordChangeRequested = false;
	protected boolean mIsPasswordChangeRequestPerformed = false;
	protected boolean mIsPasswordChangeRequestPostponed = false;

	/**
	 * Set once the first factor succeeds in finger-plus mode, so the next getViewId() skips the
	 * fingerprint branch. reset() leaves it alone and only finishLockScreen() clears it.
	 */
	protected boolean mIsSecondFactor = false;
	protected boolean mIsMultifactorAuthEnforced = false;
	protected boolean mIsB2C = false;

	protected boolean mIsMoveToKnox = false;
	protected boolean mOnPasswordChangeTimeout = false;
	protected boolean mResetPassword = false;
	protected boolean mResetPattern = false;
	private TextView mShareddeviceSignOut;
	protected boolean mPatternSuccessfull = false;

	protected boolean mShowFingerView = false;

	/**
	 * Failed attempts as counted by DevicePolicyManager. It is reread after each reported failure
	 * and in setPasswordPolicy().
	 */
	protected int mTotalAttempts = 0;

	protected DevicePolicyManager mDpm = null;
	/**
	 * Root view added to the WindowManager. finishLockScreen() removes it and sets it to null, and
	 * getView() adds a new one on its next call.
	 */
	protected RelativeLayout mKeyEventHandler;
	/**
	 * Layout inflated by reset() on each rebuild. The security view from getViewId() goes inside
	 * it, and it is then added to mKeyEventHandler.
	 */
	protected RelativeLayout mMainLayout;
	protected SharedDeviceKeyguardSecurityView mKeyguardSecurityView = null;
	protected LockPatternUtils mLockPatternUtils = null;
	protected PersonaManager mPm = null;
	protected TextView mHeading1 = null;
	private Context mContext = null;
	private PowerManager mPowerManager = null;
	private ImageView mKnoxLogo = null;
	private ImageView mKnoxTitle = null;
	private TextView mKeyguardUser = null;
	private PersonaInfo personaInfo = null;
	private RelativeLayout mKeyguardLayout = null;
	/**
	 * Set when multifactor enforcement finds a finger already enrolled. After that,
	 * callChooseLockPassword() and reset() stop treating quality 397312 as a fingerprint case.
	 * reset() does not clear it.
	 */
	private boolean mOnMultifactorAuthEnforced = false;

	private boolean mIsKioskModeEnabled = false;
	/**
	 * Latched from the resetPersona extra in reset(). Once true, reset() stops reading the extra,
	 * and only finishLockScreen() clears it again.
	 */
	private boolean mResetPersona = false;

	protected boolean mIsEnterpriseIDLegitimatePostpone = false;
	private AlertDialog mAttemptsDialog = null;
	/**
	 * Controls whether finishLockScreen() starts SharedDeviceKeyguardService with flag 0x80.
	 * notifyUnlock() and outOfContainer() set it true first, and setStateUpdateNeeded() lets other
	 * code change it.
	 */
	private boolean isUpdateNeeded=true;
	/**
	 * Action from the lockDevice callback, or -1. While it is 1, getViewId() shows only the lock
	 * view.
	 */
	private int mLockDevice=-1;
	protected boolean mIsTouchTypeSensor=true;
	/**
	 * When true, getLayoutParams() asks for a fullscreen window, and outOfContainer() rebuilds the
	 * screen instead of closing it.
	 */
	boolean resetmode =false;

	/**
	 * Sets and cancels a single timeout broadcast. Both methods build the same action with request
	 * code 1, so the PendingIntent used by the cancel matches the one that was set.
	 */
	protected static class AlarmManagerUtils{
		private static String CLASS_NAME = AlarmManagerUtils.class.getName();

		/*
		 * This alarm handled blocking idle screen after 2Hrs
		 *
		 */
		public static void setAlarmForTimeOut(Context context) {

			Log.d(TAG, "setAlarmForTimeOut ENTERED");
			long elapsedNow = SystemClock.elapsedRealtime();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.sec.enterprise.knox.shareddevice.keyguard.IDLETIMEOUT");

			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action and request
			// code. Setting the alarm again on each screen-off moves the deadline instead of
			// adding a second alarm.
			PendingIntent alarmReceiverIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The deadline is measured on elapsedRealtime, which keeps counting while the device
			// sleeps. The AllowWhileIdle variant lets the alarm fire during idle modes.
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, ( elapsedNow + 7200000), alarmReceiverIntent);
		}

		/*
		 * This alarm cancel the blocking after 2Hrs
		 *
		 */
		public static void cancelAlarmForTimeout(Context context) {
			Log.d(TAG, "cancelAlarmForTimeout ENTERED");
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.sec.enterprise.knox.shareddevice.keyguard.IDLETIMEOUT");

			// Builds an intent equal to the one used when setting the alarm, so
			// AlarmManager.cancel() finds and removes it.
			PendingIntent alarmReceiverIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(alarmReceiverIntent);
		}
	}

	/**
	 * Returns the static user id recorded by the most recently constructed instance.
	 */
	protected static int getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * Creates every helper first and adds the key-event root window last. Nothing is visible until
	 * reset() inflates a layout into that window.
	 */
	SharedDeviceKeyguardViewHost(Context context) {
		mContext = context;
		mLockSounds = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		// Samples load in the background, so the unlock sound plays once its sample has loaded.
		mLockSounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (status == 0 && sampleId == mUnlockSoundId) playSound(sampleId);
			}
		});
		mSharedDevice= new SharedDeviceHandler(mContext);
		// A few lines down, the dB value from the resource is turned into a linear gain as
		// 10^(dB/20). For example, -6 dB gives about 0.50, which playSound() uses for both
		// channels.
		Log.d(TAG, "Shared devices"+mSharedDevice.isSharedDeviceEnabled());
		// Lock sound volume resource is in dB
		mLockSoundVolume = (float)Math.pow(10, (float)context.getResources().getInteger(17694725) / 20);

		cr = mContext.getContentResolver();
		mUnlockSoundPath = Settings.Global.getString(cr, Settings.Global.UNLOCK_SOUND);

		mWm = (WindowManager) mContext.getSystemService("window");
		mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		mLockPatternUtils = new LockPatternUtils(mContext);
		// LockPatternUtils is bound to this process's user, and every quality lookup in this class
		// passes the same user id.
		mLockPatternUtils.setCurrentUser(UserHandle.myUserId());
		mCurrentUser = UserHandle.myUserId();
		mPm = (PersonaManager)mContext.getSystemService("persona");
		mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (hasFingerprintFeature(mContext)) {
			// Fingerprint manager lookup. The feature check passes on every call, so this branch
			// always runs.
			mFPM = FingerprintManager.getInstance(mContext, 2);
		} else {
			Log.d(TAG, "No fingerprint available");
		}

		mDialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		// A single prebuilt dialog with one OK button and no action on it. The fingerprint
		// warnings reuse it.
		mDialog = new AlertDialog.Builder(mContext, mDialogTheme)
		.setNeutralButton(R.string.ok, null)
		.create();

	     if (mPm != null) {
	        String state = mPm.getStateManager(UserHandle.myUserId()).getState().toString();
	        Log.d(TAG, "onCreate viewHost userId : " + UserHandle.myUserId() + " state: " + state);
	        if(mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
	            Log.d("TAG", "PersonaInfo.STATE_ACTIVE in constructor");
	        }

	        // A null personaInfo makes initKeyguardView() return early unless the shared device
	        // mode is on.
	        personaInfo =  mPm.getPersonaInfo(UserHandle.myUserId());
	        if (personaInfo == null) {
	            Log.d(TAG, "personaInfo is null - This log should not be shown");
	        }

	        if(Integer.parseInt("10")>= 2) {
	            mIsFingerAsSupplement = mPm.getIsFingerAsSupplement();
	            Log.d(TAG, "mIsFingerAsSupplement in create : " + mIsFingerAsSupplement);
	          // A stored quality of 397312 turns on the fingerprint view from the start.
	          if(mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) == 397312){
	            mShowFingerView = true;
	            Log.d(TAG, "mShowFingerView:"+mShowFingerView);
	        }
	        }
	     }

		// The window is added under the same monitor that getView() and finishLockScreen() use, so
		// adding and removing the root view cannot interleave.
		synchronized (this) {
			mKeyEventHandler = new SharedDeviceKeyguardEventHandler(context, this);
			mWm.addView(mKeyEventHandler, getLayoutParams(true, false, null, false));
		}
	}

	/**
	 * Returns the root window view and adds it again if finishLockScreen() removed it. Any later
	 * reset() therefore brings the window back.
	 */
	private synchronized RelativeLayout getView() {
		if (mKeyEventHandler == null) {
			mKeyEventHandler = new SharedDeviceKeyguardEventHandler(mContext, this);
			mWm.addView(mKeyEventHandler, getLayoutParams(true, false, null, false));
		}
		return mKeyEventHandler;
	}

	/**
	 * Rebuilds the whole lock UI from the current policy and persona state. Sign-out, the toggle,
	 * lockDevice, a first-factor success and some fingerprint limits all call it. It clears the
	 * per-pass flags, reads the intent extras, picks a root layout, then either opens a chooser or
	 * inflates the security view picked by getViewId(). If no layout fits, it hands off to
	 * outOfContainer().
	 */
	protected void reset(Intent i){
		Log.d(TAG, "onReset");
		mIsFingerPlus = false;
		mIsPasswordChangeRequested = false;
		mIsPasswordChangeRequestPerformed = false;
		mIsPasswordChangeRequestPostponed = false;
		mIsMultifactorAuthEnforced = false;
		mOnPasswordChangeTimeout = false;
		mResetPassword = false;
		mResetPattern = false;
		mTotalAttempts = 0;
		mActiveQuality = 0;
		// The intents are cleared before the extras are read, so reset(null) discards any launch
		// intent from an earlier call.
		mLaunchIntent = null;
		mNotiInfoIntent = null;
		Configuration conf = mContext.getResources().getConfiguration();
		// HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed. The keypad layouts are then
		// used and the fingerprint view is turned off.
		if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			mCoveredKeypad = true;
			mShowFingerView = false;
		} else {
			mCoveredKeypad = false;
		}

		// Sensor type 2 selects activity_main. Any other type selects the touchtype layout.
		mIsTouchTypeSensor= (FingerprintManager.getSensorType() == 2);

		if(i != null) {
			Bundle b = i.getExtras();
			if(b != null) {
				mLaunchIntent = b.getParcelable("pendingIntent");
				mNotiInfoIntent = b.getParcelable("intent");
			}
			// Once mResetPersona is true, later intents are not checked, so it stays true until
			// finishLockScreen().
			if(!mResetPersona) {
				Bundle extras = i.getExtras();
				if (extras != null) {
					mResetPersona = extras.getBoolean("resetPersona",false);
				}
			}
		}

		// Phones are held in portrait. Tablets follow the user's rotation.
		if(!GeneralUtil.isTablet()) {
			mWm.updateViewLayout(getView(), getLayoutParams(false, false, null, false));
		} else {
			mWm.updateViewLayout(getView(), getLayoutParams(true, false, null, false));
		}

		// Above LOLLIPOP_MR1, a fingerprint lockscreen counts as quality 397312 whatever quality
		// is stored.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			if (mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId()))
				mActiveQuality = 397312;
			else
				mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
		}
		else
			mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());


		// Root layout choice: an exposed keyboard with a pattern lock uses the pattern keypad
		// layout, an exposed keyboard with any other lock uses the keypad layout, and otherwise
		// the layout follows the sensor type. Only that last branch looks up and wires the
		// sign-out link.
		if(mCoveredKeypad && (mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)) {
			mMainLayout = (RelativeLayout) View.inflate(mContext, R.layout.activity_main_pattern_keypad, null);
		}
		else if (mCoveredKeypad) {
			mMainLayout = (RelativeLayout) View.inflate(mContext, R.layout.activity_main_keypad, null);
		} else {
			if(mIsTouchTypeSensor) {
			    mMainLayout = (RelativeLayout) View.inflate(mContext, R.layout.activity_main, null);
			}
			else {
			    mMainLayout = (RelativeLayout) View.inflate(mContext, R.layout.activity_main_touchtype, null);
			}

			mShareddeviceSignOut = (TextView) mMainLayout.findViewById(R.id.shared_device_signout);
			if(mShareddeviceSignOut != null)
			{
			    mShareddeviceSignOut.bringToFront();
			    // Sign-out steps. The link disables itself against repeat taps, and the security
			    // view is finished before the shared user's data is deleted.
			    // SHARED_DEVICE_PENDING_LOGOUT is set before the rebuild so the dismiss callback
			    // ignores late verdicts. Then the views are torn down, the service state and user
			    // 0's lock are cleared, and the screen is rebuilt.
			    mShareddeviceSignOut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mShareddeviceSignOut.setEnabled(false);
					mSharedDevice.setKeyguardHostView(SharedDeviceKeyguardViewHost.this);
					mSharedDevice.showProgressDialog(mContext, false);
					if(mKeyguardSecurityView !=null) {
						mKeyguardSecurityView.notifyFinish();
					}
					mSharedDevice.performSharedUserDataDelete();
					SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT = 1;
					if(mKeyEventHandler!=null)
						mKeyEventHandler.removeAllViews();
					if (mViewCheck != null)
						mViewCheck.setEnabled(false);
					if (mViewPIN != null)
						mViewPIN.setEnabled(false);

					mSharedDevice.clearTima();
					//To clear all passwords from the device
					mLockPatternUtils.clearLock(0);

					// The rebuild runs after the lock is cleared, so getViewId() works from the
					// lock state as it stands after sign-out.
					reset(null);
					Log.d(TAG,"perform Shared devices signout");
				}
			    });
			}
		}

		// Must run before callChooseLockPassword() can be reached below, because it fills the
		// minimum rules that the chooser is sent.
		setPasswordPolicy();


		mIsKioskModeEnabled = mPm.isKioskModeEnabled(UserHandle.myUserId());

		String state = mPm.getStateManager(UserHandle.myUserId()).getState().toString();
		if (mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
			Log.d(TAG, "state: " + state + "??");
		}

		// With a change request, a policy that still reports one means: unlock first, then open
		// the chooser from the dismiss callback. Without a policy request, it goes straight to the
		// chooser as a reset.
		boolean isResetPwd = mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST);

		if (isResetPwd && isChangeRequested()) {
			Log.d(TAG, "set isPasswordChangeRequested");
			mIsPasswordChangeRequested = true;
		} else if (isResetPwd) {
			mResetPassword = true;
		}

		mIsFingerPlus = Settings.System.getInt(mContext.getContentResolver(), "knox_finger_print_plus", 0) == 1;
		Log.d(TAG, "QUALITY : "+ mActiveQuality + "\nSTATE : " + state + "\nisEnforced : " + mIsPasswordChangeRequested
									+ "\nresetPassword : " + mResetPassword + "\nisFingerPlus : " + mIsFingerPlus + "\nMultifactorEnforced"+mIsMultifactorAuthEnforced);

		// Reset path: no security view is inflated. The matching chooser is opened and the window
		// is hidden. A pattern quality sends it to the pattern chooser.
		if (mResetPassword) {
			Log.d(TAG, "resetPassword");
			if(mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING){
				mResetPattern=true;
			}else if(mActiveQuality == 397312 && !mOnMultifactorAuthEnforced){
				mShowFingerView = true;
			}
			callChooseLockPassword();
		} else {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			// -1 means no layout fits. For example, an unspecified quality with shared mode off,
			// no finger-plus and no enterprise identity lock reaches the switch default in
			// getViewId().
			int res = getViewId(mActiveQuality);
			if (res != -1) {
				View v = inflater.inflate(res, null, false);
				mMainLayout.addView(v, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				// The security view is wired before mMainLayout is attached and shown, so
				// callbacks and texts are in place when it appears.
				initKeyguardView(v);
				getView().addView(mMainLayout);
				getView().setVisibility(View.VISIBLE);
			} else {
				outOfContainer();
			}
		}
		Log.d(TAG, "endReset");
	}

	/**
	 * Picks the security layout in a fixed order of precedence: the lock view when mLockDevice is
	 * 1 or the service check fails, the shared-device layout when no lock is set, quality 397312,
	 * finger-plus first factor, enterprise identity, then the quality switch. It also sets
	 * mCurrentLockType, the sign-out visibility and the window layout. It reads views from
	 * mMainLayout, so that must be inflated first.
	 */
	private int getViewId(int quality) {
		Log.d(TAG, "getViewId");
		mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo);
		mToggleButton = (TextView) getMainView().findViewById(R.id.toggleButton);
		boolean rotate ;
		if(GeneralUtil.isTablet()) {
			rotate = true;
		} else {
			rotate = false;
		}
		// isKeypad true leaves out FLAG_ALT_FOCUSABLE_IM, so the soft keyboard can serve the
		// password fields.
		WindowManager.LayoutParams lp = getLayoutParams(rotate, false, null, true);
		if(getSharedDeviceService()!=null){
			try {
				// A RemoteException is handled like a failed status check, and the lock view is
				// shown.
				if(mLockDevice==1||(!mSharedDeviceTimaService.checkTIMAStatusSD(0))){
					if(mShareddeviceSignOut != null)
						mShareddeviceSignOut.setVisibility(View.GONE);
                            return R.layout.keyguard_lock_view;
                        }
                 }
                 catch (RemoteException e){ e.printStackTrace();
                        if(mShareddeviceSignOut != null) mShareddeviceSignOut.setVisibility(View.GONE);
                        return R.layout.keyguard_lock_view;
                 }
         }
		// mLockDevice goes back to -1 only when the checks above pass. While it is 1, every
		// rebuild returns at the lock view and never gets here.
		mLockDevice = -1;
		int id = -1;
		// SHARED_DEVICE_SWITCHUSER_TOGGLE is static and is only ever set true here, so once a real
		// lock quality has been seen it stays true.
		if(quality!=DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
			SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE = true;

		 // In shared mode with a lock set, the sign-out link is shown and selection goes on below.
		 // Without a lock, the shared-devices layout is returned at once.
		 if(mSharedDevice.isSharedDeviceEnabled()) {
		   if(SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE && quality!=DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED){
		  if(mShareddeviceSignOut!=null)
			   mShareddeviceSignOut.setVisibility(View.VISIBLE);
		    }else{
			    if(mShareddeviceSignOut != null)
			      mShareddeviceSignOut.setVisibility(View.GONE);

			   mWm.updateViewLayout(getView(), lp);
			   Log.d(TAG,"SharedDevices lock type : ");
			   return R.layout.keyguard_shareddevices;
		   }
		 }
		// Quality 397312: the static SHARED_DEVICE_FINGERPRINT_TOGGLE chooses between the
		// fingerprint layout (type 3) and the password layout (type 1). setToggleView() wires the
		// button that flips it.
		if (quality == 397312) {
			int fingerprintLayout = R.layout.keyguard_fingerprint_view;
			if(!hasFingerprintFeature(mContext)){
				Log.d(TAG, "No fingerprint available");
				outOfContainer();
			}

			setToggleView();

			if(SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE){
				mCurrentLockType = 3;
				id = fingerprintLayout;
			}else{
				mCurrentLockType = 1;
				boolean rotate1 ;
				if(GeneralUtil.isTablet()) {
					rotate1 = true;
				} else {
					rotate1 = false;
				}
				lp = getLayoutParams(rotate1, false, null, true);
				mWm.updateViewLayout(mKeyEventHandler, lp);
				if(mCoveredKeypad) {
					id = R.layout.keyguard_password_keypad_view;
				} else {
					id = R.layout.keyguard_password_view;
				}
			}
		} else if(mIsFingerPlus && !mIsSecondFactor) {
			if(!hasFingerprintFeature(mContext)){
				Log.d(TAG, "No fingerprint available");
				outOfContainer();
			}
			int fingerprintLayout = R.layout.keyguard_fingerprint_view;
			mShowFingerView=true;
			mCurrentLockType = 3;
			id = fingerprintLayout;
		} else if(mLockPatternUtils.isEnterpriseIdentityLockSet()) {
			mWm.updateViewLayout(getView(), lp);
			Log.d(TAG,"EnterpriseIdentityLockSet : ");
			mCurrentLockType = 9;
			id = R.layout.keyguard_enterpriseidentity_view;
		}else {

			// With an exposed keyboard, numeric qualities use the PIN keypad layout but lock type
			// 1. A wrong PIN then shows the incorrect-password text.
			switch (quality) {
			case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
				mCurrentLockType = 4;
				getView().requestFocus();
				if(mCoveredKeypad) {					
					id = R.layout.keyguard_pattern_keypad_view;
				} else {
					id = R.layout.keyguard_pattern_view;
				}
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
				mCurrentLockType = 2;
				if(mCoveredKeypad) {
					mCurrentLockType = 1;
					mWm.updateViewLayout(getView(), lp);
					id = R.layout.keyguard_pin_keypad_view;
				} else {
					id = R.layout.keyguard_pin_view;
				}
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
				mCurrentLockType = 1;
				mWm.updateViewLayout(getView(), lp);
				if(mCoveredKeypad) {
					id = R.layout.keyguard_password_keypad_view;
				} else {
					id = R.layout.keyguard_password_view;
				}
				break;
			default:
				Log.e(TAG, "invalid quality error");
				break;
			}
		}
		return id;
	}
      /**
       * Looks up the binder on each call until it is found, then keeps it. It returns null while
       * the service is not registered, and getViewId() then skips the status check.
       */
      private IEnterpriseSharedDevicePolicy getSharedDeviceService()
      {
         if(mSharedDeviceTimaService == null)
         mSharedDeviceTimaService = IEnterpriseSharedDevicePolicy.Stub.asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
         return mSharedDeviceTimaService;
    }

	/**
	 * Builds the parameters for the root window. rotation picks user or portrait orientation,
	 * isKeypad decides whether the input method may attach, and resetmode switches between
	 * fullscreen and forced non-fullscreen.
	 */
	protected WindowManager.LayoutParams getLayoutParams(boolean rotation, boolean canBeShown,
														 Bundle appOptions,boolean isKeypad) {
		final int stretch = WindowManager.LayoutParams.MATCH_PARENT;
		// FLAG_SECURE keeps the lock contents out of screenshots and non-secure displays.
		// TYPE_SYSTEM_ALERT below draws the window above application windows.
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_SECURE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		if(resetmode){
			flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}else{
			flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		}
		// For non-keypad layouts, FLAG_ALT_FOCUSABLE_IM keeps the soft keyboard away from this
		// focusable window.
		if(!isKeypad){
			flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(stretch, stretch,WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);

		// The window shrinks when the soft keyboard opens, so input fields stay visible.
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

		lp.privateFlags |= 3;
		lp.privateFlags = 8192;
		if (rotation) {
			lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		} else {
			lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		// On high-end graphics devices the window is hardware accelerated.
		if (ActivityManager.isHighEndGfx()) {
			lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			lp.privateFlags |= 2;
		}
		lp.privateFlags |= 1;
		// Touches on this window do not reset the screen-off timer. The userActivity callback
		// pokes PowerManager on its own instead.
		lp.inputFeatures |= WindowManager.LayoutParams.INPUT_FEATURE_DISABLE_USER_ACTIVITY;
		lp.setTitle("ContainerKeyguard");
		return lp;
	}

	ViewGroup getMainView() {
		return mMainLayout;
	}

	/**
	 * Ends a successful unlock. The branch depends on the flow that led here: a performed change,
	 * a postponed enterprise ID change, a postponed change, a reset password, or a plain unlock.
	 * Each branch fires USER_UNLOCK. Then the unlock sound is reloaded, the persona's finger and
	 * unlock bookkeeping is reset, and the window is removed.
	 */
	protected void notifyUnlock() {
		mPm.hideScrim();
		// A completed forced change clears both request attributes and tells the password policy
		// the request is done with setPwdChangeRequested(0).
		if (mIsPasswordChangeRequestPerformed) {
			Log.d(TAG, "enableLauncher(): enforce password clear");
			mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
			mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);

			if(mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
				mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
			}
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
			PasswordPolicy pwdPolicy = edm.getPasswordPolicy();
			if (pwdPolicy != null) {
				pwdPolicy.setPwdChangeRequested(0);
			}
		} else if (mIsEnterpriseIDLegitimatePostpone && mIsPasswordChangeRequestPostponed) {
			Log.d(TAG, " postponed Enterprise ID password change ");
			mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
			mIsEnterpriseIDLegitimatePostpone= false;
		} else if (mIsPasswordChangeRequestPostponed) {
			Log.d(TAG, "Taisa - enableLauncher(): postponed password change - unlock");
			mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
            if(mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
                mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
			}
		} else if (mResetPassword) {
			Log.d(TAG, "enableLauncher(): reset password clear");
			mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
			mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
			if (mLaunchIntent != null) {
				try {
					mLaunchIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d(TAG, "enableLauncher(): unlock");

		   // A shared device with a lock armed the idle timeout at screen-off, so unlocking
		   // cancels it here.
		   if(mActiveQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED && mSharedDevice.isSharedDeviceEnabled()){
		       Log.d(TAG, "screen turned off and shared device enabled");
		       SharedDeviceKeyguardViewHost.AlarmManagerUtils.cancelAlarmForTimeout(mContext);
		   }
		    mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
			if (mLaunchIntent != null) {
				try {
					mLaunchIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
		// The unlock sound is reloaded from the global setting on every unlock, replacing the
		// previous sample; the load listener plays it.
		mLockSounds.unload(mUnlockSoundId);
		mUnlockSoundId = mLockSounds.load(mUnlockSoundPath, 1);
		Log.d(TAG, "notifyUnlock mIsFingerAsSupplement : " + mIsFingerAsSupplement);
		// Records the unlock time and resets the fingerprint failure state and count, so the next
		// lock starts with a full set of finger tries.
		mPm.setLastKeyguardUnlockTime(UserHandle.myUserId(), SystemClock.elapsedRealtime());
		mPm.setIsUnlockedAfterTurnOn(UserHandle.myUserId(), true);
		mPm.setIsFingerTimeout(UserHandle.myUserId(), false);
		mPm.setIsFingerIdentifyFailed(false);
		mPm.setIsFingerReset(UserHandle.myUserId(), false);
		mPm.setIsAdminLockedJustBefore(UserHandle.myUserId(), false);
		mPm.setFingerCount(0);
		// Forces finishLockScreen() to notify SharedDeviceKeyguardService even if something
		// earlier cleared the flag.
		isUpdateNeeded=true;
		finishLockScreen();
	}

	/**
	 * Loads the password rules and the failure limits for this user. For COMPLEX quality the
	 * minimums are raised so they fit together. For example, symbols 0 and numeric 0 become 1 and
	 * 1, so non-letters becomes 2. Upper 1 and lower 1 make letters 2. A policy length of 3 then
	 * becomes 4.
	 */
	protected void setPasswordPolicy() {
		Log.d(TAG,"setPasswordPolicy");
		int currentUser = UserHandle.myUserId();
		if (mDpm != null) {
			int quality = mDpm.getPasswordQuality(null, currentUser);
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
			edm.getCurrentFailedPasswordAttempts();
			PasswordPolicy passPolicy = edm.getPasswordPolicy();
			BasePasswordPolicy basePolicy = edm.getBasePasswordPolicy();
			mPasswordMinLength = mDpm.getPasswordMinimumLength(null, currentUser);
			// mOnPasswordChangeTimeout set here can be cleared again by isChangeRequested(), which
			// reset() calls after this method.
			mOnPasswordChangeTimeout = passPolicy.getPasswordChangeTimeout() > 0;

			if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) || (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)) {
				mPasswordMinSymbols = mDpm.getPasswordMinimumSymbols(null, currentUser);
				mPasswordMinNumeric = mDpm.getPasswordMinimumNumeric(null, currentUser);
				mPasswordMinUpperCase = mDpm.getPasswordMinimumUpperCase(null, currentUser);
				mPasswordMinLowerCase = mDpm.getPasswordMinimumLowerCase(null, currentUser);
				mPasswordMinNonLetter = mDpm.getPasswordMinimumNonLetter(null, currentUser);
				// Every letter-based quality needs at least one letter, even when the policy asks
				// for zero.
				mPasswordMinLetters = Math.max(mDpm.getPasswordMinimumLetters(null, currentUser), 1);

				if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {

					mPasswordMinSymbols = Math.max(mPasswordMinSymbols, 1);
					mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
					if (mPasswordMinSymbols + mPasswordMinNumeric > mPasswordMinNonLetter) {
						mPasswordMinNonLetter = mPasswordMinSymbols + mPasswordMinNumeric;
					}

					if (mPasswordMinUpperCase + mPasswordMinLowerCase > mPasswordMinLetters) {
						mPasswordMinLetters = mPasswordMinUpperCase + mPasswordMinLowerCase;
					}

					if (mPasswordMinNonLetter + mPasswordMinLetters > mPasswordMinLength) {
						mPasswordMinLength = mPasswordMinNonLetter + mPasswordMinLetters;
					}
				} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
					mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
					mPasswordMinSymbols = 0;
				} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
					mPasswordMinNumeric = mPasswordMinSymbols = 0;
				}
			} else if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
				mPasswordMinNumeric = mDpm.getPasswordMinimumNumeric(null, currentUser);
				mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
				mPasswordMinSymbols = mPasswordMinUpperCase = mPasswordMinLowerCase = mPasswordMinNonLetter = mPasswordMinLetters = 0;
			} else {
				mPasswordMinSymbols = mPasswordMinNumeric = mPasswordMinUpperCase = mPasswordMinLowerCase = mPasswordMinNonLetter = mPasswordMinLetters = 0;
			}

			mPasswordMaxLength = mDpm.getPasswordMaximumLength(quality);
			mPinMinLength = mDpm.getPasswordMinimumLength(null, currentUser);
			mMaximumFailedPasswordsForDisable = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
			mMaximumFailedPasswordsForWipe = basePolicy.getMaximumFailedPasswordsForWipe(null);

			// mIsB2C is only ever set true, so a managed user stays marked for the life of this
			// object.
			if (personaInfo != null) {
				if (personaInfo.isUserManaged) {
					mIsB2C = true;
				}
			}

			// Lock policy: 1000 wipe, 1001 disable, 1002 default
			if (mMaximumFailedPasswordsForWipe <= 0 && mMaximumFailedPasswordsForDisable <= 0) {
				// With no wipe or disable limit set, the defaults apply: 10 attempts under policy
				// 1002, or 20 attempts with wipe (1000) for a user marked mIsB2C.
				if (!mIsB2C) {
					mMaxAttempts = 10;
					mLockPolicy = 1002;
				} else {
					mMaxAttempts = 20;
					mLockPolicy = 1000;
				}
			} else if (mMaximumFailedPasswordsForWipe <= 0) {
				mMaxAttempts = mMaximumFailedPasswordsForDisable;
				mLockPolicy = 1001;
			} else if (mMaximumFailedPasswordsForDisable <= 0) {
				mMaxAttempts = mMaximumFailedPasswordsForWipe;
				mLockPolicy = 1000;
			} else {
				// Ties go to wipe. Wipe 5 and disable 5 give 5 attempts under 1000. Wipe 8 and
				// disable 5 give 5 under 1001.
				if (mMaximumFailedPasswordsForWipe <= mMaximumFailedPasswordsForDisable) {
					mMaxAttempts = mMaximumFailedPasswordsForWipe;
					mLockPolicy = 1000;
				} else {
					mMaxAttempts = mMaximumFailedPasswordsForDisable;
					mLockPolicy = 1001;
				}
			}
			mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
		}
	}

	/**
	 * Shows one reused warning dialog, built on first use. A non-Activity context needs the system
	 * alert window type to show a dialog. mDialogShown stays true until the dialog is dismissed.
	 */
	protected void showDialog(String title, String msg){
		if(mAttemptsDialog == null) {
			mAttemptsDialog = new AlertDialog.Builder(mContext, mDialogTheme)
			.setNeutralButton(mContext.getString(R.string.ok), null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialogShown = false;
				}
			}).create();
		}

		mAttemptsDialog.setTitle(title);
		mAttemptsDialog.setMessage(msg);

		if (!(mContext instanceof Activity)) {
			mAttemptsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		mDialogShown = true;
		mAttemptsDialog.setCanceledOnTouchOutside(false);
		mAttemptsDialog.show();
	}

	/**
	 * Reads the policy's change request. 0 gives false, 1 gives true and keeps the change timeout,
	 * and 2 or more gives true and clears mOnPasswordChangeTimeout. A missing policy object counts
	 * as no request.
	 */
	private boolean isChangeRequested() {
		boolean pwdChange = true;

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
		PasswordPolicy passPolicy = edm.getPasswordPolicy();
		if (passPolicy != null) {
			int passPolicyValue = passPolicy.isChangeRequested();
			Log.d(TAG, "passPolicy.isChangeRequested() = " + passPolicyValue);
			if (passPolicyValue >= 2) {
				mOnPasswordChangeTimeout = false;
			}
			pwdChange = passPolicyValue >= 1;
		} else {
			pwdChange = false;
		}
		return pwdChange;
	}

	/**
	 * Reacts to the failure count after each failed attempt. In shared mode, a count under the
	 * limit does nothing, and reaching the limit wipes the shared user and logs out the same way
	 * sign-out does, without clearing the service state. Otherwise it shows warnings as the limit
	 * nears. Non-shared counts at or over the limit show nothing here.
	 */
	protected void checkAttempts() {
		mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
		if(mTotalAttempts < mMaxAttempts && mSharedDevice.isSharedDeviceEnabled()){
			Log.d(TAG,"perform Shared devices dont show knox dialog");
		}else if (mTotalAttempts >= mMaxAttempts) {
			if(mSharedDevice.isSharedDeviceEnabled()){
				mSharedDevice.setKeyguardHostView(this);
				mSharedDevice.showProgressDialog(mContext, false);
				mSharedDevice.performSharedUserDataDelete();
				mKeyguardSecurityView.notifyFinish();
				mKeyEventHandler.removeAllViews();
				//To clear all passwords from the device
				mLockPatternUtils.clearLock(0);
				SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT = 1;

				reset(null);
				Log.d(TAG,"perform Shared devices logout");
			}
		} else if (mIsB2C && (mCurrentLockType == 1) && (mMaxAttempts - mTotalAttempts < 6)) {
			String warning = "";
			AlertDialog dialog;
			if (mMaxAttempts - mTotalAttempts < 5) {
				if(mTotalAttempts == mMaxAttempts-1) {
					warning = String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mMaxAttempts);
				} else {
					warning = String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mMaxAttempts, (mMaxAttempts-mTotalAttempts));
				}
				warning = warning + "\n\n";
			}
			warning = warning + String.format(mContext.getResources().getString(R.string.incorrect_dialog_hint), mTotalAttempts);
			dialog = new AlertDialog.Builder(mContext, mDialogTheme)
			.setTitle(R.string.alert)
			.setMessage(warning)
			.setNeutralButton(mContext.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK moves the security view to stage 1. Cancel only closes the dialog.
					mKeyguardSecurityView.setStage(1);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialogShown = false;
				}
			}).create();

			if (!(mContext instanceof Activity)) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			}
			mDialogShown = true;
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			// Last try before the limit. If the fingerprint view has used its 20 finger tries, the
			// fingerprint dialog is shown and the screen is rebuilt, with the fingerprint view
			// only if the supplement is still active. Otherwise a wipe or disable warning is
			// shown, titled for finger or for password.
			if (mTotalAttempts == mMaxAttempts-1) {
				if (mShowFingerView && mPm.getFingerCount() == 20) {
					if(!mIsFingerPlus) {
						Log.d(TAG,"awkward finger DIALOG");
						String title = null;
						String message = null;
						if (mLockPolicy == 1000) {
							title = mContext.getString(R.string.finger_no_recognized);
							message = mContext.getString(R.string.finger_erase_attempt_left,20,mMaxAttempts);
						} else {
							title = mContext.getString(R.string.finger_no_recognized);
							message = mContext.getString(R.string.finger_attempt_left,20,mMaxAttempts);
						}

						fingerShowDialog(title,message);
						mPm.setIsFingerIdentifyFailed(true);
						mKeyguardSecurityView.notifyFinish();
						mMainLayout.removeAllViews();
						mShowFingerView = mPm.isFingerSupplementActivated();
						reset(null);
					}
				} else if (mLockPolicy == 1000) {
					if(mShowFingerView) {
						showDialog(mContext.getResources().getString(R.string.finger_no_recognized), String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mMaxAttempts));
					}else {
						showDialog(mContext.getResources().getString(R.string.Warning), String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mMaxAttempts));
					}
				} else {
					if(mShowFingerView) {
						showDialog(mContext.getResources().getString(R.string.finger_no_recognized),String.format(mContext.getResources().getString(R.string.incorrect_dialog_1), mMaxAttempts));
					}else {
						showDialog(mContext.getResources().getString(R.string.Warning),String.format(mContext.getResources().getString(R.string.incorrect_dialog_1), mMaxAttempts));
					}
				}
			} else if (mMaxAttempts - mTotalAttempts < 5) {
				if (mShowFingerView && mPm.getFingerCount() == 20) {

					if(!mIsFingerPlus) {
						Log.d(TAG,"awkward finger DIALOG");
						String title = null;
						String message = null;
						if (mLockPolicy == 1000) {
							title = mContext.getString(R.string.finger_no_recognized);
							message = mContext.getString(R.string.finger_erase_attempts_left,20,mMaxAttempts,(mMaxAttempts-mTotalAttempts));
						} else {
							title = mContext.getString(R.string.finger_no_recognized);
							message = mContext.getString(R.string.finger_attempts_left,20,mMaxAttempts,(mMaxAttempts-mTotalAttempts));
						}

						fingerShowDialog(title,message);
						mPm.setIsFingerIdentifyFailed(true);
						synchronized (this) {
							removeSecurityView();
						}
						mShowFingerView = mPm.isFingerSupplementActivated();
						reset(null);
					}
				} else if (mLockPolicy == 1000) {
					if(mShowFingerView) {
						showDialog(mContext.getResources().getString(R.string.finger_no_recognized), String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mMaxAttempts, (mMaxAttempts-mTotalAttempts)));
					}else {
						showDialog(mContext.getResources().getString(R.string.Warning) ,String.format(mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mMaxAttempts, (mMaxAttempts-mTotalAttempts)));
					}
				} else {
					if(mShowFingerView) {
						showDialog(mContext.getResources().getString(R.string.finger_no_recognized), String.format(mContext.getResources().getString(R.string.incorrect_dialog_2), mMaxAttempts, (mMaxAttempts-mTotalAttempts)));
					}else {
						showDialog(mContext.getResources().getString(R.string.Warning), String.format(mContext.getResources().getString(R.string.incorrect_dialog_2), mMaxAttempts, (mMaxAttempts-mTotalAttempts)));
					}
				}

			} else if (mShowFingerView){
				Log.d(TAG,"report LimitBiometricView in fail case");
			}
		}

	}

	/**
	 * Leaves the lock screen when no layout fits. In resetmode it rebuilds instead. Otherwise the
	 * window is only removed when shared mode, kiosk mode and lock task mode are all off, and in
	 * those modes the lock stays up.
	 */
	void outOfContainer() {

		if (resetmode){
			resetmode = false;
			reset(null);
		}else{
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		Log.d(TAG, "LockTaskMode mode " + activityManager.isInLockTaskMode());
		if(!mSharedDevice.isSharedDeviceEnabled() && !mIsKioskModeEnabled && !activityManager.isInLockTaskMode()){
			isUpdateNeeded= true;
			finishLockScreen();
		}
		else if (mIsKioskModeEnabled || mSharedDevice.isSharedDeviceEnabled()) {
			Log.d(TAG,"Kiosk mode enabled. Ignoring switch");
		}
		else{
			Log.d(TAG, "LockTaskMode mode enabled. Ignoring switch");
		}
	}
	}

	void setStateUpdateNeeded(boolean isUpdateNeeded)
	{
		this.isUpdateNeeded=isUpdateNeeded;
	}

	/**
	 * Removes the lock window and clears per-session state: the service notification if
	 * isUpdateNeeded, the security view, the static toggle and password fields, the second-factor
	 * flag and any open dialogs. After this, mKeyEventHandler is null and a later getView() adds a
	 * new window.
	 */
	void finishLockScreen() {
		Log.i(TAG, " finish lock screen");
		if(isUpdateNeeded){
		Intent intentService = new Intent(mContext, SharedDeviceKeyguardService.class);
		intentService.putExtra("SharedDeviceKeyguardEventFlag", 0x80);
		mContext.startService(intentService);
		}
		removeSecurityView();
		mToggleButton = null;

		mIsSecondFactor = false;
		sPassword="";
		sCursor=0;
		if(mOldPassword != null) {
			Log.d(TAG, "mOldPassword will be cleared!");
			StringBuffer key=new StringBuffer(mOldPassword.toString());
			key.delete(0,mOldPassword.length());
			mOldPassword = null;
		}

		if(mAttemptsDialog != null && mAttemptsDialog.isShowing()) {
			mDialogShown = false;
			mAttemptsDialog.dismiss();
		}
		if(mResetPersona) {
			Log.w(TAG, "Resetting container....");
			mResetPersona=false;
		} else {
			Log.w(TAG, "Not Resetting container....");
		}

		// Same monitor as the constructor and getView(), so the root view is not added and removed
		// at the same time.
		synchronized(this) {
			if (mKeyEventHandler != null) {
				mKeyEventHandler.removeView(mMainLayout);
				mWm.removeView(mKeyEventHandler);
				mKeyEventHandler = null;
			}  else {
				Log.w(TAG, "finishLockScreen called with no keyguard showing");
			}
		}

		if(mDialog != null && mDialog.isShowing()) {
			mDialogShown = false;
			mDialog.dismiss();
		}
	}

	/**
	 * Opens the settings activity that sets or changes the lock, chosen in this order: fingerprint
	 * enrollment for multifactor enforcement (105), enterprise identity (106), the pattern chooser
	 * when mResetPattern is set and the requested quality is at most SOMETHING (102), the
	 * fingerprint password for quality 397312 (101), else the password chooser (101). The lock
	 * window is hidden, not removed, once a chooser has been started.
	 */
	protected void callChooseLockPassword() {
		// NUMERIC is the fallback when there is no LockPatternUtils to ask.
		int quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;

		if (mLockPatternUtils != null) {
			quality = mLockPatternUtils.getRequestedPasswordQuality(UserHandle.myUserId());
		}

		if(mIsMultifactorAuthEnforced) {
			if(mFPM != null) {
				if(mFPM.getEnrolledFingers() == 0) {
					if(mFPM.notifyEnrollBegin()){
						Intent intent = new Intent();
						intent.setClassName("com.android.settings", "com.android.settings.fingerprint.RegisterFingerprint");
						intent.putExtra("fingerIndex",1);
						intent.putExtra("previousStage","ChooseLockGeneric");
						intent.putExtra("confirm_credentials",false);
						intent.putExtra("is_knox", true);
						intent.putExtra("skip_change_lock_type", true);
						mRequestCode  = 105;
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						try {
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						getView().setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.fingerprint_registered), Toast.LENGTH_SHORT).show();
					mIsMultifactorAuthEnforced = false;
					mOnMultifactorAuthEnforced = true;
					// The recursion ends because mIsMultifactorAuthEnforced was just cleared. The
					// set mOnMultifactorAuthEnforced also steers it past the 397312 branch.
					callChooseLockPassword();
				}
			} else {
				Log.v(TAG,"Since mFPM is null, even if MultifactorEnforced, it doesn't work well");
			}

		} else if(isEnterpriseIdentityEnforced()) {
			try {
                Intent intent = new Intent();
                intent.setAction("android.app.action.CHANGE_DEVICE_PASSWORD");
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockEnterpriseIdentity");
                mRequestCode = 106;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to start Setting activity for Enforced Enterprise ID");
            }
			getView().setVisibility(View.GONE);
		} else if (mResetPattern && quality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPattern");
				intent.putExtra("key_lock_method", "pattern");
				intent.putExtra("confirm_credentials",false);
				mRequestCode  = 102;
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mContext.startActivity(intent);
			} catch (RuntimeException e) {
				Log.e(TAG, "Failed to start Setting activity for pattern");
			}
			getView().setVisibility(View.GONE);
		} else if (mActiveQuality == 397312 && !mOnMultifactorAuthEnforced) {
			mRequestCode = 101;
			try {
				Intent intent = new Intent();
				intent.putExtra("knoxEnforcePassword", true);
				intent.putExtra("isFromKnoxFingerRegistered", true);
				intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintPassword");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mContext.startActivity(intent);
			} catch (RuntimeException e) {
				Log.e(TAG, "Failed to start Setting activity for fingerprint");
			}
			getView().setVisibility(View.GONE);
		} else {
			// The request is never set below the current lock's class. For example, an active
			// ALPHANUMERIC lock with a NUMERIC request is sent as ALPHABETIC.
			if (mActiveQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && quality < DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
				quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			}
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings","com.android.settings.ChooseLockPassword");
				intent.putExtra("lockscreen.password_type", quality);
				// The detailed minimums are only sent for COMPLEX. Other qualities carry just the
				// type.
				if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
					intent.putExtra("lockscreen.password_min_nonletter", mPasswordMinNonLetter);
					intent.putExtra("lockscreen.password_min", mPasswordMinLength);
					intent.putExtra("lockscreen.password_min_uppercase", mPasswordMinUpperCase);
					intent.putExtra("lockscreen.password_min_lowercase", mPasswordMinLowerCase);
					intent.putExtra("lockscreen.password_min_symbols", mPasswordMinSymbols);
					intent.putExtra("lockscreen.password_min_numeric", mPasswordMinNumeric);
					intent.putExtra("lockscreen.password_min_letters", mPasswordMinLetters);
				}
				intent.putExtra("confirm_credentials",false);
				// The old password from the security view is passed on so the chooser can skip
				// asking for it again.
				if(mOldPassword != null) intent.putExtra("lockscreen.password_old",mOldPassword);
				Log.d(TAG, "call ChooseLockPassword with quality: " + quality);
				mRequestCode  = 101;
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mContext.startActivity(intent);
			} catch (RuntimeException e) {
				Log.e(TAG, "Failed to start Setting activity for else cases");
			}
			getView().setVisibility(View.GONE);
		}
		mPm.hideScrim();
	}

	/**
	 * Caches the answer in static fields on the first call. As written, that call sets both flags
	 * true, so every call returns true.
	 */
	private static synchronized boolean hasFingerprintFeature(Context context) {
		if (!mFeatureChecked) {
			mFeatureEnabled = true;
			mFeatureChecked = true;
		}
		return mFeatureEnabled;
	}

	/**
	 * Wires the inflated security view into the host. It shows the logo and the emergency-call
	 * link, sets the user name, background and brand logo, then hands the view the callback and
	 * LockPatternUtils. Without personaInfo it returns at once unless shared mode is on, in which
	 * case the user info comes from this process's user.
	 */
	protected void initKeyguardView(View v) {
		if (personaInfo == null) {
			Log.e(TAG, "Uninitialized SharedDeviceKeyguardView!");
			if(!mSharedDevice.isSharedDeviceEnabled()){
			return;
			}
		}

		mKnoxLogo.setVisibility(View.VISIBLE);
		if(mShareddeviceSignOut != null)
		  mShareddeviceSignOut.bringToFront();

              callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_finger);
              // Moves the emergency link down 495 dp, but only on 640 dpi devices. See
              // adjustDisplayScaling().
              adjustDisplayScaling(R.id.emergencyCall_finger, 495);

		mViewCheck = mMainLayout.findViewById(R.id.keyguard_pattern_view);
		mViewPIN = mMainLayout.findViewById(R.id.layout1);

		Log.d(TAG, "initKeyguardView() mIsFingerAsSupplement : " + mIsFingerAsSupplement);
		// Under quality 397312, the fingerprint layout (type 3) hides the password-side link, and
		// the password layout hides the finger link. Every other quality uses the password-side
		// link.
		if (mActiveQuality == 397312) {
			setToggleView();
		}

		if(mActiveQuality == 397312)
		{
			if (mCurrentLockType == 3)
			{
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_finger);
				TextView callLink_pw = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				callLink_pw.setVisibility(View.GONE);

			}
			else
			{
				TextView callLink_finger = (TextView) mMainLayout.findViewById(R.id.emergencyCall_finger);
				callLink_finger.setVisibility(View.GONE);
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				callLink.setVisibility(View.VISIBLE);

			}
		}
		else {
			switch (mActiveQuality) {
			case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				break;
			default:
				callLink = (TextView) mMainLayout.findViewById(R.id.emergencyCall_password);
				break;
			}
		}

		if(callLink != null) {
			// The emergency link is shown only on voice-capable devices.
			if ((mTelMgr != null) && mTelMgr.isVoiceCapable()) {
				callLink.setVisibility(View.VISIBLE);
				callLink.bringToFront();
				callLink.setOnClickListener(new TextView.OnClickListener() {
					public void onClick(View v) {
						try {
							if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
								Settings.System.putIntForUser(mContext.getContentResolver(), "isEmergencyCall", 1, UserHandle.USER_OWNER);
							}
							Log.d(TAG, "EmergencyCall button is clicked.... ");
							// During a call, the link returns to the in-call screen. Otherwise it
							// opens the emergency dialer as the owner user.
							if((getTelecomManager() != null) && getTelecomManager().isInCall())
							{
								getTelecomManager().showInCallScreen(false);
							}
							else
							{
								Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								mContext.startActivityAsUser(intent, new UserHandle(UserHandle.USER_OWNER));
							}
						} catch (android.content.ActivityNotFoundException e) {
							Log.d(TAG, "ActivityNotFoundException " + e);
						}

					}
				});
			} else {
				callLink.setVisibility(View.GONE);
			}
		}

		mKeyguardUser = (TextView) mMainLayout.findViewById(R.id.knoxText);
		mKnoxTitle = (ImageView)mMainLayout.findViewById(R.id.knoxTitle);
		mKeyguardLayout = (RelativeLayout) mMainLayout.findViewById(R.id.knoxBackground);

		UserManager um = (UserManager)mContext.getSystemService(Context.USER_SERVICE);

		UserInfo info;
		if(personaInfo == null) {
			info = um.getUserInfo(UserHandle.myUserId());
		} else {
			info = um.getUserInfo(personaInfo.id);
		}

		// The fallback label applies when the user has no name. It is then replaced by the brand
		// name or hidden, depending on the brand info.
		String nameSub = "KNOX";

		if((info!=null) && (info.name != null)) {
			nameSub = info.name;
		}
		if(info!=null) {

			mKeyguardUser.setText(nameSub);
			File bgFile = new File("/data/system/enterprise/lso/lockscreen_wallpaper.jpg");
			// A non-empty lockscreen wallpaper file is used as the background. A missing or empty
			// file falls back to the bundled drawable.
			if(bgFile.exists() && bgFile.length()>0) {
				Drawable draw = new BitmapDrawable(mContext.getResources(), "/data/system/enterprise/lso/lockscreen_wallpaper.jpg");
				mKeyguardLayout.setBackground(draw);
			} else {
				mKeyguardLayout.setBackgroundResource(R.drawable.knox_bg_b2c_00);
			}

			// getCustomerBrandInfo() writes the logo to a file on each call. The file is deleted
			// below once it has been decoded.
			String[] custBrandInfo = getCustomerBrandInfo();

			if(custBrandInfo != null && custBrandInfo[0] != null && custBrandInfo[0].length() > 0) {
				mKnoxTitle.setVisibility(View.GONE);
				mKeyguardUser.setText(custBrandInfo[0]);
			} else {
				mKeyguardUser.setVisibility(View.GONE);
			}

			File logoFile = null;

			if(custBrandInfo != null && custBrandInfo[1] != null && custBrandInfo[1].length() > 0)
			{
				logoFile = new File(custBrandInfo[1]);
			}
			// Logo bytes that do not decode get the default logo, as a missing logo does.
			Bitmap logoBitmap = (logoFile != null && logoFile.exists()) ? BitmapFactory.decodeFile(custBrandInfo[1]) : null;
			if(logoBitmap != null)
			{
				int orgLogoWidth = logoBitmap.getWidth();
				int orgLogoHeight = logoBitmap.getHeight();
				float scaleWidth = 1;
				float scaleHeight =1;
				float density = mContext.getResources().getDisplayMetrics().density;
				// The logo is scaled by the larger of the two factors. For example, at density 3 a
				// 1000x200 logo gives 720/1000 = 0.72 and 270/200 = 1.35, so it becomes 1350x270.
				// A 200x60 logo keeps factor 1 and only sets the view size in pixels.
				if(orgLogoWidth < 240) {
					mKnoxLogo.getLayoutParams().width = orgLogoWidth;
				} else {
					scaleWidth = ((240*density)) / orgLogoWidth;
				}
				if(orgLogoHeight < 90) {
					mKnoxLogo.getLayoutParams().height = orgLogoHeight;
				} else {
					scaleHeight =  ((90*density)) / orgLogoHeight;
				}
				Log.d(TAG,"width:"+orgLogoWidth+" height:"+orgLogoHeight);
				Matrix matrix = new Matrix();
				if(scaleWidth != 1 || scaleHeight != 1)
				{
					float scaleFactor = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
					matrix.postScale(scaleFactor,scaleFactor);
					logoBitmap = Bitmap.createBitmap(logoBitmap,0,0,orgLogoWidth,orgLogoHeight,matrix,true);
					Log.d(TAG,"width1:"+logoBitmap.getWidth()+" height1:"+logoBitmap.getHeight());
				}
				mKnoxLogo.setImageBitmap(logoBitmap);
				mKnoxLogo.setBackgroundColor(Color.TRANSPARENT);
				logoFile.delete();
				Log.d(TAG, "LogoPath:"+custBrandInfo[1]);
			} else {
				mKnoxLogo.setImageResource(R.drawable.knox_ic_lockscreen_00);
			}
		}

		// Only a SharedDeviceKeyguardSecurityView can report verdicts. Any other inflated view
		// closes the lock through outOfContainer().
		if (v instanceof SharedDeviceKeyguardSecurityView) {
			mKeyguardSecurityView = (SharedDeviceKeyguardSecurityView) v;
			mKeyguardSecurityView.setKeyguardCallback(mKsCallback);
			mKeyguardSecurityView.setLockPatternUtils(mLockPatternUtils);
			mHeading1 = mKeyguardSecurityView.getHeading1();

			if(personaInfo != null) {
				if(mPm != null) {
					Log.d(TAG, "personaInfo.id: " + personaInfo.id);
					// While quick unlock is marked unavailable, the heading says so. A successful
					// dismiss clears the attribute.
					boolean isDisplayNotAvailable = mPm.getStateManager(personaInfo.id).isAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE);
					Log.d(TAG, "isDisplayNotAvailable: " + isDisplayNotAvailable);
					if(isDisplayNotAvailable == true) {
						Log.d(TAG, "display quick unlock not available text.");
						mHeading1.setText(mContext.getString(R.string.quick_unlock_not_available));
					}
				}
			}

		} else {
			Log.e(TAG, "casting error");
			outOfContainer();
		}
	}

	/**
	 * Callback that the security view uses to report to the host: dialog state, user activity,
	 * attempt counts, verdicts, the backup PIN, the old password, the fingerprint limit and device
	 * locking.
	 */
	private SharedDeviceKeyguardSecurityCallback mKsCallback = new SharedDeviceKeyguardSecurityCallback() {

		@Override
		public boolean getDialogShown() {
			return mDialogShown;
		}

		@Override
		public void userActivity(long timeout) {
			if (mPowerManager == null) {
				mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			}
			// Because the window disables user activity, this call is what keeps the screen awake
			// while the user types.
			mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
		}

		@Override
		public void showAttempts() {
			mMainLayout.invalidate();
			// The remainder is clamped at 0. With a maximum of 10: 0 failures clear the heading, 9
			// show the single-attempt text, 7 show 3, and 12 show 0.
			int remains = mMaxAttempts - mTotalAttempts;
			if(remains < 1) remains = 0;
			if(remains == mMaxAttempts && mHeading1 != null) {
				mHeading1.setText("");
			}else if(remains == 1 && mHeading1 != null) {
				mHeading1.setText(mContext.getResources().getString(R.string.attempt_left));
			}else if (mHeading1 != null){
				mHeading1.setText(String.format(mContext.getResources().getString(R.string.attempts_left), remains));
			} else {
				Log.d(TAG,"mHeading1 is null, probably finger type");
			}
		}

		@Override
		public void dismiss(boolean authenticated, int targetLockType) {
			 // Verdicts are ignored during a pending shared logout and once the failure limit is
			 // reached. This keeps a late callback from unlocking after a wipe has started.
			 if (mSharedDevice !=null && mSharedDevice.isSharedDeviceEnabled() && SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT == 1){
		             Log.d(TAG, "perform Shared devices dont show knox dialog");
			     return;
			 }
			 if (mTotalAttempts >= mMaxAttempts) {
                           Log.e(TAG,"mTotalAttempts >= mMaxAttempts "+mTotalAttempts + " " +mMaxAttempts);
		               return;
			 }

			Log.d(TAG, "Validation result is " + authenticated + " isPasswordChangeRequested " + mIsPasswordChangeRequested);
			if(authenticated) {
				if(personaInfo != null) {
					if(mPm != null) {
						Log.d(TAG, "send intent ACTION_EAW_TIMEOUT with false");
						mPm.getStateManager(personaInfo.id).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, false);
					}
				}
			}
			// Lock types: 1 password, 2 PIN, 4 pattern, 7 B2C password check, 8 password next action, 9 enterprise identity
			if (authenticated && mIsFingerPlus && !mIsSecondFactor) {
				// First factor done in finger-plus mode. The screen is rebuilt for the second
				// factor instead of unlocking.
				removeSecurityView();
				mIsSecondFactor = true;
				mShowFingerView = false;
				reset(null);
			} else if (authenticated && mIsPasswordChangeRequested) {

				// PASSWORD_QUALITY_SOMETHING is a pattern lock, so it is also sent to the pattern
				// chooser.
				if(targetLockType == 4 || mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
					mResetPattern=true;
				callChooseLockPassword();
			} else if(authenticated && targetLockType == 7) {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings","com.android.settings.ChooseLockGeneric");
				intent.putExtra("key_knox_b2c_reset_case", true);
				intent.putExtra(":settings:show_fragment_title", mContext.getString(R.string.knox_security_locktype));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				getView().setVisibility(View.GONE);
				mPm.hideScrim();
			} else if (authenticated && targetLockType == 9) {
				Log.d(TAG,"authenticated && lockType == LOCK_ENTERPRISEIDENTITY");
				// A change request that is not enforced is dropped on an enterprise identity
				// unlock. An enforced one is kept.
				if (!mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
					if (mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST)) {
						mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
					}
				}
				mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
				notifyUnlock();
			} else if(authenticated && targetLockType == 8) {
				resetmode = false;
				reset(null);
			} else if (authenticated && targetLockType == 4 && mPatternSuccessfull) {
				Log.d(TAG,"Successful attempt ,notifying unlock");
				mPatternSuccessfull = false;
				mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
				notifyUnlock();
			} else {
				// Other successes unlock unless a second factor is still needed. Failures set the
				// heading for types 1, 2 and 4 only.
				if (authenticated) {
					if(!mIsFingerPlus || mIsSecondFactor) {
						mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
						notifyUnlock();
					}
				} else {
					switch (targetLockType) {
					case 1:
						mHeading1.setText(R.string.incorrect_pwd);
						break;
					case 2:
						mHeading1.setText(R.string.incorrect_pin);
						break;
					case 4:
						mHeading1.setText(R.string.incorrect_pattern);
						break;
					}
				}
			}
		}

		@Override
		public void reportSuccessfulUnlockAttempt() {
			Log.d(TAG, "Successful attempt to unlock");
				mPatternSuccessfull = true;

		}

		@Override
		public void reportFailedUnlockAttempt() {
			Log.d(TAG,"reportFailedUnlockAttempt");
			// The failure is reported before the count is read back, so checkAttempts() sees this
			// attempt included.
			mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
			mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
			checkAttempts();
		}

		@Override
		public void showBackupSecurity() {
			verifyRecoveryPin();
		}

		@Override
		public void setOldPassword(String oldpwd) {
			mOldPassword = oldpwd;
		}

		@Override
		public void reportLimitBiometricView() {
			// After 20 finger tries outside finger-plus mode, the fingerprint view is dropped and
			// the screen is rebuilt, keeping the fingerprint view only if the supplement is still
			// active.
			Log.d(TAG,"reportLimitBiometricView");
			if(!mIsFingerPlus) {
				if(mPm.getFingerCount() == 20) {
					Log.d(TAG,"awkward finger 20times (notfail)");

					String title = "";
					String message = "";

					title = mContext.getString(R.string.fingerprint_attention);
					message = mContext.getString(R.string.limit_fingerprint_view,20);
					fingerShowDialog(title, message);

					mPm.setIsFingerIdentifyFailed(true);
					mKeyguardSecurityView.notifyFinish();
					mMainLayout.removeAllViews();
					mShowFingerView = mPm.isFingerSupplementActivated();
					reset(null);
				}
			} else {
				Log.d(TAG,"Finger 20 times concept will not be applied in Two factor");
			}
		}

		@Override
		public void lockDevice(int action){
			// The shown layout and its security view are finished and taken off the window, then
			// reset() rebuilds at once, and getViewId() shows the lock view while the action is 1.
			mLockDevice = action;
			removeSecurityView();
			getView().removeView(mMainLayout);
			reset(null);
			}
	};

	/**
	 * Checks the backup PIN typed into the static sEntry and empties the field either way. On
	 * success it shows the stored password hint, if any, and returns the security view to stage 0.
	 * On failure it sets the heading.
	 */
	private void verifyRecoveryPin(){
		String inputPin = sEntry.getText().toString();
		sEntry.setText("");

		if(mPm.verifyKnoxBackupPin(UserHandle.myUserId(),inputPin)){
			String hint = mPm.getPasswordHint();
			if(hint!=null){
				AlertDialog dialog = new AlertDialog.Builder(mContext,mDialogTheme)
				.setTitle(R.string.your_password_hint)
				.setMessage(hint)
				.setNeutralButton(mContext.getResources().getString(R.string.ok),null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mDialogShown = false;
					}
				}).create();

				if (!(mContext instanceof Activity)) {
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
				}
				mDialogShown = true;
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}else{
				Log.d(TAG, "Temp(passwordHint) is null at verifyRecoveryPin()!");
			}
			mKeyguardSecurityView.setStage(0);
		}else{
			mHeading1.setText(R.string.incorrect_backup_pin);
		}
	}

	/**
	 * Changes the view's top margin only on 640 dpi devices. The margin is dp times density,
	 * rounded by adding 0.5 and truncating: 495 dp at density 4 gives 1980.5, so 1980 px.
	 */
	private void adjustDisplayScaling(int targetViewId, int topMarginDp) {
		if(DisplayMetrics.DENSITY_DEVICE == 640){
			TextView adjustView = (TextView) getMainView().findViewById(targetViewId);
			RelativeLayout.LayoutParams lpScale = (RelativeLayout.LayoutParams)adjustView.getLayoutParams();
			lpScale.topMargin = (int) ((topMarginDp * mContext.getResources().getDisplayMetrics().density) + 0.5f);
			adjustView.setLayoutParams(lpScale);
		}
	}

	/**
	 * The button flips the static SHARED_DEVICE_FINGERPRINT_TOGGLE and rebuilds the screen, so
	 * getViewId() picks the other layout. The button is hidden when leaving the fingerprint view.
	 */
	private void setToggleView() {
		Log.d(TAG, "setToggleView()");
		mToggleButton = (TextView) getMainView().findViewById(R.id.toggleButton);
		mToggleButton.setText(mContext.getResources().getString(R.string.toggle_unlock_password));
		adjustDisplayScaling(R.id.toggleButton,430);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "toggle from fingerview : " + mShowFingerView);
				if(SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE){
					SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE = false;
					mToggleButton.setVisibility(View.GONE);
				}else{
					SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE = true;
				}
				mKeyguardSecurityView.notifyFinish();
				mMainLayout.removeAllViews();
				reset(null);
			}
		});
	}

	/**
	 * Reuses mDialog. Its listener is replaced each time, and mDialogShown stays true until it is
	 * dismissed.
	 */
	private void fingerShowDialog(String title, String message){

		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mDialogShown = false;
			}
		});

		if (!(mContext instanceof Activity)) {
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		mDialogShown = true;
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	/**
	 * Does nothing when no security view is attached, so it can be called more than once.
	 */
	private void removeSecurityView(){
		if (mKeyguardSecurityView != null) {
			mKeyguardSecurityView.notifyFinish();
			mMainLayout.removeView(mKeyguardSecurityView);
			mKeyguardSecurityView = null;
		}
		else
		Log.d(TAG,"mKeyguardSecurityView is null");

	}
	/**
	 * Finishes the security view at screen-off. A shared device with a lock also arms the idle
	 * timeout alarm, which notifyUnlock() cancels.
	 */
	protected void sendScreenOff() {
		if (mKeyguardSecurityView != null) {
			mKeyguardSecurityView.notifyFinish();
		}
		if(mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED && mSharedDevice.isSharedDeviceEnabled()) {
			Log.d(TAG, "screen turned off and shared device enabled");
		SharedDeviceKeyguardViewHost.AlarmManagerUtils.setAlarmForTimeOut(mContext);
		}
	}

	/**
	 * At screen-on, the fingerprint supplement is checked first, because an expired supplement
	 * rebuilds the screen before the view is told the screen is on.
	 */
	protected void sendScreenOn() {
		if (mKeyguardSecurityView != null) {
			inCaseOfFingerprintCheckTimeout();
			mKeyguardSecurityView.notifyScreenOn();
		}
	}

	/**
	 * When the fingerprint supplement is no longer active, the fingerprint view is dropped and the
	 * screen is rebuilt.
	 */
	private void inCaseOfFingerprintCheckTimeout() {
		if (mIsFingerAsSupplement) {
			if (!mPm.isFingerSupplementActivated()) {
				mKeyguardSecurityView.notifyFinish();
				mMainLayout.removeAllViews();
				mShowFingerView = mPm.isFingerSupplementActivated();
				reset(null);
			}
		}
	}

	/**
	 * Called from the load listener. It skips sample id 0, disabled lockscreen sounds and a muted
	 * system stream, and it stops the previous stream so sounds do not overlap.
	 */
	private void playSound(int soundId) {
		Log.d(TAG, "playSound, soundId:" + soundId);
		if (soundId == 0) return;
		if (Settings.System.getInt(mContext.getContentResolver(), "lockscreen_sounds_enabled", 1) != 1) {
			return;
		}
		mLockSounds.stop(mLockSoundStreamId);
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager == null) return;
		}
		if (!mAudioManager.isStreamMute(mMasterStreamType)) {
			mLockSoundStreamId = mLockSounds.play(soundId, mLockSoundVolume, mLockSoundVolume, 1, 0, 1.0f);
		}
	}

	/**
	 * Returns null when the service or the brand map is missing or empty. Otherwise it returns two
	 * slots, the name and the logo path, and either slot can be null. The name is decoded as
	 * UTF-8.
	 */
	private String[] getCustomerBrandInfo() {
		String custInfo[] = new String[2];
		GenericSSO genericSSOService = GenericSSO.getInstance(mContext);

		if(genericSSOService == null) {
			Log.d(TAG, "genericSSOService is null");
			return null;
		}
		Map<String, byte[]> brdInfo = genericSSOService.getCustomerBrandInfo();
		if(brdInfo == null || brdInfo.isEmpty() == true) {
			Log.d(TAG, "customerBrandInfo is null or empty");
			return null;
		}

		if(brdInfo.containsKey("customer_brand_name") == true) {
			byte[] customerName = null;
			customerName = brdInfo.get("customer_brand_name");
			try {
				custInfo[0] = new String(customerName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if(brdInfo.containsKey("customer_brand_logo") == true) {
			byte[] customerLogoBytes = brdInfo.get("customer_brand_logo");
			String customerLogoFilePath = null;
			customerLogoFilePath = getLogoPath();
			// The logo is only written for non-empty bytes. The path is recorded only if the write
			// succeeded.
			if(customerLogoBytes.length > 0 &&
					customerLogoFilePath.isEmpty() == false) {
				if(createCustomerBrandLogoFile(customerLogoBytes, customerLogoFilePath) == true) {
					Log.d(TAG, "Logo file created at path:" + customerLogoFilePath);
					custInfo[1] = customerLogoFilePath;
				}
			}
		}
		return custInfo;
	}

	/**
	 * Writes the bytes and closes the stream in a finally block. It returns false when opening or
	 * writing throws.
	 */
	private boolean createCustomerBrandLogoFile(byte[] byteArray, String logoFileName) {
		FileOutputStream fos = null;
		boolean ret = false;
		try {
			try {
				fos = new FileOutputStream(logoFileName);
				fos.write(byteArray);
				ret = true;
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Always the same file under the app's data directory, so each write replaces the previous
	 * logo.
	 */
	private String getLogoPath() {
		final String LOGO_FILE_PATH = "/img.bmp";
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		return appInfo.dataDir + LOGO_FILE_PATH;
	}

	private boolean isEnterpriseIdentityEnforced() {
		return false;
	}

	/**
	 * Looked up again on every call, not cached.
	 */
	private TelecomManager getTelecomManager() {
		return (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
	}
}
