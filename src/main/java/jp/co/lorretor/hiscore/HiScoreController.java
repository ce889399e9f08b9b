/*
 * Wraps one static GoogleApiClient set up for the Games and ActivityRecognition APIs, with a
 * HiScoreListener receiving its connection callbacks. setApplication must come before setActivity
 * or signIn, because getPref reads the default shared preferences through the stored Application;
 * setActivity then resets the saved sign-in step and builds the client. signIn is a polled state
 * machine: each call advances at most one step, reads the listener's state and the activityError
 * written by onActivityResult, and saves the step in shared preferences. The other operations
 * check client.isConnected first and return -1 when it is false, otherwise 1 once the request is
 * issued.
 */
package jp.co.lorretor.hiscore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.location.ActivityRecognition;

/**
 * HiScoreController class.
 * ハイスコアユーティリティ.
 */
public class HiScoreController {

    // ************************************************************************
    /**
     * GoogleApiClientを作成するためのBuilderを生成して取得します.<P>
     * GamesAPIとActivityRecognitionAPIを使用する.
     * @param context コンテキスト
     * @return GoogleApiClient.Builder
     */
    public static GoogleApiClient.Builder getGoogleApiClientBuilder(Context context) {
        // Only the Games API with its scope and ActivityRecognition are added here; callers add
        // callbacks and the popup view before build, as setActivity does.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(ActivityRecognition.API);
        return builder;
    }

    /**
     * Any nonzero mode turns on all the debug logging guarded by getDebugMode in this package.
     */
    public static void setDebugMode(int mode) {
        HiScoreLogger.setDebugMode(mode);
    }

    /**
     * activityの設定（レイアウトの設定）
     * @param inactivity
     */
    public static void setActivity(Activity inactivity) {
        // activityの設定
        activity = inactivity;

        // HiScoreListenerの作成
        listener = new HiScoreListener();

        // リセット処理
        SharedPreferences spf = getPref();
        // Writing 0 sends signIn back to its first step, so a sign-in left half done under an
        // earlier activity restarts with connect instead of polling a listener that no longer
        // belongs to the client; commit writes synchronously, so the next signIn reads the reset
        // value.
        SharedPreferences.Editor ed = spf.edit();
        ed.putInt(signInKey, 0);
        ed.commit();

        // A client from an earlier activity is let go before it is replaced.
        if (client != null) {
            client.disconnect();
        }

        // GoogleApiClientの作成
        client =
                getGoogleApiClientBuilder(activity)
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(listener)
                .setViewForPopups(activity.getWindow().getDecorView())
                .build();

        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** create GoogleApiClient: app_id=" + app_id);
        }
    }

    /**
     * Must be set before setActivity or signIn, because both read preferences through this
     * Application.
     */
    public static void setApplication(Application inapp)
    {
        app = inapp;
    }
    /**
     * アプリケーションIDの設定
     * @param id アプリケーションID
     */
    public static void setAppId(String id) {
        // Only signIn's emptiness check and the log messages read this value; it is not passed to
        // the client builder.
        app_id = id;
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** setAppId(): " + id);
        }
    }

    private static Application getApplication()
    {
        return app;
    }

    // ************************************************************************
    /**
     * アクティビティの結果を受け取ります.
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data intentデータ
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ends up as 1 when the sign-in dialog returns RESULT_OK, or as a negative HiScoreError
        // code otherwise; it is stored in activityError, which step 3 of signIn polls.
        int error_state = 0;

        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onActivityResult " + requestCode + " result " + resultCode);
        }

        switch (requestCode) {
        // Example: a RESULT_SIGN_IN_FAILED result stores -14358, and signIn returns -14358 on its
        // next call while in step 3.
        case HiScoreConstants.ACT_CODE_SIGN_IN:
            if (resultCode == Activity.RESULT_OK) {
                error_state = 1;
            } else {
                switch (resultCode) {
                case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                    error_state = HiScoreError.ERROR_USER_SIGNIN_RECONNECT_REQUIRED;
                    break;
                case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                    error_state = HiScoreError.ERROR_USER_SIGNIN_SIGNIN_FAILED;
                    break;
                case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                    error_state = HiScoreError.ERROR_USER_SIGNIN_LICENSE_FAILED;
                    break;
                case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
                    error_state = HiScoreError.ERROR_USER_SIGNIN_RESULT_NETWORK_FAILURE;
                    break;
                default:
                    error_state = HiScoreError.ERROR_USER_SIGNIN_ACTIVITY;
                    break;
                }
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** RESULT " + resultCode);
                }
            }
            // activityError meanings for signIn: 0 no dialog result yet, 1 closed with OK,
            // negative a failure code.
            activityError = error_state;
            break;
        // Results from the achievements and leaderboards dialogs change no state.
        case HiScoreConstants.ACT_CODE_SHOW_ACHIEVEMENTS:
            break;
        case HiScoreConstants.ACT_CODE_SHOW_LEADERBOARDS:
            break;
        }
    }

    // ************************************************************************
    /**
     * Preferenceの取得
     */
    private static SharedPreferences getPref() {
        // Uses the default preferences of the Application given to setApplication, so the sign-in
        // step outlives the activity.
        return
            PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    /**
     * サインイン実行.<P>
     * 呼び出しごとに状態を1段階進め、状態はPreferenceに保存する.
     * @return 成功時(1), 処理中(0), 失敗(負値).
     */
    public static int signIn() {
        // Steps: 0 idle, which starts a connect; 1 waiting for the connect callback; 2 opening the
        // resolution dialog; 3 waiting for the dialog result; 4 waiting for a reconnect. The
        // caller keeps calling until the result is nonzero.
        int state;
        int ret;
        // Stays 0 ("in progress") unless a step finishes, so every waiting call returns 0.
        int result = 0;

        SharedPreferences spf = getPref();
        state = spf.getInt(signInKey,0);        // 状態を取得

        // 状態に応じた処理
        switch (state) {
        case 0: // 初期状態
            // app_id starts as an empty string, so every call fails here, staying at step 0, until
            // setAppId gives a non-empty id.
            if (app_id.isEmpty()) {
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): app_id is empty.");
                }
                result = HiScoreError.ERROR_USER_SIGNIN_FAILED;
                state = 0;          // 状態更新
                break;
            }
            // サインインクライアントに接続中か確認
            if (client.isConnected()) {
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): already connected.");
                }
                // An existing connection counts as success at once, without a new connect.
                result = 1;
                listener.reset();
                state = 0;          // 状態更新
            } else {
                // サインインクライアントに接続
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): try connecting app_id = " + app_id);
                }
                listener.reset();
                // connect is asynchronous; the reset just before it clears any old callback
                // result, so step 1 sees only the outcome of this attempt.
                client.connect();
                state = 1;          // 状態更新
            }
            break;

        case 1: // サインインクライアントの接続待ち
            // The listener holds 0 until onConnected sets 1 or onConnectionFailed sets a negative
            // code; while it is 0 the step stays at 1 and the call returns 0.
            ret = listener.getState();
            if (ret < 0) {
                // サインインクライアントへの接続が失敗しているので
                // サインインダイアログを開く
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): sign-in required: ret=" + ret);
                }
                // Every negative code comes here, not only those needing a resolution; if the
                // failure has none, userSignIn returns ERROR_NO_RESOLUTION and the next call goes
                // back to step 0 with that error.
                state = 2;          // 状態更新
            } else if (ret > 0) {
                // サインインクライアントへの接続が成功
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): connected: ret=" + ret);
                }
                result = ret;
                listener.reset();
                state = 0;          // 状態更新
            }
            break;

        case 2: // サインインダイアログのオープン
            // Cleared before the dialog opens, so step 3 waits for this dialog's result and not an
            // earlier one.
            activityError =0;
            // Starts the stored failure's resolution with request code ACT_CODE_SIGN_IN; the
            // outcome arrives later through onActivityResult.
            ret = listener.userSignIn(activity);
            if (ret < 0) {
                // サインインダイアログのオープンに失敗した
                // リトライのためにリセット
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): sign-in start failed: ret=" + ret);
                }
                result = ret;
                listener.reset();
                state = 0;          // 状態更新
            } else if (ret > 0) {
                // サインインダイアログをオープンした
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): sign-in started: ret=" + ret);
                }
                state = 3;          // 状態更新
            }
            break;
        case 3: // サインインダイアログのクローズ待ち
            // activityError stays 0 while the dialog is open, so this step repeats and returns 0
            // until onActivityResult stores a value.
            if(0 > activityError) {
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): sign-in error: activityError="
                            + activityError);
                }
                result = activityError;
                // 状態のクリア
                listener.reset();
                state = 0;
            } else if (0 < activityError) {
                // サインイン・ダイアログのクローズを検知
                if (client.isConnected()) {
                    if (HiScoreLogger.getDebugMode() != 0) {
                        HiScoreLogger.log("**** signIn(): sign-in end");
                    }
                    result = 1;
                    listener.reset();
                    state = 0;           // 状態更新
                } else {
                    if (HiScoreLogger.getDebugMode() != 0) {
                        HiScoreLogger.log("**** signIn(): reconnect start");
                    }
                    // Cleared so this dialog outcome is not read again later.
                    activityError = 0;

                    listener.reset();   // 状態の更新
                    // 再接続要求
                    client.reconnect();
                    state = 4;           // 状態更新
                }
            }
            break;

        case 4: // 再接続処理中
            // Polls the listener as step 1 does, but any failure is reported as
            // ERROR_USER_SIGNIN_FAILED. Example: a timeout stores -14348 in the listener, and the
            // caller gets -14353.
            ret = listener.getState();
            if (ret < 0) {
                if (HiScoreLogger.getDebugMode() != 0) {
                    HiScoreLogger.log("**** signIn(): reconnect error: ret=" + ret);
                }

                result = HiScoreError.ERROR_USER_SIGNIN_FAILED;
                listener.reset();
                state = 0;           // 状態更新
            } else if (ret > 0) {
                // 再接続の通知を受けた
                if (!client.isConnected()) {
                    // A positive listener state alone is not trusted; the client itself must
                    // report a connection.
                    if (HiScoreLogger.getDebugMode() != 0) {
                        HiScoreLogger.log("**** signIn(): reconnect failure");
                    }
                    result = HiScoreError.ERROR_USER_SIGNIN_FAILED;
                    listener.reset();
                    state = 0;           // 状態更新
                } else {
                    if (HiScoreLogger.getDebugMode() != 0) {
                        HiScoreLogger.log("**** signIn(): reconnect end");
                    }
                    // ret is 1 here, the only positive value the listener stores.
                    result = ret;
                    listener.reset();
                    state = 0;           // 状態更新
                }
            }
            break;

        // Unknown saved values are written back unchanged, and the call returns 0.
        default:
            break;
        }

        // 状態を保存
        SharedPreferences.Editor ed = spf.edit();
        // The step is saved on every call, even when it is unchanged.
        ed.putInt(signInKey, state);
        ed.commit();

        return result;
    }

    // ************************************************************************
    /**
     * サインアウト実行.
     * @return 成功時(1), 失敗(負値).
     */
    public static int signOut() {
        // Returns 1 whatever happens; the saved sign-in step and the listener state are left as
        // they are.
        client.disconnect();
        return 1;
    }

    // ************************************************************************
    /**
     * 実績解除.
     * @param id 実績コード
     * @return 成功時(1), 失敗(負値).
     */
    public static int unlockAchievement(String id) {
        // -1 means not connected; 1 only means the unlock request was handed to the client, not
        // that it completed.
        int ret = -1;

        // 未接続時は処理をしない
        if (!client.isConnected()) {
            return ret;
        }
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** unlock achievement " + id);
        }

        Games.Achievements.unlock(client, id);
        ret = 1;

        return ret;
    }


    // ************************************************************************
    /**
     * リーダーボードスコア設定.
     * @param id リーダーボードコード
     * @param val スコア
     * @return 成功時(1), 失敗(負値).
     */
    public static int setLeaderBoardScore(String id, int val) {
        // Same contract as unlockAchievement: -1 when not connected, and 1 once the score has been
        // submitted without waiting for a reply.
        int ret = -1;

        // 未接続時は処理をしない
        if (!client.isConnected()) {
            return ret;
        }
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** set leaderboard score " + id + " val = " + val);
        }

        Games.Leaderboards.submitScore(client, id, val);
        ret = 1;

        return ret;
    }

    // ************************************************************************
    /**
     * 実績ダイアログ表示.
     * @param id ID（未使用）
     * @return 成功時(1), 失敗(負値).
     */
    public static int showAchievements(String id) {
        // The result shows in onActivityResult, which ignores this request code.
        int ret = 1;
        // 未接続時は処理をしない
        if (!client.isConnected()) {
            return -1;
        }
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(
                        client), HiScoreConstants.ACT_CODE_SHOW_ACHIEVEMENTS);
        return ret;
    }

    // ************************************************************************
    /**
     * リーダーボードダイアログ表示.
     * @param id リーダーボードID
     * @return 成功時(1), 失敗(負値).
     */
    public static int showLeaderBoards(String id) {
        // The dialog result goes to onActivityResult, which ignores this request code.
        int ret = 1;
        // 未接続時は処理をしない
        if (!client.isConnected()) {
            return -1;
        }
        if (id.length() > 0) {
            // リーダーボードが特定されている場合、そのリーダーボードを開く
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
                    client, id), HiScoreConstants.ACT_CODE_SHOW_LEADERBOARDS);
        } else {
            // IDが指定されていないときは、全てのリーダーボードを開く
            activity.startActivityForResult(
                    Games.Leaderboards.getAllLeaderboardsIntent(
                            client), HiScoreConstants.ACT_CODE_SHOW_LEADERBOARDS);
        }
        return ret;
    }
    /**
     * サインイン状態確認.<P>
     * @return 接続中なら(1), 接続していないなら(0).
     */
    public static int isConnected() {
        // Reported as an int, 1 or 0, in the same style as the other results.
        return client.isConnected() ? 1 : 0;
    }

    // ************************************************************************
    /**
     * 現プレイヤ取得.
     * @return 成功時プレイヤID. 失敗時1バイト(0).
     */
    public static byte[] getCurrentPlayerId() {
        byte[] ret;
        if (!client.isConnected()) {
            // When not connected, a one-byte array holding 0 is returned instead of null.
            ret = new byte[1];
            return ret;
        }
        String str = Games.Players.getCurrentPlayerId(client);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        ret = str.getBytes();

        return ret;
    }

    /**
     * Preference key that holds the signIn step, 0 to 4.
     */
    private static final String signInKey = "signinkey";        //サインイン
    /** アプリケーション */
    private static Application          app      = null;
    /** 処理中Activity */
    private static Activity             activity = null;
    /** ハイスコアアプリID保持用 */
    private static String               app_id   = "";
    /** Google Plays クライアント保持用 */
    private static GoogleApiClient      client   = null;
    /** Google Plays ハンドラ */
    private static HiScoreListener      listener = null;

    /** エラー状態保持用 */
    private static int activityError = 0;
}
