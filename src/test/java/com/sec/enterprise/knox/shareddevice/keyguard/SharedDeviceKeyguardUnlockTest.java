package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.android.internal.widget.LockPatternView;

import firmware.host.KeyguardHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The PIN, password and pattern screens, from the service start through the inflated views. */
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
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));
        return host.service().mViewHost.mKeyguardSecurityView;
    }

    private SharedDeviceKeyguardSecurityView pin(String secret) {
        host.lockSettings.saveLockPassword(secret, null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
        return show();
    }

    private static void tap(View v, int... ids) {
        for (int id : ids) {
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

    private String heading() {
        return host.service().mViewHost.mHeading1.getText().toString();
    }

    private static List<LockPatternView.Cell> cells(int... n) {
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int i : n) {
            cells.add(LockPatternView.Cell.of(i / 3, i % 3));
        }
        return cells;
    }

    /** Draws the cells with the finger on the real LockPatternView, laid out in the window. */
    private void draw(LockPatternView grid, int... n) {
        View root = host.keyguardWindow();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float h = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < n.length; i++) {
            float x = grid.getPaddingLeft() + w * (n[i] % 3 + 0.5f);
            float y = grid.getPaddingTop() + h * (n[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == n.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertUnlocked() {
        host.runStartedServices();
        assertEquals(PersonaState.ACTIVE, host.persona.getStateManager(0).getState());
        assertNull(host.service().mViewHost.mKeyEventHandler);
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
        v.findViewById(R.id.btn_pin_delete).performLongClick();
        assertEquals("", entry());
        tap(v, R.id.numOK);
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());

        tap(v, R.id.num5, R.id.numOK);
        assertEquals(app.getString(R.string.incorrect_pin), heading());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        assertEquals("", entry());

        tap(v, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
        SharedDeviceKeyguardViewHost.sEntry.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertUnlocked();
    }

    @Test
    public void passwordEditorActionVerifiesAndTheShowButtonFollowsThePolicy() {
        host.lockSettings.saveLockPassword("abc1", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, 0);
        host.enterprise.getPasswordPolicy().setPasswordVisibilityEnabled(false);
        SharedDeviceKeyguardSecurityView v = show();
        assertEquals(R.layout.keyguard_password_view, v.getSourceLayoutResId());
        assertEquals(View.GONE, v.findViewById(R.id.btn_show_pwd_layout).getVisibility());

        typePassword("abc2");
        assertEquals(app.getString(R.string.incorrect_pwd), heading());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        assertEquals("", entry());
        typePassword("abc1");
        assertUnlocked();

        host.enterprise.getPasswordPolicy().setPasswordVisibilityEnabled(true);
        v = show();
        SharedDeviceKeyguardViewHost.sEntry.setText("abc");
        v.findViewById(R.id.btn_show_pwd).performClick();
        assertTrue(SharedDeviceKeyguardViewHost.sEntry.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        v.findViewById(R.id.btn_show_pwd).performClick();
        assertTrue(SharedDeviceKeyguardViewHost.sEntry.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void backupPinStageShowsTheHintOrAnError() {
        host.lockSettings.saveLockPassword("abc1", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, 0);
        host.persona.getPersonaInfo(0).isUserManaged = true;
        host.persona.setBackupPin(0, "2468");
        host.persona.setPasswordHint(0, "first pet");
        host.enterprise.getPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(5);
        SharedDeviceKeyguardSecurityView v = show();
        // The warning dialog that leads to stage 1 shows only outside shared-device mode.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        typePassword("nope");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().endsWith(
                String.format(app.getString(R.string.incorrect_dialog_hint), 1)));
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_backup_pin), ((android.widget.TextView) v.findViewById(R.id.pwd_msg_box)).getText().toString());

        typePassword("1357");
        assertEquals(app.getString(R.string.incorrect_backup_pin), heading());
        typePassword("2468");
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals("first pet", shadowOf(hint).getMessage().toString());
        assertEquals(app.getString(R.string.enter_pwd), ((android.widget.TextView) v.findViewById(R.id.pwd_msg_box)).getText().toString());
    }

    @Test
    public void patternRightUnlocksWrongLocksTheGridForASecond() {
        host.lockSettings.saveLockPattern(cells(0, 1, 2, 5), 0);
        host.enterprise.getPasswordPolicy().setScreenLockPatternVisibilityEnabled(false);
        SharedDeviceKeyguardSecurityView v = show();
        assertEquals(R.layout.keyguard_pattern_view, v.getSourceLayoutResId());
        LockPatternView grid = v.findViewById(R.id.lockPatternView);
        assertTrue(grid.isInStealthMode());

        draw(grid, 0, 1, 2);
        assertEquals(LockPatternView.DisplayMode.Wrong, ReflectionHelpers.getField(grid, "mPatternDisplayMode"));
        assertEquals(app.getString(R.string.incorrect_pattern), heading());
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());
        assertFalse(grid.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(grid.isEnabled());

        draw(grid, 0, 1, 2, 4);
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        draw(grid, 0, 1, 2, 5);
        assertUnlocked();
    }
}
