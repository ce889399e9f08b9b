/*
 * Checks the game activity's shell against a recording engine: start-up checks, lifecycle, frame
 * pacing, touch, keys, orientation, sensors and audio state. Each test starts the game through
 * `Game`, which resets the activity's statics and the engine's record. It clears the record just
 * before the step under test and compares the calls logged, often filtered by name. Time-dependent
 * behaviour is driven by idling the main looper for set durations.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;

/** Jobs 1 to 8 of the game shell: launch, lifecycle, render loop, touch, keys, orientation, attitude, sound. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    @Test
    public void unsupportedPlatformShowsNoticeEveryFiveSecondsThenFinishes() {
        // The flag must be set between `controller()` and `setup()`, because `controller()` resets
        // the engine record and its flags.
        ActivityController<fsn2Activity> controller = Game.controller();
        Engine.supportedPlatform = 0;
        fsn2Activity activity = controller.setup().get();
        // At start-up one notice appears, and a second follows after 5000 ms. After 46000 ms more
        // the activity is finishing, and the work directory is never set.
        Game.idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        Game.idle(5000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        Game.idle(46000);
        assertTrue(activity.isFinishing());
        assertEquals(List.of(), Engine.calls("setWorkDir"));
    }

    @Test
    public void dataFolderIsFoundInExternalDownloadsOrVersionedInternalFolder() throws IOException {
        fsn2Activity activity = Game.launch().get();
        File external = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "obb");
        File internal = new File(activity.getFilesDir(), "obb/check1903198407.txt");
        internal.getParentFile().mkdirs();
        // A check file with a different number does not count, so the search fails with -13.
        new File(activity.getFilesDir(), "obb/check1.txt").createNewFile();
        Engine.clear();
        fsn2Activity.startDownloaderStatic(0);
        assertEquals(List.of("setObbState(-13)"), Engine.calls("setObbState"));

        internal.createNewFile();
        Engine.clear();
        fsn2Activity.startDownloaderStatic(0);
        // With the numbered check file present, the internal folder is used and given with a
        // trailing slash.
        assertEquals(List.of("setObbDirName(" + activity.getFilesDir().getPath() + "/obb/)"), Engine.calls("setObbDirName"));
        assertEquals(List.of("setObbState(1)"), Engine.calls("setObbState"));

        external.mkdirs();
        Engine.clear();
        fsn2Activity.startDownloaderStatic(0);
        // Once the external downloads `obb` folder exists it is chosen over the internal one,
        // given as its absolute path with no trailing slash.
        assertEquals(List.of("setObbDirName(" + external.getAbsolutePath() + ")"), Engine.calls("setObbDirName"));
        assertEquals(List.of("setObbState(1)"), Engine.calls("setObbState"));
    }

    @Test
    public void pauseAndResumeReachEngineAndViewUnlessMultiwindowRun() {
        ActivityController<fsn2Activity> controller = Game.launch();
        Engine.clear();
        controller.pause();
        controller.resume();
        assertEquals(List.of("suspend()", "GLES2View.onPause()", "resume()", "GLES2View.onResume()"),
            Engine.calls().stream().filter(c -> !c.startsWith("addLog") && !c.startsWith("isSupported")).toList());

        // the ringer receiver only listens while resumed
        controller.pause();
        // The broadcast is sent while paused, and no `setMannerMode` call results.
        controller.get().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        Game.idle(0);
        assertEquals(List.of(), Engine.calls("setMannerMode"));
        controller.resume();

        fsn2Activity.setMultiwindowDiactiveRun(true);
        Engine.clear();
        controller.pause();
        controller.resume();
        // With the multiwindow flag set, pausing skips the view's pause, yet resuming still
        // reaches the engine.
        assertEquals(List.of(), Engine.calls("GLES2View.onPause"));
        assertEquals(List.of("resume()"), Engine.calls("resume"));

        controller.pause().stop().destroy();
        assertEquals(List.of("destroy()"), Engine.calls("destroy"));
    }

    @Test
    public void secondCreateWhileCreatedDestroysFirst() {
        Game.launch();
        Engine.clear();
        Robolectric.buildActivity(fsn2Activity.class).create();
        // Creating a second activity while the first exists makes the engine destroy once.
        assertEquals(List.of("destroy()"), Engine.calls("destroy"));
    }

    @Test
    public void pendingRequestSurvivesRecreateAndItsFirstResultIsDropped() {
        ActivityController<fsn2Activity> controller = Game.launch();
        fsn2Activity.startImageGalleryStatic();
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Bundle saved = new Bundle();
        // The gallery request is still pending when the state is saved, so the saved bundle
        // outlives the destroyed activity.
        controller.saveInstanceState(saved).pause().stop().destroy();

        Engine.clear();
        fsn2Activity again = Robolectric.buildActivity(fsn2Activity.class).setup(saved).get();
        assertEquals(List.of("onRestoreMainActivity()"), Engine.calls("onRestoreMainActivity"));
        shadowOf(again).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The first result after recreating is dropped. Only a result for a request made by the
        // new activity reaches `onCloseImageGallery`.
        assertEquals(List.of(), Engine.calls("onCloseImageGallery"));

        fsn2Activity.startImageGalleryStatic();
        picker = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onCloseImageGallery(0, , 0, bytes=0)"), Engine.calls("onCloseImageGallery"));
    }

    /**
     * Takes the fastest of three frames, so a slow scheduler tick cannot push a single timing over
     * the thresholds below.
     */
    private static long fastestFrame(GLES2View view) {
        long fastest = Long.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            long start = System.nanoTime();
            view.onDrawFrame(null);
            fastest = Math.min(fastest, System.nanoTime() - start);
        }
        return fastest;
    }

    @Test
    public void framesAreCappedByPowerModeAndReachEngine() {
        fsn2Activity activity = Game.launch().get();
        GLES2View view = activity.view;
        Engine.clear();
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 800, 480);
        assertEquals(List.of("onSurfaceCreatedNdk()", "onSurfaceChangedNdk(800, 480)", "setDeviceOrientation(0)"),
            Engine.calls().stream().filter(c -> !c.startsWith("addLog")).toList());

        // Three timed runs of three frames each make the 9 `onDrawFrameNdk` calls. Uncapped frames
        // stay under 14 ms and low power holds them to at least 30 ms. The high-power flag is set
        // while low power is still 1, so high power wins, and its frames land between 14 and 30
        // ms.
        long uncapped = fastestFrame(view);
        Engine.lowPowerMode = 1;
        long lowPower = fastestFrame(view);
        Engine.highPowerMode = 1;
        long highPower = fastestFrame(view);
        assertTrue(uncapped < 14_000_000L);
        assertTrue(lowPower >= 30_000_000L);
        assertTrue(highPower >= 14_000_000L && highPower < 30_000_000L);
        assertEquals(9, Engine.calls("onDrawFrameNdk").size());
    }

    private static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 is at (10, 20) and pointer 1 at (110, 120). Their coordinates show up in
            // the touch calls.
            coords[i].x = 10 + 100 * i;
            coords[i].y = 20 + 100 * i;
        }
        return MotionEvent.obtain(0, 5, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchSendsMarkersAndOnePhasePerPointer() {
        GLES2View view = Game.launch().get().view;
        Engine.clear();
        // The action's pointer index is 1. Pointer 1 is reported with phase 1 and pointer 0 with
        // phase 3, between a leading -1 marker and a trailing -2 marker.
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        assertEquals(List.of("setTouchPoint(0, -1, 0.0, 0.0)", "setTouchPoint(3, 0, 10.0, 20.0)",
            "setTouchPoint(1, 1, 110.0, 120.0)", "setTouchPoint(1, -2, 0.0, 0.0)"), Engine.calls());

        Engine.clear();
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_CANCEL));
        // On cancel, every pointer gets phase 4.
        assertEquals(List.of("setTouchPoint(0, -1, 0.0, 0.0)", "setTouchPoint(4, 0, 10.0, 20.0)",
            "setTouchPoint(4, 1, 110.0, 120.0)", "setTouchPoint(4, -2, 0.0, 0.0)"), Engine.calls());
    }

    private static KeyEvent key(int action, int code, int meta) {
        // Both times are 0 and the repeat count is 0, so only the action, key code and meta state
        // vary.
        return new KeyEvent(0, 0, action, code, 0, meta);
    }

    @Test
    public void keysSendTheirCodesAndModifiers() {
        fsn2Activity activity = Game.launch().get();
        Engine.clear();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON | KeyEvent.META_META_ON));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0));
        // Down sends 1 and up sends 0. Shift with ctrl gives modifier 3, and alt with meta gives
        // 12. A, 7, space and F12 become 65, 55, 32 and 301. The multiple-action event and the
        // camera key send nothing, which leaves 4 calls for 6 events.
        assertEquals(List.of("setKeyAction(1, 65, 3)", "setKeyAction(0, 55, 0)", "setKeyAction(1, 32, 12)",
            "setKeyAction(1, 301, 0)"), Engine.calls("setKeyAction"));
    }

    @Test
    public void backSendsKeyAndSecondPressWithinASecondEndsTheApp() {
        fsn2Activity activity = Game.launch().get();
        Engine.clear();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // Back sends nothing on key down. Each key up sends code 256.
        assertEquals(List.of(), Engine.calls("setKeyAction"));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertEquals("もう一度押すとアプリを終了します。", ShadowToast.getTextOfLatestToast());
        Game.idle(1500);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // A second press 1500 ms after the first is outside the one-second window. It shows the
        // notice again and does not end the app.
        assertEquals(List.of(), Engine.calls("terminateApp"));
        assertEquals(2, ShadowToast.shownToastCount());
        Game.idle(300);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // The third press comes 300 ms after the second, so the app ends.
        assertEquals(List.of("terminateApp()"), Engine.calls("terminateApp"));
        assertEquals(List.of("setKeyAction(0, 256, 0)", "setKeyAction(0, 256, 0)", "setKeyAction(0, 256, 0)"),
            Engine.calls("setKeyAction"));

        Engine.legacyBackKey = 0;
        Engine.clear();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // With `legacyBackKey` at 0, the key up still reaches the engine, but no further notice is
        // shown.
        assertEquals(List.of("setKeyAction(0, 256, 0)"), Engine.calls("setKeyAction"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void orientationFollowsConfigurationAndRotation() {
        fsn2Activity activity = Game.launch().get();
        assertEquals(0, activity.getDeviceOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        // Portrait reads 0 and landscape reads 2. Landscape with the display rotated 270 degrees
        // reads 3, the value refresh then sends.
        assertEquals(2, activity.getDeviceOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(3, activity.getDeviceOrientation());
        Engine.clear();
        activity.refreshOrientation();
        assertEquals(List.of("setDeviceOrientation(3)"), Engine.calls("setDeviceOrientation"));

        fsn2Activity.setResolutionMode(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        fsn2Activity.setResolutionLock(0);
        // With the lock set to 0, setting the resolution mode no longer changes the requested
        // orientation. Setting the lock back to 1 restores reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        fsn2Activity.setResolutionMode(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        fsn2Activity.setResolutionMode(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        fsn2Activity.setResolutionLock(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    private static double azimuth(String call) {
        // The azimuth is the first argument, the text between the call's opening parenthesis and
        // its first comma.
        return Double.parseDouble(call.substring("setDeviceAttitude(".length(), call.indexOf(',')));
    }

    @Test
    public void attitudeComesFromGameRotationVectorElseAccelerometerAndMagneticField() {
        fsn2Activity activity = Game.launch().get();
        Engine.clear();
        // lying flat, magnetic north against the device's x axis: turned a quarter turn east
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
            new float[] {-30, 0, -40}).build());
        // A magnetic reading alone sends no attitude. One is sent once an accelerometer reading is
        // also present.
        assertEquals(List.of(), Engine.calls("setDeviceAttitude"));
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            new float[] {0, 0, 9.8f}).build());
        // a quarter turn the other way about the vertical axis, as a game rotation vector
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR),
            new float[] {0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)}).build());
        List<String> attitudes = Engine.calls("setDeviceAttitude");
        assertEquals(2, attitudes.size());
        // The accelerometer and magnetic pair gives an azimuth of pi/2. The rotation vector's
        // quaternion (0, 0, sqrt 0.5, sqrt 0.5) gives -pi/2. Both match within 0.001.
        assertEquals(Math.PI / 2, azimuth(attitudes.get(0)), 1e-3);
        assertEquals(-Math.PI / 2, azimuth(attitudes.get(1)), 1e-3);
    }

    @Test
    public void ringerModeAndHeadsetReachTheEngine() {
        fsn2Activity activity = Game.launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        Engine.clear();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        Game.idle(0);
        assertEquals(List.of("setMannerMode(1)"), Engine.calls("setMannerMode"));
        assertTrue(fsn2Activity.isMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0));
        // After the ringer is set back to normal and a key is pressed, manner mode reads false,
        // with no new ringer broadcast sent.
        assertFalse(fsn2Activity.isMannerMode());

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Game.idle(0);
        assertTrue(fsn2Activity.isHeadSetPlug());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        Game.idle(0);
        // A plug intent with no state extra leaves the headset marked as plugged. Only the
        // becoming-noisy broadcast clears it.
        assertTrue(fsn2Activity.isHeadSetPlug());
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Game.idle(0);
        assertFalse(fsn2Activity.isHeadSetPlug());
    }
}
