/*
 * Checks that a numeric lock plus event flag 1 shows SharedDeviceKeyguardPinView rooted in the
 * keyguard window and marks persona 0's keyguard as shown.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import firmware.host.KeyguardHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceKeyguardServiceTest {
    private KeyguardHost host;

    @Before
    public void setUp() {
        host = new KeyguardHost(RuntimeEnvironment.getApplication());
        host.enterprise.getEnterpriseSharedDevicePolicy().setSharedDeviceEnabled(true);
    }

    @Test
    public void lockFlagShowsThePinViewInTheKeyguardWindow() {
        host.lockSettings.saveLockPassword("1234", null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
        host.start(new Intent().putExtra("SharedDeviceKeyguardEventFlag", 1));

        SharedDeviceKeyguardSecurityView view = host.service().mViewHost.mKeyguardSecurityView;
        assertTrue(view instanceof SharedDeviceKeyguardPinView);
        // The view's root being the keyguard window shows that it was attached there, not to some
        // other view tree.
        assertSame(host.keyguardWindow(), view.getRootView());
        assertTrue(host.persona.getKeyguardShowState(0));
    }
}
