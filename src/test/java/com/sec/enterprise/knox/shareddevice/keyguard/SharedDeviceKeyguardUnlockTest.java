/*
 * Covers how the keyguard checks a PIN, password or pattern and what follows from the result. That
 * includes counting failures against policy limits, headings and warning dialogs, the backup-PIN
 * stage, sign-out at the maximum, password-change redirects, lock-down after a failed check,
 * emergency dialing, branding, back-key handling and user-activity reports. Each test saves a
 * lock, starts the service with flag 1 through show(), then types into the static sEntry, taps
 * view ids or draws on the real LockPatternView. Failed attempts are read from
 * DevicePolicyManager, so they carry over between show() calls within one test. assertUnlocked()
 * gathers the conditions that together mean the keyguard let the user in.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.sec.enterprise.knox.shareddevice.aidl.UserCredentials;

import firmware.host.KeyguardHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardUnlockTest {
    private Application app;
    private KeyguardHost host;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new KeyguardHost(app);
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        dpm = app.getSystemService(DevicePolicyManager.class);
    }

    private SharedDeviceKeyguardSecurityView show() {
        // Every call restarts with flag 1 and builds the security view from the lock saved at that
        // moment, which is how tests switch lock type mid-test.
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));
        return viewHost().mKeyguardSecurityView;
    }

    private SharedDeviceKeyguardSecurityView pin(String secret) {
        host.lockSettings.saveLockPassword(secret, null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
        return show();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle1s() {
        // One second is how long the grid stays disabled after a wrong pattern, as the pattern
        // test shows.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static void tap(View v, int... ids) {
        for (int id : ids) {
            // Clicks run in the given order; digit buttons append to sEntry and numOK submits it.
            v.findViewById(id).performClick();
        }
    }

    private static void typePassword(String text) {
        SharedDeviceKeyguardViewHost.sEntry.setText(text);
        SharedDeviceKeyguardViewHost.sEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String entry() {
        return SharedDeviceKeyguardViewHost.sEntry.getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String heading() {
        return viewHost().mHeading1.getText().toString();
    }

    private static List<LockPatternView.Cell> cells(int... n) {
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int i : n) {
            // Cell index n maps to row n / 3 and column n % 3; for example 5 gives row 1, column
            // 2.
            cells.add(LockPatternView.Cell.of(i / 3, i % 3));
        }
        return cells;
    }

    /** Draws the cells with the finger on the real LockPatternView, laid out in the window. */
    private void draw(LockPatternView grid, int... n) {
        // The window is measured and laid out at 1080x1920 so the grid has a real size; without it
        // getWidth would be 0 and every touch would land on the same point.
        View root = host.keyguardWindow();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float h = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < n.length; i++) {
            // Each touch hits the centre of its cell; with 300-pixel cells and no padding, cell 5
            // gives x = 300 * (2 + 0.5) = 750 and y = 300 * (1 + 0.5) = 450.
            float x = grid.getPaddingLeft() + w * (n[i] % 3 + 0.5f);
            float y = grid.getPaddingTop() + h * (n[i] / 3 + 0.5f);
            // The first point is DOWN and the rest are MOVE events 10 ms apart; the UP 5 ms after
            // the last point ends the gesture so the grid reports the pattern.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == n.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    private void assertUnlocked() {
        // Services started by the unlock are run first, so the persona state they set is visible.
        host.runStartedServices();
        // Unlocked means persona 0 is ACTIVE, the key event handler is gone, the keyguard-show
        // state is false and ACTION_USER_PRESENT was broadcast.
        assertEquals(PersonaState.ACTIVE, host.persona.getStateManager(0).getState());
        assertNull(viewHost().mKeyEventHandler);
        assertFalse(host.persona.getKeyguardShowState(0));
        boolean present = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            present |= Intent.ACTION_USER_PRESENT.equals(i.getAction());
        }
        assertTrue(present);
    }

    @Test
    public void pinPadBuildsTheEntryAndOkOrEnterVerifies() {
        SharedDeviceKeyguardSecurityView v = pin("1234");
        assertEquals(R.layout.keyguard_pin_view, v.getSourceLayoutResId());
        tap(v, R.id.num1, R.id.num2, R.id.num3, R.id.num9);
        assertEquals("1239", entry());
        tap(v, R.id.btn_pin_delete);
        assertEquals("123", entry());
        // A long press on delete clears the whole entry; numOK and Enter on an empty entry count
        // no failure.
        v.findViewById(R.id.btn_pin_delete).performLongClick();
        assertEquals("", entry());
        tap(v, R.id.numOK);
        SharedDeviceKeyguardViewHost.sEntry.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());

        // One wrong digit shows incorrect_pin, counts one failure and clears the entry for the
        // next try.
        tap(v, R.id.num5, R.id.numOK);
        assertEquals(app.getString(R.string.incorrect_pin), heading());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        assertEquals("", entry());

        tap(v, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
        // Enter on the entry submits the same way as numOK.
        SharedDeviceKeyguardViewHost.sEntry.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertUnlocked();
    }

    @Test
    public void passwordEditorActionVerifiesAndTheShowButtonFollowsThePolicy() {
        host.lockSettings.saveLockPassword("abc1", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, 0);
        // With password visibility disabled by policy, the show-password button layout is GONE.
        host.enterprise.getPasswordPolicy().setPasswordVisibilityEnabled(false);
        SharedDeviceKeyguardSecurityView v = show();
        assertEquals(R.layout.keyguard_password_view, v.getSourceLayoutResId());
        assertEquals(View.GONE, v.findViewById(R.id.btn_show_pwd_layout).getVisibility());

        // A wrong password shows incorrect_pwd, counts one failure and clears the entry.
        typePassword("abc2");
        assertEquals(app.getString(R.string.incorrect_pwd), heading());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        assertEquals("", entry());
        typePassword("abc1");
        assertUnlocked();

        host.enterprise.getPasswordPolicy().setPasswordVisibilityEnabled(true);
        v = show();
        SharedDeviceKeyguardViewHost.sEntry.setText("abc");
        // With visibility allowed, btn_show_pwd switches the entry between
        // HideReturnsTransformationMethod and PasswordTransformationMethod.
        v.findViewById(R.id.btn_show_pwd).performClick();
        assertTrue(SharedDeviceKeyguardViewHost.sEntry.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        v.findViewById(R.id.btn_show_pwd).performClick();
        assertTrue(SharedDeviceKeyguardViewHost.sEntry.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void backupPinStageShowsTheHintOrAnError() {
        host.lockSettings.saveLockPassword("abc1", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, 0);
        // The backup-PIN stage uses a user-managed persona with a backup PIN and password hint
        // set; the hint is what appears after the right backup PIN.
        host.persona.getPersonaInfo(0).isUserManaged = true;
        host.persona.setBackupPin(0, "2468");
        host.persona.setPasswordHint(0, "first pet");
        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(5);
        SharedDeviceKeyguardSecurityView v = show();
        // The warning dialog that leads to stage 1 shows only outside shared-device mode.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        typePassword("nope");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning message ends with incorrect_dialog_hint formatted with 1.
        assertTrue(shadowOf(warning).getMessage().toString().endsWith(
                String.format(app.getString(R.string.incorrect_dialog_hint), 1)));
        // The neutral button moves the view to the backup-PIN prompt.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(app.getString(R.string.enter_backup_pin), text(v, R.id.pwd_msg_box));

        // A wrong backup PIN shows incorrect_backup_pin; the right one opens a dialog with the
        // hint and puts the prompt back to enter_pwd.
        typePassword("1357");
        assertEquals(app.getString(R.string.incorrect_backup_pin), heading());
        typePassword("2468");
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals("first pet", shadowOf(hint).getMessage().toString());
        assertEquals(app.getString(R.string.enter_pwd), text(v, R.id.pwd_msg_box));
    }

    @Test
    public void patternRightUnlocksWrongLocksTheGridForASecond() {
        host.lockSettings.saveLockPattern(cells(0, 1, 2, 5), 0);
        // With pattern visibility disabled, the grid is in stealth mode.
        host.enterprise.getPasswordPolicy().setScreenLockPatternVisibilityEnabled(false);
        SharedDeviceKeyguardSecurityView v = show();
        assertEquals(R.layout.keyguard_pattern_view, v.getSourceLayoutResId());
        LockPatternView grid = v.findViewById(R.id.lockPatternView);
        assertTrue(grid.isInStealthMode());

        // The three-cell pattern 0,1,2 is shown as Wrong with the incorrect_pattern heading but
        // counts no failure, and the grid stays disabled until a second has passed.
        draw(grid, 0, 1, 2);
        assertEquals(LockPatternView.DisplayMode.Wrong, ReflectionHelpers.getField(grid, "mPatternDisplayMode"));
        assertEquals(app.getString(R.string.incorrect_pattern), heading());
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());
        assertFalse(grid.isEnabled());
        idle1s();
        assertTrue(grid.isEnabled());

        // The four-cell wrong pattern 0,1,2,4 counts one failure; after the one-second lock-out
        // the saved pattern unlocks.
        draw(grid, 0, 1, 2, 4);
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        idle1s();
        draw(grid, 0, 1, 2, 5);
        assertUnlocked();
    }

    private ComponentName admin() {
        ComponentName admin = new ComponentName(app, "Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        return admin;
    }

    private SharedDeviceKeyguardViewHost viewHost() {
        return host.service().mViewHost;
    }

    @Test
    public void hardwareKeypadChoosesTheKeypadLayouts() {
        Resources res = app.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        // Reporting a hardware keyboard as present makes each lock type use its keypad layout,
        // both for the security view and for mMainLayout.
        conf.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        assertEquals(R.layout.keyguard_pin_keypad_view, pin("1234").getSourceLayoutResId());
        // A PIN lock gives mCurrentLockType 1.
        assertEquals(1, viewHost().mCurrentLockType);
        assertEquals(R.layout.activity_main_keypad, viewHost().mMainLayout.getSourceLayoutResId());
        host.lockSettings.saveLockPassword("abc1", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, 0);
        assertEquals(R.layout.keyguard_password_keypad_view, show().getSourceLayoutResId());
        assertEquals(R.layout.activity_main_keypad, viewHost().mMainLayout.getSourceLayoutResId());
        host.lockSettings.saveLockPattern(cells(0, 1, 2, 5), 0);
        assertEquals(R.layout.keyguard_pattern_keypad_view, show().getSourceLayoutResId());
        assertEquals(R.layout.activity_main_pattern_keypad, viewHost().mMainLayout.getSourceLayoutResId());
    }

    private void assertPolicy(int maxAttempts, int lockPolicy) {
        assertEquals(maxAttempts, viewHost().mMaxAttempts);
        // mLockPolicy is read by reflection.
        assertEquals(lockPolicy, (int) ReflectionHelpers.getField(viewHost(), "mLockPolicy"));
    }

    @Test
    public void maximumAttemptsAndLockPolicyComeFromThePolicies() {
        pin("1234");
        // Defaults give 10 attempts and policy 1002; a user-managed persona gives 20 and 1000.
        assertPolicy(10, 1002);
        host.persona.getPersonaInfo(0).isUserManaged = true;
        show();
        assertPolicy(20, 1000);

        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(5);
        show();
        // A device-disable maximum of 5 gives 5 and 1001; a wipe limit of 8, above 5, changes
        // nothing.
        assertPolicy(5, 1001);
        dpm.setMaximumFailedPasswordsForWipe(admin(), 8);
        show();
        assertPolicy(5, 1001);
        // A wipe limit equal to 5 with one failure already reported gives policy 1000, and
        // mTotalAttempts picks up that failure.
        dpm.setMaximumFailedPasswordsForWipe(admin(), 5);
        dpm.reportFailedPasswordAttempt(0);
        show();
        assertPolicy(5, 1000);
        assertEquals(1, viewHost().mTotalAttempts);
    }

    @Test
    public void headingCountsTheAttemptsLeft() {
        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(3);
        SharedDeviceKeyguardSecurityView v = pin("1234");
        tap(v, R.id.num5);
        // Typing before any attempt leaves the heading empty.
        assertEquals("", heading());
        tap(v, R.id.numOK, R.id.num5);
        // With a maximum of 3, one failure shows attempts_left with 2 (3 - 1), and the second
        // shows the singular attempt_left; typing the next digit keeps the heading.
        assertEquals(String.format(app.getString(R.string.attempts_left), 2), heading());
        tap(v, R.id.numOK, R.id.num5);
        assertEquals(app.getString(R.string.attempt_left), heading());
    }

    @Test
    public void reachingTheMaximumSignsTheSharedUserOutAndTheNextOneSignsIn() throws InterruptedException {
        // User ann is signed in and the maximum is 2, so the two wrong PINs below reach it.
        host.policyServer.notifyUserSignedIn(new UserCredentials("ann", "pw", "CORP.EXAMPLE"));
        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(2);
        SharedDeviceKeyguardSecurityView v = pin("1234");
        tap(v, R.id.num5, R.id.numOK, R.id.num5, R.id.numOK);
        // Sign-out finishes asynchronously; the loop polls up to 100 times at 20 ms, about two
        // seconds, idling the looper each time, until SHARED_DEVICE_PENDING_LOGOUT leaves 1.
        for (int i = 0; i < 100 && SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT == 1; i++) {
            Thread.sleep(20);
            idle();
        }
        // After sign-out nobody is signed in, the lock quality is unspecified and the sign-in
        // layout keyguard_shareddevices is shown.
        assertNull(host.policyServer.getSignedInUser());
        assertEquals(0, SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT);
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                host.lockSettings.getKeyguardStoredPasswordQuality(0));
        assertEquals(R.layout.keyguard_shareddevices, viewHost().mKeyguardSecurityView.getSourceLayoutResId());

        // The lock's change set the failed attempts back, so the next user's sign-in unlocks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The account bob is registered with the policy server, so the sign-in form below can
        // succeed.
        host.policyServer.addAccount("corp.example.com", "bob", "Other#345");
        SharedDeviceKeyguardEnterpriseIdentityView form =
                (SharedDeviceKeyguardEnterpriseIdentityView) viewHost().mKeyguardSecurityView;
        form.mADDomainName.setText("corp.example.com");
        form.mADUserName.setText("bob");
        SharedDeviceKeyguardViewHost.sEntry.setText("Other#345");
        // Domain, user name and sEntry are filled before loginUser is clicked; a successful
        // sign-in closes the keyguard window.
        form.findViewById(R.id.loginUser).performClick();
        idle();
        assertEquals("bob", host.policyServer.getSignedInUser().getUserName());
        assertNull(host.keyguardWindow());
    }

    @Test
    public void warningDialogsShowWhereSharedDeviceModeIsTurnedOff() {
        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(3);
        SharedDeviceKeyguardSecurityView v = pin("1234");
        // Shared-device mode is turned off after show(), so the built view takes the
        // warning-dialog path.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        tap(v, R.id.num5, R.id.numOK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Warning), shadowOf(dialog).getTitle().toString());
        // With a maximum of 3, the first failure shows incorrect_dialog_2 with 3 and 2, and the
        // second shows incorrect_dialog_1 with 3 in the same dialog object.
        assertEquals(String.format(app.getString(R.string.incorrect_dialog_2), 3, 2), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        tap(v, R.id.num5, R.id.numOK);
        assertTrue(dialog.isShowing());
        assertEquals(String.format(app.getString(R.string.incorrect_dialog_1), 3), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // At the maximum, without shared-device mode, nobody is signed out and the lock stays.
        tap(v, R.id.num5, R.id.numOK);
        assertFalse(dialog.isShowing());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, host.lockSettings.getKeyguardStoredPasswordQuality(0));
        assertNotNull(viewHost().mKeyEventHandler);
    }

    @Test
    public void changeRequestSendsTheUserToChooseLockPasswordWithTheMinimums() {
        ComponentName admin = admin();
        // Admin limits are quality complex, minimum length 8 and two upper-case letters; with the
        // change request set, the right password leads to ChooseLockPassword.
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        dpm.setPasswordMinimumLength(admin, 8);
        dpm.setPasswordMinimumUpperCase(admin, 2);
        host.lockSettings.saveLockPassword("Abc1!xyz", null, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, 0);
        host.persona.getStateManager(0).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        host.enterprise.getPasswordPolicy().setPwdChangeRequested(1);
        host.enterprise.getPasswordPolicy().setMinimumCharacterChangeLength(2);
        show();
        typePassword("Abc1!xyz");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockPassword", chooser.getComponent().getClassName());
        // The chooser receives those limits plus letter, non-letter, symbol and digit minimums,
        // the old password, and confirm_credentials false.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, chooser.getIntExtra("lockscreen.password_type", -1));
        assertEquals(8, chooser.getIntExtra("lockscreen.password_min", -1));
        assertEquals(2, chooser.getIntExtra("lockscreen.password_min_uppercase", -1));
        assertEquals(2, chooser.getIntExtra("lockscreen.password_min_letters", -1));
        assertEquals(2, chooser.getIntExtra("lockscreen.password_min_nonletter", -1));
        assertEquals(1, chooser.getIntExtra("lockscreen.password_min_symbols", -1));
        assertEquals(1, chooser.getIntExtra("lockscreen.password_min_numeric", -1));
        assertEquals("Abc1!xyz", chooser.getStringExtra("lockscreen.password_old"));
        assertFalse(chooser.getBooleanExtra("confirm_credentials", true));
        // The key event handler is hidden (GONE), not removed, while the chooser runs.
        assertEquals(View.GONE, viewHost().mKeyEventHandler.getVisibility());
    }

    @Test
    public void patternChangeGoesToChooseLockPatternAndAResetGoesThereDirectly() {
        host.lockSettings.saveLockPattern(cells(0, 1, 2, 5), 0);
        host.persona.getStateManager(0).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        host.enterprise.getPasswordPolicy().setPwdChangeRequested(1);
        SharedDeviceKeyguardSecurityView v = show();
        // Drawing the saved pattern under a change request opens ChooseLockPattern with
        // key_lock_method "pattern".
        draw(v.findViewById(R.id.lockPatternView), 0, 1, 2, 5);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockPattern", chooser.getComponent().getClassName());
        assertEquals("pattern", chooser.getStringExtra("key_lock_method"));

        // With setPwdChangeRequested back at 0 but the persona attribute still set, showing a PIN
        // lock opens ChooseLockPassword at once, with no entry typed.
        host.enterprise.getPasswordPolicy().setPwdChangeRequested(0);
        pin("1234");
        chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockPassword", chooser.getComponent().getClassName());
        assertEquals(View.GONE, viewHost().mKeyEventHandler.getVisibility());
    }

    @Test
    public void timaFailureLocksTheDeviceFromEachCheck() {
        // Round 0 uses a PIN, round 1 a password, and round 2 a pattern saved over the password;
        // each round gets a new host so no state carries over.
        for (int kind = 0; kind < 3; kind++) {
            host = new KeyguardHost(app);
            host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
            host.lockSettings.saveLockPassword("1234", null, kind == 0
                    ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, 0);
            if (kind == 2) {
                host.lockSettings.saveLockPattern(cells(0, 1, 2, 5), 0);
            }
            SharedDeviceKeyguardSecurityView v = show();
            // The failure is set after the view is shown, so it is hit when the correct credential
            // is checked.
            host.policyServer.setTimaFailed(0, true);
            if (kind == 0) {
                tap(v, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.numOK);
            } else if (kind == 1) {
                typePassword("1234");
            } else {
                draw(v.findViewById(R.id.lockPatternView), 0, 1, 2, 5);
            }
            // The correct credential then leads to keyguard_lock_view as the window's only child,
            // sign-out hidden and persona 0 LOCKED.
            assertEquals(R.layout.keyguard_lock_view, viewHost().mKeyguardSecurityView.getSourceLayoutResId());
            assertEquals(1, ((ViewGroup) host.keyguardWindow()).getChildCount());
            assertEquals(View.GONE, viewHost().mMainLayout.findViewById(R.id.shared_device_signout).getVisibility());
            assertEquals(PersonaState.LOCKED, host.persona.getStateManager(0).getState());
        }
    }

    @Test
    public void emergencyLinkDialsAsTheOwnerOrKeepsTheCallInProgress() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        pin("1234");
        // On a device that cannot make voice calls, the emergency link is GONE.
        assertEquals(View.GONE, viewHost().mMainLayout.findViewById(R.id.emergencyCall_password).getVisibility());

        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        show();
        View link = viewHost().mMainLayout.findViewById(R.id.emergencyCall_password);
        assertEquals(View.VISIBLE, link.getVisibility());
        // When voice-capable, the link starts the EmergencyDialer DIAL action; during a call a
        // click starts nothing.
        link.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", dial.getAction());
        shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(true);
        link.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unlockSendsThePendingIntentCancelsTheIdleAlarmAndResetsFingerFlags() {
        host.lockSettings.saveLockPassword("1234", null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
        PendingIntent launch = PendingIntent.getActivity(app, 0, new Intent("test.LAUNCH"), PendingIntent.FLAG_IMMUTABLE);
        // The pendingIntent given with flag 1 is launched after unlock; flag 32 schedules the one
        // alarm that the unlock cancels.
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1).putExtra("pendingIntent", launch));
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 32));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Finger flags and count are set beforehand so the test can show the unlock clears them.
        host.persona.setIsFingerTimeout(0, true);
        host.persona.setIsFingerReset(0, true);
        host.persona.setIsAdminLockedJustBefore(0, true);
        host.persona.setIsFingerIdentifyFailed(true);
        host.persona.setFingerCount(5);

        tap(viewHost().mKeyguardSecurityView, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.numOK);
        assertUnlocked();
        assertEquals("test.LAUNCH", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        PersonaInfo info = host.persona.getPersonaInfo(0);
        // Unlock sets unlocked-after-turn-on, clears every finger and admin-lock flag and sets the
        // finger count to 0.
        assertTrue(info.getIsUnlockedAfterTurnOn());
        assertFalse(info.getIsFingerTimeout() || info.getIsFingerReset() || info.getIsAdminLockedJustBefore()
                || info.getIsFingerIdentifyFailed());
        assertEquals(0, host.persona.getFingerCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brandNameAndLogoFromSignOnReplaceTheTitle() {
        pin("1234");
        // Without brand info the text is GONE and the default title is shown.
        assertEquals(View.GONE, viewHost().mMainLayout.findViewById(R.id.knoxText).getVisibility());
        assertEquals(View.VISIBLE, viewHost().mMainLayout.findViewById(R.id.knoxTitle).getVisibility());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, byte[]> brand = new HashMap<>();
        brand.put("customer_brand_name", "Acme".getBytes());
        brand.put("customer_brand_logo", png.toByteArray());
        // Brand name and PNG logo bytes come from the sign-on brand map and are read at the next
        // show().
        host.enterprise.getGenericSSO().setCustomerBrandInfo(brand);
        show();
        View main = viewHost().mMainLayout;
        assertEquals(View.GONE, main.findViewById(R.id.knoxTitle).getVisibility());
        assertEquals("Acme", text(main, R.id.knoxText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.knoxText).getVisibility());
        // With a brand, the name replaces the title, the logo background is transparent (colour 0)
        // and no img.bmp is left in the data directory.
        assertEquals(0, ((ColorDrawable) main.findViewById(R.id.knoxLogo).getBackground()).getColor());
        assertFalse(new File(app.getApplicationInfo().dataDir, "img.bmp").exists());

        // Logo bytes that are no image get the default logo.
        brand.put("customer_brand_logo", "no image".getBytes());
        host.enterprise.getGenericSSO().setCustomerBrandInfo(brand);
        show();
        ImageView logo = viewHost().mMainLayout.findViewById(R.id.knoxLogo);
        // Invalid logo bytes fall back to the default lockscreen drawable, compared by intrinsic
        // width.
        assertEquals(app.getDrawable(R.drawable.knox_ic_lockscreen_00).getIntrinsicWidth(), logo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void backKeyLeavesOnlyWhereOutOfContainerAllowsIt() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // In kiosk mode Back is ignored whether shared-device mode is on or off.
        host.persona.setKioskModeEnabled(0, true);
        pin("1234");
        host.keyguardWindow().dispatchKeyEvent(back);
        assertNotNull(viewHost().mKeyEventHandler);
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        host.keyguardWindow().dispatchKeyEvent(back);
        assertNotNull(viewHost().mKeyEventHandler);

        host.persona.setKioskModeEnabled(0, false);
        // The mode is turned on for show() and off afterwards; without kiosk mode Back then
        // removes the key event handler and the window.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        show();
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        host.keyguardWindow().dispatchKeyEvent(back);
        assertNull(viewHost().mKeyEventHandler);
        assertNull(host.keyguardWindow());
    }

    @Test
    public void touchesReportUserActivityAtMostOnceASecond() {
        pin("1234");
        int[] calls = {0};
        PowerManager power = host.service().getSystemService(PowerManager.class);
        // PowerManager's binder is replaced by a proxy that counts userActivity calls and answers
        // false to boolean calls and null to the rest.
        ReflectionHelpers.setField(power, "mService", Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("userActivity")) {
                        calls[0]++;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        View root = host.keyguardWindow();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP in the same instant give a single report.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, calls[0]);
        idle1s();
        // The event times are the same as before; only the main-looper clock moved a second, and
        // that alone allows the second report.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(2, calls[0]);
    }
}
