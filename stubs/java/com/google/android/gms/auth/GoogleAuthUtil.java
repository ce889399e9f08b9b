// Stand-in for Play services' GoogleAuthUtil: an OAuth2 bearer token for the signed-in account,
// derived from its name and the scope. The real one caches tokens; this one keeps none to clear.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    /**
     * This stub answers on any thread; Play services throws when called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new GoogleAuthException("account not signed in: " + accountName);
        }
        byte[] grant = (accountName + " " + scope).getBytes(StandardCharsets.UTF_8);
        return "ya29." + Base64.encodeToString(grant, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static void clearToken(Context context, String token) {
    }
}
