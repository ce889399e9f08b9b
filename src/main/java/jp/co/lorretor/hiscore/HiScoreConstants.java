/*
 * Request codes passed to startActivityForResult and startResolutionForResult and matched again in
 * onActivityResult to route each returned result.
 */
package jp.co.lorretor.hiscore;

/**
 * HiScoreConstants.
 * ハイスコア定数.
 */
class HiScoreConstants {
    public static final int ACT_CODE_SIGN_IN                    = 2001;     //サインインダイアログ
    public static final int ACT_CODE_SHOW_ACHIEVEMENTS          = 2002;     //実績ダイアログ
    public static final int ACT_CODE_SHOW_LEADERBOARDS          = 2003;     //ランキングダイアログ

}
