/*
 * Methods a security view calls back through: reporting unlock attempts and user activity,
 * dismissing, requesting backup security or a device lock, and querying whether a dialog is shown.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

public interface SharedDeviceKeyguardSecurityCallback {
    void reportLimitBiometricView();
    void userActivity(long timeout);
    void dismiss(boolean securityVerified, int auType);
    void reportSuccessfulUnlockAttempt();
    void reportFailedUnlockAttempt();
    void showBackupSecurity();
    void lockDevice(int timerval);
    void setOldPassword(String oldPassword);
    void showAttempts();
    boolean getDialogShown();
}
