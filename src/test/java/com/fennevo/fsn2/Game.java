package com.fennevo.fsn2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

/** Starts the game as a fresh process would: the activity's statics and the engine record anew. */
final class Game {
    private Game() {}

    static ActivityController<fsn2Activity> controller() {
        try {
            // Re-runs the static initializers so each test starts with the statics of a new
            // process.
            RobolectricInternals.performStaticInitialization(fsn2Activity.class);
            // a field with no initializer keeps its value through the above
            ReflectionHelpers.setStaticField(fsn2Activity.class, "assetpackmanagerInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Cleared after the statics are reset and before the activity is built, so launch calls
        // are recorded.
        Engine.reset();
        return Robolectric.buildActivity(fsn2Activity.class);
    }

    static ActivityController<fsn2Activity> launch() {
        return controller().setup();
    }

    /** Runs what is due on the main thread, as the looper would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread's clock. */
    static void idle(long millis) {
        // Tasks posted with a delay run only once this clock passes their time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
