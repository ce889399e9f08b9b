/*
 * Full-screen OpenGL ES 2.0 view that is its own renderer and forwards touch input and every GL
 * callback to native methods. Touch events reach setTouchPoint as a batch framed by begin and end
 * markers. The GL thread's create, resize and draw callbacks call the matching native methods and
 * notify the hosting fsn2Activity. Each frame is paced by the native power-mode queries, and the
 * process exits from the GL thread once native code reports termination.
 */
package com.fennevo.fsn2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2View extends GLSurfaceView implements GLSurfaceView.Renderer {

    public native void setTouchPoint(int phase,int touchid,float x,float y,int time);
    public native void onSurfaceCreatedNdk();
    public native void onSurfaceChangedNdk(int w, int h);
    public native void onDrawFrameNdk();
    public native int isLowPowerMode();
    public native int isHighPowerMode();
    public native int isTerminated();
    public native void onAppExit();

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture. The
     * event's uptime in milliseconds is cast to int, which keeps only its low 32 bits.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        int time = (int)event.getEventTime();

        // Touch id -1 opens a batch and id -2 after the loop closes it, so both markers are sent
        // even when the action matches no case.
        setTouchPoint(0,-1,0,0,time);
        int phase = 0;
        // touchid is the pointer index within this event, not MotionEvent's persistent pointer id.
        for( int i = 0; i < pointerCount; i++ ) {
            phase = 0;
            switch(action) {
            case MotionEvent.ACTION_DOWN:
                phase = 1;
                break;

            case MotionEvent.ACTION_UP:
                phase = 2;
                break;

            case MotionEvent.ACTION_MOVE:
                phase = 3;
                break;

            case MotionEvent.ACTION_CANCEL:
                phase = 4;
                break;

            // Only the pointer at getActionIndex is reported as down; fingers already on screen
            // get phase 3. Example: a third finger landing at index 2 gives phase 3 for indices 0
            // and 1 and phase 1 for index 2.
            case MotionEvent.ACTION_POINTER_DOWN:
                if(event.getActionIndex() == i) {
                    phase = 1;
                } else {
                    phase = 3;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if(event.getActionIndex() == i) {
                    phase = 2;
                } else {
                    phase = 3;
                }
                break;
            }

            if(phase != 0) {
                setTouchPoint(phase,i,event.getX(i),event.getY(i),time);
            }
        }

        // The end marker carries the last pointer's phase, which is 0 for an unhandled action.
        setTouchPoint(phase,-2,0,0,time);

        return true;
    }
    // Devices that get a 16-bit depth buffer instead of 24-bit
    private boolean isTegra3()
    {
        return (Build.DEVICE.equals("endeavoru") ||
                Build.DEVICE.equals("evita") ||
                (Build.DEVICE.equals("batman_dcm") && Build.MODEL.equals("L-06D")) ||
                Build.MODEL.equals("ISW13F") ||
                Build.DEVICE.equals("F10D") ||
                Build.MODEL.equals("F-04E") ||
                Build.MODEL.equals("F-02E") ||
                Build.DEVICE.equals("TF201") ||
                Build.DEVICE.equals("TF300T") ||
                Build.DEVICE.equals("TF700T") ||
                Build.DEVICE.equals("P1801-T") ||
                Build.DEVICE.equals("grouper") ||
                Build.DEVICE.equals("tilapia")
        ) ||
        (Build.MODEL.equals( "A700" )) ||
        (Build.DEVICE.equals( "txs03" )) ||
        (Build.DEVICE.equals( "tostab11BT" )) ||
        (Build.DEVICE.equals( "tostab11BS" )) ||
        (Build.DEVICE.equals( "tostab11BA" )) ||
        (Build.DEVICE.equals( "tostab12BL" )) ||
        (Build.MODEL.equals( "F-05E" )) ||
        (Build.MODEL.equals( "FAR70B" )) ||
        (Build.MODEL.equals( "arc 7HD" ));
    }
    /**
     * GLSurfaceView needs the client version and config chooser set before setRenderer starts the
     * GL thread; calling them later throws IllegalStateException.
     */
    private void init()
    {
        setEGLContextClientVersion(2);
        // Requests 8-bit red, green, blue and alpha and no stencil. The depth buffer is 16-bit on
        // the devices isTegra3 lists and 24-bit elsewhere.
        setEGLConfigChooser(8, 8, 8, 8, isTegra3() ? 16 : 24, 0);
        setRenderer(this);

        {
            // Finds setPreserveEGLContextOnPause by name and calls it with true. Any exception is
            // ignored, which leaves the platform default in place.
            Method methods[] = GLSurfaceView.class.getDeclaredMethods();
            for(Method m : methods) {
                if(m.getName().equals("setPreserveEGLContextOnPause")) {
                    try {
                        m.invoke(this,true);
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The setting is read back only to be logged.
        Method methods[] = GLSurfaceView.class.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().equals("getPreserveEGLContextOnPause")) {
                try {
                    Boolean r = (Boolean)m.invoke(this);
                    Log.d("GLESView","*** getPreserveEGLContextOnPause "+String.valueOf(r));
                    break;
                } catch (Exception e) {
                }
            }
        }

    }

    public GLES2View(Context context) {
        super(context);
        init();
    }
    public GLES2View(Context context,AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs on the GL thread after native setup. The context must be an fsn2Activity, or the cast
     * throws ClassCastException.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreatedNdk();
        fsn2Activity act = (fsn2Activity) getContext();
        act.onSetGLES2View(this);
    }
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChangedNdk(width, height);
        fsn2Activity act = (fsn2Activity) getContext();
        act.refreshOrientation();
    }
    /**
     * High power mode is tested last, so when both modes report nonzero the 16 ms budget (1000/60)
     * wins over 33 ms (1000/30). With neither mode, wait stays 0 and the frame does not sleep.
     */
    public void onDrawFrame(GL10 gl) {
        long wait = 0;
        if(isLowPowerMode()!=0) {
            wait = 1000/30;
        }
        if(isHighPowerMode()!=0) {
            wait = 1000/60;
        }

        long time = System.currentTimeMillis();

        fsn2Activity act = (fsn2Activity) getContext();
        act.onPreDraw();
        onDrawFrameNdk();
        act.onPostDraw();

        long elapsed = System.currentTimeMillis() - time;

        // Sleeps one millisecond less than the remaining budget. Example: a 33 ms budget and a 20
        // ms frame leave 13 ms, so it sleeps 12; a 1 ms remainder is slept in full.
        if(wait != 0 && elapsed < wait) {
            long sleepTime = wait - elapsed;
            if(sleepTime > 1) {
                sleepTime--;
            }
            try {
                Thread.sleep(sleepTime);
            } catch(InterruptedException ex) {
            }
        }

        // onAppExit runs before System.exit(0) ends the whole process from this thread.
        if(isTerminated()!=0) {
            onAppExit();
            System.exit(0);
        }
    }

    public void dispose() {

    }
}
