/*
 * Builds the password-entry screen of the shared-device lock and checks what the user types. After
 * inflation it works out the active quality, picks a message explaining why a password is asked
 * for, wires the show-password toggle when policy allows, and binds listeners to the static entry
 * field held by SharedDeviceKeyguardViewHost. That field, with its saved text, cursor and toggle
 * state, outlives each instance so a rotation can restore input. Submitting from the editor calls
 * verifyPassword, which reports success or failure through mCallback.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import firmware.widget.LockPatternUtils;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;

public class SharedDeviceKeyguardPasswordView extends SharedDeviceKeyguardSecurityView implements View.OnKeyListener {
    /**
     * True until the first character after a reset is typed; it gates afterTextChanged so the hint
     * or attempt count appears once per entry, and it is set back after each submission and on
     * screen-on.
     */
    private boolean mOnInput = true;
    /**
     * Set by setStage(1); the message then asks for a backup PIN, and submitting calls
     * showBackupSecurity instead of checking the text.
     */
    private boolean isPasswordHint = false;
    private PersonaManager mPm = null;
    private PersonaInfo personaInfo = null;
    private IEnterpriseSharedDevicePolicy mSharedDeviceTimaService;
    private Context mContext;
    private LinearLayout mBtnShow;
    private ImageButton mImgShow;
    private TextView mPasswordMessageBox;
    private InputMethodManager imm;
    /**
     * Filled in by isFromFingerQuality: 1 to 5 from persona flags, 6 when the keypad is covered,
     * -1 when no flag matches; only 1, 2, 3 and 6 change the message box.
     */
    private int mShowPrimaryReason = 0;
    /**
     * Either the stored keyguard quality, or 397312 when the lock screen is a fingerprint lock
     * screen on API levels above LOLLIPOP_MR1.
     */
    private int mActiveQuality;
    private SharedDeviceHandler mSharedDevice;
    private Handler mHandler = new Handler();
    private EnterpriseDeviceManager edm = null;

    public SharedDeviceKeyguardPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedDeviceKeyguardPasswordView(Context context) {
        this(context, null);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = this.getContext();
        if (mSharedDevice == null) {
            mSharedDevice = new SharedDeviceHandler(mContext);
        }
        Log.d("SharedDeviceKeyguardPasswordView", "password inflated");
        mHeading1 = (TextView) findViewById(R.id.pwd_heading1);
        mPasswordMessageBox = (TextView) findViewById(R.id.pwd_msg_box);
        mPm = (PersonaManager) mContext.getSystemService("persona");
        personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());
        if (mLockPatternUtils == null) {
            mLockPatternUtils = new LockPatternUtils(mContext);
            mLockPatternUtils.setCurrentUser(UserHandle.myUserId());
        }

        // Fingerprint lock screens are only checked above LOLLIPOP_MR1; older releases always take
        // the stored quality.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId())) {
                mActiveQuality = 397312;
            } else {
                mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
            }
        } else {
            mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
        }
        // Must run after mActiveQuality, mPm and personaInfo are set, because isFromFingerQuality
        // reads them and also sets mShowPrimaryReason; reasons 4, 5 and -1 leave the message box
        // untouched.
        if (isFromFingerQuality()) {
            switch (mShowPrimaryReason) {
                case 1:
                    mPasswordMessageBox.setText(mContext.getString(R.string.finger_first_access_after_boot));
                    break;
                case 2:
                    mPasswordMessageBox.setText(mContext.getString(R.string.finger_locked_more_than_24_hour, 24));
                    break;
                case 3:
                    mPasswordMessageBox.setText(mContext.getString(R.string.finger_enroll_new_finger));
                    break;
                case 6:
                    // The keypad string is formatted into the enter-password text and the box is
                    // made visible; the other cases leave visibility as it is.
                    mPasswordMessageBox.setText(String.format(mContext.getResources().getString(R.string.enter_pwd),
                            mContext.getResources().getString(R.string.keypad)));
                    mPasswordMessageBox.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        // mImgShow is only looked up in this branch, so it is non-null only when policy enables
        // password visibility.
        if (passPolicy.isPasswordVisibilityEnabled()) {
            mBtnShow = (LinearLayout) findViewById(R.id.btn_show_pwd_layout);
            mImgShow = (ImageButton) findViewById(R.id.btn_show_pwd);

            mImgShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The listener reads sEntry at click time, after it is assigned below; the
                    // cursor is saved first and restored after the swap so toggling keeps it in
                    // place.
                    int cursorPosition = SharedDeviceKeyguardViewHost.sEntry.getSelectionStart();
                    if (SharedDeviceKeyguardViewHost.sIsSwitchOn) {
                        SharedDeviceKeyguardViewHost.sEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        SharedDeviceKeyguardViewHost.sIsSwitchOn = false;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd_off);
                    } else {
                        SharedDeviceKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        SharedDeviceKeyguardViewHost.sIsSwitchOn = true;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
                    }
                    SharedDeviceKeyguardViewHost.sEntry.setSelection(cursorPosition);
                }
            });
        } else {
            mBtnShow = (LinearLayout) findViewById(R.id.btn_show_pwd_layout);
            mBtnShow.setVisibility(View.GONE);
        }
        SharedDeviceKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pwd_entry);

        // When the view is not being rebuilt after a rotation, the host's saved text, cursor and
        // toggle are cleared; after a rotation they are kept and written back below.
        if (!SharedDeviceKeyguardViewHost.sRotate) {
            SharedDeviceKeyguardViewHost.sPassword = "";
            SharedDeviceKeyguardViewHost.sCursor = 0;
            SharedDeviceKeyguardViewHost.sIsSwitchOn = false;
        }

        SharedDeviceKeyguardViewHost.sEntry.setText(SharedDeviceKeyguardViewHost.sPassword);
        SharedDeviceKeyguardViewHost.sEntry.requestFocus();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested 200 ms later; on a shown keyboard the request changes nothing.
        mHandler.postDelayed(new Runnable() {
            public void run() {

                imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);

            }
        }, 200);

        // Shows the keyboard on each press; returning false lets the field still handle the touch
        // as usual.
        SharedDeviceKeyguardViewHost.sEntry.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent e) {

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
                    default:
                        break;
                }
                return false;
            }

        });

        SharedDeviceKeyguardViewHost.sEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // IME_NULL covers Enter from a hardware keyboard, and DONE and NEXT come from soft
                // keyboards; all three are consumed, but an empty entry is never submitted.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (SharedDeviceKeyguardViewHost.sEntry.getText().toString().length() > 0) {
                        verifyPassword();
                        // Re-armed so the next typed character shows the hint or attempts again.
                        mOnInput = true;
                    }
                    handled = true;
                }
                return handled;
            }
        });

        SharedDeviceKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every edit, including the clear after each check, reports user activity before
                // the once-per-entry check below.
                if (mCallback != null) {
                    mCallback.userActivity(0);
                }

                if (mOnInput == false) {
                    return;
                }

                // Example: the first letter typed after a reset sets mOnInput to false and shows
                // the backup-PIN text or the attempt count; later letters return early until a
                // submission or screen-on re-arms it.
                if (SharedDeviceKeyguardViewHost.sEntry.getText().toString().length() > 0) {
                    mOnInput = false;
                    if (isPasswordHint) {
                        mPasswordMessageBox.setText(R.string.enter_backup_pin);
                    } else if (mCallback != null) {
                        mCallback.showAttempts();
                    }
                }
            }
        });

        // Returning true consumes the long press, so the field's default long-press handling does
        // not run.
        SharedDeviceKeyguardViewHost.sEntry.setOnLongClickListener(new TextView.OnLongClickListener() {

            public boolean onLongClick(View view) {
                return true;
            }
        });
        // The password variation masks the text; a saved toggle restored below may switch the
        // transformation back to plain text.
        SharedDeviceKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The no-extract and no-fullscreen flags keep the field itself in view while the keyboard
        // is up, instead of a separate full-screen editor.
        SharedDeviceKeyguardViewHost.sEntry.setImeOptions(EditorInfo.IME_NULL | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Restores the plain-text state saved across a rotation.
        if (SharedDeviceKeyguardViewHost.sIsSwitchOn) {
            SharedDeviceKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
        }
        // Moves the cursor to the saved sCursor, which is skipped when the restored text is empty.
        setEntrySelection();

    }

    /**
     * Bound once and cached; when the service is not registered this returns null, and
     * verifyPassword then skips its status check.
     */
    private IEnterpriseSharedDevicePolicy getSharedDeviceService() {
        if (mSharedDeviceTimaService == null) {
            mSharedDeviceTimaService = IEnterpriseSharedDevicePolicy.Stub
                    .asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
        }
        return mSharedDeviceTimaService;
    }

    @Override
    void notifyScreenOn() {
        super.notifyScreenOn();
        // Clearing fires afterTextChanged, which only reports activity because the field is now
        // empty; mOnInput is then re-armed for the next entry.
        SharedDeviceKeyguardViewHost.sEntry.setText("");
        if (mHeading1 != null)
            mHeading1.setText(R.string.enter_pwd);
        mOnInput = true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The keyboard follows visibility: it is shown when this view becomes visible and hidden
        // for every other state.
        if (visibility == View.VISIBLE) {
            imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
        }

    }

    /**
     * Returns true and records a reason when the keypad is covered, or when quality is 397312 and
     * the finger supplement is off. The persona flags are tested in order and the first match
     * wins, so a device not yet unlocked since power-on gets reason 1 even when its timeout flag
     * is also set.
     */
    private boolean isFromFingerQuality() {
        boolean result = true;

        // This toggle is set for quality 397312 whatever the rest of the method decides.
        if (mActiveQuality == 397312) {
            SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE = true;
        }
        // A covered keypad takes priority over every persona check.
        if (SharedDeviceKeyguardViewHost.mCoveredKeypad) {
            mShowPrimaryReason = 6;
        } else if (mPm != null && personaInfo != null && mActiveQuality == 397312) {
            if (!mPm.isFingerSupplementActivated()) {
                if (!personaInfo.getIsUnlockedAfterTurnOn()) {
                    mShowPrimaryReason = 1;
                } else if (personaInfo.getIsFingerTimeout()) {
                    mShowPrimaryReason = 2;
                } else if (personaInfo.getIsFingerReset()) {
                    mShowPrimaryReason = 3;
                } else if (personaInfo.getIsFingerIdentifyFailed()) {
                    mShowPrimaryReason = 4;
                } else if (personaInfo.getIsAdminLockedJustBefore()) {
                    mShowPrimaryReason = 5;
                } else {
                    // no specific reason applies
                    mShowPrimaryReason = -1;
                }
                Log.d("SharedDeviceKeyguardPasswordView", "NO FINGER REASON : " + mShowPrimaryReason);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True only when the admin change request is at least 1 and the minimum changed-character
     * length is above 0; for example a request of 1 with a length of 0 gives false.
     */
    private boolean isOldPasswordNeeded() {
        // check for Change pwd requested by admin and
        // min no of characters to be changed and if set returns true
        boolean isChangeRequested = false;
        boolean result = true;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                .getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        int pwdChangeValue = passPolicy.isChangeRequested();
        Log.d("SharedDeviceKeyguardPasswordView", "passPolicy.isChangeRequested() = " + pwdChangeValue);

        if (pwdChangeValue >= 1) {
            isChangeRequested = true;
        }

        int minCharacterChangeLength = passPolicy.getMinimumCharacterChangeLength();
        if (!isChangeRequested || minCharacterChangeLength <= 0) {
            result = false;
        }
        return result;
    }

    private void verifyPassword() {
        // If the service is present and reports false, the device is locked and no password is
        // checked; a RemoteException is only logged and checking goes on.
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
        try {
            // For quality 397312 the fingerprint backup password is checked instead, but only when
            // the sensor type is not 2 and the API level is above LOLLIPOP_MR1; otherwise control
            // falls through to the regular check.
            if (mActiveQuality == 397312) {
                int version = Build.VERSION.SDK_INT;
                boolean isTouchTypeSensor = (FingerprintManager.getSensorType() == 2);
                if (!isTouchTypeSensor && version > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (mLockPatternUtils.checkFingerprintPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString(),
                            SharedDeviceKeyguardViewHost.getCurrentUser())) {
                        imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);

                        if (isOldPasswordNeeded()) {
                            mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString());
                        }
                        // Before dismissing on success, the emergency-call setting for the owner
                        // user is set to 0.
                        Settings.System.putIntForUser(mContext.getContentResolver(),
                                "isEmergencyCall", 0, UserHandle.USER_OWNER);
                        mCallback.dismiss(true, 1);
                    } else {
                        mCallback.reportFailedUnlockAttempt();
                        mCallback.dismiss(false, 1);
                    }
                    // The entry is cleared after each check, pass or fail, and the return skips
                    // the regular path.
                    SharedDeviceKeyguardViewHost.sEntry.setText("");
                    return;
                }
            }
            // In the backup stage the typed text is not checked here; the callback takes over with
            // backup security.
            if (isPasswordHint) {
                mCallback.showBackupSecurity();
            } else if (mLockPatternUtils.checkPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString(),
                    SharedDeviceKeyguardViewHost.getCurrentUser())) {
                imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);

                if (isOldPasswordNeeded()) {
                    mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString());
                }
                Settings.System.putIntForUser(mContext.getContentResolver(), "isEmergencyCall", 0,
                        UserHandle.USER_OWNER);
                mCallback.dismiss(true, 1);
            } else {
                mCallback.reportFailedUnlockAttempt();
                mCallback.dismiss(false, 1);
            }
            SharedDeviceKeyguardViewHost.sEntry.setText("");
        } catch (LockPatternUtils.RequestThrottledException ex) {
            Log.d("SharedDeviceKeyguardPasswordView", "In VerifyPassword Exception :" + ex);
            mCallback.reportFailedUnlockAttempt();
            mCallback.dismiss(false, 1);
            SharedDeviceKeyguardViewHost.sEntry.setText("");
        }

    }

    /**
     * Compares key actions with MotionEvent constants, which share their values with KeyEvent's
     * down and up. The background changes on down and up, and the keyboard is shown only when the
     * target is the password field. Returning false lets the key be handled normally.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                v.setBackground(null);

                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0x50504DAE);

                break;

            default:
                break;

        }
        if (v.getId() == R.id.pwd_entry) {
            imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void setStage(int stage) {
        // Stage 1 selects the backup-PIN prompt; any other value brings back the normal password
        // prompt.
        if (stage == 1) {
            isPasswordHint = true;
            mPasswordMessageBox.setText(R.string.enter_backup_pin);
        } else {
            isPasswordHint = false;
            mPasswordMessageBox.setText(R.string.enter_pwd);
        }
    }

    public void setEntrySelection() {
        setEntrySelection(SharedDeviceKeyguardViewHost.sCursor);
    }

    /**
     * Skipped when sEntry is null or empty, so a saved cursor only applies to restored text;
     * position must lie within the text length or setSelection throws.
     */
    public void setEntrySelection(int position) {
        if (SharedDeviceKeyguardViewHost.sEntry != null && !"".equals(SharedDeviceKeyguardViewHost.sEntry.getText().toString())) {
            SharedDeviceKeyguardViewHost.sEntry.setSelection(position);
        }
    }

}
