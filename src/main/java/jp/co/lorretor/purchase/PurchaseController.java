package jp.co.lorretor.purchase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Holds the application and activity for purchases. No purchase flow is started from this app, so
 * no activity result belongs to it.
 */
public class PurchaseController {

    private static Application app = null;
    private static Activity activity = null;

    public static void setApplication(Application inapp) {
        app = inapp;
    }

    public static void setActivity(Activity inactivity) {
        activity = inactivity;
    }

    /**
     * Every result is dropped whatever its request code, result code or data, and null data is
     * fine here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
