// Stand-in for the native engine's half of GuiManager: input and web view events are recorded in
// Engine, and emoji are cut as the engine does.
package standin;

import jp.co.lorretor.fzgui.GuiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GuiManager.class)
public class ShadowGuiManager {
    @Implementation
    protected static void onEndInputText(String inputedString, int iReturnType) {
        Engine.record("onEndInputText", inputedString, iReturnType);
    }

    @Implementation
    protected static String onCutEmoji(String inputedString) {
        Engine.record("onCutEmoji", inputedString);
        return Engine.cutEmoji(inputedString);
    }

    @Implementation
    protected static void onWebviewEvent(String url, int resultCode) {
        Engine.record("onWebviewEvent", url, resultCode);
    }
}
