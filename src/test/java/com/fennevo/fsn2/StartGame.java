/*
 * Launches fsn2Activity under Robolectric, drives one surface-create, resize and draw on its
 * GLES2View by hand, and prints the engine calls recorded (log calls left out) and the sizes of
 * five boot files. It then asserts that each boot file is non-empty, that the engine got the app
 * version, SDK level, work folder, device id and OBB state once each, and that the view is the
 * first child of the content frame.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Engine;

/**
 * The start: launches fsn2Activity as Android does, with the engine stand-in answering the natives,
 * runs one render round through its GLES2View and prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void launch() {
        // the device's id, which Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01e4b7d836");
        fsn2Activity activity = Game.launch().get();
        GLES2View view = activity.view;
        // Null GL arguments suffice here; the test expects each callback to reach the engine as
        // onSurfaceCreatedNdk, onSurfaceChangedNdk(1280, 720) and onDrawFrameNdk.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1280, 720);
        view.onDrawFrame(null);

        System.out.println("engine received:");
        for (String call : Engine.calls()) {
            if (!call.startsWith("addLog(")) System.out.println("  " + call);
        }
        System.out.println("boot files:");
        for (String name : new String[] {"smashboot.dat", "boot.dat", "inf.dat", "ver.dat", "pldep.dat"}) {
            File file = new File(activity.getFilesDir(), name);
            System.out.println("  " + name + " " + file.length() + " bytes");
            // The file name is the assertion message, so a failure tells which boot file is
            // missing or empty.
            assertTrue(name, file.length() > 0);
        }

        assertTrue(activity.getApplication() instanceof fsn2Application);
        assertEquals("[setAppVersionString(2.2.97)]", Engine.calls("setAppVersionString").toString());
        assertEquals("[setSDKVersion(35)]", Engine.calls("setSDKVersion").toString());
        assertEquals("[setWorkDir(" + activity.getFilesDir().getPath() + ")]", Engine.calls("setWorkDir").toString());
        assertEquals("[setAndroidId(5f2a9c01e4b7d836)]", Engine.calls("setAndroidId").toString());
        assertEquals("[setObbState(-13)]", Engine.calls("setObbState").toString());
        assertEquals(view, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(Engine.calls().containsAll(java.util.List.of("resume()", "GLES2View.onResume()",
            "onSurfaceCreatedNdk()", "onSurfaceChangedNdk(1280, 720)", "onDrawFrameNdk()")));
    }
}
