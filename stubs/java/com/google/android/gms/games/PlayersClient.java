// Stand-in for Play Games' PlayersClient: the player id is derived from the account name.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId() {
        return PlayGamesService.call(account, () -> "g" + Integer.toUnsignedString(account.getAccount().name.hashCode()));
    }
}
