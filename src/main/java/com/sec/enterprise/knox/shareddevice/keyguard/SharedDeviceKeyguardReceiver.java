/*
 * Turns broadcasts into start requests for SharedDeviceKeyguardService. Each request carries an
 * integer SharedDeviceKeyguardEventFlag extra chosen by the action. The actions are the LSO config
 * change, screen on or user logout, screen off, idle timeout or package replacement, and boot
 * completion. Only the boot branch applies its own checks before starting the service. Actions
 * that match no branch are logged and otherwise ignored.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.secutil.Log;

public class SharedDeviceKeyguardReceiver extends BroadcastReceiver {

    /**
     * Cached on the first getEDM call and reused by later calls on this receiver instance.
     */
    private EnterpriseDeviceManager mEDM = null;

    private EnterpriseDeviceManager getEDM(Context context) {
        if (mEDM == null)
            mEDM = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
        return mEDM;
    }

    public SharedDeviceKeyguardReceiver(){

    }

    public void onReceive(Context context, Intent intent) {
        Log.i("SharedDeviceKeyguardReceiver", "SharedDeviceKeyguardReceiver: onReceive" + intent.getAction().toString());
        // The actions are compared in order and only the first match acts.
        if ("edm.intent.action.internal.sec.LSO_CONFIG_CHANGED".equals(intent.getAction())) {
            Log.i("SharedDeviceKeyguardReceiver", "received wallpaper changed event in keyguard");
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 1);

            // Start Shared Device keyguard Service
            serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard",
                                       "com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
            context.startService(serviceIntent);
        } else if ("com.sec.enterprise.knox.shareddevice.keyguard.screenOn".equals(intent.getAction())
            || intent.getAction().equalsIgnoreCase("com.sec.enterprise.knox.shareddevice.keyguard.userlogout")) {
            Log.i("SharedDeviceKeyguardReceiver", "receive onScreen_ON intent"+ intent.getAction().toString());
            Intent serviceIntent = new Intent();
            SharedDeviceHandler mSharedDevice = new SharedDeviceHandler(context);
            // Do this only for MUM.
            if (mSharedDevice.isSharedDeviceEnabled()) {
              // Check if we got this intent as part of User Logout process
              if ( intent.getAction().equalsIgnoreCase("com.sec.enterprise.knox.shareddevice.keyguard.userlogout")){
                  serviceIntent.putExtra("LogoutProgess", 1);
              }
            }
            serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 16);

            // Start Shared Device keyguard Service
            serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard",
                                       "com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
            context.startService(serviceIntent);
        } else if ("com.sec.enterprise.knox.shareddevice.keyguard.screenOff".equals(intent.getAction())) {
            Log.i("SharedDeviceKeyguardReceiver", "receive onScreen_OFF intent");
            Intent serviceIntent = new Intent();

            serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 32);
            // Start Shared Device keyguard Service
            serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard",
                                       "com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
            context.startService(serviceIntent);
        } else if ("com.sec.enterprise.knox.shareddevice.keyguard.IDLETIMEOUT".equals(intent.getAction()) || (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))) {
            Log.i("SharedDeviceKeyguardReceiver", "KNOX_KEYGUARD_IDLETIMEOUT");
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 96);
            serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard", "com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
            context.startService(serviceIntent);
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // Both the manager and its shared-device policy must be present, or boot completion
            // does nothing.
            if (getEDM(context) != null && getEDM(context).getEnterpriseSharedDevicePolicy() != null) {
                boolean isSharedDevice = getEDM(context).getEnterpriseSharedDevicePolicy().isSharedDeviceEnabled();
                if (isSharedDevice) {
                    Log.d("SharedDeviceKeyguardReceiver", "In onReceive: When get BOOT COMPLETED, migration will be started");
                    int upgradeSD = Settings.System.getIntForUser(context.getContentResolver(), "updateSharedDevice", 0, UserHandle.USER_OWNER);
                    // The owner's updateSharedDevice setting is reset to 0 before the service
                    // starts, so the migration request goes out once per time the setting is set
                    // to 1.
                    if (upgradeSD == 1) {
                        Settings.System.putIntForUser(context.getContentResolver(), "updateSharedDevice", 0, UserHandle.USER_OWNER);
                        Intent serviceIntent = new Intent();
                        // Multi user migration
                        serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 96);
                        serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard", "com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
                        context.startService(serviceIntent);
                    }
                }
            }
        }
    }
}
