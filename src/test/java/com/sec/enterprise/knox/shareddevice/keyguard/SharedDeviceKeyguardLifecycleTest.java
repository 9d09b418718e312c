/*
 * Exercises how the keyguard service reacts to the SharedDeviceKeyguardEventFlag it is started
 * with. Each test calls host.start with a flag and then inspects the view host, the keyguard
 * window, alarms, settings or broadcasts. In these tests flag 1 shows the keyguard, 2 finishes it,
 * 16 carries screen-on or screen-off extras, 32 arms the idle alarm and 128 restores adb. setUp
 * stores a numeric lock, so the PIN view is the one shown.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import firmware.host.KeyguardHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardLifecycleTest {
    private KeyguardHost host;

    @Before
    public void setUp() {
        host = new KeyguardHost(RuntimeEnvironment.getApplication());
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        host.lockSettings.saveLockPassword("1234", null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
    }

    private static Intent flag(int flag) {
        // Start intent carrying only the event flag; screen tests add their extras to it.
        return new Intent().putExtra("SharedDeviceKeyguardEventFlag", flag);
    }

    private SharedDeviceKeyguardViewHost viewHost() {
        return host.service().mViewHost;
    }

    @Test
    public void finishFlagFinishesResetsUnderMultifactorAndWaitsForSignOut() {
        host.start(flag(1));
        // The multifactor field is set directly on the view host; with it set, flag 2 keeps the
        // window and swaps in a new security view instead of closing.
        viewHost().mIsMultifactorAuthEnforced = true;
        SharedDeviceKeyguardSecurityView before = viewHost().mKeyguardSecurityView;
        host.start(flag(2));
        assertNotNull(host.keyguardWindow());
        assertNotSame(before, viewHost().mKeyguardSecurityView);

        // AsyncTasks then run inline on the caller, so the sign-out begun by the click completes
        // before the next start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View window = host.keyguardWindow();
        window.findViewById(R.id.shared_device_signout).performClick();
        // After sign-out the first flag 2 keeps the same window with the status dialog closed; a
        // second flag 2 removes the window, while persona 0's keyguard-show state stays true.
        host.start(flag(2));
        assertSame(window, host.keyguardWindow());
        assertFalse(viewHost().mSharedDevice.mStatusDialog.isShowing());
        host.start(flag(2));
        assertNull(host.keyguardWindow());
        assertTrue(host.persona.getKeyguardShowState(0));
    }

    @Test
    public void screenFlagsTellTheViewAndArmTheIdleTimeout() {
        host.start(flag(1));
        // Tapping 5 puts "5" in the entry, and a screen-on start clears it.
        viewHost().mKeyguardSecurityView.findViewById(R.id.num5).performClick();
        assertEquals("5", SharedDeviceKeyguardViewHost.sEntry.getText().toString());
        host.start(flag(16).putExtra("isScreenOn", 1));
        assertEquals("", SharedDeviceKeyguardViewHost.sEntry.getText().toString());

        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        SharedDeviceKeyguardSecurityView before = viewHost().mKeyguardSecurityView;
        // Screen-off while the keyguard is shown keeps the same security view.
        host.start(flag(16).putExtra("isScreenOff", 1));
        assertSame(before, viewHost().mKeyguardSecurityView);
        // getNextScheduledAlarm removes the alarm it returns, so this drops whatever the first
        // screen-off scheduled and the later read sees only the new alarm.
        shadowOf(alarms).getNextScheduledAlarm();
        // Once the keyguard-show state is cleared, screen-off rebuilds the view, marks the
        // keyguard shown and arms an exact ELAPSED_REALTIME alarm 7200000 ms ahead, bounded below
        // by the time taken before the start and above by the time after it.
        host.persona.notifyKeyguardShow(0, false);
        long armedAfter = SystemClock.elapsedRealtime();
        host.start(flag(16).putExtra("isScreenOff", 1));
        assertNotSame(before, viewHost().mKeyguardSecurityView);
        assertTrue(host.persona.getKeyguardShowState(0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= armedAfter + 7200000);
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 7200000);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // The queue is empty here, so the alarm read next can only come from flag 32, and it
        // carries the IDLETIMEOUT action.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        host.start(flag(32));
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals("com.sec.enterprise.knox.shareddevice.keyguard.IDLETIMEOUT",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void restartShowsTheKeyguardAndSharedModeOffStopsTheService() {
        // A null intent, as on a sticky restart, returns START_STICKY and still shows the PIN
        // keyguard.
        assertEquals(Service.START_STICKY, host.start(null));
        assertNotNull(host.keyguardWindow());
        assertTrue(viewHost().mKeyguardSecurityView instanceof SharedDeviceKeyguardPinView);
        assertTrue(host.persona.getKeyguardShowState(0));

        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(false);
        // With shared-device mode off, the service answers START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, host.start(flag(1)));
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void bootDismissesTheNormalKeyguardOnceItHasLaunched() {
        // Nothing is dismissed in the first 300 ms while isKeyguardLaunched is unset; once it is
        // 1, one dismissal follows within 100 ms, no more follow, and
        // SHARED_DEVICE_SWITCHUSER_TOGGLE is set.
        host.start(flag(1).putExtra("isDeviceBooted", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, host.systemUiKeyguard.dismissed);

        Settings.System.putInt(host.app.getContentResolver(), "isKeyguardLaunched", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, host.systemUiKeyguard.dismissed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, host.systemUiKeyguard.dismissed);
        assertTrue(SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE);
    }

    @Test
    public void adbIsOffWhileLockedOnlyWhereItWasOnAndNotEng() {
        // With adb on, showing the keyguard turns it off and flag 128 turns it back on.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        host.start(flag(1));
        assertEquals(0, Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
        host.start(flag(128));
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
    }

    @Test
    public void adbStaysOnEngBuildsAndOffWhereItWasOff() {
        // On an eng build showing the keyguard leaves adb on; on a user build where adb was
        // already off, flag 128 leaves it off.
        ShadowBuild.setType("eng");
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        host.start(flag(1));
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1));

        ShadowBuild.setType("user");
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        host.start(flag(1));
        host.start(flag(128));
        assertEquals(0, Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
    }

    @Test
    public void gainingWindowFocusBroadcastsTheShownKeyguard() {
        host.start(flag(1));
        // Losing focus sends no show broadcast; gaining it sends com.sec.knox.keyguard.show with
        // personaId 0 and isShown true.
        host.keyguardWindow().dispatchWindowFocusChanged(false);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.sec.knox.keyguard.show".equals(i.getAction())));
        host.keyguardWindow().dispatchWindowFocusChanged(true);
        Intent shown = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.knox.keyguard.show".equals(i.getAction())).findFirst().get();
        assertEquals(0, shown.getIntExtra("personaId", -1));
        assertTrue(shown.getBooleanExtra("isShown", false));
    }
}
