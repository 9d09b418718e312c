// Stand-in for the firmware's GenericSSO in this keyguard's host (stubs/): the enrolled single
// sign-on authenticator, signing users in against a small account table.
package android.app.enterprise.sso;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sec.enterprise.identity.AuthenticationConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GenericSSO {
    private final Context mContext;
    /** Password by user name ("user@DOMAIN", compared ignoring case). */
    private final Map<String, String> mAccounts = new HashMap<>();
    private final Map<String, byte[]> mCustomerBrandInfo = new HashMap<>();
    private String mEnrolledVendor;
    private boolean mNetworkAuthenticationEnforced;
    private boolean mNetworkAvailable = true;
    private boolean mAuthenticatorAnswering = true;
    private AuthenticationConfig mAuthenticationConfig;

    public GenericSSO(Context context) {
        mContext = context;
    }

    /** The instance of the context's EnterpriseDeviceManager, or null when there is none. */
    public static GenericSSO getInstance(Context context) {
        Object edm = context.getSystemService("enterprise_policy");
        return edm instanceof EnterpriseDeviceManager
                ? ((EnterpriseDeviceManager) edm).getGenericSSO() : null;
    }

    // set by a test or the start; user is "user@DOMAIN"
    public void addAccount(String user, String password) {
        if (user.indexOf('@') < 0) {
            throw new IllegalArgumentException("user must be user@DOMAIN: " + user);
        }
        mAccounts.put(user.toLowerCase(Locale.ROOT), password);
    }

    // set by a test or the start; false makes sign-in answer AUTHENTICATION_NO_NETWORK
    public void setNetworkAvailable(boolean available) {
        mNetworkAvailable = available;
    }

    // set by a test or the start; false makes sign-in give no token, as a gone authenticator does
    public void setAuthenticatorAnswering(boolean answering) {
        mAuthenticatorAnswering = answering;
    }

    /** The authenticator package, or null until one is enrolled. */
    public String getEnrolledSSOVendor() {
        return mEnrolledVendor;
    }

    // set by SSOPolicy.setupSSOInUserSpace, a test or the start
    public void setEnrolledSSOVendor(String packageName) {
        mEnrolledVendor = packageName;
    }

    public boolean isNetworkAuthenticationEnforced() {
        return mNetworkAuthenticationEnforced;
    }

    // set by a test or the start
    public void setNetworkAuthenticationEnforced(boolean enforced) {
        mNetworkAuthenticationEnforced = enforced;
    }

    /** The last stored authentication config, or null before the first. */
    public AuthenticationConfig getAuthenticationConfig() {
        return mAuthenticationConfig;
    }

    /**
     * Stores config as the authentication config. The admin's remote-authentication rule is policy
     * rather than part of an update, so a stored config's rule carries over.
     */
    public void setUpdatedAuthenticationConfig(AuthenticationConfig config) {
        if (mAuthenticationConfig != null && config != null) {
            config.setEnforceRemoteAuthAlways(mAuthenticationConfig.getEnforceRemoteAuthAlways());
        }
        mAuthenticationConfig = config;
    }

    /** Brand name and logo bytes ("customer_brand_name", "customer_brand_logo"); empty if unset. */
    public Map<String, byte[]> getCustomerBrandInfo() {
        return new HashMap<>(mCustomerBrandInfo);
    }

    // set by a test or the start
    public void setCustomerBrandInfo(Map<String, byte[]> info) {
        mCustomerBrandInfo.clear();
        mCustomerBrandInfo.putAll(info);
    }

    /**
     * Signs in the request bundle's user and password through the config's authenticator. The
     * answer carries the status and, on success, the user name and password.
     */
    public TokenInfo performUserAuthentication(AuthenticationConfig config) {
        if (!mAuthenticatorAnswering) {
            return null;
        }
        Bundle request = config == null ? null : config.getAuthenticatorConfig();
        String user = request == null
                ? null : request.getString(GenericSSOConstants.ENTERPRISEID_USERNAME);
        String password = request == null
                ? null : request.getString(GenericSSOConstants.ENTERPRISEID_PASSWORD);
        String authenticator = config == null ? null : config.getAuthenticatorPkgName();
        return answer(authenticate(authenticator, user, password), user, password);
    }

    /** Checks user and password with the enrolled authenticator, answering as a token. */
    public TokenInfo verifyUserAuthentication(String user, String password) {
        return answer(authenticate(mEnrolledVendor, user, password), user, password);
    }

    /** Checks user and password with the enrolled authenticator; returns the status. */
    public int validateUserAuthentication(String user, String password) {
        return authenticate(mEnrolledVendor, user, password);
    }

    private int authenticate(String authenticator, String user, String password) {
        if (mEnrolledVendor == null || authenticator == null
                || !mEnrolledVendor.equalsIgnoreCase(authenticator) || !isInstalled(authenticator)) {
            return GenericSSOConstants.AUTHENTICATION_NO_AUTHENTICATOR;
        }
        if (!mNetworkAvailable) {
            return GenericSSOConstants.AUTHENTICATION_NO_NETWORK;
        }
        String known = user == null ? null : mAccounts.get(user.toLowerCase(Locale.ROOT));
        if (known == null) {
            return GenericSSOConstants.AUTHENTICATION_UNKNOWN_USER;
        }
        return known.equals(password) ? GenericSSOConstants.AUTHENTICATION_SUCCESS
                : GenericSSOConstants.AUTHENTICATION_WRONG_PASSWORD;
    }

    private boolean isInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static TokenInfo answer(int status, String user, String password) {
        Bundle response = new Bundle();
        response.putInt(GenericSSOConstants.AUTHENTICATION_STATUS, status);
        if (status == GenericSSOConstants.AUTHENTICATION_SUCCESS) {
            response.putString(GenericSSOConstants.ENTERPRISEID_USERNAME, user);
            response.putString(GenericSSOConstants.ENTERPRISEID_PASSWORD, password);
        }
        return new TokenInfo(response);
    }
}
