/*
 * Global debug switch: log writes to Logcat with tag "hiscore" only while debugMode_ is nonzero.
 * Callers also check getDebugMode before building their message strings.
 */
package jp.co.lorretor.hiscore;

import android.util.Log;

/**
 * HiScore Logger.
 */
public class HiScoreLogger {

    // ************************************************************************
    /**
     * デバッグモードの設定.
     */
    public static void setDebugMode(int mode) {
        debugMode_ = mode;
    }

    // ************************************************************************
    /**
     * デバッグモードの取得.
     */
    public static int getDebugMode() {
        return debugMode_;
    }

    // ************************************************************************
    /**
     * ロギング.
     */
    public static void log(String str) {
        // Checked again here, so a direct call logs nothing when the mode is 0.
        if (getDebugMode() != 0) {
            Log.d("hiscore", "> [HISCORE] " + str + "\n");
        }
    }

    /** デバッグモード */
    private static int debugMode_ = 0;

}
