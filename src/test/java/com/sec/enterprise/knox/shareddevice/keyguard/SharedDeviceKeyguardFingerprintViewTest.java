/*
 * Drives the fingerprint security view end to end. Each test saves a lock, fires the screenOn
 * broadcast so the receiver starts the service, and then places fingers, forces timeouts or
 * presses keys. After each step it advances the main looper and runs any services started
 * meanwhile. Results are read from the view host's current security view, the device policy
 * manager's failed-attempt count, the persona finger count and whether the keyguard is gone. Where
 * behaviour must hold on both sensor types, 1 and 2 are run in turn.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import firmware.host.KeyguardHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardFingerprintViewTest {
    /**
     * Password quality handed to saveLockPassword so that the view host builds
     * SharedDeviceKeyguardFingerprintView, as the first test asserts.
     */
    private static final int FINGERPRINT = 397312;
    private KeyguardHost host;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        host = new KeyguardHost(RuntimeEnvironment.getApplication());
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        // Only "thumb" is enrolled, so any other finger name is an unknown finger.
        host.fingerprint.enrollFinger(1, "thumb");
        dpm = host.app.getSystemService(DevicePolicyManager.class);
    }

    /** Saves the lock and turns the screen on through the receiver, as the device does. */
    private SharedDeviceKeyguardSecurityView lock(String secret, int quality) {
        host.lockSettings.saveLockPassword(secret, null, quality, 0);
        // Going through the broadcast rather than host.start exercises the receiver's screenOn
        // path, which the receiver test maps to event flag 16.
        host.broadcast(new Intent("com.sec.enterprise.knox.shareddevice.keyguard.screenOn"));
        // Zero time only runs messages already due, then starts the service the receiver asked
        // for, so view() is current before it is read.
        idle(Duration.ZERO);
        return view();
    }

    private SharedDeviceKeyguardSecurityView view() {
        return host.service().mViewHost.mKeyguardSecurityView;
    }

    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Services are run after idling because a step handled on the looper may start the
        // service, and that start must take effect before the caller asserts.
        host.runStartedServices();
    }

    private boolean place(String finger) {
        boolean waited = host.fingerprint.placeFinger(finger);
        idle(Duration.ZERO);
        // The result of placeFinger is passed back unchanged; every test asserts that it is true.
        return waited;
    }

    private void type(String password) {
        // sEntry is a static entry field on SharedDeviceKeyguardViewHost shared by whichever PIN
        // or password view is current, so the helpers type without finding the view.
        SharedDeviceKeyguardViewHost.sEntry.setText(password);
        SharedDeviceKeyguardViewHost.sEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(Duration.ZERO);
    }

    private void pin(String digits) {
        SharedDeviceKeyguardViewHost.sEntry.setText(digits);
        // numOK submits the PIN entry; typing alone verifies nothing.
        view().findViewById(R.id.numOK).performClick();
        idle(Duration.ZERO);
    }

    private boolean unlocked() {
        // Unlocked requires both that the keyguard window is gone and that persona 0's
        // keyguard-show state is cleared.
        return host.keyguardWindow() == null && !host.persona.getKeyguardShowState(0);
    }

    @Test
    public void enrolledFingerUnlocksAndUnknownFingerCountsAFailure() {
        SensorManager sensors = host.app.getSystemService(SensorManager.class);
        // With an accelerometer present, the finger view registers an orientation listener while
        // locked, and the test checks it is removed after unlock.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SharedDeviceKeyguardSecurityView view = lock("backup1", FINGERPRINT);
        assertTrue(view instanceof SharedDeviceKeyguardFingerprintView);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // An unknown finger sets the status text, raises the finger count to 1 and counts one
        // failed password attempt, without unlocking; the enrolled finger then unlocks and brings
        // both counts back to 0.
        assertTrue(place("index"));
        TextView status = view.findViewById(R.id.statusText);
        assertEquals("Fingerprint not recognised. Try again.", status.getText().toString());
        assertEquals(1, host.persona.getFingerCount());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
        assertFalse(unlocked());

        assertTrue(place("thumb"));
        assertTrue(unlocked());
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());
        assertEquals(0, host.persona.getFingerCount());
        // The finger view left with the window and follows the orientation no more.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aTimedOutIdentifyIsRequestedAgainAfterASecond() {
        host.fingerprint.setSensorType(1);
        lock("backup1", FINGERPRINT);
        // After the sensor reports a timeout, the identify request is issued again only once a
        // second has passed; the later placement unlocking proves the new request is live.
        assertTrue(host.fingerprint.timeOut());
        idle(Duration.ZERO);
        idle(Duration.ofSeconds(1));
        assertTrue(place("thumb"));
        assertTrue(unlocked());
    }

    @Test
    public void toggleLeadsToTheBackupPasswordOnEitherSensor() {
        for (int sensor : new int[] {1, 2}) {
            host.fingerprint.setSensorType(sensor);
            lock("backup1", FINGERPRINT);
            // Two seconds of idle time pass before the toggle button is read as VISIBLE.
            idle(Duration.ofSeconds(2));
            View toggle = host.keyguardWindow().findViewById(R.id.toggleButton);
            assertEquals(View.VISIBLE, toggle.getVisibility());
            // The toggle replaces the finger view with SharedDeviceKeyguardPasswordView for the
            // backup password.
            toggle.performClick();
            idle(Duration.ZERO);
            assertTrue(view() instanceof SharedDeviceKeyguardPasswordView);

            // Back from the password view returns to the finger view, and the toggle leaves again.
            host.keyguardWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // After Back and two seconds, the finger view is current again; a second toggle click
            // brings the password view back.
            idle(Duration.ofSeconds(2));
            assertTrue(view() instanceof SharedDeviceKeyguardFingerprintView);
            host.service().mViewHost.mToggleButton.performClick();
            idle(Duration.ZERO);
            assertTrue(view() instanceof SharedDeviceKeyguardPasswordView);

            // A wrong backup password counts one failed attempt and the right one unlocks; the
            // next loop round calls lock() again, which shows the keyguard anew for the other
            // sensor type.
            type("wrong1");
            assertEquals(1, dpm.getCurrentFailedPasswordAttempts());
            type("backup1");
            assertTrue("sensor " + sensor, unlocked());
        }
    }

    @Test
    public void twentyPoorReadsOfASupplementShowTheLimitAndRebuild() {
        host.fingerprint.setSensorType(1);
        // The finger is marked as a supplement on persona 0, which changes how poor reads are
        // counted below.
        host.persona.setIsFingerAsSupplement(0, true);
        SharedDeviceKeyguardSecurityView first = lock("backup1", FINGERPRINT);
        // Nineteen poor-quality reads (placeFinger with 3), each followed by five idle seconds,
        // raise the finger count to 19 but count no failed password attempt and show no dialog.
        for (int i = 0; i < 19; i++) {
            assertTrue(host.fingerprint.placeFinger("thumb", 3));
            idle(Duration.ZERO);
            idle(Duration.ofSeconds(5));
        }
        assertEquals(19, host.persona.getFingerCount());
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());
        assertNull(ShadowDialog.getLatestDialog());
        // The twentieth poor read shows the limit_fingerprint_view dialog formatted with 20,
        // rebuilds the security view and marks identify as failed on persona 0.
        assertTrue(host.fingerprint.placeFinger("thumb", 3));
        idle(Duration.ZERO);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.limit_fingerprint_view, 20), shadowOf(dialog).getMessage().toString());
        assertNotSame(first, view());
        assertTrue(host.persona.getPersonaInfo(0).getIsFingerIdentifyFailed());
    }

    @Test
    public void fingerPlusAsksForTheLocksOwnPinAfterAMatchedFinger() {
        // With knox_finger_print_plus at 1 a numeric lock still opens the finger view, and the
        // toggle stays GONE even after three seconds.
        Settings.System.putInt(host.app.getContentResolver(), "knox_finger_print_plus", 1);
        SharedDeviceKeyguardSecurityView view = lock("2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        assertTrue(view instanceof SharedDeviceKeyguardFingerprintView);
        idle(Duration.ofSeconds(3));
        assertEquals(View.GONE, host.keyguardWindow().findViewById(R.id.toggleButton).getVisibility());

        // A matched finger does not unlock here but moves to SharedDeviceKeyguardPinView; a wrong
        // PIN keeps the lock and only the lock's own PIN 2468 opens it.
        assertTrue(place("thumb"));
        assertFalse(unlocked());
        assertTrue(view() instanceof SharedDeviceKeyguardPinView);
        pin("1357");
        assertFalse(unlocked());
        pin("2468");
        assertTrue(unlocked());
    }

    @Test
    public void flag144StartsFingerprintRegistration() {
        for (int sensor : new int[] {1, 2}) {
            host.fingerprint.setSensorType(sensor);
            lock("backup1", FINGERPRINT);
            // Flag 144 with enrolledFingers 3 starts enrolment marked isSharedDevice: sensor 1
            // opens RegisterFingerprint with fingerIndex 3, sensor 2 opens
            // FingerprintLockSettings.
            host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 144).putExtra("enrolledFingers", 3));
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertNotNull(started);
            assertTrue(started.getBooleanExtra("isSharedDevice", false));
            if (sensor == 1) {
                assertEquals("com.android.settings.fingerprint.RegisterFingerprint", started.getComponent().getClassName());
                assertEquals(3, started.getIntExtra("fingerIndex", -1));
            } else {
                assertEquals("com.android.settings.fingerprint.FingerprintLockSettings", started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void backKeyOnTheFingerViewResetsTheKeyguard() {
        SharedDeviceKeyguardSecurityView first = lock("backup1", FINGERPRINT);
        // Back on the finger view rebuilds a new finger view instead of leaving the keyguard, and
        // the new view still unlocks with the enrolled finger.
        host.keyguardWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(Duration.ZERO);
        assertTrue(view() instanceof SharedDeviceKeyguardFingerprintView);
        assertNotSame(first, view());
        assertFalse(unlocked());
        assertTrue(place("thumb"));
        assertTrue(unlocked());
    }
}
