/*
 * Checks the account-password screen of the shared-device keyguard. setUp starts the service with
 * event flag 1 over a numeric lock and stores an account password and account name in the host. It
 * then inflates ResetPassword by hand, adds it to the view host's main layout and passes it to
 * initKeyguardView, so it is wired like the other security views. Each test drives the field and
 * buttons directly. Results are read from the started-activity queue, the static
 * ResetPassword.saconfirm flag, toasts and the latest dialog.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import firmware.host.KeyguardHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private KeyguardHost host;
    private ResetPassword view;
    private EditText field;

    @Before
    public void setUp() {
        host = new KeyguardHost(RuntimeEnvironment.getApplication());
        // Shared-device mode is switched on before the service starts; the lifecycle test shows
        // that with it off the service stops itself at start.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        host.lockSettings.saveLockPassword("1234", null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
        host.rcp.setAccountPassword("account-secret");
        host.persona.setAccountName(0, "user@example.com");
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));
        SharedDeviceKeyguardViewHost viewHost = host.service().mViewHost;
        view = (ResetPassword) LayoutInflater.from(host.service())
                .inflate(R.layout.keyguard_reset_password_view, null, false);
        // The view is added to mMainLayout before initKeyguardView, which puts it inside the
        // keyguard window whose visibility the first test reads.
        viewHost.mMainLayout.addView(view);
        viewHost.initKeyguardView(view);
        field = view.findViewById(R.id.textFieldVerifyAcountPassword);
    }

    private void idle() {
        // The paused main looper holds posted work until told to run it; idle() runs everything
        // now due, which the click and editor handlers need before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightAccountPasswordOpensTheLockChooser() {
        assertEquals("user@example.com", ((TextView) view.findViewById(R.id.txt_account)).getText().toString());
        // Matches the value given to setAccountPassword in setUp, so verification succeeds.
        field.setText("account-secret");
        view.findViewById(R.id.btn_ok).performClick();
        idle();

        // A correct password starts ChooseLockGeneric with key_knox_b2c_reset_case set, sets
        // saconfirm, hides the keyguard window (GONE, not removed) and closes the dialog shown
        // during the check.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockGeneric", chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("key_knox_b2c_reset_case", false));
        assertTrue(ResetPassword.saconfirm);
        assertEquals(View.GONE, host.keyguardWindow().getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordOnEnterShowsTheErrorAndEmptyEnterStartsNothing() {
        // Done on an empty field shows neither a dialog nor a toast, so nothing is verified.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        field.setText("guess");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // A wrong password shows the sa_password_error toast, starts nothing and leaves saconfirm
        // false; the latest dialog exists but is closed, so a dialog was shown for the check and
        // then dismissed.
        assertEquals(host.app.getString(R.string.sa_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertFalse(ResetPassword.saconfirm);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkboxShowsAndHidesThePassword() {
        // The field starts masked; the checkbox unmasks it and a click on its surrounding layout
        // masks it again, so both controls flip the same state.
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        view.findViewById(R.id.checkboxShowPassword).performClick();
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        view.findViewById(R.id.checkboxLayout).performClick();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
