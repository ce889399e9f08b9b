// Stand-in for Play Games' LeaderboardsClient: scores go to and come from PlayGamesService.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** As the service does, an AnnotatedData whose score is null when the player has none on that leaderboard. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String id, int span, int collection) {
        // Span and collection are ignored here; Play Games answers each time span separately.
        return PlayGamesService.call(account, () -> {
            Long best = PlayGamesService.bestScore(account.getAccount().name, id);
            return new AnnotatedData<>(best == null ? null : new LeaderboardScore(best));
        });
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String id, long score) {
        return PlayGamesService.call(account, () -> {
            PlayGamesService.submit(account.getAccount().name, id, score);
            return new ScoreSubmissionData();
        });
    }

    public Task<Intent> getLeaderboardIntent(String id) {
        return PlayGamesService.call(account, () ->
            new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", id));
    }
}
