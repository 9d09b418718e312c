// Stand-in for the firmware's TokenInfo in this keyguard's host (stubs/): the answer of a sign-in
// request, a bundle keyed by GenericSSOConstants.
package android.app.enterprise.sso;

import android.os.Bundle;

public class TokenInfo {
    private final Bundle mResponse;

    TokenInfo(Bundle response) {
        mResponse = response;
    }

    public Bundle getResponseBundle() {
        return mResponse;
    }
}
