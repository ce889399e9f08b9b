// Stand-in for Play services' GoogleSignInAccount: the Google account that signed in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(String name) {
        account = new Account(name, "com.google");
    }

    public Account getAccount() {
        return account;
    }
}
