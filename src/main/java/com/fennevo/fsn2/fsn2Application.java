/*
 * Application subclass whose onCreate adds nothing to the default startup.
 */
package com.fennevo.fsn2;

import android.app.Application;

public class fsn2Application extends Application {
    public void onCreate()
    {
        super.onCreate();
    }

}
