/*
 * Drives the static Play Games entry points of fsn2Activity under Robolectric and checks the codes
 * they return and what the Play Games service ends up holding. Sign-in starts with doSignInGoogle,
 * and answerSignIn plays the sign-in screen by answering the intent the activity started; most
 * tests begin from signedIn, which launches the activity and completes such a sign-in. Achievement
 * and leaderboard work is polled: a status call answers 0 while a request is pending and 1 or -1
 * only after Game.idle(), so where each assertion sits relative to Game.idle() matters.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

/** Jobs 13 to 15: Play Games sign-in, achievements and leaderboards through fsn2Activity. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /** The host's sign-in screen answers the intent the activity started. */
    static void answerSignIn(fsn2Activity activity, int resultCode, String accountName) {
        // Idles before taking the started intent so that work doSignInGoogle left pending has run,
        // and idles after the answer so that the result has been handled before callers assert on
        // it.
        Game.idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // A null account name sends a result with no account extra, which the third case of
        // signInCanceledFailedOrWithoutAccountGivesItsError expects to fail with -11323 even under
        // RESULT_OK.
        Intent answer = accountName == null ? new Intent() : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        shadowOf(activity).receiveResult(signIn, resultCode, answer);
        Game.idle();
    }

    /**
     * Launches a fresh activity and completes a sign-in with RESULT_OK for the given account.
     */
    private static fsn2Activity signedIn(String accountName) {
        fsn2Activity activity = Game.launch().get();
        fsn2Activity.doSignInGoogle();
        answerSignIn(activity, Activity.RESULT_OK, accountName);
        return activity;
    }

    @Test
    public void signInStoresPlayerIdAndSignOutEndsIt() {
        fsn2Activity activity = signedIn("alice@example.com");
        assertEquals(1, fsn2Activity.getGoogleResult());
        assertEquals(1, fsn2Activity.getGoogleConnectionStatus());
        // The expected id is read back from the players client for the last signed-in account; the
        // activity must hand over the same id as the bytes String.getBytes gives in the platform
        // charset.
        String playerId = Games.getPlayersClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
            .getCurrentPlayerId().getResult();
        assertArrayEquals(playerId.getBytes(), fsn2Activity.getCurrentPlayerId());

        // the app starts again: the sign-in persists, and sign-out comes before any new sign-in
        activity = Game.launch().get();
        // The relaunch makes no new sign-in, so a sign-out that works shows the account outlived
        // the restart; the result reads 0 right after the call and 1 only after the idle, and only
        // then is there no last signed-in account.
        fsn2Activity.doSignOutGoogle();
        assertEquals(0, fsn2Activity.getGoogleResult());
        Game.idle();
        assertEquals(1, fsn2Activity.getGoogleResult());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void signInCanceledFailedOrWithoutAccountGivesItsError() {
        // The three answers map to distinct codes: canceled gives -11330, RESULT_FIRST_USER gives
        // -11331, and OK without an account gives -11323; none of them sets the connection status
        // to 1.
        fsn2Activity activity = Game.launch().get();
        fsn2Activity.doSignInGoogle();
        answerSignIn(activity, Activity.RESULT_CANCELED, null);
        assertEquals(-11330, fsn2Activity.getGoogleResult());
        fsn2Activity.doSignInGoogle();
        answerSignIn(activity, Activity.RESULT_FIRST_USER, "alice@example.com");
        assertEquals(-11331, fsn2Activity.getGoogleResult());
        fsn2Activity.doSignInGoogle();
        answerSignIn(activity, Activity.RESULT_OK, null);
        assertEquals(-11323, fsn2Activity.getGoogleResult());
        assertEquals(0, fsn2Activity.getGoogleConnectionStatus());
    }

    @Test
    public void unlockedAchievementIsPolledUntilTheServiceHoldsIt() {
        fsn2Activity activity = signedIn("bob@example.com");
        // With nothing pending the poll already answers 1, so a 1 means done only after a 0 has
        // been seen.
        assertEquals(1, fsn2Activity.updateAchievementStatus("ach_first_win"));
        // unlockAchievement answers 1 on accepting the request, but the service holds the unlock
        // only after the idle; until then repeated polls stay 0.
        assertEquals(1, fsn2Activity.unlockAchievement("ach_first_win"));
        assertEquals(0, fsn2Activity.updateAchievementStatus("ach_first_win"));
        assertEquals(0, fsn2Activity.updateAchievementStatus("ach_first_win"));
        assertFalse(PlayGamesService.isUnlocked("bob@example.com", "ach_first_win"));
        Game.idle();
        assertTrue(PlayGamesService.isUnlocked("bob@example.com", "ach_first_win"));
        assertEquals(1, fsn2Activity.updateAchievementStatus("ach_first_win"));

        // showAchievement answers 1 at once; the achievements screen is started only once the idle
        // has run.
        assertEquals(1, fsn2Activity.showAchievement("ach_first_win"));
        Game.idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void achievementNotConnectedOrRefusedGivesMinusOneOnceThenRetries() {
        fsn2Activity activity = signedIn("carol@example.com");
        // Status 0 marks the game as disconnected while the account stays signed in: the unlock
        // still makes the poll pending, and after the idle it reports -1.
        fsn2Activity.setGoogleConnectionStatus(0);
        fsn2Activity.unlockAchievement("ach_boss");
        assertEquals(0, fsn2Activity.updateAchievementStatus("ach_boss"));
        Game.idle();
        assertEquals(-1, fsn2Activity.updateAchievementStatus("ach_boss"));
        assertEquals(-1, fsn2Activity.showAchievement("ach_boss"));

        // connected by the status, but the service has no signed-in account
        fsn2Activity.setGoogleConnectionStatus(1);
        // The status says connected but the service has no account, so the request is refused: 0
        // while pending, then -1.
        fsn2Activity.doSignOutGoogle();
        Game.idle();
        assertEquals(0, fsn2Activity.updateAchievementStatus("ach_boss"));
        Game.idle();
        assertEquals(-1, fsn2Activity.updateAchievementStatus("ach_boss"));

        // After a new sign-in the same achievement's poll goes 0 then 1 with no further unlock
        // call, so a poll after a reported failure sends the unlock again.
        fsn2Activity.doSignInGoogle();
        answerSignIn(activity, Activity.RESULT_OK, "carol@example.com");
        assertEquals(0, fsn2Activity.updateAchievementStatus("ach_boss"));
        Game.idle();
        assertEquals(1, fsn2Activity.updateAchievementStatus("ach_boss"));
        assertTrue(PlayGamesService.isUnlocked("carol@example.com", "ach_boss"));
    }

    @Test
    public void leaderboardScoreIsSentAndReadBack() {
        fsn2Activity activity = signedIn("dave@example.com");
        // Asked before any score exists, this request is answered later as (-2, 0), the first
        // entry of the list checked below.
        fsn2Activity.getLeaderBoardScoreRequest("lb_total");
        Game.idle();
        // setLeaderBoardScore answers 1 at once; the service's best becomes 1500 only during the
        // idle, when the poll moves from 0 to 1.
        assertEquals(1, fsn2Activity.setLeaderBoardScore("lb_total", 1500));
        assertEquals(0, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        Game.idle();
        assertEquals(Long.valueOf(1500), PlayGamesService.bestScore("dave@example.com", "lb_total"));
        assertEquals(1, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        // a higher second score is sent too
        fsn2Activity.setLeaderBoardScore("lb_total", 1800);
        assertEquals(0, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        Game.idle();
        assertEquals(1, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        // The read-back answers (1, 1800), the best score the service now holds.
        fsn2Activity.getLeaderBoardScoreRequest("lb_total");
        Game.idle();
        assertEquals(List.of("onGetLeaderBoardScoreRequestResult(-2, 0)", "onGetLeaderBoardScoreRequestResult(1, 1800)"),
            Engine.calls("onGetLeaderBoardScoreRequestResult"));

        assertEquals(1, fsn2Activity.showLeaderBoardScore("lb_total"));
        Game.idle();
        Intent board = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", board.getAction());
        // The board screen receives the board id in the "leaderboardId" extra.
        assertEquals("lb_total", board.getStringExtra("leaderboardId"));
    }

    @Test
    public void lowerScoreIsNotSentAndFailuresAnswerTheirCode() {
        signedIn("erin@example.com");
        fsn2Activity.setLeaderBoardScore("lb_total", 1500);
        fsn2Activity.updateLeaderBoardStatus("lb_total");
        Game.idle();
        // a lower score is not sent and the poll ends done; a higher one after it is sent
        fsn2Activity.setLeaderBoardScore("lb_total", 1200);
        // The poll for the lower score still ends at 1, while the service's best stays 1500; only
        // the later 1600 replaces it.
        assertEquals(0, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        Game.idle();
        assertEquals(1, fsn2Activity.updateLeaderBoardStatus("lb_total"));
        assertEquals(Long.valueOf(1500), PlayGamesService.bestScore("erin@example.com", "lb_total"));
        fsn2Activity.setLeaderBoardScore("lb_total", 1600);
        fsn2Activity.updateLeaderBoardStatus("lb_total");
        Game.idle();
        assertEquals(Long.valueOf(1600), PlayGamesService.bestScore("erin@example.com", "lb_total"));

        // Clearing the recorded calls leaves just the two failing requests below: signed out
        // answers -3, disconnected answers -1.
        Engine.clear();
        fsn2Activity.doSignOutGoogle();
        Game.idle();
        fsn2Activity.getLeaderBoardScoreRequest("lb_total");
        Game.idle();
        fsn2Activity.setGoogleConnectionStatus(0);
        fsn2Activity.getLeaderBoardScoreRequest("lb_total");
        Game.idle();
        assertEquals(List.of("onGetLeaderBoardScoreRequestResult(-3, 0)", "onGetLeaderBoardScoreRequestResult(-1, 0)"),
            Engine.calls("onGetLeaderBoardScoreRequestResult"));
        assertEquals(-1, fsn2Activity.showLeaderBoardScore("lb_total"));
        fsn2Activity.setLeaderBoardScore("lb_weekly", 10);
        // A score for another board while disconnected is accepted as pending and then fails with
        // -1.
        assertEquals(0, fsn2Activity.updateLeaderBoardStatus("lb_weekly"));
        Game.idle();
        assertEquals(-1, fsn2Activity.updateLeaderBoardStatus("lb_weekly"));
    }
}
