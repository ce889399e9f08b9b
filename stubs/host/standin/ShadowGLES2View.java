// Stand-in for the native engine's half of GLES2View: renderer and touch natives are recorded in
// Engine, and the power and exit answers come from it. The GL view's own pause and resume are
// recorded too, since no GL thread runs under Robolectric.
package standin;

import com.fennevo.fsn2.GLES2View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLES2View.class)
public class ShadowGLES2View extends ShadowGLSurfaceView {
    @Implementation
    protected void setTouchPoint(int phase, int touchid, float x, float y, int time) {
        Engine.record("setTouchPoint", phase, touchid, x, y);
    }

    @Implementation
    protected void onSurfaceCreatedNdk() {
        Engine.record("onSurfaceCreatedNdk");
    }

    @Implementation
    protected void onSurfaceChangedNdk(int w, int h) {
        Engine.record("onSurfaceChangedNdk", w, h);
    }

    @Implementation
    protected void onDrawFrameNdk() {
        Engine.record("onDrawFrameNdk");
    }

    @Implementation
    protected int isLowPowerMode() {
        return Engine.lowPowerMode;
    }

    @Implementation
    protected int isHighPowerMode() {
        return Engine.highPowerMode;
    }

    @Implementation
    protected int isTerminated() {
        return Engine.terminated;
    }

    @Implementation
    protected void onAppExit() {
        Engine.record("onAppExit");
    }

    @Implementation
    @Override
    protected void onResume() {
        Engine.record("GLES2View.onResume");
    }

    @Implementation
    @Override
    protected void onPause() {
        Engine.record("GLES2View.onPause");
    }
}
