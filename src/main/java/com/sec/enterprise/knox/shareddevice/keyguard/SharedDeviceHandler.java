/*
 * Drives shared-device sign-out and user switching for the keyguard through the
 * "enterprise_shared_device_policy" service, along with helpers for the login user name, the
 * domain name and Kerberos SSO detection. Before calling performSharedUserDataDelete, a caller
 * sets the progress dialog and switch flag with setProgressDialog and, for a switch, the
 * credentials and lock utilities with signInCallback. A background task then calls signOutUser. On
 * completion the task records the outcome in the static SHARED_DEVICE_PENDING_LOGOUT and cancels
 * the dialog. It then either signs the new user in and saves their lock password, or resets the
 * login screen, starting the keyguard service when no login view is found. getDomainConfigured
 * reads default_realm from a temporary copy of the SSO service's krb5.conf and deletes the copy
 * afterwards.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.sso.GenericSSO;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RCPManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import firmware.widget.LockPatternUtils;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;
import com.sec.enterprise.knox.shareddevice.aidl.UserCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class SharedDeviceHandler {
    /**
     * Static, so each new instance overwrites the context that every instance uses.
     */
    private static Context mContext;
    private UserCredentials userCred;
    private SharedDeviceKeyguardSecurityCallback mCallbackUser;
    private LockPatternUtils mLockset;
    /**
     * True when the sign-out is part of switching to another user; onPostExecute clears it once
     * the switch path runs.
     */
    boolean mSwitchFlag = false;
    private SharedDeviceKeyguardViewHost mViewHost;
    private EnterpriseDeviceManager mEdm;
    protected ProgressDialog mStatusDialog;

    public SharedDeviceHandler(Context context) {
        mContext = context;
        mEdm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
    }

    public void setKeyguardHostView(SharedDeviceKeyguardViewHost viewHost) {
        mViewHost = viewHost;
    }

    public static boolean SHARED_DEVICE_SWITCHUSER_TOGGLE = false;
    public static boolean SHARED_DEVICE_USER_AUTHENTICATION_PROGRESS = true;
    /**
     * Starts at -1; onPostExecute sets it to 0 after a successful sign-out and to 2 after a failed
     * one.
     */
    public static int SHARED_DEVICE_PENDING_LOGOUT = -1;
    public static String SHARED_DEVICE_BOOTED = "isDeviceBooted";
    public static boolean SHARED_DEVICE_FINGERPRINT_TOGGLE = true;


    /**
     * doInBackground runs on a worker thread and yields false when the service is unavailable or
     * the remote call throws; onPostExecute then runs on the UI thread.
     */
    private class performDelete extends AsyncTask <String,Void,Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            IEnterpriseSharedDevicePolicy mService = IEnterpriseSharedDevicePolicy.Stub.asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
            if (mService != null) {
                try {
                    // The switch flag is passed straight through as signOutUser's argument.
                    if (mSwitchFlag) {
                        return Boolean.valueOf(mService.signOutUser(true));
                    } else {
                        return Boolean.valueOf(mService.signOutUser(false));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                SHARED_DEVICE_PENDING_LOGOUT =0;
            }
            else {
                SHARED_DEVICE_PENDING_LOGOUT = 2;
            }
            // Resets the owner's "isEmergencyCall" setting to 0 whether or not the sign-out
            // succeeded.
            Settings.System.putIntForUser(mContext.getContentResolver(), "isEmergencyCall", 0, UserHandle.USER_OWNER);
            Log.i("SharedDeviceHandler","logout done!");
            if (mStatusDialog != null) {
                mStatusDialog.cancel();
            }
            // The switch path uses userCred and mLockset without null checks, so signInCallback
            // must have been called before the task starts.
            if (mSwitchFlag) {
                    mSwitchFlag = false;
                IEnterpriseSharedDevicePolicy mService = IEnterpriseSharedDevicePolicy.Stub.asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
                if (mService != null) {
                    try {
                        mService.notifyUserSignedIn(userCred);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (mCallbackUser != null) {
                     // The password typed into the host view's static sEntry field is handed over
                     // as the old password.
                     mCallbackUser.setOldPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString());
                     mCallbackUser.dismiss(true, 9);
                }
                // Replaces the owner's lock password with the new user's password, using the typed
                // entry as the old one and requiring complex quality.
                mLockset.saveLockPassword(userCred.getPassword(), SharedDeviceKeyguardViewHost.sEntry.getText().toString(), DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, UserHandle.USER_OWNER);
                setDomainName(userCred.getDomainName());
            }
            else {
                    // For a plain logout, clears the heading and, if the login layout is showing,
                    // raises the soft keyboard on the user name field.
                    if (mViewHost != null) {
                        mViewHost.mHeading1.setText("");
                    }
                    if (mViewHost != null && mViewHost.mMainLayout.findViewById(R.id.loginUser) != null) {
                        View mUserNameField = mViewHost.mMainLayout.findViewById(R.id.enterUserName);
                        if (mUserNameField != null) {
                            InputMethodManager immUser = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            immUser.showSoftInput(mUserNameField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } else  {
                                  // With no host view or login layout, starts the keyguard service
                                  // with event flag 1 instead.
                                  Log.e("SharedDeviceHandler", "view is null during logout");
                                  if ( mContext != null ) {
                                             Intent serviceIntent = new Intent();
                                             serviceIntent.putExtra("SharedDeviceKeyguardEventFlag", 1);
                                             serviceIntent.setComponent(new ComponentName("com.sec.enterprise.knox.shareddevice.keyguard","com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardService"));
                                             mContext.startService(serviceIntent);
                                           }
                              }

            }
        }
    }

    public void performSharedUserDataDelete() {
        Log.d("SharedDeviceHandler", "shared device");
        // The null argument is unused, because doInBackground ignores its params.
        new performDelete().execute((String) null);
    }

    /**
     * Returns false when the device manager or its shared device policy object is null.
     */
    public boolean isSharedDeviceEnabled(){
        if (mEdm != null && mEdm.getEnterpriseSharedDevicePolicy() != null ) {
            return mEdm.getEnterpriseSharedDevicePolicy().isSharedDeviceEnabled();
        }
        return false;
    }

    /**
     * Stored in system settings for the owner user, so getUserName and clearTima read the same
     * value.
     */
    public void setUserName(String name){
        Settings.System.putStringForUser(mContext.getContentResolver(), "loginUserName",
        name, UserHandle.USER_OWNER);
    }

    public String getUserName() {
        return Settings.System.getStringForUser(mContext.getContentResolver(), "loginUserName", UserHandle.USER_OWNER);
    }

    /**
     * Must be called before performSharedUserDataDelete; the flag decides between the switch path
     * and the plain logout path.
     */
    public void setProgressDialog(ProgressDialog dialog, boolean flag) {
        this.mStatusDialog = dialog;
        mSwitchFlag = flag;
    }

    public void clearTima() {
        IEnterpriseSharedDevicePolicy mService = IEnterpriseSharedDevicePolicy.Stub.asInterface(ServiceManager.getService("enterprise_shared_device_policy"));
        if (mService != null) {
            try {
                // Uses the name stored by setUserName; nothing happens when the service is
                // missing, and remote errors are only printed.
                mService.clearSDTIMA(getUserName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds a new dialog that replaces mStatusDialog; the message text comes from
     * mContext, not the context argument.
     */
    public void showProgressDialog (Context context, boolean isAuthentication){
        Log.i("SharedDeviceHandler","Show Authentication Progress" + isAuthentication);
        mStatusDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mStatusDialog.setCancelable(false);
        mStatusDialog.setCanceledOnTouchOutside(false);
        mStatusDialog.setIndeterminate(true);
        if (isAuthentication) {
            mStatusDialog.setMessage(mContext.getText(R.string.ad_user_authentication));
        } else {
            mStatusDialog.setMessage(mContext.getText(R.string.ad_userlogout));
        }
        mStatusDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The keyguard dialog window type lets the spinner show above the lock screen.
        mStatusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        Log.i("SharedDeviceHandler","Displaying ProgressDialog!");
        mStatusDialog.show();
    }

    private void setDomainName(String domain) {
        SharedPreferences sdSharedPrefs = mContext.getSharedPreferences("SDKG_PREFS", Context.MODE_PRIVATE);
        // commit writes synchronously; a failed write is only logged and the domain stays
        // unchanged.
        if ( !sdSharedPrefs.edit().putString("DOMAIN_NAME",domain).commit() ) {
            Log.d("SharedDeviceHandler", "Failed to set Domain name!!");
        }
    }

    public void signInCallback(SharedDeviceKeyguardSecurityCallback callback, UserCredentials userCredentials , LockPatternUtils lockPatternUtils  ) {
        mCallbackUser = callback;
        userCred = userCredentials;
        mLockset = lockPatternUtils;
     }

    /**
     * Returns true only when the SSO package is installed and its name matches the enrolled SSO
     * vendor, ignoring case.
     */
    public boolean isKerberosSSOMDMConfigured () {
        ApplicationPolicy appPolicy;
        GenericSSO genericSSO;
        String enrolledSSO;
        boolean isKerberosSSOMDMConfigured = false;
        if (mEdm != null) {
           appPolicy = mEdm.getApplicationPolicy();
           if (appPolicy != null && appPolicy.isApplicationInstalled("com.sec.android.service.singlesignon")) {
               genericSSO = mEdm.getGenericSSO();
               if(genericSSO != null){
                   enrolledSSO = genericSSO.getEnrolledSSOVendor();
                   if(enrolledSSO != null && enrolledSSO.equalsIgnoreCase("com.sec.android.service.singlesignon")) {
                       isKerberosSSOMDMConfigured = true;
                   }
                }
           }
        }
        return isKerberosSSOMDMConfigured;
    }

    public String getDomainConfigured(Context context) {
       File confFile = null;
       Scanner scanConfFile = null;
       String domainName = null;
       try {
           PackageInfo packInfo = context.getPackageManager().getPackageInfo("com.sec.android.service.singlesignon", 0);
           // The config lives in the SSO package's own data directory, which is why it is copied
           // before being read.
           String confFilePath = packInfo.applicationInfo.dataDir + "/kerberos/krb5.conf";
           RCPManager rcpm = (RCPManager) context.getSystemService("rcp");
           // Copy the SSO service's krb5.conf into this app's data dir so it can be read
           if (rcpm != null && rcpm.isFileExist(confFilePath, 0)
                   && rcpm.copyChunks(0, confFilePath, 0, context.getApplicationInfo().dataDir + "/" + "krb5.conf", 0L, 1024, 0L, false) == 0) {
                  Log.d("SharedDeviceHandler", "Extracting domain!");
                  confFile=  new File(context.getApplicationInfo().dataDir + "/krb5.conf");
                  if (confFile != null && confFile.exists()) {
                      scanConfFile = new Scanner(confFile, "UTF-8");
                      if (scanConfFile != null) {
                          while (scanConfFile.hasNextLine()) {
                            String line = scanConfFile.nextLine().trim();
                            if (line.startsWith("default_realm")) {
                                // Only the first default_realm line is used. For example,
                                // "default_realm = EXAMPLE.COM" splits into a leading "" and " =
                                // EXAMPLE.COM"; after trimming, splitting on the line separator,
                                // dropping the first "=" and trimming again, the result is
                                // "EXAMPLE.COM".
                                domainName  = line.split("default_realm")[1].trim().split(System.getProperty("line.separator"))[0].trim().replaceFirst("=","").trim();
                                break;
                            }
                          }
                      }
                  } else {
                      Log.e("SharedDeviceHandler", "krb5.conf file does not exists!");
                  }
            } else {
                   Log.e("SharedDeviceHandler", "Unable to copy file temporarily!");
            }
       }
       catch(FileNotFoundException e){
             Log.e("SharedDeviceHandler", "FileNotFoundException: " + e.getMessage());
       }
       catch(PackageManager.NameNotFoundException e){
             Log.e("SharedDeviceHandler", "NameNotFoundException: " + e.getMessage());
       }
       catch(RemoteException e) {
             Log.e("SharedDeviceHandler", "RemoteException: " + e.getMessage());
       }
       finally {
                // Runs on every path, so the scanner is closed and the temporary copy is deleted
                // even when reading failed.
                if (scanConfFile != null) {
                   scanConfFile.close();
                }
                if (confFile != null && confFile.exists() ) {
                    if(confFile.delete()) {
                         Log.e("SharedDeviceHandler", "krb5.conf file read and deleted!");
                    }
                }
       }
       // Stays null when the package is missing, the copy fails, an exception is caught, or no
       // default_realm line exists.
       return domainName;
    }
}
