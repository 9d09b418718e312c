package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import firmware.host.KeyguardHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardFingerprintViewTest {
    private KeyguardHost host;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        host = new KeyguardHost(RuntimeEnvironment.getApplication());
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
        host.lockSettings.saveLockPassword("backup1", null, 397312, 0);
        host.fingerprint.enrollFinger(1, "thumb");
        dpm = host.app.getSystemService(DevicePolicyManager.class);
    }

    private SharedDeviceKeyguardSecurityView lock() {
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));
        return view();
    }

    private SharedDeviceKeyguardSecurityView view() {
        return host.service().mViewHost.mKeyguardSecurityView;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
    }

    private boolean place(String finger) {
        boolean waited = host.fingerprint.placeFinger(finger);
        idle();
        return waited;
    }

    @Test
    public void fingerprintLockIdentifiesAndUnlocksWithAnEnrolledFinger() {
        SharedDeviceKeyguardSecurityView view = lock();
        assertTrue(view instanceof SharedDeviceKeyguardFingerprintView);
        idle();

        assertTrue(place("index"));
        TextView status = view.findViewById(R.id.statusText);
        assertEquals("Fingerprint not recognised. Try again.", status.getText().toString());
        assertEquals(1, host.persona.getFingerCount());
        assertEquals(1, dpm.getCurrentFailedPasswordAttempts());

        assertTrue(place("thumb"));
        assertNull(host.keyguardWindow());
        assertFalse(host.persona.getKeyguardShowState(0));
        assertEquals(0, dpm.getCurrentFailedPasswordAttempts());
    }
}
