// Stand-in for the firmware's GenericSSOConstants in this keyguard's host (stubs/): bundle keys of
// sign-in requests and answers, and the authentication statuses the keyguard switches on.
package android.app.enterprise.sso;

public final class GenericSSOConstants {
    public static final String ENTERPRISEID_USERNAME = "enterpriseid_username";
    public static final String ENTERPRISEID_PASSWORD = "enterpriseid_password";
    public static final String OPERATION_MODE = "operation_mode";
    public static final String AUTHENTICATION_STATUS = "authentication_status";

    public static final int AUTHENTICATION_SUCCESS = 0;
    public static final int AUTHENTICATION_WRONG_PASSWORD = -1;
    public static final int AUTHENTICATION_UNKNOWN_USER = -2;
    public static final int AUTHENTICATION_NO_AUTHENTICATOR = -12;
    public static final int AUTHENTICATION_NO_NETWORK = -15;
}
