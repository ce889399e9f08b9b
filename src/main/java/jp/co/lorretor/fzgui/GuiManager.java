package jp.co.lorretor.fzgui;

import android.app.Activity;

/**
 * Static registry shared by the GUI classes. The fields are not synchronized, so they are set once
 * and then read from the UI thread.
 */
public class GuiManager {
    
    private static Class actcl;
    private static Activity activity;
    private static GuiExternalAPI externalapi;

    /**
     * ActivityのクラスとインスタンスをGuiManagerに登録する。
     * @param act Activityのクラス
     * @param activity Activity
     */
    public static void setActivity(Class act, Activity activity){
        GuiManager.actcl = act;
        GuiManager.activity = activity;
    }

    /**
     *  setActivity()で登録されたActivityのインスタンスを返す。
     * 未登録の場合はNullが返る。
     * @return activity
     */
    public static Activity getActivity(){
        return activity;
    }

    /**
     *  setActivity()で登録されたActivityのクラスを返す。
     * 未登録の場合はNullが返る。
     * @return actcl
     */
    public static Class getActivityClass(){
        return actcl;
    }

    /**
     * WebViewなどのGUIコントローラーのExternalAPIを登録する。
     * @param api
     */
    public static void setGuiExternalAPI(GuiExternalAPI api){
        GuiManager.externalapi = api;
    }

    /**
     * setGuiExternalAPIで登録されたGui用External API参照を返す。未設定は null。
     * @return Gui用External API参照
     */
    public static GuiExternalAPI getGuiExternalAPI(){
        return externalapi;
    }

    /**
     *  フォームでの入力完了時のイベントハンドラ
     * @param inputedString
     * @param iReturnType
     */
    public static native void onEndInputText(String inputedString, final int iReturnType);

    /**
     *  絵文字カットイベントハンドラ
     * @param inputedString
     */
    public static native String onCutEmoji(String inputedString);

    /**
     * WebViewでの特定のイベント発生時のコールバック
     * @param url 発行されたURL
     * @param resultCode
     */
    public static native void onWebviewEvent(String url, final int resultCode);
}
