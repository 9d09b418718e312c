// The Android host's part for this keyguard under Robolectric (stubs/): installs the firmware's
// stand-ins (stubs/firmware) and SystemUI's keyguard stand-in into a Robolectric application,
// delivers broadcasts and runs the service starts that the app asks for through one service.
// The tests and the start both use it.
package firmware.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.policy.IKeyguardService;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;
import com.sec.enterprise.knox.shareddevice.aidl.SharedDevicePolicyServer;
import com.sec.enterprise.knox.shareddevice.keyguard.ResetPassword;
import com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceHandler;
import com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardEnterpriseIdentityView;
import com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardSecurityView;
import com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService;

import firmware.widget.LockPatternUtils;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

public final class KeyguardHost {
    public final Application app;
    public final PersonaManager persona;
    public final EnterpriseDeviceManager enterprise;
    public final RCPManager rcp;
    public final SharedDevicePolicyServer policyServer;
    public final FingerprintManager fingerprint;
    public final SystemUiKeyguard systemUiKeyguard = new SystemUiKeyguard();
    public final LockPatternUtils lockSettings;
    private ServiceController<SharedDeviceKeyguardService> mService;
    private int mStartId;

    /** SystemUI's KeyguardService: a plain stand-in that counts the dismiss calls it gets. */
    public static final class SystemUiKeyguard extends IKeyguardService.Default {
        public int dismissed;

        /**
         * The callback is never answered here, whereas SystemUI's KeyguardService reports to it
         * whether the dismiss succeeded or was cancelled.
         */
        @Override
        public void dismiss(com.android.internal.policy.IKeyguardDismissCallback callback,
                CharSequence message) {
            dismissed++;
        }
    }

    public KeyguardHost(Application app) {
        this.app = app;
        startProcess();
        persona = new PersonaManager(app);
        enterprise = new EnterpriseDeviceManager(app);
        rcp = new RCPManager(app);
        policyServer = new SharedDevicePolicyServer(app);
        fingerprint = new FingerprintManager(app);
        lockSettings = new LockPatternUtils(app);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("persona", persona);
        context.setSystemService("enterprise_policy", enterprise);
        context.setSystemService("rcp", rcp);
        ShadowServiceManager.addBinderService("enterprise_shared_device_policy",
                IEnterpriseSharedDevicePolicy.class, policyServer);
        FingerprintManager.install(fingerprint);
        Binder keyguardBinder = new Binder();
        keyguardBinder.attachInterface(systemUiKeyguard, IKeyguardService.Stub.DESCRIPTOR);
        ComponentName keyguard = new ComponentName("com.android.systemui",
                "com.android.systemui.keyguard.KeyguardService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(keyguard), keyguard, keyguardBinder);
    }

    /**
     * A new process starts with the app's static fields at their declared values; Robolectric
     * keeps one class loader across tests, so the host sets them back here.
     */
    private static void startProcess() {
        SharedDeviceHandler.SHARED_DEVICE_SWITCHUSER_TOGGLE = false;
        SharedDeviceHandler.SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = true;
        SharedDeviceHandler.SHARED_DEVICE_PENDING_LOGOUT = -1;
        SharedDeviceHandler.SHARED_DEVICE_FINGERPRINT_TOGGLE = true;
        SharedDeviceKeyguardSecurityView.refreshUIOnScreenOff(false);
        ResetPassword.saconfirm = false;
        ReflectionHelpers.setStaticField(SharedDeviceKeyguardEnterpriseIdentityView.class,
                "mSharedDevice", null);
    }

    /** Sends a broadcast to the receivers that the manifest declares, then runs what it starts. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        runStartedServices();
    }

    /** Runs each service start that the app asked for through one keyguard service. */
    public void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** One start of the keyguard service, as the system makes it; null is a restart. */
    public int start(Intent intent) {
        // The one instance is kept for every start: a stopSelf from the service neither destroys
        // it nor makes the next start build a new one, unlike Android, which destroys a stopped
        // service and calls onCreate again on its next start.
        if (mService == null) {
            mService = Robolectric.buildService(SharedDeviceKeyguardService.class).create();
        }
        int result = mService.get().onStartCommand(intent, 0, ++mStartId);
        runStartedServices();
        return result;
    }

    /** The keyguard service that the starts run through, or null before the first start. */
    public SharedDeviceKeyguardService service() {
        return mService == null ? null : mService.get();
    }

    /** The keyguard window's root view, or null when none is shown. */
    public View keyguardWindow() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> views = wm.getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }
}
