package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Lets the host app supply the WebView without this package depending on how it is built.
 */
public interface GuiExternalAPI{
    /**
     * 作成されたWebView参照を返します。
     * @param act 操作するContextのActivity
     * @return WebView参照
     */
    abstract WebView setupWebView(Activity act);
    
    /**
     * 作成しているならWebView参照を破棄します。
     */
    abstract void destroyWebView();
}
