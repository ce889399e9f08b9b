// Stand-in for the Play Games service: per account, the achievements unlocked and the best score on
// each leaderboard, held in memory. Every call made without a signed-in account fails its Task.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class PlayGamesService {
    private static final Map<String, Set<String>> unlocked = new HashMap<>();
    private static final Map<String, Map<String, Long>> bestScores = new HashMap<>();

    private PlayGamesService() {}

    public static synchronized boolean isUnlocked(String account, String achievementId) {
        return unlocked.containsKey(account) && unlocked.get(account).contains(achievementId);
    }

    public static synchronized Long bestScore(String account, String leaderboardId) {
        return bestScores.containsKey(account) ? bestScores.get(account).get(leaderboardId) : null;
    }

    static synchronized void unlock(String account, String achievementId) {
        unlocked.computeIfAbsent(account, k -> new HashSet<>()).add(achievementId);
    }

    /** Keeps the higher of the held and the submitted score. */
    static synchronized void submit(String account, String leaderboardId, long score) {
        // Always keeps the higher score; a Play Games leaderboard set to smaller-is-better keeps
        // the lower.
        bestScores.computeIfAbsent(account, k -> new HashMap<>()).merge(leaderboardId, score, Math::max);
    }

    static <T> Task<T> call(GoogleSignInAccount account, Callable<T> work) {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
