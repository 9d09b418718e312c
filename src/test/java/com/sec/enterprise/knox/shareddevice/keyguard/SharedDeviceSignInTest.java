/*
 * Robolectric tests drive the shared-device keyguard end to end through a KeyguardHost harness
 * that holds fake enterprise policy, a fake policy server, lock settings and the keyguard window.
 * Each test turns shared-device mode on and adds two server accounts in setUp. It then shows the
 * lock with lock(), fills and submits the enterprise identity form with signIn() or enter(), and
 * calls idle() so posted work and started services finish. Assertions then read the form heading,
 * the signed-in user, the stored lock password and whether the keyguard window is still open.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.enterprise.sso.GenericSSO;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import firmware.host.KeyguardHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared-device sign-in and sign-out, and the enterprise identity lock. */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceSignInTest {
    private static final String PKG = "com.sec.enterprise.knox.shareddevice.keyguard";
    private static final String SSO = "com.sec.android.service.singlesignon";
    private Application app;
    private KeyguardHost host;
    private String empty;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new KeyguardHost(app);
        // Background work of the async tasks runs inline on the calling thread, so their results
        // are already queued on the main looper when idle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        host.policyServer.addAccount("corp.example.com", "alice", "Secret#12");
        host.policyServer.addAccount("corp.example.com", "bob", "Other#345");
        // Every refused sign-in in these tests is expected to show this string as the heading, so
        // assertions compare against it.
        empty = app.getString(R.string.ad_emptydata);
    }

    /**
     * Drains the main looper first so posted results and any service starts they trigger happen,
     * then runs those started services; the reverse order would miss services started by queued
     * work.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
    }

    private SharedDeviceKeyguardSecurityView lock() {
        // Starts the keyguard service with event flag 1 and returns whatever security view it put
        // up, which may be the identity form or the password view.
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));
        return host.service().mViewHost.mKeyguardSecurityView;
    }

    /**
     * The cast fails if a password view is showing, so call this only when the identity form is
     * expected.
     */
    private SharedDeviceKeyguardEnterpriseIdentityView form() {
        return (SharedDeviceKeyguardEnterpriseIdentityView) host.service().mViewHost.mKeyguardSecurityView;
    }

    /** Fills the form's fields and taps the sign-in button; answers the heading. */
    private String signIn(String domain, String user, String password) {
        SharedDeviceKeyguardEnterpriseIdentityView v = form();
        v.mADDomainName.setText(domain);
        v.mADUserName.setText(user);
        // The password goes into a static entry shared by the view host rather than a field of the
        // form, so it persists across forms.
        SharedDeviceKeyguardViewHost.sEntry.setText(password);
        v.findViewById(R.id.loginUser).performClick();
        idle();
        return v.getHeading1().getText().toString();
    }

    private File installSignOnApp(boolean enrolled) {
        PackageInfo p = new PackageInfo();
        p.packageName = SSO;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = SSO;
        // The data dir is a sibling of the app's own data dir, giving the krb5.conf location
        // returned below; the file itself is not created here.
        p.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), SSO).getPath();
        shadowOf(app.getPackageManager()).installPackage(p);
        GenericSSO sso = host.enterprise.getGenericSSO();
        // Sign-on accounts are keyed as user@REALM with the realm upper-cased, matching the realm
        // the tests expect in krb5.conf.
        sso.addAccount("alice@CORP.EXAMPLE.COM", "Secret#12");
        sso.addAccount("bob@CORP.EXAMPLE.COM", "Other#345");
        // When not enrolled, the code under test is expected to enroll this vendor itself during
        // sign-in.
        if (enrolled) {
            sso.setEnrolledSSOVendor(SSO);
        }
        return new File(p.applicationInfo.dataDir, "kerberos/krb5.conf");
    }

    private String signedIn() {
        // Null means nobody is signed in at the policy server.
        return host.policyServer.getSignedInUser() == null ? null
                : host.policyServer.getSignedInUser().getUserName();
    }

    @Test
    public void signInThroughThePolicyServer() throws Exception {
        lock();
        assertEquals(View.VISIBLE, form().mADDomainName.getVisibility());
        // Each refused case must leave nobody signed in: an unknown user, a wrong password, a
        // domain without a dot, a user name with an asterisk, and an empty password all show the
        // generic heading.
        assertEquals(empty, signIn("corp.example.com", "carol", "Secret#12"));
        assertEquals(empty, signIn("corp.example.com", "alice", "Wrong#123"));
        host.policyServer.setDirectoryUnreachable(true);
        // Only an unreachable directory gets its own network-error heading.
        assertEquals(app.getString(R.string.eid_autherror_nonetwork),
                signIn("corp.example.com", "alice", "Secret#12"));
        host.policyServer.setDirectoryUnreachable(false);
        assertEquals(empty, signIn("corp", "alice", "Secret#12"));
        assertEquals(empty, signIn("corp.example.com", "al*ce", "Secret#12"));
        assertEquals(empty, signIn("corp.example.com", "alice", ""));
        host.policyServer.addAccount("corp.example.com", "dave", "abc");
        // The server accepts this three-character password, yet the form refuses it with the
        // too-short message for a minimum of 4, and it is never stored as the lock password.
        assertEquals(app.getString(R.string.lockpassword_password_too_short, 4),
                signIn("corp.example.com", "dave", "abc"));
        assertNull(signedIn());
        assertFalse(host.lockSettings.checkPassword("abc", 0));

        signIn("corp.example.com", "alice", "Secret#12");
        assertEquals("alice", signedIn());
        assertTrue(host.lockSettings.checkPassword("Secret#12", 0));
        // A successful sign-in stores the password as the lock password and closes the keyguard
        // window.
        assertNull(host.keyguardWindow());

        host.lockSettings.clearLock(0);
        lock();
        // After the lock is cleared and shown again, the domain field is prefilled with the domain
        // upper-cased.
        assertEquals("CORP.EXAMPLE.COM", form().mADDomainName.getText().toString());
    }

    @Test
    public void signOnAppInstalledButNotEnrolledIsSetUpThenSignsIn() throws Exception {
        File krb5 = installSignOnApp(false);
        lock();
        signIn("corp.example.com", "alice", "Secret#12");
        assertEquals(SSO, host.enterprise.getGenericSSO().getEnrolledSSOVendor());
        // Sign-in enrolls the sign-on app and writes its krb5.conf with the upper-cased realm as
        // default_realm.
        assertTrue(new String(Files.readAllBytes(krb5.toPath()), StandardCharsets.UTF_8)
                .contains("default_realm = CORP.EXAMPLE.COM"));
        assertEquals("alice", signedIn());
        assertTrue(host.lockSettings.checkPassword("Secret#12", 0));
        assertTrue(host.lockSettings.isEnterpriseIdentityLockSet());
        assertNull(host.keyguardWindow());
    }

    @Test
    public void enrolledSignOnTakesTheDomainFromItsKrb5Conf() throws Exception {
        File krb5 = installSignOnApp(true);
        lock();
        // With an enrolled sign-on app the domain field is hidden, and with no krb5.conf yet the
        // sign-in is refused.
        assertEquals(View.GONE, form().mADDomainName.getVisibility());
        assertEquals(empty, signIn("", "alice", "Secret#12"));
        assertNull(signedIn());

        // Writing the realm into krb5.conf lets sign-in take the domain from it even though the
        // form's domain is empty.
        krb5.getParentFile().mkdirs();
        Files.write(krb5.toPath(), "[libdefaults]\n\tdefault_realm = CORP.EXAMPLE.COM\n".getBytes(StandardCharsets.UTF_8));
        // An authenticator that gives no token closes the progress dialog and signs in nobody.
        host.enterprise.getGenericSSO().setAuthenticatorAnswering(false);
        lock();
        signIn("", "alice", "Secret#12");
        // The progress dialog is dismissed rather than left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(signedIn());

        host.enterprise.getGenericSSO().setAuthenticatorAnswering(true);
        signIn("", "alice", "Secret#12");
        assertEquals("alice", signedIn());
        // The signed-in domain comes from default_realm, not from the form.
        assertEquals("CORP.EXAMPLE.COM", host.policyServer.getSignedInUser().getDomainName());
        assertNull(host.keyguardWindow());
    }

    @Test
    public void signInWhileLockedSwitchesUser() throws Exception {
        installSignOnApp(false);
        lock();
        signIn("corp.example.com", "alice", "Secret#12");
        assertTrue(lock() instanceof SharedDeviceKeyguardEnterpriseIdentityView);
        // Signing in a second account from the lock, with the domain left empty, replaces the
        // first user and its lock password.
        signIn("", "bob", "Other#345");
        assertEquals(0, SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT);
        assertEquals("bob", signedIn());
        assertTrue(host.lockSettings.checkPassword("Other#345", 0));
        assertNull(host.keyguardWindow());
    }

    @Test
    public void signOutLinkIdleTimeoutAndLogoutBroadcastSignOut() throws Exception {
        // Passes 0, 1 and 2 sign out through the sign-out link, the idle-timeout alarm and the
        // logout broadcast in turn; each pass clears the lock and signs in again first.
        for (int way = 0; way < 3; way++) {
            host.lockSettings.clearLock(0);
            lock();
            signIn("corp.example.com", "alice", "Secret#12");
            assertTrue(lock() instanceof SharedDeviceKeyguardPasswordView);
            // the idle timeout leaves TIMA as it is; the other two clear it
            host.policyServer.setTimaFailed(0, way != 1);
            if (way == 0) {
                host.keyguardWindow().findViewById(R.id.shared_device_signout).performClick();
                idle();
            } else if (way == 1) {
                host.broadcast(new Intent(PKG + ".screenOff"));
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                // Screen-off schedules the idle timeout 7,200,000 ms after now.
                assertEquals(7200000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
                // Firing the alarm's PendingIntent directly stands in for the alarm going off;
                // idle() then lets the sign-out finish.
                alarm.operation.send();
                idle();
            } else {
                host.broadcast(new Intent(PKG + ".userlogout"));
            }
            // Every path shows a progress dialog with the logout message and dismisses it when
            // done.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.ad_userlogout), shadowOf(progress).getMessage().toString());
            assertFalse(progress.isShowing());
            assertNull("way " + way, signedIn());
            assertFalse(host.lockSettings.checkPassword("Secret#12", 0));
            // After every path the TIMA status reads as good, including the idle timeout where it
            // was left unchanged.
            assertTrue(host.policyServer.checkTIMAStatusSD(0));
            // Signing out brings back the identity form with the user name field visible.
            assertEquals(View.VISIBLE, form().mADUserName.getVisibility());
            assertTrue(host.keyguardWindow().findViewById(R.id.loginUser).isShown());
        }
    }

    @Test
    public void idleTimeoutAfterASignInOnTheFormSignsTheUserOut() throws Exception {
        // Screen-on alone puts up the form here, without calling lock().
        host.broadcast(new Intent(PKG + ".screenOn"));
        signIn("corp.example.com", "alice", "Secret#12");
        assertNull(host.keyguardWindow());
        host.broadcast(new Intent(PKG + ".screenOff"));
        PendingIntent idleTimeout = shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation;
        // The alarm set on screen-off carries the IDLETIMEOUT action; sending it signs out a user
        // who signed in from the form.
        assertEquals(PKG + ".IDLETIMEOUT", shadowOf(idleTimeout).getSavedIntent().getAction());
        idleTimeout.send();
        idle();
        assertNull(signedIn());
        assertFalse(host.lockSettings.checkPassword("Secret#12", 0));
        assertTrue(host.keyguardWindow().findViewById(R.id.loginUser).isShown());
    }

    @Test
    public void enterpriseIdentityLockUnlocksWhenSharedModeIsTurnedOff() throws Exception {
        installSignOnApp(false);
        lock();
        signIn("corp.example.com", "alice", "Secret#12");
        GenericSSO sso = host.enterprise.getGenericSSO();
        // Null means the window closed, so the right password unlocks while a wrong one is
        // refused.
        assertNull(enter("Secret#12"));
        assertEquals(empty, enter("Wrong#123"));

        // With network authentication enforced, a wrong password asks for the new password; once
        // the server holds a new one, entering it unlocks and replaces the stored lock password.
        sso.setNetworkAuthenticationEnforced(true);
        assertEquals(app.getString(R.string.eid_autherror_need_newpassword), enter("Wrong#123"));
        sso.addAccount("alice@CORP.EXAMPLE.COM", "Changed#78");
        assertNull(enter("Changed#78"));
        assertTrue(host.lockSettings.checkPassword("Changed#78", 0));

        // Offline, the server's password cannot be checked, so the earlier one is refused asking
        // for the old password while the current lock password still unlocks.
        sso.setNetworkAvailable(false);
        assertEquals(app.getString(R.string.eid_autherror_need_oldpassword), enter("Secret#12"));
        assertNull(enter("Changed#78"));
    }

    /** Shows the enterprise identity lock, turns shared-device mode off, types the password and presses Enter. */
    private String enter(String password) {
        // Shared-device mode must be on for lock() to show the identity view, then off before
        // typing, so the password goes through the identity lock with shared mode turned off.
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        assertTrue(lock() instanceof SharedDeviceKeyguardEnterpriseIdentityView);
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        SharedDeviceKeyguardEnterpriseIdentityView v = form();
        SharedDeviceKeyguardViewHost.sEntry.setText(password);
        // Submits with the IME done action rather than the sign-in button.
        SharedDeviceKeyguardViewHost.sEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Null when the keyguard window closed, which the tests read as unlocked; otherwise the
        // heading explains the refusal.
        return host.keyguardWindow() == null ? null : v.getHeading1().getText().toString();
    }

    @Test
    public void aNewEnterpriseIdentityPasswordMustPassThePasswordPolicy() throws Exception {
        installSignOnApp(false);
        lock();
        signIn("corp.example.com", "alice", "Secret#12");
        host.enterprise.getGenericSSO().setNetworkAuthenticationEnforced(true);
        PasswordPolicy policy = host.enterprise.getPasswordPolicy();
        policy.setMaximumFailedPasswordsForDeviceDisable(30); // each refused password counts as a failed attempt
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setPasswordMinimumLength(admin, 12);
        // Nine characters against a minimum of 12.
        assertEquals(app.getString(R.string.lockpassword_password_too_short, 12), newPassword("Abcd#1357"));
        dpm.setPasswordMinimumLength(admin, 0);
        // Nineteen characters against the maximum of 16.
        assertEquals(app.getString(R.string.lockpassword_password_too_long, 16), newPassword("Abcd#13579135791357"));
        // The accented character is refused as illegal.
        assertEquals(app.getString(R.string.lockpassword_illegal_character), newPassword("Abcd#1357\u00e9"));
        dpm.setPasswordMinimumUpperCase(admin, 2);
        assertEquals(app.getResources().getQuantityString(R.plurals.lockpassword_password_requires_uppercase, 2, 2),
                newPassword("Abcd#1357"));
        dpm.setPasswordMinimumUpperCase(admin, 0);
        policy.setMaximumNumericSequenceLength(2);
        // With runs of at most 2 allowed, 1234 breaks the numeric rule; the letters are kept out
        // of order so only that rule applies.
        assertEquals(app.getString(R.string.password_must_not_contain_numbers_in_order, 3), newPassword("Acbd#1234"));
        policy.setMaximumCharacterSequenceLength(2);
        // Abcd now breaks the letter-sequence rule.
        assertEquals(app.getString(R.string.password_must_not_contain_letters_in_order, 3), newPassword("Abcd#1357"));
        policy.setForbiddenStrings(Arrays.asList("acme"));
        assertEquals(app.getString(R.string.password_must_not_contain_banned_words), newPassword("Acme#1357"));
        policy.setMaximumCharacterOccurrences(2);
        // The digit 1 appears three times, over the limit of 2.
        assertEquals(app.getString(R.string.maximum_characters_occurance_is_allowed_in_new_password, 2),
                newPassword("Acbd#1311"));
        policy.setRequiredPwdPatternRestrictions("[A-Z].*");
        assertEquals(app.getString(R.string.lockpassword_password_failed_match_pattern), newPassword("acbd#1357"));
        // This password also fails the pattern, yet the numeric-sequence message is expected, so
        // that check is reported first.
        assertEquals(app.getString(R.string.password_must_not_contain_numbers_in_order, 3), newPassword("ab#123"));
        // No refused password replaced the stored lock password.
        assertTrue(host.lockSettings.checkPassword("Secret#12", 0));
        // The first password passing every rule set above unlocks and becomes the lock password.
        assertNull(newPassword("Acbd#1357"));
        assertTrue(host.lockSettings.checkPassword("Acbd#1357", 0));
    }

    /** The account's password changed at the server: the enterprise identity lock is given it. */
    private String newPassword(String password) {
        // Changes the account's password at the server first, so enter() presents the new password
        // the enterprise identity lock must accept or refuse by policy.
        host.enterprise.getGenericSSO().addAccount("alice@CORP.EXAMPLE.COM", password);
        return enter(password);
    }
}
