package jp.co.lorretor.hiscore;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * GoogleApiClientのコネクションの状態を受け取るためのリスナ.
 * 接続処理をシンプルにするように制御している.<P>
 * onConnectionSuspended()についてはログを流すだけにしている。
 */
public class HiScoreListener implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // ************************************************************************
    /**
     * コンストラクタ.
     */
    public HiScoreListener() {
        // Stays null until onConnectionFailed runs; userSignIn dereferences it and so must not be
        // called before then.
        lastresult = null;
    }

    // ************************************************************************
    /**
     * 状態のリセット.
     */
    public void reset() {
        // Sets 0, meaning "no result yet", so polling waits for the next callback.
        synchronized (this) {
            state = 0;
        }
    }

    // ************************************************************************
    /**
     * 状態の取得.
     * @return 不明(0), 切断(負値), 接続(正値).
     */
    public int getState() {
        // Values: 0 unknown, 1 connected from onConnected, a negative HiScoreError code from
        // onConnectionFailed.
        int ret;

        synchronized (this) {
            ret = state;
        }
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** get state " + ret);
        }

        return ret;
    }
    // ************************************************************************
    /**
     * サインイン・ダイアログのオープン.
     * @param activity アクティビティ
     * @return 成功(1), 失敗(負値).
     */
    public int userSignIn(Activity activity) {
        int ret;

        if (HiScoreLogger.getDebugMode() != 0) {
            // Throws if lastresult is null, i.e. if no connection failure has been recorded.
            HiScoreLogger.log("**** userSignIn hasResolution=" + lastresult.hasResolution());
        }
        if (!lastresult.hasResolution()) {
            ret = HiScoreError.ERROR_NO_RESOLUTION;
        } else {
            try {
                // Set before the call so the error code is kept if startResolutionForResult
                // throws.
                ret = HiScoreError.ERROR_USER_SIGNIN_EXCEPTION;
                lastresult.startResolutionForResult(activity, HiScoreConstants.ACT_CODE_SIGN_IN);
                // 1 means the resolution UI was started; its outcome arrives through
                // HiScoreController.onActivityResult with ACT_CODE_SIGN_IN.
                ret = 1;
            } catch (Exception e) {
                ret = HiScoreError.ERROR_USER_SIGNIN_EXCEPTION;
            }
        }

        return ret;
    }

    // ************************************************************************
    /**
     * 接続失敗時のコールバック処理.<P>
     * エラーコードを状態に設定する.
     * @param result 接続結果.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Saved so userSignIn can start this result's resolution later.
        lastresult = result;            // 結果の設定

        // Stays 1 only for SUCCESS, which then reads as "connected" to signIn; every other code
        // maps to a negative value.
        int errorcode = 1;              // エラーコード
        switch (result.getErrorCode()) {
        case ConnectionResult.SUCCESS:
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SUCCESS");
            }
            break;
        case ConnectionResult.SERVICE_MISSING:      // Google Play services is missing on the device.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_MISSING");
            }
            errorcode = HiScoreError.ERROR_CONN_SERVICE_MISSING;
            break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:      //   The installed version of Google Play services is out of date.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED");
            }
            errorcode = HiScoreError.ERROR_CONN_SERVICE_VERSION_UPDATE_REQUIRED;
            break;

        case ConnectionResult.SERVICE_DISABLED:         // The installed version of Google Play services is disabled on this device.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_DISABLED");
            }
            errorcode = HiScoreError.ERROR_CONN_SERVICE_DISABLED;
            break;
        case ConnectionResult.SIGN_IN_REQUIRED:         //   The client attempted to connect to the service but the user is not signed in.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SIGN_IN_REQUIRED");
            }
            errorcode = HiScoreError.ERROR_CONN_SIGN_IN_REQUIRED;
            break;
        case ConnectionResult.INVALID_ACCOUNT:          //   The client attempted to connect to the service with an invalid account name specified.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.INVALID_ACCOUNT");
            }
            errorcode = HiScoreError.ERROR_CONN_INVALID_ACCOUNT;
            break;
        case ConnectionResult.RESOLUTION_REQUIRED:      //   Completing the connection requires some form of resolution.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.RESOLUTION_REQUIRED");
            }
            errorcode = HiScoreError.ERROR_CONN_RESOLUTION_REQUIRED;
            break;
        case ConnectionResult.NETWORK_ERROR:            //   A network error occurred.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.NETWORK_ERROR");
            }
            errorcode = HiScoreError.ERROR_CONN_NETWORK_ERROR;
            break;
        case ConnectionResult.INTERNAL_ERROR:           //   An internal error occurred.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.INTERNAL_ERROR");
            }
            errorcode = HiScoreError.ERROR_CONN_INTERNAL_ERROR;
            break;
        case ConnectionResult.SERVICE_INVALID:          //   The version of the Google Play services installed on this device is not authentic.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_INVALID");
            }
           errorcode = HiScoreError.ERROR_CONN_SERVICE_INVALID;
            break;
        case ConnectionResult.DEVELOPER_ERROR:          //   The application is misconfigured.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.DEVELOPER_ERROR");
            }
            errorcode = HiScoreError.ERROR_CONN_DEVELOPER_ERROR;
            break;
        case ConnectionResult.LICENSE_CHECK_FAILED:     //   The application is not licensed to the user.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.LICENSE_CHECK_FAILED");
            }
            errorcode = HiScoreError.ERROR_CONN_LICENSE_CHECK_FAILED;
             break;
        case ConnectionResult.CANCELED:                 //   The connection was canceled.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.CANCELED");
            }
            errorcode = HiScoreError.ERROR_CONN_CANCELED;
            break;
        case ConnectionResult.TIMEOUT:                  //   The operation timed out.
            errorcode = HiScoreError.ERROR_CONN_TIMEOUT;
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.TIMEOUT");
            }
            break;
        case ConnectionResult.INTERRUPTED:              //   The current thread was interrupted while waiting for the connection result.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.INTERRUPTED");
            }
            errorcode = HiScoreError.ERROR_CONN_INTERRUPTED;
            break;
        case ConnectionResult.API_UNAVAILABLE:          //   One of the API components you attempted to connect to is not available.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.API_UNAVAILABLE");
            }
            errorcode = HiScoreError.ERROR_CONN_API_UNAVAILABLE;
            break;
        case ConnectionResult.SIGN_IN_FAILED:           //   The client attempted to connect to the service but the user failed to sign in.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SIGN_IN_FAILED");
            }
            errorcode = HiScoreError.ERROR_CONN_SIGN_IN_FAILED;
            break;
        case ConnectionResult.SERVICE_UPDATING:         //   The Google Play services is currently being updated.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_UPDATING");
            }
            errorcode = HiScoreError.ERROR_CONN_SERVICE_UPDATING;
            break;
        case ConnectionResult.SERVICE_MISSING_PERMISSION:    // The version of the Google Play services installed on this device does not have the required permissions.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.SERVICE_MISSING_PERMISSION");
            }
            errorcode = HiScoreError.ERROR_CONN_SERVICE_MISSING_PERMISSION;
            break;
        case ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED:    //  The application was running on external storage and the user has enabled the application for USB storage mode, which stops the application from running.
            if (HiScoreLogger.getDebugMode() != 0) {
                HiScoreLogger.log("ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED");
            }
            errorcode = HiScoreError.ERROR_CONN_DRIVE_EXTERNAL_STORAGE_REQUIRED;
            break;

        // Error codes not listed here become ERROR_CONN_UNKNOWN, so state is still negative and
        // signIn moves on to the sign-in dialog.
        default:
            errorcode = HiScoreError.ERROR_CONN_UNKNOWN;
            break;
        }

        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onConnectionFailed: errorcode = " +
                    result.getErrorCode());
        }
        String errstr = result.getErrorMessage();
        if (errstr == null) {
            errstr = "";
        }
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onConnectionFailed: errstr = " + errstr);
        }
        // Written under the lock used by reset and getState.
        synchronized (this) {
            state = errorcode;
        }

        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onConnectionFailed: state = " + state);
        }
    }

    // ************************************************************************
    /**
     * サービスとの接続停止.<P>
     * @param cause 原因.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Leaves state as it is, so a suspended client still reads as connected through the
        // listener; signIn checks client.isConnected where that matters.
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onConnectionSuspended " + cause);
        }
    }

    // ************************************************************************
    /**
     * サービスとの接続時.<P>
     * @param bundle Bundle.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (HiScoreLogger.getDebugMode() != 0) {
            HiScoreLogger.log("**** onConnected ");
        }
        // Any positive value reads as success in signIn steps 1 and 4.
        synchronized (this) {
            state = 1;
        }
    }

    /** サービスへの接続状態 */
    private int state;
    /** 最後のコネクションリザルト */
    private ConnectionResult lastresult = null;
}
