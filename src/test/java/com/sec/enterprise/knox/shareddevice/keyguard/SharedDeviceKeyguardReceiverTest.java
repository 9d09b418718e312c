/*
 * Checks which service start each broadcast produces. send() posts a broadcast, runs the main
 * looper so the receiver handles it, and returns the next started-service intent, or null if none
 * was started. Every start goes to SharedDeviceKeyguardService, and the flag in it depends on the
 * action, on shared-device mode and, for boot, on the updateSharedDevice setting.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import firmware.host.KeyguardHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardReceiverTest {
    private static final String PKG = "com.sec.enterprise.knox.shareddevice.keyguard";
    private Application app;
    private KeyguardHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new KeyguardHost(app);
    }

    private Intent send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so each send sees only the start
        // caused by its own broadcast.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachActionStartsTheServiceWithItsFlag() {
        String[] actions = {"edm.intent.action.internal.sec.LSO_CONFIG_CHANGED", PKG + ".screenOn",
                PKG + ".screenOff", PKG + ".IDLETIMEOUT", Intent.ACTION_MY_PACKAGE_REPLACED};
        // Paired by index with actions: LSO_CONFIG_CHANGED gives 1, screenOn 16, screenOff 32, and
        // both IDLETIMEOUT and package replacement give 96.
        int[] flags = {1, 16, 32, 96, 96};
        for (int i = 0; i < actions.length; i++) {
            Intent started = send(actions[i]);
            assertEquals(actions[i], flags[i], started.getIntExtra("SharedDeviceKeyguardEventFlag", -1));
            assertEquals(PKG + ".SharedDeviceKeyguardService", started.getComponent().getClassName());
        }
    }

    @Test
    public void logoutCarriesLogoutProgressOnlyInSharedDeviceMode() {
        // userlogout always starts flag 16, but adds LogoutProgess 1 only in shared-device mode;
        // the key is read with the spelling the code uses.
        Intent started = send(PKG + ".userlogout");
        assertEquals(16, started.getIntExtra("SharedDeviceKeyguardEventFlag", -1));
        assertEquals(-1, started.getIntExtra("LogoutProgess", -1));

        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        started = send(PKG + ".userlogout");
        assertEquals(16, started.getIntExtra("SharedDeviceKeyguardEventFlag", -1));
        assertEquals(1, started.getIntExtra("LogoutProgess", -1));
    }

    @Test
    public void bootStartsTheMigrationOnceWhileSharedDeviceModeIsOn() {
        Settings.System.putInt(app.getContentResolver(), "updateSharedDevice", 1);
        // With the mode off, boot starts nothing even though updateSharedDevice is 1.
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));

        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        // With the mode on, boot starts flag 96 and resets updateSharedDevice to 0, so the next
        // boot starts nothing.
        assertEquals(96, send(Intent.ACTION_BOOT_COMPLETED).getIntExtra("SharedDeviceKeyguardEventFlag", -1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "updateSharedDevice", -1));
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));
    }
}
