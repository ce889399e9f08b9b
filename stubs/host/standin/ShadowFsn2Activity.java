// Stand-in for the native engine's half of fsn2Activity: each native method is recorded in Engine
// and answered from it.
package standin;

import com.fennevo.fsn2.fsn2Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Only the status is kept per index, so getObbProgressStatus can answer it back; current, total
 * and percent are only recorded.
 */
@Implements(fsn2Activity.class)
public class ShadowFsn2Activity extends ShadowActivity {
    @Implementation
    protected void suspend() {
        Engine.record("suspend");
    }

    @Implementation
    protected void resume() {
        Engine.record("resume");
    }

    @Implementation
    protected void setWorkDir(String str) {
        Engine.record("setWorkDir", str);
    }

    @Implementation
    protected void setMannerMode(int mode) {
        Engine.record("setMannerMode", mode);
    }

    @Implementation
    protected void setAndroidUseSdCard() {
        Engine.record("setAndroidUseSdCard");
    }

    @Implementation
    protected void setAndroidId(String androidid) {
        Engine.record("setAndroidId", androidid);
    }

    @Implementation
    protected void setAndroidReleaseMode(int mode) {
        Engine.record("setAndroidReleaseMode", mode);
    }

    @Implementation
    protected void setAndroidSdcardDirectory(String path) {
        Engine.record("setAndroidSdcardDirectory", path);
    }

    @Implementation
    protected void setHwInfo(String hardware, String model, String device, String product) {
        Engine.record("setHwInfo", hardware, model, device, product);
    }

    @Implementation
    protected void destroy() {
        Engine.record("destroy");
    }

    @Implementation
    protected void setDeviceOrientation(int orientation) {
        Engine.record("setDeviceOrientation", orientation);
    }

    @Implementation
    protected void onRestoreMainActivity() {
        Engine.record("onRestoreMainActivity");
    }

    @Implementation
    protected static void addLog(String str) {
        Engine.record("addLog", str);
    }

    @Implementation
    protected static void terminateApp() {
        Engine.record("terminateApp");
    }

    @Implementation
    protected static void setKeyAction(int action, int keycode, int eventmode) {
        Engine.record("setKeyAction", action, keycode, eventmode);
    }

    @Implementation
    protected static void setAppVersionString(String versionStr) {
        Engine.record("setAppVersionString", versionStr);
    }

    @Implementation
    protected static void setSDKVersion(int osVersion) {
        Engine.record("setSDKVersion", osVersion);
    }

    @Implementation
    protected static void setAssetPackWifiNoticeResult(int result) {
        Engine.record("setAssetPackWifiNoticeResult", result);
    }

    @Implementation
    protected static void setObbExtractProgress(int progressmode, int current, int total, int state) {
        Engine.record("setObbExtractProgress", progressmode, current, total, state);
    }

    @Implementation
    protected static void setObbDirName(String str) {
        Engine.record("setObbDirName", str);
    }

    @Implementation
    protected static void setObbState(int state) {
        Engine.record("setObbState", state);
    }

    @Implementation
    protected static void onGetLeaderBoardScoreRequestResult(int status, int score) {
        Engine.record("onGetLeaderBoardScoreRequestResult", status, score);
    }

    @Implementation
    protected static void setDeviceAttitude(float azimuth, float pitch, float roll) {
        Engine.record("setDeviceAttitude", azimuth, pitch, roll);
    }

    @Implementation
    protected static void setKeyInputChar(int code) {
        Engine.record("setKeyInputChar", code);
    }

    @Implementation
    protected void onCloseImageGallery(int result, String localPath, int orientation) {
        // the engine reads the image during this call, so its length is taken now
        Engine.record("onCloseImageGallery", result, localPath, orientation, "bytes=" + new File(localPath).length());
    }

    @Implementation
    protected static int supportLegacyBackKey() {
        Engine.record("supportLegacyBackKey");
        // The answer is Engine.legacyBackKey, 1 after reset unless the run changes it.
        return Engine.legacyBackKey;
    }

    @Implementation
    protected static int isSupportedPlatform() {
        Engine.record("isSupportedPlatform");
        return Engine.supportedPlatform;
    }

    @Implementation
    protected static void setObbProgress2(int index, int status, int current, int total, int percent) {
        Engine.record("setObbProgress2", index, status, current, total, percent);
        Engine.setObbProgress(index, status);
    }

    @Implementation
    protected static int getObbProgressStatus(int index) {
        Engine.record("getObbProgressStatus", index);
        // An index never given to setObbProgress2 answers 0.
        return Engine.obbProgressStatus(index);
    }

    @Implementation
    protected static int copyDir(String src, String dst) {
        Engine.record("copyDir", src, dst);
        // Gives 1 once the whole tree is copied, or 0 at the first IOException, keeping what was
        // copied before it; copyFile uses the same walk.
        return Engine.copy(new File(src), new File(dst));
    }

    @Implementation
    protected static int copyFile(String src, String dst) {
        Engine.record("copyFile", src, dst);
        return Engine.copy(new File(src), new File(dst));
    }
}
