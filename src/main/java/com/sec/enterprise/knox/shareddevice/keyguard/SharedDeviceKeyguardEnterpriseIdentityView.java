/*
 * Drives a keyguard sign-in screen where a user enters a directory domain, a user name and a
 * password, then authenticates through a single-sign-on authenticator or a shared-device policy
 * service. onFinishInflate must run first: it sets mContext, the policy managers, the static
 * SharedDeviceHandler and the static password field SharedDeviceKeyguardViewHost.sEntry, and wires
 * every listener. The login button or the password field's IME action validates the input, builds
 * "user@DOMAIN" and calls performADAuthentication. That call picks one of three background tasks,
 * whose onPostExecute saves the lock password and dismisses the keyguard, or shows an error in
 * mHeading1. When shared-device mode is off, the IME action goes to verifyPassword instead, which
 * tries a local password check before a network check. Progress is coordinated through static
 * flags on SharedDeviceHandler and through isAuthProgress.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.SSOPolicy;
import android.app.enterprise.sso.GenericSSO;
import android.app.enterprise.sso.GenericSSOConstants;
import android.app.enterprise.sso.TokenInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import firmware.widget.LockPatternUtils;
import com.sec.enterprise.identity.AuthenticationConfig;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;
import com.sec.enterprise.knox.shareddevice.aidl.UserCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Keyguard security view for enterprise identity sign-in. Its state lives in instance fields plus
 * static fields shared with SharedDeviceKeyguardViewHost and SharedDeviceHandler. As an
 * OnKeyListener it also tints the focused view and shows or hides the keyboard on key events.
 */
public class SharedDeviceKeyguardEnterpriseIdentityView extends SharedDeviceKeyguardSecurityView implements View.OnKeyListener {

    /**
     * Tracks whether the password entry holds text; the password TextWatcher keeps it current. The
     * non-shared IME action verifies only when it is true, then sets it false, so a repeated Done
     * press does nothing until the text changes again.
     */
    private boolean mOnInput = false;

    /**
     * Set by setStage; when true, verifyPassword hands off to backup security instead of checking
     * the password.
     */
    private boolean isPasswordHint = false;

    //Creating object of persona manager to get keyguard status here.
    private PersonaManager mPersonaManager = null;

    /**
     * Account passed to GenericSSO verify and validate calls, and shown in the username heading.
     * It stays null unless onFinishInflate finds an authenticator config.
     */
    private String mUserEmailAccount = null;

    /**
     * Read from the authentication config. When true, verifyPassword skips the local check, and
     * the -15/-16 statuses report a network error instead of falling back to a local check.
     */
    private boolean mRemoteAuthAlways = false;

    /**
     * True from the verify task's onPreExecute until a task's onPostExecute clears it; while true,
     * the IME action does not start another verification.
     */
    private boolean isAuthProgress = false;

    /**
     * Password policy fetched once in onFinishInflate. It decides whether the show-password button
     * appears and supplies every rule validatePassword enforces.
     */
    private PasswordPolicy mPassPolicy = null;

    /**
     * Vendor reported by GenericSSO at inflation. Only an exact case-insensitive match of the SSO
     * package name selects the direct login path in performADAuthentication.
     */
    private String enrolledSSO = null;

    private GenericSSO mGenericSSO;

    /**
     * SSO policy for the SSO package, fetched only on the path where that package is installed but
     * not enrolled.
     */
    private SSOPolicy mEnterpriseUserSpaceSSOPolicy = null;
    private ApplicationPolicy mApplicationPolicy = null;

    /**
     * Domain supplied by SharedDeviceHandler when Kerberos SSO is configured by MDM and the domain
     * field is hidden. If it is null on that path, submitting shows the generic error and stops.
     */
    private String mExtractedDomainName;

    /**
     * A user name containing any one of these characters is rejected by isInputInvalid.
     */
    private static final char[] ILLEGAL_CHARACTERS = {'#', '$', '^', '%', '&', '\n', '\r', '\t',
            '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '/', '\"', '\''};

    /**
     * Checked by isPasswordInvalid. Unlike the user name set, it omits '#', '$', '^', '%', '&' and
     * '*', so passwords may contain those.
     */
    private static final char[] ILLEGAL_CHARACTERS_PASSWORD = {'\n', '\r',
            '\t', '\0', '\f', '`', '?', '\\', '<', '>', '|', '\"', ':', '/', '\"', '\''};

    /**
     * Domain input; hidden when Kerberos SSO is MDM-configured, in which case mExtractedDomainName
     * is used instead.
     */
    public EditText mADDomainName;

    public EditText mADUserName;

    private TextView mPasswordEntry;

    private RelativeLayout mRelativeDomainLay;
    private RelativeLayout mRelativeUserLay;

    public String mNewUserName;

    /**
     * Snapshot of the password text taken at submit time. It is used only for the emptiness and
     * illegal-character checks; the authentication calls read sEntry again.
     */
    public String mNewPassword;

    /**
     * Input method service obtained in onFinishInflate; the password touch listener and onKey rely
     * on it being set.
     */
    private InputMethodManager imm;

    private EnterpriseDeviceManager edm;

    /**
     * Cached Kerberos-MDM flag. The focus handler, inflation and login click re-read it from
     * SharedDeviceHandler, but the password IME action uses whatever value was last cached.
     */
    private boolean mIsKerberosSSOMDMConfigured;

    /**
     * Static, so every instance shares one handler. It is built from the context of the first view
     * inflated.
     */
    private static SharedDeviceHandler mSharedDevice = null;

    /**
     * Lazily bound by getSharedDeviceService and used only for the TIMA status check before login.
     */
    private IEnterpriseSharedDevicePolicy mSharedDeviceTimaService;

    private RelativeLayout mBtnShow;

    private ImageButton mImgShow;

    /**
     * Most recent dialog from showProgressDialog. Each call replaces it; the task results cancel
     * it or hand it to SharedDeviceHandler.
     */
    private ProgressDialog mStatusDialog;

    private Button mADLogin;

    /**
     * Assigned in onFinishInflate; every method that reaches a service or resource depends on
     * inflation having happened first.
     */
    private Context mContext;

    public SharedDeviceKeyguardEnterpriseIdentityView(Context context) {
        this(context, null);
    }

    public SharedDeviceKeyguardEnterpriseIdentityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the persona service lazily if onFinishInflate has not yet done so, then returns the
     * persona info for the given ID. Callers null-check the result before reading isSdpMinor.
     */
    private PersonaInfo getPersonaInfo(int personaID) {
        if (mPersonaManager == null) {
            mPersonaManager = (PersonaManager) mContext.getSystemService("persona");
        }
        return mPersonaManager.getPersonaInfo(personaID);
    }

    /**
     * Acts only when the field is blank after trimming; a field with text is left alone. It
     * focuses the field and dispatches a synthetic touch at the field's top-left window
     * coordinates. The first call on a long-clickable field sends ACTION_DOWN; it then turns
     * long-click off and click on, so later calls send ACTION_UP.
     */
    private void resetFocussedWindow(EditText editText) {
        if (!"".equals(editText.getText().toString().trim())) {
        } else {
            int loc[] = new int[2];
            editText.getLocationInWindow(loc);
            long downTime = SystemClock.uptimeMillis();
            // The event time is set 100 ms after the down time, so the synthetic event carries a
            // short press duration.
            long eventTime = SystemClock.uptimeMillis() + 100;
            float x = loc[0];
            float y = loc[1];
            MotionEvent motionEvent = null;
            int metaState = 0;
            if (editText.isLongClickable()) {
                motionEvent = MotionEvent
                        .obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
            } else {
                motionEvent = MotionEvent
                        .obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);

            }
            editText.requestFocus();
            editText.dispatchTouchEvent(motionEvent);
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                    "SharedDeviceKeyguardEnterpriseIdentityView onFocusChanged");
            if (editText.isLongClickable()) {
                editText.setLongClickable(false);
                editText.setClickable(true);
            }
        }

    }

    /**
     * On regaining window focus, re-reads the Kerberos flag and focuses the first visible input:
     * the domain field normally, or the user field when the domain field is hidden. It relies on
     * the static handler created during inflation.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "reset on Window Focus Change");
            mIsKerberosSSOMDMConfigured = mSharedDevice.isKerberosSSOMDMConfigured();
            if (!mIsKerberosSSOMDMConfigured) {
                resetFocussedWindow(mADDomainName);
            } else {
                resetFocussedWindow(mADUserName);
            }
        }
    }

    // Clear the user name and password fields when the screen turns on
    @Override
    void notifyScreenOn() {
        // The domain field is left as is, so a remembered or typed domain survives screen-on.
        // sEntry must already have been assigned by onFinishInflate.
        super.notifyScreenOn();
        if (mADUserName != null) {
            mADUserName.setText("");
        }
        SharedDeviceKeyguardViewHost.sEntry.setText("");
    }

    /**
     * Persists the domain to the private "SDKG_PREFS" store with a synchronous commit; a failed
     * write is only logged. Called after a successful sign-in, so the next inflation pre-fills the
     * domain field.
     */
    private void setDomainName(String domain) {
        SharedPreferences sdSharedPrefs = mContext.getSharedPreferences(
                "SDKG_PREFS", Context.MODE_PRIVATE);
        if (!sdSharedPrefs.edit()
                .putString("DOMAIN_NAME", domain).commit()) {
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                    "Failed to set Domain name!!");
        }
    }

    /**
     * Returns null when no domain was ever saved; onFinishInflate then shows a hint instead of
     * text.
     */
    private String getDomainName() {
        return mContext.getSharedPreferences(
                "SDKG_PREFS", Context.MODE_PRIVATE).getString("DOMAIN_NAME", null);
    }

    /**
     * Runs once per inflation and sets up every collaborator before attaching listeners. Listeners
     * that read SharedDeviceKeyguardViewHost.sEntry read it only when they fire, after sEntry has
     * been rebound to this view's password field near the end.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                "SharedDeviceKeyguardEnterpriseIdentityView inflated");

        // Enterprise device manager, later used for the password policy and the application and
        // SSO policies.
        edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");

        // Creates the static handler only on first inflation; later instances reuse it.
        if (mSharedDevice == null) {
            mSharedDevice = new SharedDeviceHandler(mContext);
        }

        mHeading1 = (TextView) findViewById(R.id.pwd_heading1);
        final TextView usernameHeading = (TextView) findViewById(R.id.username_heading);
        mADDomainName = (EditText) findViewById(R.id.enterDomainName);
        mADUserName = (EditText) findViewById(R.id.enterUserName);
        mADLogin = (Button) findViewById(R.id.loginUser);
        mRelativeDomainLay = (RelativeLayout) findViewById(R.id.pwd_domain_layout);
        mRelativeDomainLay.setVisibility(View.VISIBLE);
        mRelativeUserLay = (RelativeLayout) findViewById(R.id.pwd_username_layout);
        mRelativeUserLay.setVisibility(View.VISIBLE);

        mGenericSSO = GenericSSO.getInstance(mContext);
        // The enrolled vendor is read only here, so a change in enrollment is not seen until the
        // view is inflated again.
        enrolledSSO = mGenericSSO.getEnrolledSSOVendor();

        mPersonaManager = (PersonaManager) mContext
                .getSystemService("persona");

        Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "Keyguard state " + mPersonaManager.getKeyguardShowState(
                UserHandle.myUserId()));

        // get Remote Auth settings.
        AuthenticationConfig config = mGenericSSO.getAuthenticationConfig();

        // Bound to the current user; password quality, password checks and saving all go through
        // it.
        mLockPatternUtils = new LockPatternUtils(mContext);
        mLockPatternUtils.setCurrentUser(UserHandle.myUserId());

        // Login starts disabled; the text watchers enable it only once both the user name and the
        // password have text.
        mADLogin.setEnabled(false);

        // These input types are replaced near the end of onFinishInflate, so the later
        // setInputType calls decide the final behavior.
        mADDomainName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mADUserName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mIsKerberosSSOMDMConfigured = mSharedDevice.isKerberosSSOMDMConfigured();

        // Without Kerberos MDM config, the domain field is pre-filled from preferences (trimmed)
        // or gets a hint. With it, the domain field and its divider are hidden, the domain comes
        // from the handler, and the user row takes a copy of the domain row's layout params so it
        // moves into the domain row's position.
        if (!mIsKerberosSSOMDMConfigured) {
            String domain = getDomainName();
            if (domain != null) {
                mADDomainName.setText(domain.trim());
            } else {
                mADDomainName.setHint(getResources().getString(R.string.enter_addomainname_adusername));
            }
            mADUserName.setHint(getResources().getString(R.string.enter_adusername));
        } else {
            mADDomainName.setVisibility(View.GONE);
            (findViewById(R.id.view1)).setVisibility(View.GONE);
            mExtractedDomainName = mSharedDevice.getDomainConfigured(mContext);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRelativeDomainLay.getLayoutParams();
            mRelativeUserLay.setLayoutParams(new RelativeLayout.LayoutParams(params));
        }

        // If we are in middle of adding account and changing the setting for keyguard so check the
        // authentication progress status
        if (mSharedDevice.isSharedDeviceEnabled()) {
            mHeading1.setVisibility(View.GONE);
            // With no stored keyguard password for this user, the config is dropped.
            // mRemoteAuthAlways and mUserEmailAccount then keep their defaults, false and null.
            if (mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                config = null;
            }

            // The keyboard can only be hidden for a view attached to a window, so the call is
            // skipped while there is no window token.
            if (mADUserName.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mADUserName.getWindowToken(), 0);
                mADUserName.clearFocus();
            }

            // sEntry has not yet been rebound at this point, so this may still refer to the field
            // set by an earlier inflation; the null and token checks cover the case where none is
            // usable.
            if (SharedDeviceKeyguardViewHost.sEntry != null
                    && SharedDeviceKeyguardViewHost.sEntry.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(),
                                0);
                SharedDeviceKeyguardViewHost.sEntry.clearFocus();
            }

            // Order of checks: if no authentication is in progress, the heading is hidden. If a
            // logout is pending (1), the heading is shown and login stays disabled. If the
            // pending-logout value is -1 or 0, login is enabled and the keyboard opens on the
            // first visible field. Any other value leaves the view unchanged.
            if (!SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS) {
                mHeading1.setVisibility(View.GONE);
            } else if (SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT == 1) {
                mHeading1.setVisibility(View.VISIBLE);
                mADLogin.setEnabled(false);
            } else if ((SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT == -1 || SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT == 0)
                    && SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS) {
                mHeading1.setVisibility(View.GONE);
                mADLogin.setEnabled(true);

                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mIsKerberosSSOMDMConfigured = mSharedDevice.isKerberosSSOMDMConfigured();

                if (!mIsKerberosSSOMDMConfigured) {
                    mADDomainName.requestFocus();
                    imm.showSoftInput(mADDomainName, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    mADUserName.requestFocus();
                    imm.showSoftInput(mADUserName, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }

        // Both values are read only when an authenticator config exists. mUserEmailAccount is the
        // account used by verifyPassword and the verify task.
        if (config != null && config.getAuthenticatorConfig() != null) {
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "config not null");
            // Remote-always enforcement is taken from the config only here; without a config it
            // stays false.
            mRemoteAuthAlways = config.getEnforceRemoteAuthAlways();

            mUserEmailAccount = config.getAuthenticatorConfig().getString(
                    GenericSSOConstants.ENTERPRISEID_USERNAME);
        }


        if (mADLogin != null) {
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                    "password inflated Admin User image added");

            // The login click runs these steps in order: TIMA check, domain and user-name format
            // checks, password character check, composing the identity, then
            // performADAuthentication. Each failure shows the generic error in mHeading1 and
            // returns without starting a task.
            mADLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // first check tima status.
                    // authentication fails when we have tima status < 0.
                    if (getSharedDeviceService() != null) {
                        try {
                            // A false TIMA status locks the device and aborts the login. A
                            // RemoteException is only logged and login continues, and if the
                            // service is unavailable the check is skipped.
                            if (!mSharedDeviceTimaService.checkTIMAStatusSD(0)) {
                                mCallback.lockDevice(1);
                                return;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    final String validatedomain = mADDomainName.getText().toString().trim();
                    final String validateuser = mADUserName.getText().toString().trim();
                    String domainNameEntered;
                    String usernameEntered;
                    //username and domain name regex
                    boolean domainRegex = true;

                    boolean usernameRegex = true;
                    mIsKerberosSSOMDMConfigured = mSharedDevice.isKerberosSSOMDMConfigured();

                    // Only a visible domain is checked. The pattern needs dot-separated labels of
                    // letters, digits and hyphens, with no label starting or ending in a hyphen,
                    // followed by a final label of at least two letters. "sales.example.com"
                    // passes; "sales" (no dot) and "-sales.com" fail.
                    if (!mIsKerberosSSOMDMConfigured) {
                        domainRegex = validatedomain.length() > 0
                                && Pattern.compile("((?!-)[A-Za-z0-9-]{1,}(?<!-)\\.)+[A-Za-z]{2,}")
                                .matcher(validatedomain)
                                .matches();
                    }

                    // The user name must be non-empty after trimming and contain none of
                    // ILLEGAL_CHARACTERS; "user1" passes, "user1$" fails.
                    usernameRegex = validateuser.length() > 0
                            && !isInputInvalid(validateuser);

                    // The non-short-circuit OR evaluates both results; if either check failed, the
                    // same generic message is shown.
                    if (!domainRegex | !usernameRegex) {
                        mHeading1.setText(R.string.ad_emptydata);
                        mHeading1.setVisibility(View.VISIBLE);
                    } else {
                        // The password is read untrimmed, so leading and trailing spaces are part
                        // of it.
                        mNewPassword = SharedDeviceKeyguardViewHost.sEntry.getText().toString();

                        // An empty password skips the character check and falls through to the
                        // final else, which shows the generic error.
                        if (mNewPassword.length() > 0
                                && isPasswordInvalid(mNewPassword)) {
                            mHeading1.setText(R.string.ad_emptydata);
                            mHeading1.setVisibility(View.VISIBLE);
                        } else if (mNewPassword.length() > 0
                                && validateuser.length() > 0) {

                            Log.i("SharedDeviceKeyguardEnterpriseIdentityView", "***** Trying Authentication!!");
                            Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                    "***** mIsKerberosSSOMDMConfigured: " + mIsKerberosSSOMDMConfigured);
                            // Both strings come from toString and are never null, so the branch is
                            // chosen by the Kerberos flag alone. On the typed-domain path the
                            // domain is uppercased, for example "sales.example.com" becomes
                            // "SALES.EXAMPLE.COM".
                            if (validateuser != null && validatedomain != null &&
                                    !mIsKerberosSSOMDMConfigured) {
                                Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                        "***** validateUser mIsKerberosSSOMDMConfigured: false");
                                usernameEntered = validateuser.trim();
                                domainNameEntered = validatedomain.trim().toUpperCase();
                            } else {
                                // This branch runs only when the Kerberos flag is true, so in
                                // effect it stops the login when the handler gave no domain.
                                if (!mIsKerberosSSOMDMConfigured || mExtractedDomainName == null) {
                                    mHeading1.setText(R.string.ad_emptydata);
                                    mHeading1.setVisibility(View.VISIBLE);
                                    return;
                                }
                                Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                        "***** mIsKerberosSSOMDMConfigured: true, mExtractedDomainName: ");
                                usernameEntered = validateuser.trim();
                                domainNameEntered = mExtractedDomainName;
                            }
                            //While sending user name we need to send like aduser, domain name from Shared Device class
                            if (usernameEntered.contains("@")) {
                                String[] usernameSplit = usernameEntered.split(
                                        "@");
                                if (usernameSplit == null || usernameSplit.length != 2) {
                                    mHeading1.setText(R.string.ad_emptydata);
                                    mHeading1.setVisibility(View.VISIBLE);
                                    return;
                                }
                                usernameEntered = usernameSplit[0].trim();
                            }
                            // The handler is given the bare user name without a domain.
                            mSharedDevice.setUserName(usernameEntered);
                            Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                    "Username: && Domain Name Extracted");
                            mNewUserName = usernameEntered + "@" + domainNameEntered;
                            // The progress flag is cleared before authentication starts; every
                            // task's onPostExecute sets it back to true.
                            SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = false;
                            InputMethodManager imm = (InputMethodManager) mContext
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
                            mHeading1.setText("");
                            performADAuthentication(usernameEntered, domainNameEntered);
                        } else {
                            mHeading1.setText(R.string.ad_emptydata);
                            mHeading1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // Shows the configured account, or nothing when mUserEmailAccount is null; in
        // shared-device mode the heading is hidden.
        usernameHeading.setText(mUserEmailAccount);
        if (mSharedDevice.isSharedDeviceEnabled()) {
            usernameHeading.setVisibility(View.GONE);
        }

        // The domain watcher does nothing, so domain text has no effect on whether login is
        // enabled.
        mADDomainName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mADUserName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the user name clears the previous error. Login is enabled only when
                // both the user name and the password have text; the disabled text color uses the
                // same white with alpha 0x40, about 25% opacity. The edit also reports user
                // activity.
                mHeading1.setText("");
                if (mADUserName.getText().length() > 0 && SharedDeviceKeyguardViewHost.sEntry.getText().length() > 0) {
                    mADLogin.setTextColor(Color.parseColor("#FFFFFF"));
                    mADLogin.setEnabled(true);
                } else {
                    mADLogin.setTextColor(Color.parseColor("#40FFFFFF"));
                    mADLogin.setEnabled(false);
                }

                if (mCallback != null) {
                    mCallback.userActivity(0);
                }
            }
        });

        // Same view ID as the password field that sEntry is bound to below;
        // setPasswordEntryEnabled toggles it during verification.
        mPasswordEntry = (TextView) findViewById(R.id.pwd_entry);
        mPassPolicy = edm.getPasswordPolicy();

        // When the policy allows password visibility, the eye button swaps the entry between
        // masked and plain transformation and flips sIsSwitchOn. The cursor position is saved
        // before the swap and restored after, so the caret stays put. Otherwise the button's
        // layout is hidden.
        if (mPassPolicy.isPasswordVisibilityEnabled()) {
            mBtnShow = (RelativeLayout) findViewById(R.id.btn_show_pwd_eye_layout);
            mImgShow = (ImageButton) mBtnShow.findViewById(R.id.btn_show_pwd);

            mImgShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int posContainerPassword = SharedDeviceKeyguardViewHost.sEntry.getSelectionStart();
                    if (SharedDeviceKeyguardViewHost.sIsSwitchOn) {
                        SharedDeviceKeyguardViewHost.sEntry
                                .setTransformationMethod(PasswordTransformationMethod
                                        .getInstance());
                        SharedDeviceKeyguardViewHost.sIsSwitchOn = false;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd_off);

                    } else {
                        SharedDeviceKeyguardViewHost.sEntry
                                .setTransformationMethod(HideReturnsTransformationMethod
                                        .getInstance());
                        SharedDeviceKeyguardViewHost.sIsSwitchOn = true;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
                    }
                    SharedDeviceKeyguardViewHost.sEntry.setSelection(posContainerPassword);
                }
            });
        } else {
            mBtnShow = (RelativeLayout) findViewById(R.id.btn_show_pwd_eye_layout);
            mBtnShow.setVisibility(View.GONE);
        }

        // The static password field is rebound to this view. Unless the view is being recreated
        // for rotation, the saved text, cursor and visibility toggle are reset. During rotation,
        // sPassword and sCursor carry the typed password across recreation.
        SharedDeviceKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pwd_entry);
        if (!SharedDeviceKeyguardViewHost.sRotate) {
            SharedDeviceKeyguardViewHost.sPassword = "";
            SharedDeviceKeyguardViewHost.sCursor = 0;
            SharedDeviceKeyguardViewHost.sIsSwitchOn = false;
        }
        SharedDeviceKeyguardViewHost.sEntry.setText(SharedDeviceKeyguardViewHost.sPassword);

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Touching the password field opens the keyboard on ACTION_DOWN; returning false lets
        // normal touch handling continue.
        SharedDeviceKeyguardViewHost.sEntry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry,
                                InputMethodManager.SHOW_IMPLICIT);
                        break;
                }
                return false;
            }
        });

        // "Next" on the keyboard moves focus domain → user name → password; other actions are left
        // to default handling.
        mADDomainName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isActionhandled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mADUserName.requestFocus();
                    isActionhandled = true;
                }
                return isActionhandled;
            }
        });

        mADUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isActionhandled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    SharedDeviceKeyguardViewHost.sEntry.requestFocus();
                    isActionhandled = true;

                }
                return isActionhandled;
            }
        });

        // Handling the password edittext to handle the Done, Next and unspecified actions
        SharedDeviceKeyguardViewHost.sEntry
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        boolean isActionhandled = false;

                        // In shared-device mode this repeats the login button's logic for Done,
                        // Next and unspecified actions. It runs no TIMA, regex or character
                        // checks, and it uses the cached Kerberos flag. Outside shared-device mode
                        // it starts verifyPassword only when there is input and no verification is
                        // running. Either way these actions are reported as handled.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                                || actionId == EditorInfo.IME_ACTION_NEXT) {

                            if (mSharedDevice.isSharedDeviceEnabled()) {
                                String validatedomain = mADDomainName.getText().toString().trim();
                                String validateuser = mADUserName.getText().toString().trim();
                                String domainNameEntered;
                                String usernameEntered;
                                mNewPassword = SharedDeviceKeyguardViewHost.sEntry.getText().toString();

                                if (mNewPassword.length() > 0
                                        && validateuser.length() > 0) {
                                    Log.i("SharedDeviceKeyguardEnterpriseIdentityView", "***** Trying Authentication!!");
                                    Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                            "***** mIsKerberosSSOMDMConfigured: " + mIsKerberosSSOMDMConfigured);

                                    if (validateuser != null && validatedomain != null
                                            && !mIsKerberosSSOMDMConfigured) {
                                        Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                                "***** validateUser contains slash & mIsKerberosSSOMDMConfigured: false");
                                        usernameEntered = validateuser.trim();
                                        domainNameEntered = validatedomain.trim().toUpperCase();
                                    } else {
                                        if (!mIsKerberosSSOMDMConfigured || mExtractedDomainName == null) {
                                            mHeading1.setText(R.string.ad_emptydata);
                                            mHeading1.setVisibility(View.VISIBLE);
                                            return true;
                                        }
                                        Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                                "***** mIsKerberosSSOMDMConfigured: true, mExtractedDomainName");
                                        // validateuser was already trimmed when it was read, so it
                                        // is used directly here.
                                        usernameEntered = validateuser;
                                        domainNameEntered = mExtractedDomainName;
                                    }
                                    //While sending username we need to send like aduser, domain name.
                                    if (usernameEntered.contains("@")) {
                                        String[] usernameSplit = usernameEntered.split(
                                                "@");
                                        if (usernameSplit == null || usernameSplit.length != 2) {
                                            mHeading1.setText(R.string.ad_emptydata);
                                            mHeading1.setVisibility(View.VISIBLE);
                                            return true;
                                        }
                                        usernameEntered = usernameSplit[0].trim();
                                    }
                                    Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                                            "Username: && Domain Name :");
                                    mNewUserName = usernameEntered + "@"
                                            + domainNameEntered;
                                    SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = false;
                                    InputMethodManager imm = (InputMethodManager) mContext
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(
                                            SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
                                    // Authentication starts without clearing mHeading1 first,
                                    // unlike the button path.
                                    performADAuthentication(usernameEntered, domainNameEntered);
                                } else {
                                    mHeading1.setText(R.string.ad_emptydata);
                                    mHeading1.setVisibility(View.VISIBLE);
                                }
                                isActionhandled = true;
                            } else {
                                if (mOnInput && !isAuthProgress) {
                                    mOnInput = false;
                                    verifyPassword();
                                }
                                isActionhandled = true;
                            }

                        }
                        return isActionhandled;
                    }
                });

        SharedDeviceKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each password edit clears the error, records whether there is input for the IME
                // path, updates the login button the same way as the user-name watcher, and
                // reports user activity.
                mHeading1.setText("");
                mOnInput = SharedDeviceKeyguardViewHost.sEntry.getText().length() > 0;
                if (SharedDeviceKeyguardViewHost.sEntry.getText().length() > 0 && mADUserName.getText().length() > 0) {
                    mADLogin.setTextColor(Color.parseColor("#FFFFFF"));
                    mADLogin.setEnabled(true);
                } else {
                    mADLogin.setTextColor(Color.parseColor("#40FFFFFF"));
                    mADLogin.setEnabled(false);
                }
                if (mCallback != null) {
                    mCallback.userActivity(0);
                }
            }
        });
        // Consuming the long click stops the default long-press handling, such as the text
        // selection menu, on the password field.
        SharedDeviceKeyguardViewHost.sEntry.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View paramView) {
                return true;
            }
        });

        // A long press on the domain or user field opens the keyboard instead of the default
        // long-press handling.
        mADDomainName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View paramView) {

                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mADDomainName, InputMethodManager.SHOW_IMPLICIT);
                return true;
            }
        });

        mADUserName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View paramView) {

                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mADUserName, InputMethodManager.SHOW_IMPLICIT);
                return true;
            }
        });

        // These are the final input types: domain and user name use the text class with the
        // visible-password variation, and the password field is masked. The IME flags keep the
        // keyboard out of fullscreen extract mode, so the keyguard layout stays visible.
        mADDomainName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mADUserName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        SharedDeviceKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        SharedDeviceKeyguardViewHost.sEntry.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Restores the cursor saved across rotation; setEntrySelection skips an empty entry.
        setEntrySelection();
    }

    /**
     * Builds a krb5 configuration with one realm, the domain uppercased with an English locale so
     * no locale-specific case mapping applies. For "sales.example.com" it sets default_realm and
     * the realm block to SALES.EXAMPLE.COM and maps ".SALES.EXAMPLE.COM", ".sales.example.com" and
     * "sales.example.com" to that realm. An already uppercase input makes the two dotted mappings
     * identical. The result has no trailing newline.
     */
    protected String generateKrb5(String domainNameEntered) {
        StringBuilder krb5content = new StringBuilder();

        krb5content.append("[libdefaults]\n");
        final String realm = domainNameEntered.toUpperCase(Locale.ENGLISH);
        krb5content.append("\tdefault_realm = ").append(realm).append("\n");
        krb5content.append("\n[realms]\n\t").append(realm).append(" = {\n");
        krb5content.append("\t\tdefault_domain = ").append(realm).append("\n");
        krb5content.append("\t}\n");
        krb5content.append("\n[domain_realm]\n");
        krb5content.append("\t." + realm).append(" = ").append(realm).append("\n");
        krb5content.append("\t." + domainNameEntered).append(" = ").append(realm).append("\n");
        krb5content.append("\t" + domainNameEntered).append(" = ").append(realm);
        return krb5content.toString();
    }

    /**
     * Chooses the authentication route. If the SSO package is the enrolled vendor, it logs in
     * directly. If the package is installed but not enrolled, it sets the package up in user
     * space, pushes a generated krb5 config, then logs in. If the package is missing, it uses the
     * internal shared-device service with the current password text.
     */
    public void performADAuthentication(String usernameEntered, String domainNameEntered) {
        // Holds the return codes of the SSO setup and push calls; only 0 lets the flow continue.
        int status = -1;

        if (enrolledSSO != null
                && enrolledSSO.equalsIgnoreCase("com.sec.android.service.singlesignon")) {
            performUserLogin(usernameEntered, domainNameEntered);
        } else {
            Log.d("Shared devices", "Kerberos SSO is not enrolled!");
            try {
                //Push files to user app space and set SSO policy as well
                mApplicationPolicy = edm.getApplicationPolicy();
                if (mApplicationPolicy != null && mApplicationPolicy.isApplicationInstalled("com.sec.android.service.singlesignon")) {
                    Log.d("Shared devices",
                            "Pushing data to Kerberos SSO!");
                    mEnterpriseUserSpaceSSOPolicy = edm
                            .getSSOPolicy("com.sec.android.service.singlesignon");
                    if (mEnterpriseUserSpaceSSOPolicy != null
                            && (status = mEnterpriseUserSpaceSSOPolicy
                            .setupSSOInUserSpace("com.sec.android.service.singlesignon")) == 0) {
                        // Blocks the calling thread, the UI thread when reached from a click, for
                        // 500 ms between the setup and the data push.
                        Thread.sleep(500);
                        Bundle ssoBundle = new Bundle();
                        //Push krb5.conf file
                        String krb5content = generateKrb5(
                                domainNameEntered);
                        // The config is sent as UTF-8 bytes under "SSO_KRB_CONF_DATA".
                        ssoBundle.putByteArray("SSO_KRB_CONF_DATA", krb5content.getBytes(StandardCharsets.UTF_8));
                        if ((status = mEnterpriseUserSpaceSSOPolicy.pushSSODataInUserSpace(
                                "com.sec.android.service.singlesignon", ssoBundle)) == 0) {
                            Log.d("Shared devices",
                                    "Pushed data to Kerberos SSO successfully!");
                            performUserLogin(usernameEntered, domainNameEntered);
                        } else {
                            // A nonzero result from either the setup or the push shows the
                            // contact-administrator message, and no progress dialog is shown.
                            mHeading1.setVisibility(View.VISIBLE);
                            mHeading1
                                    .setText(mContext.getResources().getString(
                                            R.string.contact_system_administrator));
                        }
                    } else {
                        mHeading1.setVisibility(View.VISIBLE);
                        mHeading1.setText(mContext.getResources().getString(
                                R.string.contact_system_administrator));
                    }
                } else {
                    Log.d("Shared devices",
                            "Kerberos SSO not found!\nUsing internal kerberos authentication mechanism!");
                    performAuthenticationInternal(new UserCredentials(usernameEntered,
                            SharedDeviceKeyguardViewHost.sEntry.getText().toString(), domainNameEntered));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void performAuthenticationInternal(UserCredentials userCredentials) {
        // Shows the heading, clears the progress flag and shows the spinner before starting the
        // task, whose onPostExecute undoes each of these.
        mHeading1.setVisibility(View.VISIBLE);
        SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = false;
        showProgressDialog(mContext, true);
        new PerformUserAuthenticationInternalTask(userCredentials).execute();
    }

    //Starts performUserAuthenticationTask, which calls
    //GenericSSO.performUserAuthentication() in the background
    private void performUserLogin(String usernameEntered, String domainNameEntered) {
        // Recomposes the identity the callers already built, so the SSO task gets "user@DOMAIN".
        // Login stays disabled until the task's onPostExecute enables it again.
        mNewUserName = usernameEntered + "@" + domainNameEntered;
        mADLogin.setEnabled(false);
        mHeading1.setVisibility(View.VISIBLE);
        SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = false;
        showProgressDialog(mContext, true);
        new performUserAuthenticationTask().execute(mNewUserName);
    }

    /**
     * Creates a new non-cancelable spinner each call and stores it in mStatusDialog. The
     * keyguard-dialog window type lets it appear above the lock screen. The flag chooses the
     * authentication or logout message; every caller here passes true.
     */
    public void showProgressDialog(Context context, boolean isAuthentication) {
        Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                "Show Authentication Progress" + isAuthentication);
        mStatusDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mStatusDialog.setCancelable(false);
        mStatusDialog.setCanceledOnTouchOutside(false);
        mStatusDialog.setIndeterminate(true);
        if (isAuthentication) {
            mStatusDialog.setMessage(mContext.getText(R.string.ad_user_authentication));
        } else {
            mStatusDialog.setMessage(mContext.getText(R.string.ad_userlogout));
        }
        mStatusDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mStatusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        Log.i("SharedDeviceKeyguardEnterpriseIdentityView",
                "Displaying ProgressDialog!");

        mStatusDialog.show();

    }

    /**
     * In backup-PIN stage it defers to backup security. Otherwise it shows the verify message.
     * Without network enforcement or remote-always, a local match dismisses the keyguard and then
     * asks the authenticator to validate the same password. A mismatch, or enforcement, starts the
     * network verify task. A throttled check is only logged, leaving the verify message shown with
     * no task started.
     */
    private void verifyPassword() {
        if (isPasswordHint) {
            mCallback.showBackupSecurity();
        } else {

            mHeading1.setText(mContext.getString(R.string.ad_auth_verify_message));
            boolean isNetworkAuth = false;

            if (mGenericSSO.isNetworkAuthenticationEnforced()
                    || mRemoteAuthAlways) {
                Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                        "EnterpriseIdentityView : NetworkAuthenticationenforced");
                isNetworkAuth = true;
            } else
            {
                boolean status;
                try {
                    status = mLockPatternUtils.checkPassword(SharedDeviceKeyguardViewHost.sEntry
                            .getText().toString(), UserHandle.myUserId());
                    Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                            "checkPassword : status: " + status);
                    if (status) {
                        mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString());
                        mCallback.dismiss(true, 9);
                        //verified locally, now validate the user with the authenticator
                        mGenericSSO.validateUserAuthentication(mUserEmailAccount,
                                SharedDeviceKeyguardViewHost.sEntry.getText().toString());
                        Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                                "EnterpriseIdentityView : invoked: validateUserAuthentication");
                    } else {
                        isNetworkAuth = true;
                        Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                                "EnterpriseIdentityView : enforcing networkAuthentication");
                    }
                }catch (LockPatternUtils.RequestThrottledException ex) {
                    Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "In VerifyPassword Exception :" + ex);
                }
            }
            if (isNetworkAuth) {
                setVerifyPasswordUi();
                new verifyUserAuthenticationTask()
                        .execute(SharedDeviceKeyguardViewHost.sEntry.getText().toString());
            }
        }
    }

    /**
     * Binds the shared-device policy service on first use; if the service is not registered the
     * field stays null and the next call tries again.
     */
    private IEnterpriseSharedDevicePolicy getSharedDeviceService() {
        if (mSharedDeviceTimaService == null) {
            mSharedDeviceTimaService = IEnterpriseSharedDevicePolicy.Stub
                    .asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
        }
        return mSharedDeviceTimaService;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key down clears the view's background and key up sets a fixed translucent tint. The
        // keyboard is then shown for the password field and hidden for any other view; returning
        // false lets the key event continue to the view.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                v.setBackground(null);
                break;
            case KeyEvent.ACTION_UP:
                v.setBackgroundColor(0x50509dae);
                break;
        }

        if (v.getId() == R.id.pwd_entry) {
            imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(
                    SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Stage 1 is the backup PIN stage, and verifyPassword then hands off to backup security.
     */
    @Override
    public void setStage(int stage) {
        // Any stage other than 1 leaves hint mode and restores the normal password prompt.
        if (stage == 1) {
            isPasswordHint = true;
            mHeading1.setText(R.string.enter_backup_pin);
        } else {
            isPasswordHint = false;
            mHeading1.setText(R.string.enter_pwd);
        }

    }

    /**
     * Network verification of the password for mUserEmailAccount. doInBackground calls GenericSSO
     * off the UI thread, and onPostExecute maps the returned status to success, a local fallback,
     * or an error message.
     */
    private class verifyUserAuthenticationTask extends
            AsyncTask<String, Void, TokenInfo> {
        /**
         * Holds the password from doInBackground for use in onPostExecute; it is cleared at the
         * end of onPostExecute.
         */
        private String userPassword = null;

        @Override
        protected void onPreExecute() {
            Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "onPreExecute: ");
            // The entry is disabled and further verification is blocked until onPostExecute
            // restores both.
            setPasswordEntryEnabled(false);
            isAuthProgress = true;
        }

        @Override
        protected TokenInfo doInBackground(String... password) {
            userPassword = password[0];
            return mGenericSSO
                    .verifyUserAuthentication(
                            mUserEmailAccount, userPassword);
        }

        @Override
        protected void onPostExecute(TokenInfo tokenInfo) {
            // With no token or no response bundle the status stays -1 and takes the -1 branch, an
            // invalid-password style message.
            int status = -1;
            String errMsg = null;
            if (tokenInfo != null && tokenInfo.getResponseBundle() != null) {
                status = tokenInfo.getResponseBundle().getInt(
                        GenericSSOConstants.AUTHENTICATION_STATUS);
            }

            Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "verifyUserAuthentication: status: "
                    + status);
            switch (status) {

                case -16:
                case -15:
                    // For -15 and -16, unless remote-always is set, the local password is tried. A
                    // match dismisses the keyguard; a mismatch gives the need-old-password message
                    // under network enforcement, or the generic one otherwise. With remote-always
                    // the result is the no-network message.
                    if (!mRemoteAuthAlways) {
                        try {
                            boolean st = mLockPatternUtils.checkPassword(userPassword, UserHandle.myUserId());
                            Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                                    "checkPasswordLocal : status: " + st);
                            if (st) {
                                mCallback.setOldPassword(userPassword);
                                mCallback.dismiss(true, 9);
                            } else {
                                if (mGenericSSO.isNetworkAuthenticationEnforced()) {
                                    errMsg = mContext.getString(R.string.eid_autherror_need_oldpassword);
                                } else {
                                    errMsg = mContext.getString(R.string.ad_emptydata);
                                }
                            }
                        } catch (LockPatternUtils.RequestThrottledException ex) {
                            Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "In onPostExecute Exception :" + ex);
                        }
                    } else {
                        errMsg = mContext.getString(R.string.eid_autherror_nonetwork);
                    }
                    break;
                case -12:
                    errMsg = mContext.getString(R.string.eid_autherror_noauthenticator);
                    break;
                case -2:
                case -1:
                    if (mGenericSSO.isNetworkAuthenticationEnforced()) {
                        errMsg = mContext.getString(R.string.eid_autherror_need_newpassword);
                    } else {
                        errMsg = mContext.getString(R.string.ad_emptydata);
                    }
                    break;
                case 0:
                    // Success still requires the password to pass the local policy; a policy
                    // message takes the error path below instead of saving.
                    errMsg = validatePassword(userPassword);
                    if (errMsg == null) {
                        //getting userID
                        int userId = UserHandle.myUserId();
                        //checking persona.
                        if (getPersonaInfo(userId) != null) {
                            // For an SDP-minor persona, a password change request is flagged and
                            // the persona password is reset before the new lock password is saved.
                            if (getPersonaInfo(userId).isSdpMinor) {
                                //getting persona associated with user;
                                mPersonaManager.getStateManager(userId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
                                //reset persona password;
                                mPersonaManager.resetPersonaPassword(userId, null, 0);
                            }
                        }
                        // The user is marked as using enterprise identity. The verified password
                        // is saved at complex quality, with the entry's current text passed as the
                        // old-password argument.
                        mLockPatternUtils
                                .setEnterpriseIdentitySelected(true, userId);
                        //save new password into the system
                        mLockPatternUtils.saveLockPassword(
                                userPassword, SharedDeviceKeyguardViewHost.sEntry
                                .getText().toString(),
                                DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, userId);
                        Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "Persona state" + mPersonaManager.getStateManager(userId).getState().toString());
                        mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText()
                                .toString());
                        mCallback.dismiss(true, 9);
                    }
                    break;
                default:
                    errMsg = mContext.getString(R.string.ad_emptydata);
                    break;
            }

            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // On error the entry is cleared and the message shown. A no-network error is not
            // counted as a failed unlock; every other error is counted and the keyboard reopens.
            // In both cases the keyguard is told the unlock failed.
            if (errMsg != null) {
                SharedDeviceKeyguardViewHost.sEntry.setText("");
                mHeading1.setText(errMsg);
                if (!errMsg.equals(mContext.getString(R.string.eid_autherror_nonetwork))) {
                    mCallback.reportFailedUnlockAttempt();
                    imm.showSoftInput(SharedDeviceKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    Log.d("SharedDeviceKeyguardEnterpriseIdentityView",
                            "EnterpriseIdentityView : Unlock attempt is not counted when network error");
                }
                mCallback.dismiss(false, 9);
            }

            // These resets run on every outcome, so the entry is re-enabled and the screen may
            // sleep again.
            setPasswordEntryEnabled(true);
            isAuthProgress = false;
            setKeepScreenOn(false);
            userPassword = null;
        }
    }

    /**
     * The null check covers calls made before onFinishInflate has found the entry view.
     */
    private void setPasswordEntryEnabled(boolean enable) {
        if (mPasswordEntry != null) {
            mPasswordEntry.setEnabled(enable);
        }
    }

    public void setEntrySelection() {
        setEntrySelection(SharedDeviceKeyguardViewHost.sCursor);
    }

    /**
     * @param selection the desired selection index
     */
    public void setEntrySelection(int selection) {
        if (SharedDeviceKeyguardViewHost.sEntry != null
                && !"".equals(SharedDeviceKeyguardViewHost.sEntry.getText().toString())) {
            SharedDeviceKeyguardViewHost.sEntry.setSelection(selection);
        }
    }

    private void setVerifyPasswordUi() {
        mHeading1.setText(mContext.getString(R.string.ad_auth_verify_message));

        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly. The screen
        // is kept on until the verify task's onPostExecute clears it.
        imm.hideSoftInputFromWindow(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        setKeepScreenOn(true);
    }

    /**
     * Returns null when the password satisfies policy, otherwise the first failing rule's
     * localized message. Minimums combine upward: with symbols 1, numeric 2, non-letter 1 and
     * letters 0, upper 1, lower 1, length 4, non-letter becomes 3, letters becomes 2, and length
     * becomes 5. Length never drops below 4 and the maximum is fixed at 16.
     */
    private String validatePassword(String newPassword) {
        int userId = UserHandle.myUserId();
        int passwordMinLength;
        int passwordMaxLength = 16;
        int passwordMinSymbols, passwordMinNumeric, passwordMinUpperCase, passwordMinLowerCase, passwordMinLetters, passwordMinNonLetter;
        passwordMinLetters = 0;
        int numLetters = 0;
        int numNumbers = 0;
        int numLowerCase = 0;
        int numUpperCase = 0;
        int numSymbols = 0;
        int numNonLetter = 0;

        boolean hasPwdPatternRestriction = false;
        // With pattern restrictions set, only the policy sequence, distance, banned-word, repeat
        // and pattern checks run. The length and character-class checks are skipped.
        if (mPassPolicy.getRequiredPwdPatternRestrictions(true) != null) {
            hasPwdPatternRestriction = true;
        }

        passwordMinSymbols = Math.max(
                mLockPatternUtils.getRequestedPasswordMinimumSymbols(userId), 0);
        passwordMinNumeric = Math.max(
                mLockPatternUtils.getRequestedPasswordMinimumNumeric(userId), 0);
        passwordMinUpperCase = mLockPatternUtils.getRequestedPasswordMinimumUpperCase(userId);
        passwordMinLowerCase = mLockPatternUtils.getRequestedPasswordMinimumLowerCase(userId);
        passwordMinNonLetter = mLockPatternUtils.getRequestedPasswordMinimumNonLetter(userId);
        passwordMinLetters = Math.max(
                mLockPatternUtils.getRequestedPasswordMinimumLetters(userId), 0);

        if (passwordMinSymbols + passwordMinNumeric > passwordMinNonLetter) {
            passwordMinNonLetter = passwordMinSymbols + passwordMinNumeric;
        }

        if (passwordMinUpperCase + passwordMinLowerCase > passwordMinLetters) {
            passwordMinLetters = passwordMinUpperCase + passwordMinLowerCase;
        }

        passwordMinLength = mLockPatternUtils.getRequestedMinimumPasswordLength(userId);

        if (passwordMinNonLetter + passwordMinLetters > passwordMinLength) {
            passwordMinLength = passwordMinNonLetter + passwordMinLetters;
        }

        if (passwordMinLength < 4) {
            passwordMinLength = 4;
        }

        if (hasPwdPatternRestriction) {
            if (mPassPolicy.hasForbiddenNumericSequence(newPassword)) {
                // The message states the first forbidden run length, one more than the allowed
                // maximum; a maximum of 3 reports 4.
                return mContext
                        .getString(
                                R.string.password_must_not_contain_numbers_in_order,
                                (mPassPolicy.getMaximumNumericSequenceLength()) + 1
                        );
            }
            if (mPassPolicy.hasForbiddenCharacterSequence(newPassword)) {
                return mContext
                        .getString(
                                R.string.password_must_not_contain_letters_in_order,
                                (mPassPolicy.getMaximumCharacterSequenceLength() + 1)
                        );
            }
            if (mPassPolicy.hasForbiddenStringDistance(newPassword, null)) {
                return mContext
                        .getString(R.string.minimum_characters_should_be_changed_in_new_password, mPassPolicy.getMinimumCharacterChangeLength());
            }
            if (mPassPolicy.hasForbiddenData(newPassword)) {
                return mContext.getString(R.string.password_must_not_contain_banned_words);
            }
            if (mPassPolicy.hasMaxRepeatedCharacters(newPassword)) {
                return mContext
                        .getString(
                                R.string.maximum_characters_occurance_is_allowed_in_new_password,
                                mPassPolicy.getMaximumCharacterOccurences()
                        );
            }
            if (!mPassPolicy.isPasswordPatternMatched(newPassword)) {
                return mContext.getString(R.string.lockpassword_password_failed_match_pattern);
            }
        } else {
            // Without pattern restrictions, length is checked first against the derived minimum,
            // then against the maximum of 16. Each character is then checked and counted by class.
            // "Ab1!" counts 2 letters (1 upper, 1 lower), 1 number, 1 symbol and 2 non-letters.
            if (newPassword.length() < passwordMinLength) {
                return mContext.getString(R.string.lockpassword_password_too_short,
                        passwordMinLength);
            }
            if (newPassword.length() <= passwordMaxLength) {
                for (int i = 0; i < newPassword.length(); i++) {
                    char c = newPassword.charAt(i);

                    // allow only characters in the range 32..127
                    if (c < 32 || c > 127) {
                        return mContext.getString(R.string.lockpassword_illegal_character);
                    }

                    if (c >= '0' && c <= '9') {
                        numNumbers++;
                        numNonLetter++;
                    } else if (c >= 'A' && c <= 'Z') {
                        numLetters++;
                        numUpperCase++;
                    } else if (c >= 'a' && c <= 'z') {
                        numLetters++;
                        numLowerCase++;
                    } else {
                        numSymbols++;
                        numNonLetter++;
                    }

                }

                // Class shortfalls are checked in order: letters, numeric, lowercase, uppercase,
                // symbols, non-letter. The first shortfall returns a plural message formatted with
                // the required count.
                if (numLetters < passwordMinLetters) {
                    return String.format(
                            mContext.getResources().getQuantityString(
                                    R.plurals.lockpassword_password_requires_letters,
                                    passwordMinLetters), passwordMinLetters);
                }
                if (numNumbers < passwordMinNumeric) {
                    return String.format(
                            mContext.getResources().getQuantityString(
                                    R.plurals.lockpassword_password_requires_numeric,
                                    passwordMinNumeric), passwordMinNumeric);
                }
                if (numLowerCase < passwordMinLowerCase) {
                    return String.format(
                            mContext.getResources().getQuantityString(
                                    R.plurals.lockpassword_password_requires_lowercase,
                                    passwordMinLowerCase), passwordMinLowerCase);
                }
                if (numUpperCase < passwordMinUpperCase) {
                    return String.format(
                            mContext.getResources().getQuantityString(
                                    R.plurals.lockpassword_password_requires_uppercase,
                                    passwordMinUpperCase), passwordMinUpperCase);
                }
                if (numSymbols < passwordMinSymbols) {
                    return String
                            .format(mContext
                                            .getResources()
                                            .getQuantityString(
                                                    R.plurals.lockpassword_password_requires_symbols,
                                                    passwordMinSymbols),
                                    passwordMinSymbols);
                }
                if (numNonLetter < passwordMinNonLetter) {
                    return String.format(mContext
                            .getResources()
                            .getQuantityString(
                                    R.plurals.lockpassword_password_requires_nonletter,
                                    passwordMinNonLetter), passwordMinNonLetter);
                }

                // The policy content checks run here only if at least one of these policy values
                // is set. They run in the same order as in the pattern-restriction branch.
                if (mPassPolicy.getMaximumNumericSequenceLength() != 0
                        || mPassPolicy.getForbiddenStrings(true) != null
                        || mPassPolicy.getMaximumCharacterOccurences() != 0
                        || mPassPolicy.getMaximumCharacterSequenceLength() != 0
                        || mPassPolicy.getMinimumCharacterChangeLength() != 0) {
                    if (mPassPolicy.hasForbiddenNumericSequence(newPassword)) {
                        return mContext
                                .getString(
                                        R.string.password_must_not_contain_numbers_in_order,
                                        (mPassPolicy.getMaximumNumericSequenceLength()) + 1
                                );
                    }
                    if (mPassPolicy.hasForbiddenCharacterSequence(newPassword)) {
                        return mContext
                                .getString(
                                        R.string.password_must_not_contain_letters_in_order,
                                        (mPassPolicy.getMaximumCharacterSequenceLength() + 1)
                                );
                    }


                    if (mPassPolicy.hasForbiddenStringDistance(newPassword, null)) {
                        return mContext
                                .getString(R.string.minimum_characters_should_be_changed_in_new_password, mPassPolicy.getMinimumCharacterChangeLength());
                    }
                    if (mPassPolicy.hasForbiddenData(newPassword)) {
                        return mContext.getString(R.string.password_must_not_contain_banned_words);
                    }
                    if (mPassPolicy.hasMaxRepeatedCharacters(newPassword)) {
                        return mContext
                                .getString(
                                        R.string.maximum_characters_occurance_is_allowed_in_new_password,
                                        mPassPolicy.getMaximumCharacterOccurences()
                                );
                    }
                    if (!mPassPolicy.isPasswordPatternMatched(newPassword)) {
                        return mContext.getString(R.string.lockpassword_password_failed_match_pattern);
                    }
                }
            } else {
                return mContext.getString(R.string.lockpassword_password_too_long,
                        passwordMaxLength);
            }
        }
        return null;
    }


    /**
     * Returns true as soon as any listed character occurs in the input; null input counts as
     * valid.
     */
    private boolean isInputInvalid(String data) {
        if (data != null) {
            for (char character : ILLEGAL_CHARACTERS) {
                if (data.indexOf(character) != -1) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same scan as isInputInvalid using the password character set; null is treated as valid.
     */
    private boolean isPasswordInvalid(String data) {
        if (data != null) {
            for (char character : ILLEGAL_CHARACTERS_PASSWORD) {
                if (data.indexOf(character) != -1) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Internal sign-in through the shared-device policy service. The service is bound in
     * onPreExecute, performUserAuthentication is called off the UI thread, and onPostExecute maps
     * the integer status to sign-in or an error.
     */
    private class PerformUserAuthenticationInternalTask extends AsyncTask<Void, Void, Integer> {
        private IEnterpriseSharedDevicePolicy mService;
        private UserCredentials userCredentials;

        public PerformUserAuthenticationInternalTask(UserCredentials userCredentials) {
            this.userCredentials = userCredentials;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            mService = IEnterpriseSharedDevicePolicy.Stub
                    .asInterface(ServiceManager
                            .getService("enterprise_shared_device_policy"));
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Stays -1 when the service is missing or the call throws, and -1 falls to the
            // contact-administrator message.
            Integer status = -1;

            if (mService != null) {
                try {
                    status = new Integer(mService.performUserAuthentication(userCredentials));
                    Log.d("SharedDeviceKeyguardEnterpriseIdentityView", "User Authentication Status: " + status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("SharedDeviceKeyguardEnterpriseIdentityView", "SD Service not Found!");
            }

            Log.i("SharedDeviceKeyguardEnterpriseIdentityView", "Status: " + status);
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            String errMsg = null;
            boolean userPresent = false;
            super.onPostExecute(result);

            if (mSharedDevice != null) {
                // The handler receives the current dialog before the result is examined, so it can
                // close it on the paths that return early.
                mSharedDevice.setProgressDialog(mStatusDialog, true);
            }
            userPresent = false;
            SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = true;
            mADLogin.setEnabled(true);
            switch (result) {
                // Two service codes map to the generic bad-credentials message and one to the
                // no-network message. Any other nonzero value falls to the contact-administrator
                // message.
                case -1765328378:
                case -1765328360:
                    errMsg = mContext.getString(R.string.ad_emptydata);
                    break;
                case -1765328228:
                    errMsg = mContext.getString(R.string.eid_autherror_nonetwork);
                    break;

                case 0:
                    // On success the owner's "isEmergencyCall" system setting is reset to 0 before
                    // the user is signed in.
                    Settings.System.putIntForUser(mContext.getContentResolver(),
                            "isEmergencyCall", 0, UserHandle.USER_OWNER);
                    int userId = UserHandle.myUserId();
                    if (getPersonaInfo(userId) != null) {
                        if (getPersonaInfo(userId).isSdpMinor) {
                            //getting persona associated with user;
                            mPersonaManager.getStateManager(userId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
                            //reset persona password;
                            mPersonaManager.resetPersonaPassword(userId, null, 0);
                        }
                    }
                    // A policy failure stops sign-in here and is shown as the error; the dialog is
                    // still closed below.
                    errMsg = validatePassword(userCredentials.getPassword());
                    if (errMsg == null) {
                        SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE = true;
                        // mService is non-null here, since a 0 result can only come from the
                        // service call.
                        if (mService != null) {
                            int activeQuality = mLockPatternUtils
                                    .getKeyguardStoredPasswordQuality(UserHandle.myUserId());

                            // If a keyguard password is already stored, the handler takes over: it
                            // gets the callback, credentials and dialog, and deletes previous
                            // shared-user data. The early return skips the dialog cancel. With no
                            // stored password, the service is told the user signed in and the lock
                            // password is saved here.
                            if (activeQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                                if (mSharedDevice != null) {
                                    mSharedDevice.signInCallback(mCallback, userCredentials,
                                            mLockPatternUtils);
                                    mSharedDevice.setProgressDialog(mStatusDialog, true);
                                }
                                mSharedDevice.performSharedUserDataDelete();
                                return;
                            } else {
                                userPresent = false;
                                try {
                                    mService.notifyUserSignedIn(userCredentials);
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mLockPatternUtils
                                .saveLockPassword(
                                        userCredentials.getPassword(),
                                        SharedDeviceKeyguardViewHost.sEntry.getText()
                                                .toString(),
                                        DevicePolicyManager.PASSWORD_QUALITY_COMPLEX,
                                        userId);
                        mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText()
                                .toString());
                        mCallback.dismiss(true, 9);
                        // The domain is remembered only after a fully local sign-in, so the next
                        // inflation pre-fills it.
                        setDomainName(userCredentials.getDomainName());

                    }
                    break;
                default:
                    errMsg = mContext.getString(R.string.contact_system_administrator);
                    break;
            }
            // userPresent is only ever false, so every path that reaches this point closes the
            // dialog.
            if (!userPresent) {
                if (mStatusDialog != null) {
                    mStatusDialog.cancel();
                }
            }
            if (errMsg != null) {
                SharedDeviceKeyguardViewHost.sEntry.setText("");
                mHeading1.setText(errMsg);
            }
        }
    }

    /**
     * SSO sign-in. It sends the identity and the current password to the SSO package through
     * GenericSSO. On status 0 it saves the updated config, validates the password against policy,
     * then either hands off to the handler or notifies the service and saves the lock password.
     */
    private class performUserAuthenticationTask extends AsyncTask<String, Void, TokenInfo> {

        private AuthenticationConfig authConfig;
        private Bundle reqBundle;
        private TokenInfo tokenInfo;
        /**
         * This field shadows the outer mNewUserName, so assigning it leaves the view's field
         * unchanged.
         */
        private String mNewUserName = null;

        @Override
        protected TokenInfo doInBackground(String... params) {

            mNewUserName = params[0];
            authConfig = new AuthenticationConfig();
            reqBundle = new Bundle();
            reqBundle.putString(GenericSSOConstants.ENTERPRISEID_USERNAME, mNewUserName);
            // The password is read from the entry when the background work runs, not when the task
            // was started.
            reqBundle.putString(GenericSSOConstants.ENTERPRISEID_PASSWORD, SharedDeviceKeyguardViewHost.sEntry.getText().toString());
            reqBundle.putString(GenericSSOConstants.OPERATION_MODE, "3");
            authConfig.setAuthenticatorConfig(reqBundle);
            authConfig.setAuthenticatorPkgName("com.sec.android.service.singlesignon");

            tokenInfo = mGenericSSO.performUserAuthentication(authConfig);
            return tokenInfo;
        }

        @Override
        protected void onPostExecute(TokenInfo tokenInfo) {

            //Boolean for if user is present or not. If the user is AD user and database contain some other user details then it will show user present.
            boolean userPresent = false;
            // Read before the result is processed; whether a keyguard password is stored decides
            // between handing off to the handler and notifying the service.
            int activeQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle
                    .myUserId());
            mADLogin.setEnabled(true);
            SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = true;
            String errMsg = null;
            // With no token or no response bundle, the dialog is closed and the entry state reset
            // below, and the heading is left unchanged.
            if (tokenInfo != null && tokenInfo.getResponseBundle() != null) {
                int status = tokenInfo.getResponseBundle().getInt(GenericSSOConstants.AUTHENTICATION_STATUS);
                String username = tokenInfo.getResponseBundle().getString(GenericSSOConstants.ENTERPRISEID_USERNAME);
                String userPassword = tokenInfo.getResponseBundle().getString(GenericSSOConstants.ENTERPRISEID_PASSWORD);

                switch (status) {
                    // Unlike the verify task, -16 never tries a local check: remote-always gives
                    // the no-network message, enforcement asks for the old password, otherwise the
                    // generic message. -15 always reports no network.
                    case -16:
                        if (mRemoteAuthAlways)
                            errMsg = mContext.getString(R.string.eid_autherror_nonetwork);
                        else if (mGenericSSO.isNetworkAuthenticationEnforced())
                            errMsg = mContext.getString(R.string.eid_autherror_need_oldpassword);
                        else
                            errMsg = mContext.getString(R.string.ad_emptydata);
                        break;
                    case -15:
                        errMsg = mContext.getString(R.string.eid_autherror_nonetwork);
                        break;
                    case -12:
                        errMsg = mContext.getString(R.string.eid_autherror_noauthenticator);
                        break;
                    case -2:
                    case -1:
                        if (mGenericSSO.isNetworkAuthenticationEnforced())
                            errMsg = mContext.getString(R.string.eid_autherror_need_newpassword);
                        else
                            errMsg = mContext.getString(R.string.ad_emptydata);
                        break;
                    case 0:
                        Settings.System.putIntForUser(mContext.getContentResolver(),
                                "isEmergencyCall", 0, UserHandle.USER_OWNER);
                        // The request bundle, holding the identity and password, is stored back
                        // through GenericSSO as the updated authentication config.
                        authConfig.setAuthenticatorConfig(reqBundle);
                        mGenericSSO.setUpdatedAuthenticationConfig(authConfig);
                        //getting userID
                        int userId = UserHandle.myUserId();
                        //checking persona.
                        if (getPersonaInfo(userId) != null) {
                            if (getPersonaInfo(userId).isSdpMinor) {
                                //getting persona associated with user;
                                mPersonaManager.getStateManager(userId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
                                //reset persona password;
                                mPersonaManager.resetPersonaPassword(userId, null, 0);
                            }
                        }

                        SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE = true;
                        UserCredentials userCredentials = new UserCredentials(username.split("@")[0], userPassword, username.split("@")[1]);
                        errMsg = validatePassword(userPassword);
                        if (errMsg == null) {
                            IEnterpriseSharedDevicePolicy service = IEnterpriseSharedDevicePolicy.Stub
                                    .asInterface(ServiceManager
                                            .getService(
                                                    "enterprise_shared_device_policy"));
                            // If the service is unavailable, both the hand-off and the sign-in
                            // notice are skipped, but the lock password is still saved and the
                            // keyguard dismissed.
                            if (service != null) {
                                // add the user after authentication, or notify user sign in
                                if (activeQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                                    if (mSharedDevice != null) {
                                        mSharedDevice.signInCallback(mCallback, userCredentials,
                                                mLockPatternUtils);
                                        mSharedDevice.setProgressDialog(mStatusDialog, true);
                                    }
                                    // Returning here leaves the dialog to the handler and also
                                    // skips the entry re-enable and progress resets at the end.
                                    mSharedDevice.performSharedUserDataDelete();
                                    return;

                                } else {
                                    userPresent = false;
                                    try {
                                        service.notifyUserSignedIn(userCredentials);
                                    } catch (RemoteException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                            mLockPatternUtils.setEnterpriseIdentitySelected(true,
                                    userId);
                            //save new password into the system
                            mLockPatternUtils.saveLockPassword(
                                    userPassword, SharedDeviceKeyguardViewHost.sEntry
                                    .getText().toString(),
                                    DevicePolicyManager.PASSWORD_QUALITY_COMPLEX,
                                    userId);
                            mCallback.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText()
                                    .toString());
                            mCallback.dismiss(true, 9);
                            setDomainName(userCredentials.getDomainName());
                        }
                        break;
                    default:
                        errMsg = mContext.getString(R.string.ad_emptydata);
                        break;
                }
            }

            // userPresent is never set true here, so every path that reaches this point closes the
            // dialog.
            if (!userPresent) {
                if (mStatusDialog != null) {
                    mStatusDialog.cancel();
                }
            }
            if (errMsg != null) {
                SharedDeviceKeyguardViewHost.sEntry.setText("");
                mHeading1.setText(errMsg);
            }
            // Restores the entry, the progress flag and the screen timeout on all paths except the
            // handler hand-off.
            setPasswordEntryEnabled(true);
            isAuthProgress = false;
            setKeepScreenOn(false);
        }
    }
}
