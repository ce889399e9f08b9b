package com.fennevo.fsn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.lorretor.fzgui.EditBox;
import jp.co.lorretor.fzgui.GuiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.Engine;

/** Jobs 19 and 20: the engine's text input dialog and web view. */
@RunWith(RobolectricTestRunner.class)
public class GuiTest {
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The dialog the engine opened, with its title, text field, cancel and decide buttons. */
    private static final class Box {
        final EditBox dialog = (EditBox) ShadowDialog.getLatestDialog();
        final View root = dialog.getWindow().getDecorView();
        final TextView title = views(root, TextView.class).get(0);
        final EditText text = views(root, EditText.class).get(0);
        final Button cancel = views(root, Button.class).get(0);
        final Button decide = views(root, Button.class).get(1);

        Box() {
            Game.idle(200);
        }
    }

    @Test
    public void oneLineTextIsDecidedWithEmojiCutAndBlankTextIsRefused() {
        Game.launch();
        EditBox.showEditBox("Player name", "Shirou", "OK", "Cancel", 0, 1, 0, 8, 1, 0);
        Box box = new Box();
        assertEquals("Player name", box.title.getText().toString());
        assertEquals("Shirou", box.text.getText().toString());
        assertEquals("OK", box.decide.getText().toString());

        box.text.setText(" \u3000 ");
        box.decide.performClick();
        assertTrue(box.dialog.isShowing());
        assertEquals("Shirou", box.text.getText().toString());
        assertEquals(List.of(), Engine.calls("onEndInputText"));

        box.text.setText("Rin\uD83D\uDE00");
        box.decide.performClick();
        assertEquals(List.of("onEndInputText(Rin, 1)"), Engine.calls("onEndInputText"));
        assertFalse(box.dialog.isShowing());
    }

    @Test
    public void multiLineTextIsReflowedAndTooManyLinesRefused() {
        Game.launch();
        EditBox.showEditBox("Message", "hello", "OK", "Cancel", 0, 1, 0, 10, 3, 0);
        Box box = new Box();
        assertEquals(3, box.text.getMaxLines());
        box.text.setText("a\nb\nc\nd");
        box.decide.performClick();
        assertEquals("hello", box.text.getText().toString());
        assertTrue(box.dialog.isShowing());

        box.text.setText("abcdefghijklmno\nxyz");
        box.decide.performClick();
        assertEquals(List.of("onEndInputText(abcdefghij\nklmno\nxyz, 1)"), Engine.calls("onEndInputText"));
        assertFalse(box.dialog.isShowing());
    }

    @Test
    public void cancelSendsEmptyTextAndOptionsSetTheInputType() {
        Game.launch();
        EditBox.showEditBox("Id", "abc", "OK", "Cancel", 2, 1, 0, 8, 1, 0x2 | 0x4);
        Box box = new Box();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.text.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, box.text.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        box.text.setText("x123");
        box.text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("onEndInputText(x123, 1)"), Engine.calls("onEndInputText"));

        EditBox.showEditBox("Name", "Sakura", "OK", "Cancel", 0, 4, 0, 8, 1, 0x1 | 0x8);
        box = new Box();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
            box.text.getInputType());
        assertEquals(0, box.text.getSelectionStart());
        assertEquals(6, box.text.getSelectionEnd());
        box.cancel.performClick();
        assertEquals(List.of("onEndInputText(x123, 1)", "onEndInputText(, -1)"), Engine.calls("onEndInputText"));
        assertFalse(box.dialog.isShowing());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The web view activity the engine's openWebview started, launched as Android would. */
    private static ActivityController<GuiWebView> open(fsn2Activity game, String url) {
        GuiWebView.openWebview(url);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GuiWebView.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GuiWebView.class, started).setup();
    }

    @Test
    public void webViewLoadsWithHeadersAndReportsPageEvents() {
        fsn2Activity game = Game.launch().get();
        GuiWebView.addHeader("X-Session", "s-42");
        ActivityController<GuiWebView> web = open(game, "https://example.com/news");
        WebView view = views(web.get().getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.com/news", shadow.getLastLoadedUrl());
        // the headers went with this load (the web view copies them); the map handed over is cleared after
        assertEquals(Map.of(), shadow.getLastAdditionalHttpHeaders());

        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, "https://example.com/news", null);
        client.onPageFinished(view, "https://example.com/news");
        client.onReceivedError(view, request("https://example.com/ad.js", false), null);
        client.onReceivedError(view, request("https://example.com/down", true), null);
        GuiWebView.runScriptWebview("document.title");
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"News\"");

        GuiWebView.setAuth("guest", "pa55");
        List<String> answers = new ArrayList<>();
        class Prompt extends HttpAuthHandler {
            final boolean firstTry;
            Prompt(boolean firstTry) { this.firstTry = firstTry; }
            @Override public boolean useHttpAuthUsernamePassword() { return firstTry; }
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
            @Override public void cancel() { answers.add("cancel"); }
        }
        client.onReceivedHttpAuthRequest(view, new Prompt(true), "example.com", "members");
        // another host gets no credentials, nor does the page's host once it has refused them
        client.onReceivedHttpAuthRequest(view, new Prompt(true), "ads.example.net", "members");
        client.onReceivedHttpAuthRequest(view, new Prompt(false), "example.com", "members");
        assertEquals(List.of("guest:pa55", "cancel", "cancel"), answers);

        GuiWebView.closeWebview();
        assertEquals(List.of("onWebviewEvent(https://example.com/news, 1)", "onWebviewEvent(https://example.com/news, 0)",
            "onWebviewEvent(https://example.com/down, 0)", "onWebviewEvent(News, 5)", "onWebviewEvent(, 4)"),
            Engine.calls("onWebviewEvent"));
        assertTrue(web.get().isFinishing());

        web = open(game, "https://example.com/top");
        assertNull(shadowOf(views(web.get().getWindow().getDecorView(), WebView.class).get(0)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void linkTargetDecidesBetweenLoadingAndTellingTheEngine() {
        fsn2Activity game = Game.launch().get();
        WebView view = views(open(game, "https://example.com/").get().getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("\"https\\u003a\\u002f\\u002fexample\\u002ecom\\u002fnext\""));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals("https://example.com/next", shadow.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view, "https://example.com/shop");
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"_blank\"");
        assertEquals("https://example.com/next", shadow.getLastLoadedUrl());
        assertEquals(List.of("onWebviewEvent(https://example.com/shop, 3)"), Engine.calls("onWebviewEvent"));
        assertEquals("_blank", GuiWebView.getRefTargetString());

        GuiWebView.openUrl("https://example.com/shop", "_blank");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/shop", browser.getDataString());
    }

    private static void back(GuiWebView web) {
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackThenClosesOrSuspends() {
        fsn2Activity game = Game.launch().get();
        GuiWebView web = open(game, "https://example.com/").get();
        ShadowWebView shadow = shadowOf(views(web.getWindow().getDecorView(), WebView.class).get(0));
        shadow.setCanGoBack(true);
        back(web);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(List.of(), Engine.calls("onWebviewEvent"));

        shadow.setCanGoBack(false);
        GuiWebView.setBackAndSuspend(true);
        back(web);
        assertTrue(shadowOf(web).isTaskMovedToBack());
        assertFalse(web.isFinishing());
        GuiWebView.setBackAndSuspend(false);
        back(web);
        assertEquals(List.of("onWebviewEvent(, 4)", "onWebviewEvent(, 4)"), Engine.calls("onWebviewEvent"));
        assertTrue(web.isFinishing());
    }
}
