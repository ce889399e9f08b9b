// Stand-in for Play Games' AchievementsClient.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Unlocks in memory at once, with no network round trip.
     */
    public Task<Void> unlockImmediate(String id) {
        return PlayGamesService.call(account, () -> {
            PlayGamesService.unlock(account.getAccount().name, id);
            return null;
        });
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGamesService.call(account, () -> new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
