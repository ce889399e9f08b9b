package com.fennevo.fsn2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.lorretor.fzgui.GuiExternalAPI;
import jp.co.lorretor.fzgui.GuiManager;
import jp.co.lorretor.purchase.PurchaseController;

public class fsn2Activity extends Activity implements SensorEventListener {

    private static final int ThisVersionNum = 0;

    /**
     * Serves two roles. In a supported run it is the one-second window for the double back press
     * in dispatchKeyEvent; in an unsupported run onCreate stores the fifty-second notice timer
     * here instead.
     */
    private CountDownTimer keyEventTimer;
    /**
     * pressed marks that a first back press already showed the exit toast, and displayed turns
     * true on the timer's ticks. Both are cleared when the timer finishes, so a second press only
     * counts inside that window.
     */
    private boolean pressed = false;
    private boolean displayed = false;

    private boolean adjustinitialized = false;

    private static final int REQUEST_GALLERY = 1001;
    /**
     * 0 means no launched activity is waiting for a reply. A positive value is the request code
     * last started through startActivityForResult. -1 is set by onCreate after a restore, so the
     * next onActivityResult is dropped and the field returns to 0.
     */
    private int activityRequestCode_ = 0;

    private boolean backKeyEnable_ = true;

    private GuiExternalAPI guiexternalapi_ = null;
    private boolean multiwindowmode_ = false;

    /**
     * Static handles to the current activity and application. onCreate sets all three and
     * onPreDraw sets activity again. The static bridge methods dereference them, so those methods
     * must not be called before the first supported onCreate.
     */
    private static fsn2Activity activityInstance;
    private static Application me;
    public static fsn2Activity activity;

    private static final boolean useobb = true;
    private static int obbfilecount = 1;
    /**
     * Upper bound for asset pack indexes. Packs are probed as assetpack_00 to assetpack_49, and
     * assetfilesizelist has one slot per index, so an index of 50 or more is out of range for that
     * array.
     */
    private static final int assetpackmaxcount = 50;

    /**
     * Created once by initAssetPackManager and read through getAssetPackManager. It stays null if
     * creation threw.
     */
    private static AssetPackManager assetpackmanagerInstance; // Singleton
    private static boolean assetpackmanger_getpackstate_called = false;
    private static boolean [] dlpackstartflags = new boolean [assetpackmaxcount];

    /**
     * Non-null exactly while the ringer receiver is registered. setRingerReceiver and
     * unsetRingerReceiver test it so that registration and removal each happen once across the
     * onResume and onPause calls.
     */
    EventReceiver receiver;
    
    IntentFilter filter;

    /**
     * Looks up the default display through DisplayManager on the static activity. The orientation
     * lock methods use it to read the current rotation.
     */
    public Display getDefaultDisplay(){
        DisplayManager dm = (DisplayManager)activity.getSystemService(DISPLAY_SERVICE);
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        return display;
    }

    private final static String sdcardpath = "/Android/data/com.fennevo.fsn2/";

    private static String[] obbfilelist = {
        "/pack.bin",
        "/smash_dont_delete.bin",
        "/pack/fileinfo_movie_ex.txt",
        "/pack/fileinfo_saber_ex.txt",
        "/pack/movie_ex.dat",
        "/pack/saber_ex.dat",
        "/pack/sys/fileinfo.txt",
        ""
    };

    private static char [] srckeys = 
    { '0','0','0','0','0','0','0','0','0','0','0','0' };

    /**
     * Kept from the last sign-in call, so doSignOutGoogleForAppFolder signs out with the same
     * client. Each sign-in replaces it.
     */
    private static GoogleSignInClient googlesigninclient = null;

    /**
     * Every stored status and the player id live in the default shared preferences of the
     * application held in me. Only a supported onCreate sets me, so these helpers need that to
     * have run first.
     */
    private static SharedPreferences getPref()
    {
        return PreferenceManager.getDefaultSharedPreferences(me);
    }

    /**
     * Preference key names. The achievement and leaderboard keys are prefixes with the id
     * appended, so the achievement id "abc" is stored under "googleplayachievementkeyabc" and each
     * id keeps its own state.
     */
    private static final String connectionStatusKey = "googleconnection";
    private static final String leaderboardStatusKey = "googleplayleaderboardkey";
    private static final String leaderboardValueKey = "googleplayleaderboardval";
    private static final String achievementStatusKey = "googleplayachievementkey";
    private static final String googlePlayerKey = "googleplayer";
    private static final String appsflyerTestModeKey = "appsflyertestmodekey";
    private static final String appflyer_devkey = "";

    private static void setAppsFlyerTestMode(int testmode){
        addLogBoot("setAppsFlyerTestMode " + testmode);
        SharedPreferences pref = getPref();
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(appsflyerTestModeKey,testmode);
        ed.commit();
    }

    private static int getAppsFlyerTestMode(){
        SharedPreferences pref = getPref();
        int status = pref.getInt(appsflyerTestModeKey ,0);
        return status;
    }

    /**
     * Stores 0 for not connected, 1 after a games-only sign-in and 2 after an app-folder sign-in.
     * The achievement and leaderboard code treats any nonzero value as connected. commit writes
     * synchronously, so a read right after sees the new value.
     */
    public static void setGoogleConnectionStatus(int status){
        SharedPreferences pref = getPref();
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(connectionStatusKey,status);
        ed.commit();
    }

    public static int getGoogleConnectionStatus(){
        SharedPreferences pref = getPref();
        int status = pref.getInt(connectionStatusKey ,0);
        return status;
    }

    /**
     * Writes the per-id achievement state: 0 none recorded, 1 unlock wanted, 2 request in flight,
     * 3 unlocked, 4 last request failed.
     */
    private static void setAchievementStatus(String key,int status){
        addLogBoot("setAchievement " + key + " state = " + status );
        SharedPreferences pref = getPref();
        String prefkey = achievementStatusKey + key;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefkey,status);
        ed.commit();
    }

    private static int getAchievementStatus(String key){
        SharedPreferences pref = getPref();
        String prefkey = achievementStatusKey + key;
        int status = pref.getInt(prefkey ,0);
        return status;
    }

    /**
     * Marks an id for unlock only from state 0. An id already pending, busy, done or failed is
     * left alone, so repeated calls never queue a second request.
     */
    public static void unlockAchievementStatus(String key)
    {
        if((getAchievementStatus(key) == 0)){
            setAchievementStatus(key , 1); // unlocked
        }
    }

    /**
     * Turns a busy (2) id back to 1, so the next updateAchievementStatus sends the request again
     * when a reply never came. Other states are untouched.
     */
    public static void resetAchievementStatus(String key)
    {
        if((getAchievementStatus(key) == 2)){
            setAchievementStatus(key , 1); // reset
        }
    }

    /**
     * Polled by the caller to move one achievement id along. It returns 1 when nothing is left to
     * do (states 0 and 3), 0 while work is started or in flight (states 1 and 2, and any other
     * stored value), and -1 once after a failure, which also puts the id back to 1 so the
     * following poll retries. For example, after unlockAchievementStatus the first poll returns 0
     * and posts the unlock, later polls return 0 until the callback writes 3, and from then on
     * they return 1.
     */
    public static int updateAchievementStatus(final String key)
    {
        int ret = 0;
        int status = getAchievementStatus(key);

        if (status == 0){
            ret = 1;
        }else if(status == 1){
            // unlockしに行ったところ
            ret = 0;
            // The state goes to busy before the post, so a poll that arrives before the main
            // thread runs the request sees 2 and does not post a second unlock.
            setAchievementStatus(key , 2); // busy
            addLogBoot("unlockAchievement " + key);
            new android.os.Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        // The connection is checked when the posted task runs, not at poll time.
                        // Not connected ends as state 4, which the next poll reports as -1 and
                        // resets to 1, so the unlock is retried until a sign-in succeeds.
                        if(getGoogleConnectionStatus() == 0){
                            addLog("not connected");
                            setAchievementStatus(key , 4); // error
                            return;
                        }

                        // Uses the last signed-in account. The callbacks write the final 3 or 4
                        // that later polls read.
                        AchievementsClient client = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
                        client.unlockImmediate(key)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    setAchievementStatus(key,3); // ok
                                }
                            }).addOnFailureListener(new OnFailureListener(){
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    setAchievementStatus(key , 4); // error
                                }
                            });
                    }
                }
            );
        } else if (status == 2){
            ret = 0;
        } else if(status == 3){
            ret = 1;
        } else if(status == 4){
            ret = -1;
            setAchievementStatus(key , 1); // reset
        }
        return ret;
    }

    /**
     * Same state numbers as achievements, kept per leaderboard id: 0 none, 1 upload wanted, 2
     * busy, 3 done, 4 failed.
     */
    private static void setLeaderBoardStatus(String key,int status){
        addLogBoot("setLeaderBoard " + key + " state = " + status);
        SharedPreferences pref = getPref();
        String prefkey = leaderboardStatusKey + key;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefkey,status);
        ed.commit();
    }

    private static int getLeaderBoardStatus(String key){
        SharedPreferences pref = getPref();
        String prefkey = leaderboardStatusKey + key;
        int status = pref.getInt(prefkey ,0);
        return status;
    }

    /**
     * Writes the value first, then marks the key for upload. A key with no record (0) or already
     * sent (3) is moved to 1 here; a key in another state keeps that state.
     */
    private static void setLeaderBoardValue(String key,int val){
        addLogBoot("setLeaderBoardValue " + key + " value = " + val);
        SharedPreferences pref = getPref();
        String prefkey = leaderboardValueKey + key;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(prefkey,val);
        ed.commit();

        // 更新を呼ぶ
        int status = getLeaderBoardStatus(key);
        if((status == 0)||(status == 3)){
            // Moves the key from no record (0) or sent (3) to update wanted (1), so the next
            // updateLeaderBoardStatus call uploads the stored value.
            setLeaderBoardStatus(key , 1); // some update 
        }
    }

    /**
     * Returns the last value given to setLeaderBoardScore for this id, or 0 if none was ever
     * stored.
     */
    private static int getLeaderBoardValue(String key){
        SharedPreferences pref = getPref();
        String prefkey = leaderboardValueKey + key;
        int val = pref.getInt(prefkey ,0);
        return val;
    }

    /**
     * Moves a busy (2) leaderboard id back to 1, so the next update poll loads and submits again.
     * Other states are kept.
     */
    public static void resetLeaderBoardStatus(String key)
    {
        if((getLeaderBoardStatus(key) == 2)){
            setLeaderBoardStatus(key , 1); // reset
        }
    }

    /**
     * Poll-driven like updateAchievementStatus and with the same return values: 1 for states 0 and
     * 3, 0 for 1 and 2, and -1 once after a failure together with a reset to 1. State 1 reads the
     * stored value, marks the id busy and posts a load of the player's current score, followed by
     * a submit only when the stored value is higher.
     */
    public static int updateLeaderBoardStatus(final String key)
    {
        int ret = 0;
        int status = getLeaderBoardStatus(key);

        if (status == 0){
            ret = 1;
        }else if(status == 1){
            // update しに行ったところ
            ret = 0;
            setLeaderBoardStatus(key , 2); // busy
           
            // The value is captured at this moment. A value stored while the id is busy (2) does
            // not change its state, so it is only uploaded after a later setLeaderBoardValue finds
            // the id at 3 and moves it back to 1.
            final int val = getLeaderBoardValue(key);
            addLogBoot("updateLeaderBoard " + key + " value = " + val);
 
            new android.os.Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        if(getGoogleConnectionStatus() == 0){
                            addLog("not connected");
                            setLeaderBoardStatus(key , 4); // error
                            return;
                        }

                        // Loads the player's own current score first, so the submit below can be
                        // skipped when the server already holds an equal or higher value.
                        Games.getLeaderboardsClient(activity,GoogleSignIn.getLastSignedInAccount(activity)).
                            loadCurrentPlayerLeaderboardScore(key,2,0).
                            addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onSuccess(AnnotatedData<LeaderboardScore> scoredata) {
                                    int curscore = 0;
                                    // With no score on the server curscore stays 0, so any
                                    // positive stored value is submitted. The raw long score is
                                    // narrowed to int before the comparison.
                                    if((scoredata != null)&&(scoredata.get() != null)){
                                        LeaderboardScore score = scoredata.get();
                                        curscore = (int)(score.getRawScore());
                                    }
                                    // Only a strictly higher value is sent. For example, a stored
                                    // 1200 against a server score of 1500 sends nothing and the
                                    // upload ends as done (3).
                                    if(val > curscore){
                                        Games.getLeaderboardsClient(activity,GoogleSignIn.getLastSignedInAccount(activity)).
                                            submitScoreImmediate(key,val).
                                            addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                                                @Override
                                                public void onSuccess(ScoreSubmissionData scoresubmission) {
                                                    setLeaderBoardStatus(key , 3); // ok
                                                }
                                            }).
                                            addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    setLeaderBoardStatus(key , 4); // error
                                                }
                                            });
                                    }else{
                                        setLeaderBoardStatus(key , 3); // nothing to send
                                    }
                                    
                                }
                            }).
                            addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    setLeaderBoardStatus(key , 4); // error
                                }
                            });
                    }
                }
            );
        } else if (status == 2){
            ret = 0;
        } else if(status == 3){
            ret = 1;
        } else if(status == 4){
            ret = -1;
            setLeaderBoardStatus(key , 1); // reset
        }
        return ret;
    }

    private static boolean verboselog = false;
    /**
     * Writes to logcat under the tag "smash" only when verboselog is on. onCreate turns it on when
     * a fixed debug file exists in the public Downloads folder. addLog goes to the native side
     * instead.
     */
    public static void addLogBoot(String str){
        if (verboselog == false) return;
        Log.d("smash",str);
    }

    /**
     * Sends one message both to logcat, when verbose logging is on, and to the native log.
     */
    public static void addLog_l(String str){
        addLogBoot(str);
        addLog(str);
    }

    static {
        // Loads the native library once when the class is initialised, before any of the native
        // methods declared below can be called.
        System.loadLibrary("native-activity");
    }

    private static boolean googleplayamazoninstallfake = false; // for debug
    /**
     * Reports whether the installer package name contains one of the three package prefixes
     * checked below, anywhere in the name; for example an installer named "com.android.vending"
     * matches the first check. A missing install source or installer name returns false, and the
     * debug flag above forces true.
     */
    private static boolean isInstalledFromGooglePlayOrAmazon() {
        if (googleplayamazoninstallfake) return true;

        String installStore = null;
        PackageManager packageManager = me.getPackageManager();

        addLogBoot("call getPackageName " + (me.getPackageName()));

        // Before API 30 the installer comes from the older getInstallerPackageName. From API 30
        // InstallSourceInfo is used, and an exception there leaves it null, so the method returns
        // false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // API-29以下
            installStore = packageManager.getInstallerPackageName(me.getPackageName());
        }else{
            // 30以上
            InstallSourceInfo installsourceinfo = null;
            addLogBoot("call getInstallSourceInfo");
            try {
                installsourceinfo = packageManager.getInstallSourceInfo(me.getPackageName());
            } catch (Exception e) {
            }
            
            if (installsourceinfo == null){
                addLogBoot("can't get install info " + (me.getPackageName()));
                return false;
            }
            installStore = installsourceinfo.getInstallingPackageName();            
        }

        if (installStore == null){
            addLogBoot("can't get installer packagename " + (me.getPackageName()));        
            return false;
        }

        // indexOf matches the prefix anywhere in the string, not only at its start.
        if (installStore.indexOf("com.android.") >= 0){
            return true;
        }

        if (installStore.indexOf("com.google.") >= 0){ // from GooglePlay
            return true;
        }

        if (installStore.indexOf("com.amazon.") >= 0){ // from AmazonAppstore
            return true;
        }

        addLogBoot("installer package name is not matched name = " + installStore);
        return false;
    }

    /**
     * Lets the static helpers record which request code they are about to launch, so
     * onActivityResult can route the reply.
     */
    public void setActivityRequestCode(int request_code)
    {
        activityRequestCode_ = request_code;
    }

    /**
     * Copies one raw resource into the app's private files directory in 64 KB chunks, replacing
     * any file of that name. An IOException is swallowed, so a failed copy is silent. onCreate
     * calls it for each boot data file on every start.
     */
    private void copyAppData(int id, String file)
    {
        byte[] buf = new byte[65536];

        Resources res = this.getResources();
        try {
            InputStream is = res.openRawResource(id);
            OutputStream fos = this.openFileOutput(file, Context.MODE_PRIVATE);

            while (true) {
                int size = is.read(buf);
                if (size == -1)
                    break;
                fos.write(buf, 0, size);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Start as manner mode on and no headset, until updateMannerMode and the headset receiver
     * report otherwise. They are read through the static isMannerMode and isHeadSetPlug.
     */
    private static boolean isMannerMode_ = true;
    private static boolean isHeadSetPlug_ = false;

    // マナーモードのチェック
    public void updateMannerMode()
    {
        // Maps the ringer mode to the native flag: silent and vibrate both count as manner mode
        // (1), normal and any other value as 0. It runs under the activity's lock and is called
        // from the ringer receiver and on every dispatched key event, so the native side is
        // refreshed often.
        synchronized (this) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            switch(am.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT: //マナーモード時
                isMannerMode_ = true;
                setMannerMode(1);
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //マナーモード時
                isMannerMode_ = true;
                setMannerMode(1);
                break;
            case AudioManager.RINGER_MODE_NORMAL: //通常モード時
                isMannerMode_ = false;
                setMannerMode(0);
                break;
            default:
                isMannerMode_ = false;
                setMannerMode(0);
                break;
            }
        }
    }
    
    /**
     * Results are tried in order. The image gallery handler claims only its own request; the
     * purchase controller and the sign-in handler then both see every remaining result, and the
     * sign-in handler ignores codes other than its two sign-in requests.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Set to -1 by onCreate when a restore found a pending request. The first result after
        // that is dropped and the marker cleared, so it never reaches the gallery, purchase or
        // sign-in handlers.
        if(activityRequestCode_ < 0){
            activityRequestCode_ = 0;
            return;
        }

        if(onActivityResultImageGallery(request, result, data)){
            return;
        }

        PurchaseController.onActivityResult(request, result, data);
        onActivityResultGoogleSignIn(request, result, data);
    }

    /**
     * Reads the platform's navigation bar interaction mode resource. A value of 2 or more gives 1
     * and anything lower gives 0; for example a device reporting 2 returns 1, one reporting 0
     * returns 0, and a missing resource (id 0) also returns 0.
     */
    public static int getJestureMode(){
        int jesturemode = 0;
        Resources resources = me.getResources();
        try {
            int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer","android");
            // keeps the resource id if reading the value fails
            jesturemode = resourceId;
            if (resourceId > 0) {
                jesturemode = resources.getInteger(resourceId);
            }
        } catch (Exception e) {
        }
        
        if(jesturemode >= 2) return 1;
        return 0;
    }
    
    /**
     * Orientation codes that refreshOrientation hands to the native setDeviceOrientation.
     */
    private static final int OrientationPortrait           = 0;
    private static final int OrientationPortraitUpsideDown = 1;
    private static final int OrientationLandscapeLeft      = 2;
    private static final int OrientationLandscapeRight     = 3;
    private static final int defaultorientation            = -1;
    /**
     * Combines the configuration orientation with the display rotation. For example a landscape
     * configuration at ROTATION_270 gives OrientationLandscapeRight (3), while portrait at
     * ROTATION_90 gives OrientationPortrait (0). An orientation that is neither portrait nor
     * landscape falls through every branch and stays OrientationPortrait.
     */
    public int getDeviceOrientation() {
        int deviceorientation = OrientationPortrait;
        int orientation = getResources().getConfiguration().orientation;

        DisplayManager dm = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        int rotation = display.getRotation();

        if((orientation == Configuration.ORIENTATION_LANDSCAPE )&&
           ((rotation == Surface.ROTATION_0)||(rotation == Surface.ROTATION_90)) ){
            deviceorientation = OrientationLandscapeLeft;
        }else if((orientation == Configuration.ORIENTATION_PORTRAIT )&&
                 ((rotation == Surface.ROTATION_0)||(rotation == Surface.ROTATION_90)) ){
            deviceorientation = OrientationPortrait;
        }
        else if((orientation == Configuration.ORIENTATION_LANDSCAPE )&&
                ((rotation == Surface.ROTATION_180)||(rotation == Surface.ROTATION_270)) ){
            deviceorientation = OrientationLandscapeRight;
        }else if((orientation == Configuration.ORIENTATION_PORTRAIT )&&
                 ((rotation == Surface.ROTATION_180)||(rotation == Surface.ROTATION_270)) ){
            deviceorientation = OrientationPortraitUpsideDown;
        }
        return deviceorientation;
    }

    /**
     * Returns the app's version code as an int: from getLongVersionCode on API 28 and up, and from
     * versionCode before that. A failed lookup returns 0. getObbVersionNum returns the same value,
     * which names the check file that startDownloader looks for.
     */
    public static int getVersionNumByPackage(){
        PackageManager packageManager = me.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(me.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCodeがあるのは28以上
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static int getObbVersionNum(){
        return getVersionNumByPackage();
    }

    public static boolean isMannerMode()
    {
        return isMannerMode_;
    }

    public static boolean isHeadSetPlug()
    {
        return isHeadSetPlug_;
    }
    
    /**
     * Tracks headset state from two broadcasts. ACTION_HEADSET_PLUG sets the flag from its "state"
     * extra, and a missing extra (-1) changes nothing; ACTION_AUDIO_BECOMING_NOISY always clears
     * it.
     */
    private class HeadSetPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG) == true) {
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {// ヘッドホン抜いた
                    isHeadSetPlug_ = false;
                    fsn2Activity.addLog("*** [ACTION_HEADSET_PLUG] isHeadSetPlug_=" + isHeadSetPlug_);
                } else if (state > 0) {// ヘッドホン挿した
                    isHeadSetPlug_ = true;
                    fsn2Activity.addLog("*** [ACTION_HEADSET_PLUG] isHeadSetPlug_=" + isHeadSetPlug_);
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) == true) {
                // ※ヘッドホンが抜けた可能性がある状態
                isHeadSetPlug_ = false;
                fsn2Activity.addLog("*** [ACTION_AUDIO_BECOMING_NOISY] isHeadSetPlug_=" + isHeadSetPlug_);
            }
        }
    }

    /**
     * バイブレータのON/OFFイベントを受け取るレシーバー
     */
    public class EventReceiver extends BroadcastReceiver 
    {
        /**
         * Refreshes the manner-mode flag when the ringer mode broadcast arrives. It is registered
         * only between onResume and onPause.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                fsn2Activity.addLog("*** onReceive()");
                updateMannerMode();
            }
        }
    }

    /**
     * One receiver object that onCreate registers twice, with two filters. The single
     * unregisterReceiver in onDestroy removes both registrations.
     */
    private HeadSetPlugReceiver headSetPlugReceiver;

    /**
     * Creates and registers the ringer receiver only when none is registered, so repeated onResume
     * calls never register it twice.
     */
    private void setRingerReceiver()
    {
        if (receiver == null) {
            receiver = new EventReceiver();
            filter   = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Unregisters and clears the field. It is called from both onPause and onDestroy, and the null
     * check makes the second call a no-op.
     */
    private void unsetRingerReceiver()
    {
        if (receiver != null) {
            addLog("*** unsetRingerReceiver");
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Relative obb folder, "/Android/obb/" built with the platform separator. getSaveFilePath uses
     * it on versions before KitKat.
     */
    public static final String EXP_PATH = File.separator + "Android"
        + File.separator + "obb" + File.separator;
    /**
     * OAuth scope for the Drive app data folder. doSignInGoogleForAppFolder requests it, and the
     * credential built after that sign-in uses the same scope.
     */
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    
    /**
     * Chooses the data directory and tells the native side through setObbDirName and
     * setObbState(1). A folder "obb/" under the app's external Downloads files directory wins if
     * it exists. Otherwise the internal files directory is used when its obb/check file for the
     * current version exists, for example obb/check57.txt when the version code is 57. With
     * neither, the state is set to -13 and no directory is passed.
     */
    public void startDownloader(){
        obbfilecount = 1;
        File externaldir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"obb/");
        if(externaldir.exists() == true){
            setObbDirName(externaldir.getAbsolutePath());
            setObbState(1);
            return;
        }

        // InternalStorageのobbをみる
        String obbdir = getFilesDir().getPath();
        File checkfile = new File(obbdir + "/obb/check" + getObbVersionNum() + ".txt");
        if(checkfile.exists() == true){
            setObbDirName(obbdir + "/obb/");
            setObbState(1);
            return;
        }
        setObbState(-13);
        return;
    }

    /**
     * Formats a pack index as a two-digit name: 3 gives "assetpack_03" and 12 gives
     * "assetpack_12", while values from 100 up get three digits.
     */
    public static String getAssetPackName_l(int index)
    {
        return "assetpack_" + String.format("%02d",index);
    }

    public static AssetPackManager getAssetPackManager()
    {
        return assetpackmanagerInstance;
    }
    
    /**
     * Creates the asset pack manager once, from a package context for the app's own package; later
     * calls return at once. A failure is only logged, leaving the singleton null.
     */
    private static void initAssetPackManager()
    {
        if (assetpackmanagerInstance != null) return;
        try {
            assetpackmanagerInstance =
                AssetPackManagerFactory.getInstance(
                                                    activity.createPackageContext("com.fennevo.fsn2", 0));
        } catch (Exception e) {
            addLogBoot("exception at initAssetPackManager " + e.getMessage());
        }
    }

    /**
     * Posts the Play cellular-data confirmation dialog to the main thread and reports the user's
     * choice to the native side: RESULT_OK gives 1 and any other result gives -1.
     */
    public static void showAssetPackWifiNotice()
    {
        addLogBoot("showCellularDataConfirmation\n");
        new android.os.Handler(Looper.getMainLooper()).post(
                                                            new Runnable() {
        public void run() {
            AssetPackManager assetpackmanager = getAssetPackManager();
            assetpackmanager.showCellularDataConfirmation(activity).addOnCompleteListener(new OnCompleteListener<Integer>() {
                    @Override
                    public void onComplete(Task<Integer> task) {
                        addLogBoot("showCellularDataConfirmation onComplete\n");
                        if (task.getResult() == RESULT_OK) {
                            // 許可された
                            setAssetPackWifiNoticeResult(1);
                        } else {
                            setAssetPackWifiNoticeResult(-1);
                        }
                    }
                });    
            }
        }
                                                            );
    }

    private static final int ERR_ASSETPACK_GOOGLE_PLAY_STORE_ERROR  = -11336; // getPackstateが失敗した グーグルにインストールされていない
    private static final int ERR_ASSETPACK_ACCESS_DENIED            = -11337; // ACCESS_DENIED -7 Insufficient session permissions.
    private static final int ERR_ASSETPACK_API_NOT_AVAILABLE        = -11338; // API_NOT_AVAILABLE -5 API not available on the current Play Store app.
    private static final int ERR_ASSETPACK_API_NOT_OWNED            = -11339; // API_NOT_OWNED -13    Asset Pack doesn't exist or user doesn't own it.
    private static final int ERR_ASSETPACK_API_UNAVAILABLE          = -11340; // API_UNAVAILABLE -1   No active Play Store session.
    private static final int ERR_ASSETPACK_DOWNLOAD_NOT_FOUND       = -11341; // DOWNLOAD_NOT_FOUND -4    No asset pack update found for the given name.
    private static final int ERR_ASSETPACK_INSUFFICIENT_STORAGE     = -11342; // INSUFFICIENT_STORAGE -10 Insufficient storage space on the device.
    private static final int ERR_ASSETPACK_INVALID_REQUEST          = -11343; // INVALID_REQUEST -3   Asset pack names are invalid or don't match pack files.
    private static final int ERR_ASSETPACK_INTERNAL_ERROR           = -11344;
    private static final int ERR_ASSETPACK_NETWORK_ERROR            = -11345; // NETWORK_ERROR -6
    private static final int ERR_ASSETPACK_NETWORK_UNRESTRICTED     = -11346; // NETWORK_UNRESTRICTED -12
    private static final int ERR_ASSETPACK_PACK_UNAVAILABLE         = -11347; // PACK_UNAVAILABLE -2
    private static final int ERR_ASSETPACK_PLAY_STORE_NOT_FOUND     = -11348; // PLAY_STORE_NOT_FOUND -11
    private static final int ERR_ASSETPACK_UPDATE_STATE_FAILED      = -11351; // 5
    private static final int ERR_ASSETPACK_UPDATE_STATE_UNKNOWN     = -11352; // 0
    private static final int ERR_ASSETPACK_UPDATE_OS_EXCEPTION      = -11353;

    /**
     * Poll cycle for updateAssetPackStatus: 0 idle, 1 a status query is posted but has not run, 2
     * the query ran.
     */
    private static int assetpackupdatestatus = 0;

    /**
     * Starts an asset pack status query and is polled until it finishes. From idle it posts
     * updateAssetPackStatus_l for requestindex and returns 0; while the post waits it returns 0;
     * once the posted task has run, the next call returns 1 and resets to idle. requestindex is
     * used only by the call that starts a cycle. A return of 1 means the query was issued, not
     * that its answer arrived, since getPackStates reports later through setObbProgress2.
     */
    public static int updateAssetPackStatus(final int requestindex)
    {
        int ret = 0;
        if(assetpackupdatestatus == 0){//初期状態
            assetpackupdatestatus = 1;//ステータスアップデート中
            new android.os.Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        try{
                            updateAssetPackStatus_l(requestindex);
                            // Reached only when updateAssetPackStatus_l returned without throwing.
                            assetpackupdatestatus = 2;//走った
                        } catch (Exception e) {
                        }
                    }
                }
            );
        } else if (assetpackupdatestatus == 1){
            ret = 0;
        } else if (assetpackupdatestatus == 2){
            assetpackupdatestatus = 0;
            ret = 1;
        }
        return ret;
    }

    /**
     * Cached byte sizes of already transferred pack files, one slot per index and -1 until
     * measured. Each file is measured once, and the cached number is reused by later queries.
     */
    private static int [] assetfilesizelist = null;
    /**
     * Reports one pack's state through setObbProgress2(index, status, current, total, percent). A
     * build not from an accepted installer gets ERR_ASSETPACK_GOOGLE_PLAY_STORE_ERROR at once. A
     * pack whose bin or tmp file already exists is reported as complete with its file size; for
     * example index 4 with a 1,000,000 byte file gives (4, 4, 1000000, 1000000, 100). Otherwise
     * the Play pack state is fetched, and its error code or status is turned into one report.
     */
    public static void updateAssetPackStatus_l(int index)
    {
        AssetPackManager assetpackmanager = getAssetPackManager();

        boolean result = isInstalledFromGooglePlayOrAmazon();
        if (result == false){
            addLogBoot("isInstalledFromGooglePlayOrAmazon failed");
            setObbProgress2(index,ERR_ASSETPACK_GOOGLE_PLAY_STORE_ERROR,0,1,0);
            return;
        }

        // includetmp is true here, so a leftover .tmp file also counts as transferred.
        File assetfile = getTransferedAssetFile(index,true);
        if(assetfile != null){
            if (assetfilesizelist == null){
                assetfilesizelist = new int[assetpackmaxcount];
                for(int i = 0;i < assetpackmaxcount;i++){
                    assetfilesizelist[i] = -1;
                }
            }
            
            if (assetfilesizelist[index] < 0){
                assetfilesizelist[index] = (int) assetfile.length();
            }

            addLogBoot("assetpackmanger_already_transfered index = " + index);
            setObbProgress2(index,4 /* COMPLETED */,assetfilesizelist[index],assetfilesizelist[index],100);
            return;
        }
            
        // Queries only this one pack. The listener reads its state back from the result map under
        // the same name.
        String reqname = getAssetPackName_l(index);
        List<String> assetpackname = Collections.singletonList(reqname);
        addLogBoot("updateAssetPackStatus getPackStates = " + index );
            
        assetpackmanager.getPackStates(assetpackname).addOnCompleteListener(
            new OnCompleteListener<AssetPackStates>() {                    
                @Override
                public void onComplete(Task<AssetPackStates> task) {
                    try{
                        // A failing getResult or a missing map entry throws inside the try and is
                        // reported as ERR_ASSETPACK_UPDATE_OS_EXCEPTION with total 1, so the
                        // native side still gets a report.
                        AssetPackStates assetpackstates = task.getResult();
                        AssetPackState assetPackState = assetpackstates.packStates().get(reqname);
                        int  curstatus = assetPackState.status();
                        int localerror = assetPackState.errorCode();
                        int error = ERR_ASSETPACK_INTERNAL_ERROR;
                        addLogBoot("assetPackState index = " + index + " status = " + curstatus + " errcode = " + localerror);
                        switch(localerror)
                            {
                            case 0:    // TRANSFER_SUCCESSFUL  No error
                                error = 0;
                                break;
                            case -6:   // NETWORK_ERROR  Network is unavailable.
                                error = ERR_ASSETPACK_NETWORK_ERROR;
                                break;
                            case -2:   // PACK_UNAVAILABLE
                                error = ERR_ASSETPACK_PACK_UNAVAILABLE;
                                break;
                            case -3:   // INVALID_REQUEST  Asset pack names are invalid or don't match pack files.
                                error = ERR_ASSETPACK_INVALID_REQUEST; 
                                break;
                            case -4:   // DOWNLOAD_NOT_FOUND  No asset pack update found for the given name.
                                error = ERR_ASSETPACK_DOWNLOAD_NOT_FOUND; 
                                break;
                            case -5:   // API_NOT_AVAILABLE  API not available on the current Play Store app.
                                error = ERR_ASSETPACK_API_NOT_AVAILABLE;
                                break;
                            case -7:   // ACCESS_DENIED  Insufficient session permissions.
                                error = ERR_ASSETPACK_ACCESS_DENIED;
                                break;
                            case -1:   // API_UNAVAILABLE  No active Play Store session.
                                error = ERR_ASSETPACK_API_UNAVAILABLE;
                                break;
                            case -10:  // INSUFFICIENT_STORAGE  Insufficient storage space on the device.
                                error = ERR_ASSETPACK_INSUFFICIENT_STORAGE;
                                break;
                            case -13:  // API_NOT_OWNED  Asset Pack doesn't exist or user doesn't own it.
                                error = ERR_ASSETPACK_API_NOT_OWNED;
                                break;
                            case -12:  // NETWORK_UNRESTRICTED
                                error = ERR_ASSETPACK_NETWORK_UNRESTRICTED; 
                                break;
                            case -11:  // PLAY_STORE_NOT_FOUND
                                error = ERR_ASSETPACK_PLAY_STORE_NOT_FOUND; 
                                break;
                            case -100:
                            default:
                                error = ERR_ASSETPACK_INTERNAL_ERROR; 
                                break;
                            }
                        
                        // Any mapped library error ends the report here, with current 0 and total
                        // 1, the same shape as the other error reports.
                        if (error < 0){
                            setObbProgress2(index,error,0,1,0);
                            return; // error end
                        }

                        // The library's byte counts are longs and are narrowed to int for the
                        // native call.
                        int totalsize = (int)(assetPackState.totalBytesToDownload()) ;
                        int downloadedsize = (int)(assetPackState.bytesDownloaded());
                        int per = assetPackState.transferProgressPercentage();
                        addLogBoot("setObbProgress2 index = " + index + " status = " + curstatus + " err = " + localerror + " current/total = "  + downloadedsize + "/" +  totalsize + " per " + per);
                        // Only UNKNOWN (0) and FAILED (5) are replaced by negative codes. Every
                        // other library status value is passed through unchanged, together with
                        // the progress numbers.
                        if(curstatus == 0 /* UNKNOWN */){
                            setObbProgress2(index , ERR_ASSETPACK_UPDATE_STATE_UNKNOWN,downloadedsize,totalsize,per);
                        }else if(curstatus == 5 /* FAILED */){
                            setObbProgress2(index , ERR_ASSETPACK_UPDATE_STATE_FAILED,downloadedsize,totalsize,per);
                        }else{
                            setObbProgress2(index , curstatus,downloadedsize,totalsize,per);
                        }
                    }catch(Exception e) {
                        // OSのエラー
                        addLogBoot("exception at updateAssetPackStatus code " + e.getMessage());
                        setObbProgress2(index , ERR_ASSETPACK_UPDATE_OS_EXCEPTION,0,1,0);
                    }
                }
            }
            );
    }

    /**
     * Public entry points that forward to the _l versions, which post the library call to the main
     * thread.
     */
    public static void startDownloadAssetPack(int index)
    {
        startDownloadAssetPack_l(index);
    }

    public static void cancelDownloadAssetPack(int index)
    {
        cancelDownloadAssetPack_l(index);
    }

    /**
     * Posts a cancel of the single pack named by packindex. The manager is read before posting,
     * and any exception, a null manager included, is logged and ignored.
     */
    public static void cancelDownloadAssetPack_l(final int packindex)
    {
        final AssetPackManager assetpackmanager = getAssetPackManager();
        new android.os.Handler(Looper.getMainLooper()).post(
                                                            new Runnable() {
        public void run() {
            try {
                List<String> assetpackname = new ArrayList<>();
                String packname = getAssetPackName_l(packindex);
                addLogBoot("assetPackManager cancel " + packname);
                assetpackname.add(packname);
                assetpackmanager.cancel(assetpackname);
            } catch (Exception e) {
                addLogBoot("exception at cancelDownloadAssetPack " + e.getMessage());
            }
        }
    }
                                                            );
    }


    /**
     * Posts a fetch of one pack. Progress is not reported here; it is read later through
     * updateAssetPackStatus. Exceptions are logged and ignored.
     */
    public static void startDownloadAssetPack_l(final int packindex)
    {
        final AssetPackManager assetpackmanager = getAssetPackManager();
        new android.os.Handler(Looper.getMainLooper()).post(
                                                            new Runnable() {
        public void run() {
            try {
                List<String> assetpackname = new ArrayList<>();
                String packname = getAssetPackName_l(packindex);
                addLogBoot("assetPackManager fetch " + packname);
                assetpackname.add(packname);
                assetpackmanager.fetch(assetpackname);
            } catch (Exception e) {
                addLogBoot("exception at startDownloadAssetPack " + e.getMessage());
            }
        }
    }
                                                            );
    }

    /**
     * Returns the transferred file for a pack, or null. The path is <assetsPath>/packbin/NN.bin
     * and then, when includetmp is set, the same name with .tmp; for index 7 it tries
     * packbin/07.bin and then packbin/07.bin.tmp. A pack with no location or no assets path
     * returns null.
     */
    public static File getTransferedAssetFile(int index,boolean includetmp)
    {
        final AssetPackManager assetpackmanager = getAssetPackManager();
        AssetPackLocation lo = assetpackmanager.getPackLocation(getAssetPackName_l(index));
        
        if (lo == null)            return null;

        String str = lo.assetsPath();
        if (str == null)           return null;

        String filename = str + "/packbin/" + String.format("%02d",index) + ".bin";
        // Pass 0 checks the final name. Pass 1 returns null at once when temporary files are not
        // wanted.
        for(int i = 0;i < 2;i++){
            String tmpfilename = filename;
            if(i == 1){
                if (includetmp == false){
                    return null;
                }
                tmpfilename = tmpfilename + ".tmp";
            }
            File assetfile = new File(tmpfilename);
            if (assetfile.exists() == true){
                return assetfile;
            }
        }
        return null;
    }

    /**
     * Copies each finished pack file into the internal obb/ folder as NN.bin through the native
     * copyFile, skipping indexes with no location. An exception anywhere stops the loop and sets
     * the obb state to -100.
     */
    public static void installAssetPacks()
    {
        try{

            final AssetPackManager assetpackmanager = getAssetPackManager();

            String filename = activity.getFilesDir().getPath();
            filename += "/obb/";

            for(int i = 0;i < assetpackmaxcount;i++){
                AssetPackLocation lo = assetpackmanager.getPackLocation(getAssetPackName_l(i));
                if (lo == null)            continue;

                String str = lo.assetsPath();
                if (str == null)           continue;

                // includetmp is false, so only completed files are copied, never a .tmp file.
                File assetfile = getTransferedAssetFile(i,false);
                if(assetfile != null){
                    String newfilename = filename + String.format("%02d",i) + ".bin";
                    addLogBoot("copy " + assetfile.getAbsolutePath() + " to " + newfilename);
                    copyFile(assetfile.getAbsolutePath(), newfilename);
                }
            }
        } catch (Exception e) {
            addLogBoot("exception at installAssetPacks " + e.getMessage());
            setObbState(-100);
        }
    }

    /**
     * Asks the manager to remove all 50 pack names. An exception stops the loop at the index where
     * it was thrown.
     */
    public static void removeAssetPacks()
    {
        try{
            final AssetPackManager assetpackmanager = getAssetPackManager();
            for(int i = 0;i < assetpackmaxcount;i++){
                assetpackmanager.removePack(getAssetPackName_l(i));
            }
        } catch (Exception e) {
            addLogBoot("exception at removeAssetPacks " + e.getMessage());
        }
    }

    /**
     * Opens the system picker for images: ACTION_OPEN_DOCUMENT from KitKat on, ACTION_GET_CONTENT
     * before. The request code is stored first, so onActivityResultImageGallery recognises the
     * reply.
     */
    public void startImageGallery() {
        addLog("*** startImageGallery()");
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");
        activityRequestCode_ = REQUEST_GALLERY;
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Turns the picked image into a readable file path and reports it through onCloseImageGallery.
     * Once the request is claimed it always returns true, and the native side gets exactly one
     * close call: result 1 with the path on success, or result 0 on cancel, failure or an
     * exception.
     */
    protected boolean onActivityResultImageGallery(int request, int result, Intent data) {
        // Both checks are needed: the code must be the gallery code and must also match the
        // request this activity stored, so a reply for any other request falls through to the
        // other handlers.
        if (request != REQUEST_GALLERY || activityRequestCode_ != request) {
            return false;
        }
        addLog("*** onActivityResultImageGallery()");
        // Cleared before any work, so a later duplicate result is not treated as a gallery reply.
        activityRequestCode_ = 0;
        if (result == RESULT_OK) {
            boolean tmpfile = false;
            String path = null;
            try{
                Uri uri = data.getData();
                addLog("***   uri=" + uri.toString());
                addLog("***   path=" + uri.getPath());
                addLog("***   scheme=" + uri.getScheme());
                addLog("***   authority=" + uri.getAuthority());

                ContentResolver cr = this.getContentResolver();
                Cursor c = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    addLog("***   documentId=" + docId);
                    // Downloads documents carry a numeric id, which is appended to the public
                    // downloads content URI before the DATA column is queried. A non-numeric id
                    // makes Long.valueOf throw, which ends in the failure close below.
                    if (uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                        // ダウンロードフォルダ
                        Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        addLog("***   downloadUri=" + contentUri.getPath());
                        String[] column = { MediaStore.Images.Media.DATA };
                        c = cr.query(contentUri, column, null, null, null);
                    } else if (uri.getAuthority().equals("com.android.externalstorage.documents")) {
                        // 外部ストレージ(SDカードなど)
                        String[] column = docId.split(":");
                        String filePath = null;
                        // The document id has the form volume:relative/path; for example
                        // "primary:Pictures/a.jpg" gives column[0] "primary" and column[1]
                        // "Pictures/a.jpg", which is joined to the external storage directory.
                        if (column[0].equalsIgnoreCase("primary")) {
                            // プライマリストレージ
                            filePath = Environment.getExternalStorageDirectory().getPath() + "/" + column[1];
                        } else {
                            // セカンダリストレージ
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // For another volume, the base path is the part of the second
                                // external media directory before "Android". With fewer than two
                                // such directories filePath stays null and selectImageFile fails.
                                File[] externalDirs = getExternalMediaDirs();
                                if (externalDirs.length >= 2) {
                                    String filesDir = externalDirs[1].getAbsolutePath();
                                    String basePath = filesDir.substring(0, filesDir.indexOf("Android"));
                                    filePath = basePath + column[1];
                                }
                            } else {
                                filePath = "/storage/" + column[0] + "/" + column[1];
                            }
                        }
                        addLog("***   path=" + filePath);
                        // On success this branch returns. On failure c is still null, so the check
                        // below closes the gallery with result 0.
                        if (selectImageFile(filePath, 0)) return true;
                    } else if (uri.getAuthority().equals("com.android.providers.media.documents")) {
                        // メディア類
                        String[] column = docId.split(":");
                        // Media ids look like "image:42". Only the image type is queried, by _ID;
                        // any other type leaves c null and fails.
                        String type = column[0];
                        String id = column[1];
                        if (type.equalsIgnoreCase("image")) {
                            String[] selectArg = { id };
                            String[] imageColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
                            c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                         imageColumns, MediaStore.Images.Media._ID + "=?", selectArg, null);
                        }
                    }
                } else {
                    String[] column = { MediaStore.Images.Media.DATA };
                    c = cr.query(uri, column, null, null, null);
                }
                // No cursor, or a cursor with no row, means nothing usable was found. The cursor
                // is closed and the native side gets a failure.
                if (c == null || !c.moveToFirst()) {
                    if (c != null) c.close();
                    onCloseImageGallery(0, "", 0);
                    return true;
                }
                path = c.getString(0);
                if (c.getColumnCount() >= 2) {
                    // orientation column is read but not used
                    c.getInt(1);
                }
                c.close();
                // From Android 10 on, the content is copied through the ContentResolver into a
                // private temporary folder under the same file name, and that copy is used when it
                // exists, since the DATA path may not be readable directly. A stale copy of the
                // same name is deleted first, and if copying fails the original path is tried.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File f = new File(path);
                    String tmppath = getFilesDir().getPath();
                    tmppath += "/.tmp_5ECB81754539A7043D52CF4AF7AB8D60/";
                    File tmpdir = new File(tmppath);
                    tmpdir.mkdirs();
                    tmppath += f.getName();
                    try {
                        File delfile = new File(tmppath);
                        delfile.delete();
                    } catch (Exception delete_e) {
                    }
                    tmpfile = false;
                    // Copies in 64 KB chunks. Try-with-resources closes both streams even when the
                    // copy throws.
                    try (InputStream inputStream = cr.openInputStream(uri);
                         FileOutputStream fileOutputStream = new FileOutputStream(tmppath)) {
                        byte[] buf = new byte[65536];
                        int  readSize = 0;
                        while ((readSize = inputStream.read(buf)) > 0 ) {
                            fileOutputStream.write(buf, 0, readSize);
                        }
                        fileOutputStream.flush();
                    } catch(IOException e) {
                        addLog("*** file copy Exception: " + e.toString());
                    }
                    f = new File(tmppath);
                    if (f.exists()) {
                        tmpfile = true;
                        path = tmppath;
                    }
                }
                // The temporary copy is deleted right after selectImageFile, which has already
                // called onCloseImageGallery, so the native side must finish reading the file
                // inside that callback.
                boolean result_SIF = selectImageFile(path, 0);
                if (tmpfile) {
                    try {
                        File f = new File(path);
                        f.delete();
                    } catch (Exception e) {
                    }
                }
                if (result_SIF) return true;
            }catch(Exception e){
                addLog("*** Exception: " + e.toString());
            }
        }
        onCloseImageGallery(0, "", 0);
        return true;
    }

    /**
     * Reports a path only if the file exists. A null path returns false without a message; a path
     * that does not exist shows a toast and returns false, so the caller can send the failure
     * close.
     */
    private boolean selectImageFile(String path, int orientation) {
        addLog("*** select image file = " + path + ", orientation=" + Integer.toString(orientation));
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                onCloseImageGallery(1, path, orientation);
                return true;
            } else {
                addLog("***   file not exists: " + path);
                Toast.makeText(this, "画像の読み込みに失敗しました。", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 0x46490001;
    private static final int CAMERA_PERMISSION_REQUEST_CODE                = 0x46490000;

    /**
     * True while a camera permission dialog started by checkRequestCamera awaits its answer.
     * onRequestPermissionsResult clears it for the camera request code only.
     */
    private boolean cameraPermissionRequested = false;
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            cameraPermissionRequested = false;
        }
    }
 
    /**
     * Returns false and opens the permission dialog when the camera is not granted and no request
     * is pending. Before Android 6 runtime permissions do not exist, so it returns true.
     */
    @SuppressLint("NewApi")
    private boolean checkRequestCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cameraPermissionRequested == false) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionRequested = true;
                    String permissions[] = {Manifest.permission.CAMERA};
                    requestPermissions(permissions, CAMERA_PERMISSION_REQUEST_CODE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the native platform check returns 0. Every lifecycle override asks this first.
     */
    public static boolean isNotSupported()
    {
        return isSupportedPlatform() == 0;
    }

    /**
     * Order matters here. The verbose flag is set before anything logs, the unsupported case exits
     * early, the saved request code is restored before native setup, me is assigned before the
     * purchase and GUI helpers are given the application, boot data is copied before
     * super.onCreate, and the asset pack manager is created before its listener is registered at
     * the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Verbose logging is switched on only when a fixed debug file exists in the public
        // Downloads directory; if that directory is unavailable, logging stays off.
        File extdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (extdir != null){
            String path = extdir.getPath();
            File verbosefile = new File(path + "/debug_48D26EB72AC611B1A8136E60FA3822A3.bin");
            if (verbosefile.exists()){
                verboselog = true;
            }
        }

        // Unsupported platform: the timer shows a localized notice on each tick, roughly every 5
        // seconds for 50 seconds, and then finishes the activity. Only the static activity field
        // is set, so the static helpers that use me stay unusable in this mode.
        if(isNotSupported()){
            // 非対応の環境: 通知を繰り返し表示してから終了する
            this.activity = this;
            keyEventTimer = new CountDownTimer(50000,5000){
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        new android.os.Handler(Looper.getMainLooper()).post(
                                                                            new Runnable() {
                                public void run() {
                                    String showStr =  "このアプリは32bitモードをサポートしていません";
                                    if(!Locale.getDefault().getLanguage().equals("ja")){
                                        showStr = "This app does not support 32bit mode.";
                                    } 
                                    Toast.makeText(activity, showStr, Toast.LENGTH_LONG).show();
                                }
                            }
                                                                            );
                    }
                    @Override
                    public void onFinish() {
                        new android.os.Handler(Looper.getMainLooper()).post(
                                                                            new Runnable() {
                                public void run() {
                                    activity.finish();
                                }
                            }
                                                                            );
                    }
                };
            keyEventTimer.start();
            // super.onCreate is still called so the activity is valid, and the method returns
            // before any native setup or view creation.
            super.onCreate(savedInstanceState);
            return;
        }

        // A restored request code above 0 means a launched activity was pending when the state was
        // saved. Turning it into -1 makes onActivityResult drop that one reply.
        if (restoreInstance(savedInstanceState)) {
            if (activityRequestCode_ > 0) {
                activityRequestCode_ = -1;
            }
            onRestoreMainActivity();
        }

        String apkVersionName = "";
        try {
            apkVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch(Exception e) {
        }
        // Version name, API level, external data directory and hardware strings are handed to the
        // native side before the view exists.
        setAppVersionString(apkVersionName);
        setSDKVersion(android.os.Build.VERSION.SDK_INT);
        setAndroidSdcardDirectory(Environment.getExternalStorageDirectory().getPath() +	sdcardpath);
        setHwInfo(Build.HARDWARE, Build.MODEL, Build.DEVICE, Build.PRODUCT);
        addLog("*** onCreate()");
        setAndroidReleaseMode(1);   // リリース製品向けモードの設定
        me = getApplication();
        GuiManager.setActivity(this.getClass(), this);
        PurchaseController.setApplication(me);
        PurchaseController.setActivity(this);
        activityInstance = this;
        activity = this;

        setWorkDir(getFilesDir().getPath());
        setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        // Each boot file is copied from the raw resources on every start, replacing the previous
        // copy in the files directory.
        copyAppData(R.raw.smashappdata, "smashboot.dat");            
        copyAppData(R.raw.appdata, "boot.dat");
        copyAppData(R.raw.infdata, "inf.dat");
        copyAppData(R.raw.verdata, "ver.dat");      
        copyAppData(R.raw.pldep, "pldep.dat");

        super.onCreate(savedInstanceState);

        addLog("*** super.onCreate()");

        // Starts with no orientation request and with rotateMode 0, so setResolutionLock is free
        // to lock later.
        rotateMode = 0;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // The view is created only when no GLES2View was attached yet through onSetGLES2View.
        if (view == null) {
            view = new GLES2View(this);
        }
        setContentView(view);

        // The double back press window: ticks every 100 ms mark the toast as shown, and after one
        // second both flags reset.
        keyEventTimer = new CountDownTimer(1000,100){
                @Override
                public void onTick(long millisUntilFinished) {
                    displayed = true;
                }
                @Override
                public void onFinish() {
                    pressed = false;
                    displayed = false;
                }
            };
		
        // Every orientation sensor change recomputes the device orientation and sends it to the
        // native side. The listener is enabled in onResume and disabled in onPause.
        orientationListener_ = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    refreshOrientation();
                }
            };

        // The data directory is resolved and the asset pack manager created here, before anything
        // later in the activity can query them.
        startDownloader();
        initAssetPackManager();
        
        headSetPlugReceiver = new HeadSetPlugReceiver();
        registerReceiver(headSetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(headSetPlugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // created_ is static and outlives an activity instance. If it is still set, the native
        // destroy runs first, so the earlier native state is torn down before this instance goes
        // on.
        if (created_ == true){
            destroy();
        }else{
            created_ = true;
        }

        AssetPackStateUpdateListener listener = new AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(AssetPackState assetPackState) {
                }
            };

        // Registration needs the singleton created by initAssetPackManager above.
        AssetPackManager assetpackmanager = getAssetPackManager();
        assetpackmanager.registerListener(listener);        
    }

    /**
     * Restores only the pending request code, from the parcelable saved by onSaveInstanceState,
     * and returns true when one was found.
     */
    private boolean restoreInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            addLog("*** restoreInstance()");
            if (savedInstanceState.containsKey("fsn2ActivityParcerable")) {
                fsn2ActivityParcerable saved = savedInstanceState.getParcelable("fsn2ActivityParcerable");
                activityRequestCode_ = saved.activityRequestCode_;
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the pending request code so a recreated activity can tell that a launched activity's
     * reply may still arrive.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(isNotSupported()){
            super.onSaveInstanceState(outState);
            return;
        }
        addLog("*** onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        fsn2ActivityParcerable p = new fsn2ActivityParcerable();
        p.activityRequestCode_ = activityRequestCode_;
        outState.putParcelable("fsn2ActivityParcerable", p);
    }

    /**
     * Only stores and logs the flag; whether the view is paused is governed by
     * multiwindowenablerun_ instead.
     */
    @Override
    public void onMultiWindowModeChanged (boolean isInMultiWindowMode)
    {
        multiwindowmode_ = isInMultiWindowMode;
        addLog("*** onMultiWindowModeChanged " + isInMultiWindowMode);
    }

    /**
     * True when setMultiwindowDiactiveRun turned the flag on; onResume and onPause then skip the
     * view's own resume and pause.
     */
    public boolean isMultiWindowEnableRun()
    {
        return multiwindowenablerun_;
    }

    private static boolean created_ = false;

    /**
     * Reruns startDownloader on the current instance, which reports its result through
     * setObbDirName and setObbState.
     */
    public static void startDownloaderStatic(int state) {
        activityInstance.startDownloader();
    }

    /**
     * On Android 6 and up a missing read permission is requested, but the picker is opened right
     * away without waiting for the answer.
     */
    public static void startImageGalleryStatic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activityInstance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE};
                activityInstance.requestPermissions(permissions, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
        activityInstance.startImageGallery();
    }

    /**
     * From KitKat on, returns the app's own obb directory; earlier it builds <external
     * storage>/Android/obb/<package name>.
     */
    public static String getSaveFilePath(Context cx) {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File file = cx.getObbDir();
            path = file.toString();
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            path = sdcard.toString() + EXP_PATH + cx.getPackageName();
        }
        return path;
    }

    private static String getObbDirectory_l() {
        return getSaveFilePath(me);
    }
    
    /**
     * Forwards key presses to the native side as an action, a keycode and modifier bits. The back
     * key is handled on its own and never reaches the superclass; every other key is also passed
     * on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isNotSupported()) return super.dispatchKeyEvent(event);
        updateMannerMode();

        // Both back down and back up return false here, and only the up event does work. When
        // backKeyEnable_ holds, the native side gets keycode 256 with action 0, the same number
        // the table below uses for Escape.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if( event.getAction() == KeyEvent.ACTION_UP ) {
                if (backKeyEnable_) {
                    addLog("****** backkey\n");
                    setKeyAction(0, 256, 0);
                } else {
                    addLog("****** disable backkey\n");
                }
            
                // When the native side asks for the legacy behaviour, the first press shows the
                // exit toast and restarts the one-second timer; a second press while pressed and
                // displayed are both true ends the app. The native key event has already been sent
                // for both presses.
                if (supportLegacyBackKey() != 0) {
                    if (!pressed) {
                        keyEventTimer.cancel();
                        keyEventTimer.start();
					  
                        Toast.makeText(this, "もう一度押すとアプリを終了します。", Toast.LENGTH_SHORT).show();
					  
                        pressed = true;
                        return false;
                    } else if (pressed && displayed) {
                        addLog("****** TERMINATE\n");
                        terminateApp();
                    }
                }
            }
            return false;
        }
        
        // Only down (1) and up (0) are forwarded; any other action sends nothing.
        int action = -1;
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            action = 1;
            break;
        case KeyEvent.ACTION_UP:
            action = 0;
            break;
        }
        if( action != -1 )
        {
            // Digits, letters and punctuation use codes below 0x80, space uses 0x20, and the other
            // keys use values from 0x100 to 0x15c. A key that is not in the table keeps -1 and is
            // not forwarded.
            int keycode = -1;
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_0:                keycode = 0x30; break;//'KEYCODE_0'
            case KeyEvent.KEYCODE_1:                keycode = 0x31; break;//'KEYCODE_1'
            case KeyEvent.KEYCODE_2:                keycode = 0x32; break;//'KEYCODE_2'
            case KeyEvent.KEYCODE_3:                keycode = 0x33; break;//'KEYCODE_3'
            case KeyEvent.KEYCODE_4:                keycode = 0x34; break;//'KEYCODE_4'
            case KeyEvent.KEYCODE_5:                keycode = 0x35; break;//'KEYCODE_5'
            case KeyEvent.KEYCODE_6:                keycode = 0x36; break;//'KEYCODE_6'
            case KeyEvent.KEYCODE_7:                keycode = 0x37; break;//'KEYCODE_7'
            case KeyEvent.KEYCODE_8:                keycode = 0x38; break;//'KEYCODE_8'
            case KeyEvent.KEYCODE_9:                keycode = 0x39; break;//'KEYCODE_9'

            case KeyEvent.KEYCODE_A:                keycode = 0x41; break;//'KEYCODE_A'
            case KeyEvent.KEYCODE_B:                keycode = 0x42; break;//'KEYCODE_B'
            case KeyEvent.KEYCODE_C:                keycode = 0x43; break;//'KEYCODE_C'
            case KeyEvent.KEYCODE_D:                keycode = 0x44; break;//'KEYCODE_D'
            case KeyEvent.KEYCODE_E:                keycode = 0x45; break;//'KEYCODE_E'
            case KeyEvent.KEYCODE_F:                keycode = 0x46; break;//'KEYCODE_F'
            case KeyEvent.KEYCODE_G:                keycode = 0x47; break;//'KEYCODE_G'
            case KeyEvent.KEYCODE_H:                keycode = 0x48; break;//'KEYCODE_H'
            case KeyEvent.KEYCODE_I:                keycode = 0x49; break;//'KEYCODE_I'
            case KeyEvent.KEYCODE_J:                keycode = 0x4a; break;//'KEYCODE_J'
            case KeyEvent.KEYCODE_K:                keycode = 0x4b; break;//'KEYCODE_K'
            case KeyEvent.KEYCODE_L:                keycode = 0x4c; break;//'KEYCODE_L'
            case KeyEvent.KEYCODE_M:                keycode = 0x4d; break;//'KEYCODE_M'
            case KeyEvent.KEYCODE_N:                keycode = 0x4e; break;//'KEYCODE_N'
            case KeyEvent.KEYCODE_O:                keycode = 0x4f; break;//'KEYCODE_O'
            case KeyEvent.KEYCODE_P:                keycode = 0x50; break;//'KEYCODE_P'
            case KeyEvent.KEYCODE_Q:                keycode = 0x51; break;//'KEYCODE_Q'
            case KeyEvent.KEYCODE_R:                keycode = 0x52; break;//'KEYCODE_R'
            case KeyEvent.KEYCODE_S:                keycode = 0x53; break;//'KEYCODE_S'
            case KeyEvent.KEYCODE_T:                keycode = 0x54; break;//'KEYCODE_T'
            case KeyEvent.KEYCODE_U:                keycode = 0x55; break;//'KEYCODE_U'
            case KeyEvent.KEYCODE_V:                keycode = 0x56; break;//'KEYCODE_V'
            case KeyEvent.KEYCODE_W:                keycode = 0x57; break;//'KEYCODE_W'
            case KeyEvent.KEYCODE_X:                keycode = 0x58; break;//'KEYCODE_X'
            case KeyEvent.KEYCODE_Y:                keycode = 0x59; break;//'KEYCODE_Y'
            case KeyEvent.KEYCODE_Z:                keycode = 0x5a; break;//'KEYCODE_Z'
            case KeyEvent.KEYCODE_LEFT_BRACKET:     keycode = 0x5b; break;//'KEYCODE_LEFT_BRACKET'
            case KeyEvent.KEYCODE_RIGHT_BRACKET:    keycode = 0x5d; break;//'KEYCODE_RIGHT_BRACKET'
            case KeyEvent.KEYCODE_BACKSLASH:        keycode = 0x5c; break;//'KEYCODE_BACKSLASH'
            case KeyEvent.KEYCODE_COMMA:            keycode = 0x2c; break;//'KEYCODE_COMMA'
            case KeyEvent.KEYCODE_PERIOD:           keycode = 0x2e; break;//'KEYCODE_PERIOD'
            case KeyEvent.KEYCODE_GRAVE:            keycode = 0x60; break;//'KEYCODE_GRAVE'
            case KeyEvent.KEYCODE_MINUS:            keycode = 0x2d; break;//'KEYCODE_MINUS'
            case KeyEvent.KEYCODE_EQUALS:           keycode = 0x3d; break;//'KEYCODE_EQUALS'
            case KeyEvent.KEYCODE_SEMICOLON:        keycode = 0x3b; break;//'KEYCODE_SEMICOLON'
            case KeyEvent.KEYCODE_APOSTROPHE:       keycode = 0x27; break;//'KEYCODE_APOSTROPHE'
            case KeyEvent.KEYCODE_SLASH:            keycode = 0x2f; break;//'KEYCODE_SLASH'
            case KeyEvent.KEYCODE_F1:               keycode = 0x122; break;
            case KeyEvent.KEYCODE_F2:               keycode = 0x123; break;
            case KeyEvent.KEYCODE_F3:               keycode = 0x124; break;
            case KeyEvent.KEYCODE_F4:               keycode = 0x125; break;
            case KeyEvent.KEYCODE_F5:               keycode = 0x126; break;
            case KeyEvent.KEYCODE_F6:               keycode = 0x127; break;
            case KeyEvent.KEYCODE_F7:               keycode = 0x128; break;
            case KeyEvent.KEYCODE_F8:               keycode = 0x129; break;
            case KeyEvent.KEYCODE_F9:               keycode = 0x12a; break;
            case KeyEvent.KEYCODE_F10:              keycode = 0x12b; break;
            case KeyEvent.KEYCODE_F11:              keycode = 0x12c; break;
            case KeyEvent.KEYCODE_F12:              keycode = 0x12d; break;
            case KeyEvent.KEYCODE_NUMPAD_ENTER:     keycode = 0x14f; break;
            case KeyEvent.KEYCODE_ENTER:            keycode = 0x101; break;
            case KeyEvent.KEYCODE_ESCAPE:           keycode = 0x100; break;
            case KeyEvent.KEYCODE_BACK:             keycode = 0x103; break;
            case KeyEvent.KEYCODE_TAB:              keycode = 0x102; break;
            case KeyEvent.KEYCODE_DEL:              keycode = 0x105; break;
            case KeyEvent.KEYCODE_INSERT:           keycode = 0x104; break;
            case KeyEvent.KEYCODE_SPACE:            keycode = 0x20; break;
            case KeyEvent.KEYCODE_MOVE_HOME:        keycode = 0x10c; break;
            case KeyEvent.KEYCODE_MOVE_END:         keycode = 0x10d; break;
            case KeyEvent.KEYCODE_PAGE_UP:          keycode = 0x10a; break;
            case KeyEvent.KEYCODE_PAGE_DOWN:        keycode = 0x10b; break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:       keycode = 0x154; break;
            case KeyEvent.KEYCODE_CTRL_LEFT:        keycode = 0x155; break;
            case KeyEvent.KEYCODE_ALT_LEFT:         keycode = 0x156; break;
            case KeyEvent.KEYCODE_META_LEFT:        keycode = 0x157; break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:      keycode = 0x158; break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:       keycode = 0x159; break;
            case KeyEvent.KEYCODE_ALT_RIGHT:        keycode = 0x15a; break;
            case KeyEvent.KEYCODE_META_RIGHT:       keycode = 0x15b; break;
            case KeyEvent.KEYCODE_CAPS_LOCK:        keycode = 0x118; break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:      keycode = 0x119; break;
            case KeyEvent.KEYCODE_NUM_LOCK:         keycode = 0x11a; break;
            case KeyEvent.KEYCODE_NUMPAD_0:         keycode = 0x140; break;
            case KeyEvent.KEYCODE_NUMPAD_1:         keycode = 0x141; break;
            case KeyEvent.KEYCODE_NUMPAD_2:         keycode = 0x142; break;
            case KeyEvent.KEYCODE_NUMPAD_3:         keycode = 0x143; break;
            case KeyEvent.KEYCODE_NUMPAD_4:         keycode = 0x144; break;
            case KeyEvent.KEYCODE_NUMPAD_5:         keycode = 0x145; break;
            case KeyEvent.KEYCODE_NUMPAD_6:         keycode = 0x146; break;
            case KeyEvent.KEYCODE_NUMPAD_7:         keycode = 0x147; break;
            case KeyEvent.KEYCODE_NUMPAD_8:         keycode = 0x148; break;
            case KeyEvent.KEYCODE_NUMPAD_9:         keycode = 0x149; break;
            case KeyEvent.KEYCODE_NUM:              keycode = 0x14a; break;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:    keycode = 0x14b; break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:  keycode = 0x14c; break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:  keycode = 0x14d; break;
            case KeyEvent.KEYCODE_NUMPAD_ADD:       keycode = 0x14e; break;

            case KeyEvent.KEYCODE_MENU:                keycode = 0x15c; break;
            }

            // Modifier flags are ORed together: shift 1, ctrl 2, alt 4, meta 8. For example
            // Ctrl+Shift+A pressed down sends setKeyAction(1, 0x41, 3).
            if (keycode != -1) {
                int eventmode = 0;
                if (event.isShiftPressed())
                    {
                        eventmode |= 1;// shift
                    }
            
                if (event.isCtrlPressed())
                    {
                        eventmode |= 2;// ctrl
                    }
            
                if (event.isAltPressed())
                    {
                        eventmode |= 4;// alt
                    }
            
                if ((event.isMetaPressed()))
                    {
                        eventmode |= 8;// super
                    }

                setKeyAction(action,keycode,eventmode);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        if (isNotSupported()) {
            super.onStart();
            return;
        }
        addLog("*** onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        if (isNotSupported()) {
            super.onStop();
            return;
        }
        addLog("*** onStop()");
        super.onStop();
    }

    /**
     * Resume order: orientation listener and ringer receiver first, then the native resume before
     * super.onResume, then the view unless multi-window running is on, and finally the three
     * sensors at game rate.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() { 
        if (isNotSupported()) {
            super.onResume();
            return;
        }
        orientationListener_.enable();
        setRingerReceiver();

        addLog("*** onResume()");
        resume();
        super.onResume();
        if (isMultiWindowEnableRun() == false) {
            if (view != null) {
                addLog("*** view.onResume()");
                view.onResume();
            }
        }

        // All three sensors report to this activity, and onSensorChanged picks which readings to
        // use. onPause removes them all with one call.
        SensorManager sensormgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensormgr.registerListener(this, sensormgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensormgr.registerListener(this, sensormgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        sensormgr.registerListener(this, sensormgr.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Mirror of onResume: listeners off, native suspend before super.onPause, the view paused
     * unless multi-window running is on, and the sensors removed.
     */
    @Override
    public void onPause() {
        if (isNotSupported()) {
            super.onPause();
            return;
        }
        orientationListener_.disable();
        unsetRingerReceiver();
        addLog("*** onPause()");
        suspend();
        super.onPause();
        if (isMultiWindowEnableRun() == false) {
            if (view != null) {
                addLog("*** view.onPause()");
                view.onPause();
            }
        }

        SensorManager sensormgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensormgr.unregisterListener(this);
    }

    @Override
    public void onRestart() {
        if (isNotSupported()) {
            super.onRestart();
            return;
        }
        addLog("*** onRestart()");
        super.onRestart();
    }

    /**
     * Clears the static created_ marker so the next onCreate does not run destroy again, removes
     * both receivers, stops the native side and drops the view.
     */
    @Override
    protected void onDestroy() {
        if(isNotSupported()){
            super.onDestroy();
            return;
        }
        created_ = false;
        unsetRingerReceiver();
        // One call removes both headset registrations made in onCreate.
        unregisterReceiver(headSetPlugReceiver);
        addLog("*** onDestroy()");
        destroy();
        super.onDestroy();
        view = null;
    }

    /**
     * Configuration changes are handled in place and only refresh the orientation sent to the
     * native side.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (isNotSupported()) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        super.onConfigurationChanged(newConfig);
        refreshOrientation();
    }
    
    public void refreshOrientation() {
        setDeviceOrientation(getDeviceOrientation());
    }

    /**
     * Re-points the static activity at this instance, so the static helpers target the activity
     * that last called this.
     */
    public void onPreDraw() {
        activity = this;
    }
	
    public void onPostDraw() {
    }

    /**
     * Keeps the first view handed over; later calls are ignored while a view is set.
     */
    public void onSetGLES2View(GLES2View v) {
        addLog("*** onSetGLES2View()");
        if (view == null) {
            addLog("*** onSetGLES2View() set");
            this.view = v;
        }
    }
 
    /**
     * Maps the default locale to a language number for the native side. English is 1 in the US and
     * the Philippines and 2 elsewhere, so en-GB gives 2. Chinese uses the script first (Hant 8,
     * Hans 9), and without a script CN gives 9 and any other region 8, so zh-TW gives 8. Languages
     * not listed return -1, for example pt.
     */
    public static int getCurrentLanguage()
    {
        //ja=00, en-US=01, en-GB=02, fr=03, it=04, de=05, es=06, ko=07
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String region = locale.getCountry();
        int langintnum = -1;
        if(lang.equals("ja")){
            langintnum = 0;
        }else if(lang.indexOf("en") == 0){
            if((region.equals("US"))||(region.equals("PH"))){
                langintnum = 1;
            }else{
                langintnum = 2;
            }
        }else if(lang.indexOf("fr") == 0){
            langintnum = 3;
        }else if(lang.indexOf("it") == 0){
            langintnum = 4;
        }else if(lang.indexOf("de") == 0){
            langintnum = 5;
        }else if(lang.indexOf("es") == 0){
            langintnum = 6;
        }else if(lang.indexOf("ko") == 0){
            langintnum = 7;
        }else if(lang.indexOf("ru") == 0){
            langintnum = 10;
        }else if((lang.indexOf("fil") == 0)||
                 (lang.indexOf("phi") == 0)||
                 (lang.indexOf("tgl") == 0)){
            langintnum = 11;
        }else if(lang.indexOf("zh") == 0){
            if(locale.getScript().equals("Hant")){
                langintnum = 8;
            }else if(locale.getScript().equals("Hans")){
                langintnum = 9;
            }else{
                if(region.equals("CN")){
                    langintnum = 9;
                }else{
                    langintnum = 8;
                }
            }
        }
        return langintnum;
    }

    /**
     * Block size and free block count of the filesystem holding the given path, both narrowed to
     * int. Multiplying them gives the free bytes, for example 4096 × 1,000,000 is about 4 GB.
     */
    public static int getStorageBlockSize(String obbdirname)
    {
        return (int)(new StatFs(obbdirname)).getBlockSizeLong();
    }

    public static int getStorageFreeBlock(String obbdirname)
    {
        return (int)(new StatFs(obbdirname)).getAvailableBlocksLong();
    }

    /**
     * Posts moveTaskToBack to the main thread; the activity stays alive behind other apps.
     */
    public static void setBackGround(){
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(
                     new Runnable() {
                         public void run() {
                             activity.moveTaskToBack(true);
                         }
                     }
                     );
    }

    /**
     * Result of the last sign-in or sign-out request, polled through getGoogleResult: 0 while
     * pending, 1 on success, a negative ERR_GOOGLE_ code on failure.
     */
    private static int googleResult = 0;

    /**
     * Set by setMultiwindowDiactiveRun and read by isMultiWindowEnableRun. When true, the view is
     * not paused or resumed with the activity.
     */
    private static boolean multiwindowenablerun_ = false;

    public static void setMultiwindowDiactiveRun(boolean flag){
        multiwindowenablerun_ = flag;
        addLog("***setMultiwindowDiactiveRun " + flag );
    }

    /**
     * Native methods implemented in the library loaded by the static block; the static ones can be
     * called without an instance.
     */
    public static native void addLog(String str);
    public native void suspend();
    public native void resume();

    public native void setWorkDir(String str);
    public native void setMannerMode(int mode);

    public native void setAndroidUseSdCard();

    public native void setAndroidId(String androidid);

    public native void setAndroidReleaseMode(int mode);

    public native void setAndroidSdcardDirectory(String path);

    public native void setHwInfo(String hardware, String model, String device, String product);

    public native void destroy();

    public native void setDeviceOrientation(int orientation);
	
    public static native int supportLegacyBackKey();

    public static native void terminateApp();

    public native void onRestoreMainActivity();

    public native void onCloseImageGallery(int result, String localPath, int orientation);

    public static native void setKeyAction(int action,int keycode,int eventmode);

    public static native int isSupportedPlatform();

    public static native void setAppVersionString(String versionStr);

    public static native void setSDKVersion(int osVersion);

    public static native void setAssetPackWifiNoticeResult(int result);

    public static native void setObbExtractProgress(int progressmode,int current,int total,int state);

    /**
     * Status report for one asset pack: a library status or a negative error code, with current
     * and total bytes and a percentage. Errors are sent with current 0 and total 1.
     */
    public static native void setObbProgress2(int index,int status,int current,int total,int percent);

    public static native int getObbProgressStatus(int index);

    public static native void setObbDirName(String str);

    public static native void setObbState(int state);

    public static native int copyDir(String src, String dst);

    public static native int copyFile(String src, String dst);

    public static native void onGetLeaderBoardScoreRequestResult(int status, int score);

    private OrientationEventListener orientationListener_;

    GLES2View view;

    private static final int REQUEST_GOOGLE_SIGNIN             = 1002;
    private static final int REQUEST_GOOGLE_ACHIEVEMENT         = 1003;
    private static final int REQUEST_GOOGLE_LEADERBOARD        = 1004;
    private static final int REQUEST_GOOGLE_SIGNIN_GAME_ONLY   = 1005;

    /**
     * Opens the URL with the current activity. openWebUrl posts this to the main thread.
     */
    public static void openWebUrl_l(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void openWebUrl(final String instr)
    {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(
                     new Runnable() {
                         public void run() {
                             openWebUrl_l(instr);
                         }
                     }
                     );
    }

    /**
     * Puts the text on the clipboard as plain text and does nothing if the clipboard service is
     * missing. setClipboardString posts this to the main thread.
     */
    public static void setClipboardString_l(String str) {
        ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("", str));
        }
    }

    public static void setClipboardString(final String instr)
    {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(
                     new Runnable() {
                         public void run() {
                             setClipboardString_l(instr);
                         }
                     }
                     );
    }

    /**
     * Requests an orientation for the native resolution mode and records the mode in rotateMode: 0
     * lets the system choose, 1 forces landscape, 2 forces portrait. The reverse variant is chosen
     * when the screen currently sits at ROTATION_270 for landscape or at ROTATION_180 for
     * portrait. It runs on the calling thread and does nothing before an activity exists.
     */
    public static void setResolutionMode(int mode) {
        if (activity != null) {
            activity.addLog("========================================");
            activity.addLog("Mode :" + mode);
            // Any nonzero mode makes setResolutionLock do nothing until mode 0 is set again.
            fsn2Activity.rotateMode = mode;
            Display display = activity.getDefaultDisplay();
            int rotate = display.getRotation();
            switch (mode) {
            case 0: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
            case 1: {
                if (rotate == Surface.ROTATION_270) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            } case 2: {
                    if (rotate == Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                }
            }
        }
    }

    private static int rotateMode = 0;
    /**
     * Locks (en nonzero) or frees (en 0) the orientation, but only while rotateMode is 0. The lock
     * uses the current rotation and whether the window is taller than it is wide; for example
     * ROTATION_90 with a tall window locks reverse portrait, and ROTATION_270 with a wide window
     * locks reverse landscape.
     */
    public static void setResolutionLock(int en)
    {
        if (rotateMode == 0) {
            addLog("***lock " + en);
            if(en == 0){
                addLog("SCREEN_ORIENTATION_UNSPECIFIED");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }else{
                addLog("Lock");
                Display display = activity.getDefaultDisplay();
                int rotate = display.getRotation();
                WindowManager manager = activity.getWindowManager();
                WindowMetrics metric = manager.getCurrentWindowMetrics();
                int width = metric.getBounds().width();
                int height = metric.getBounds().height();
                switch (rotate) {
                    case Surface.ROTATION_0:
                        {
                            if (width < height) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        break;

                    case Surface.ROTATION_90: 
                        {
                            if (width < height) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        break;

                    case Surface.ROTATION_180:
                        {
                            if (width < height) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
                        break;

                    case Surface.ROTATION_270: 
                        {
                            if (width < height) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
                        break;

                    default: 
                        {
                            if (width < height) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Starts a browser from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set.
     * It runs on the calling thread.
     */
    public static void openWebBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        me.startActivity(intent);
    }

    /**
     * Builds newline-separated key#value lines for vendor, product name, model, OS version with
     * API level, and the first supported ABI.
     */
    public static String getSystemInfoString() {
        String  rt = "";
        try {
            String abi = "";
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.CPU_ABI;
            } else {
                String abis[] = Build.SUPPORTED_ABIS;
                if (abis.length > 0) {
                    abi = abis[0];
                }
            }
            String info = "vendor#%s\nname#%s\nmodel#%s\nos#Android %s API%d\narc#%s\n";
            rt = String.format(info, 
                               Build.MANUFACTURER, 
                               Build.PRODUCT, 
                               Build.MODEL, 
                               Build.VERSION.RELEASE,
                               android.os.Build.VERSION.SDK_INT, 
                               abi
                               );
        } catch (Exception e) {
            
        }
        return rt;
    }

    public static native void setDeviceAttitude(float azimuth, float pitch, float roll);

    public static native void setKeyInputChar(int code);

    /**
     * Last readings per sensor, null until that sensor first reports. The matrix and attitude
     * arrays are reused on every event.
     */
    float[] gravity = null;
    float[] geomagnetic = null;
    float[] gamerotvectors = null;
    float[] rotationMatrix = new float[9];
    float[] attitude = new float[3];

    /**
     * Sends azimuth, pitch and roll in radians, as given by SensorManager.getOrientation. Game
     * rotation vector data is preferred, but only once an accelerometer reading has arrived;
     * otherwise both accelerometer and magnetic readings are needed. Nothing is sent until one
     * such pair is available.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            gravity = event.values.clone();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            geomagnetic = event.values.clone();
            break;
        case Sensor.TYPE_GAME_ROTATION_VECTOR:
            gamerotvectors = event.values.clone();
            break;
        }
        
        if (gravity != null && gamerotvectors != null) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, gamerotvectors);
            SensorManager.getOrientation(rotationMatrix, attitude);
            setDeviceAttitude(attitude[0], attitude[1], attitude[2]);
        }
        else if (gravity != null && geomagnetic != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
            SensorManager.getOrientation(rotationMatrix, attitude);
            setDeviceAttitude(attitude[0], attitude[1], attitude[2]);
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * status false keeps the screen on, and true clears the flag so the device may sleep again.
     * Both changes are posted to the main thread.
     */
    public static void setEnableSleep(boolean status){
        android.os.Handler handler =new android.os.Handler(Looper.getMainLooper());
        if (status == false) {
            handler.post(
                new Runnable(){
                    public void run(){
                        activityInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            );
        } else {
            handler.post(
                new Runnable(){
                    public void run(){
                        activityInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            );
        }
    }

    /**
     * Returns the stored player id's bytes in the platform's default charset, or a one-byte array
     * when no id was stored.
     */
    public static byte[] getCurrentPlayerId(){
        SharedPreferences pref = getPref();
        String val = pref.getString(googlePlayerKey ,"");

        if(val.length() > 0){
            return val.getBytes();
        }else{
            byte [] emptykey = new byte[1];
            return emptykey;
        }
    }

    /**
     * Returns -1 at once if not connected; otherwise it returns 1 before anything opens. The
     * achievements screen is launched later on the main thread once its intent is ready, with its
     * request code recorded.
     */
    public static int showAchievement(final String str)
    {
        addLog("showAchievement" + str);
        if(getGoogleConnectionStatus() == 0){
            addLog("not connected");
            return -1;
        }
        
        new android.os.Handler(Looper.getMainLooper()).post(
            new Runnable() {
                public void run() {
                    AchievementsClient client = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
                    client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                addLog("showAchievement success");
                                activity.setActivityRequestCode(REQUEST_GOOGLE_ACHIEVEMENT);
                                activity.startActivityForResult(intent, REQUEST_GOOGLE_ACHIEVEMENT);
                            }}
                        );
                }
            }
            );
        
        return 1;
    }

    /**
     * Same pattern as showAchievement, for the leaderboard whose id is str.
     */
    public static int showLeaderBoardScore(final String str)
    {
        addLog("showLeaderBoardScore" + str);

        if(getGoogleConnectionStatus() == 0){
            addLog("not connected");
            return -1;
        }
        
        new android.os.Handler(Looper.getMainLooper()).post(
							    new Runnable() {
								    public void run() {
									LeaderboardsClient client = Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
									client.getLeaderboardIntent(str).addOnSuccessListener(new OnSuccessListener<Intent>(){
										@Override
										public void onSuccess(Intent intent) {
										    addLog("showLeaderBoardScore success");
										    activity.setActivityRequestCode(REQUEST_GOOGLE_LEADERBOARD);
										    activity.startActivityForResult(intent, REQUEST_GOOGLE_LEADERBOARD);
										}}
									    );
								    }
								}
							    );
        return 1;
    }

    /**
     * Only marks the id as pending in the preferences; the unlock is sent by a later
     * updateAchievementStatus poll. Always returns 1.
     */
    public static int unlockAchievement(final String str){
        addLog("unlockAchievement " + str);
        unlockAchievementStatus(str);
        return 1;
    }

    /**
     * Stores the value and marks the id for upload; the submit happens in a later
     * updateLeaderBoardStatus poll. Always returns 1.
     */
    public static int setLeaderBoardScore(String key,int val)
    {
        addLog("setLeaderBoardScore key = " + key + " value = " + val);
        setLeaderBoardValue(key , val);
        return 1;
    }
        
    /**
     * Loads the player's current score on the main thread and answers through
     * onGetLeaderBoardScoreRequestResult, with status 1 and the score, or a negative status and 0.
     */
    public static void getLeaderBoardScoreRequest(final String key){
        addLog("getLeaderBoardScore request key = " + key);

        new android.os.Handler(Looper.getMainLooper()).post(
            new Runnable(){
                public void run(){
                    if(getGoogleConnectionStatus() == 0){
                        addLog("not connected");
                        onGetLeaderBoardScoreRequestResult(-1 , 0);// not connected
                        return;
                    }
                    Games.getLeaderboardsClient(activity,GoogleSignIn.getLastSignedInAccount(activity)).
                        loadCurrentPlayerLeaderboardScore(key,2,0).
                        addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onSuccess(AnnotatedData<LeaderboardScore> scoredata) {
                                    int curscore = 0;
                                    if((scoredata != null)&&(scoredata.get() != null)){
                                        LeaderboardScore score = scoredata.get();
                                        curscore = (int)(score.getRawScore());
                                        onGetLeaderBoardScoreRequestResult(1 , curscore);
                                    }else{
                                        onGetLeaderBoardScoreRequestResult(-2 , 0);// no score data
                                    }
                                }
                            }).
                        addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    onGetLeaderBoardScoreRequestResult(-3 , 0);// fail
                                }
                            });
                }
            }
            );
    }

    /**
     * Games-only sign-in. The connection status and googleResult go to 0 now, and
     * onActivityResultGoogleSignIn sets them when the sign-in screen returns.
     */
    public static void doSignInGoogle()
    {
        setGoogleConnectionStatus(0);

        addLog("calldoSignInGoogleForGame");
        googleResult = 0;

        new android.os.Handler(Looper.getMainLooper()).post(
            new Runnable() {
                public void run() {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build();
                    googlesigninclient = GoogleSignIn.getClient(activity, gso);
                    activity.setActivityRequestCode(REQUEST_GOOGLE_SIGNIN_GAME_ONLY);
                    activity.startActivityForResult(googlesigninclient.getSignInIntent(), REQUEST_GOOGLE_SIGNIN_GAME_ONLY);
                }
            });
    }

    /**
     * Sign-in that also asks for the Drive app data scope and the email address. Success builds
     * driveservice for the app-folder file methods.
     */
    public static void doSignInGoogleForAppFolder()
    {
        setGoogleConnectionStatus(0);
        addLog("calldoSignInGoogleForAppFolder");
        googleResult = 0;

        new android.os.Handler(Looper.getMainLooper()).post(
            new Runnable() {
                public void run() {
                    addLogBoot("build com.google.android.gms.auth.api.signin.GoogleSignInOptions");
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(SCOPE_APPFOLDER)
                        .requestEmail()
                        .build();
                    addLogBoot("call com.google.android.gms.auth.api.signin.GoogleSignIn.getClient");
                    googlesigninclient = GoogleSignIn.getClient(activity, gso);
                    activity.setActivityRequestCode(REQUEST_GOOGLE_SIGNIN);
                    activity.startActivityForResult(googlesigninclient.getSignInIntent(), REQUEST_GOOGLE_SIGNIN);
                }
            });
    }
    
    public static int getGoogleResult()
    {
        return googleResult;
    }

    private static final int ERR_GOOGLE_SIGNIN_ERROR     = -11323;
    private static final int ERR_GOOGLE_SIGNOUT_ERROR    = -11324;
    private static final int ERR_GOOGLE_FILELIST_ERROR   = -11325;
    private static final int ERR_GOOGLE_FILE_NOT_FOUND   = -11326;
    private static final int ERR_GOOGLE_FILE_READ_ERROR  = -11327;
    private static final int ERR_GOOGLE_FILE_CREATE_ERROR  = -11328;
    private static final int ERR_GOOGLE_FILE_UPDATE_ERROR  = -11329;
    private static final int ERR_GOOGLE_SIGNIN_CANCELED   = -11330;
    private static final int ERR_GOOGLE_SIGNIN_UNKNOWN    = -11331;
    private static final int ERR_GOOGLE_CANNOT_GET_PLAYERID  = -11332;


    /**
     * Handles the replies of both sign-in requests. Games-only success stores the player id and
     * sets status 1, but googleResult stays 0 until the player id arrives. App-folder success
     * builds the Drive client and sets status 2 with googleResult 1 at once. Cancel and other
     * results reset the status to 0 with their own error codes.
     */
    private void onActivityResultGoogleSignIn(int request, int result, Intent data)
    {
        if (request != REQUEST_GOOGLE_SIGNIN && request != REQUEST_GOOGLE_SIGNIN_GAME_ONLY) return;
        addLog_l("onActivityResultGoogleSignIn request = " + request + " result = " + result);
        if (result == RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            addLog_l("onActivityResultGoogleSignIn addOnSuccessListener");
            task.addOnSuccessListener(
				      new OnSuccessListener<GoogleSignInAccount>() {
					      @Override
					      public void onSuccess(GoogleSignInAccount account) {

                                                  addLog_l("GoogleSignInAccount onSuccess");

                                                  // request is the outer method's parameter, captured
                                                  // by the listener.
                                                  if (request == REQUEST_GOOGLE_SIGNIN_GAME_ONLY) // Gameのみでのサインイン
                                                      {
                                                          Games.getPlayersClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                                                              .getCurrentPlayerId()
                                                              .addOnSuccessListener(new OnSuccessListener<String>() {
                                                                      @Override
                                                                      public void onSuccess(String result) {
                                                                          SharedPreferences pref = getPref();
                                                                          SharedPreferences.Editor ed = pref.edit();
                                                                          ed.putString(googlePlayerKey, result);
                                                                          ed.commit();
                                                                          addLog("player id " + result);
                                                                          setGoogleConnectionStatus(1);
                                                                          googleResult = 1;
                                                                      }})
                                                              .addOnFailureListener(new OnFailureListener(){
                                                                      @Override        
                                                                      public void onFailure(Exception exception) {
                                                                          googleResult = ERR_GOOGLE_SIGNIN_ERROR;
                                                                      }                
                                                                  });
                                                          // Sets the view that Play Games pop-ups attach to.
                                                          Games.getGamesClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                                                              .setViewForPopups(activity.findViewById(android.R.id.content));
                                                      } else // ユーザー会話つきのサインイン
                                                      {

                                                          // Same scope as SCOPE_APPFOLDER, given as a string
                                                          // for the credential.
                                                          List<String> scope = Arrays.asList("https://www.googleapis.com/auth/drive.appdata");
                                                          GoogleAccountCredential credential =
                                                              GoogleAccountCredential.usingOAuth2(activity, scope);
                                                          credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(activity).getAccount());

                                                          // Initialize the drive service
                                                          HttpTransport transport = AndroidHttp.newCompatibleTransport();
                                                          GsonFactory jsonFactory = new GsonFactory();
                                                          // The root URL can be overridden through the
                                                          // fsn2.drive.rootUrl system property; otherwise the
                                                          // library default is used.
                                                          driveservice =
                                                              new Drive.Builder(transport, jsonFactory, credential)
                                                              .setRootUrl(System.getProperty("fsn2.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                                                              .setApplicationName(activity.getResources().getString(R.string.app_name))
                                                              .build();
                                                          setGoogleConnectionStatus(2);
                                                          googleResult = 1;
                                                      }
					      }})
                .addOnFailureListener(new OnFailureListener() {
			@Override        
			public void onFailure(Exception exception) {
			    addLog("GoogleSignInAccount onFailure");
			    setGoogleConnectionStatus(0);
			    googleResult = ERR_GOOGLE_SIGNIN_ERROR;
			}                
		    });
        } else if (result == RESULT_CANCELED) {
            setGoogleConnectionStatus(0);
            addLog_l("result_canceled");
            googleResult = ERR_GOOGLE_SIGNIN_CANCELED;
        } else {
            setGoogleConnectionStatus(0);
            addLog_l("result_unknown");
            googleResult = ERR_GOOGLE_SIGNIN_UNKNOWN;
        }
    }

    /**
     * Signing out always goes through the app-folder sign-out path, whichever sign-in was used.
     */
    public static void doSignOutGoogle()
    {
        doSignOutGoogleForAppFolder();
    }

    /**
     * Posts the sign-out to the main thread. googleResult stays 0 until the task reports 1 or
     * ERR_GOOGLE_SIGNOUT_ERROR. The stored connection status is not changed here.
     */
    public static void doSignOutGoogleForAppFolder()
    {
        googleResult = 0;

        new android.os.Handler(Looper.getMainLooper()).post(
            new Runnable() {
                public void run() {
                    // After a restart no sign-in has built the client yet; the sign-in kept
                    // from before is signed out all the same.
                    if(googlesigninclient == null){
                        googlesigninclient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
                    }
                    googlesigninclient.signOut().addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                googleResult = 1;
                            }
                        }).addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    googleResult = ERR_GOOGLE_SIGNOUT_ERROR;
                                }
                            });
                }
            });
    }

    /**
     * Drive client built by an app-folder sign-in and null until then, so the Drive methods return
     * their error codes when called before it.
     */
    private static Drive driveservice = null;
    /**
     * Matches found by the last getListGoogleDriveAppFolder call. It is replaced on each call and
     * read by the write and read methods.
     */
    private static List<com.google.api.services.drive.model.File> filelist = new ArrayList<>();

    /**
     * Lists the app data folder page by page and keeps files named filename that are not trashed.
     * The network requests run on the calling thread. It returns 1, or ERR_GOOGLE_FILELIST_ERROR
     * for any exception, including one from a missing driveservice.
     */
    public static int getListGoogleDriveAppFolder(String filename)
    {
        addLog("getListGoogleDriveAppFolder " + filename);
        filelist  = new ArrayList<>();

        try {
            // get list
            addLog("getListGoogleDriveAppFolder");
            Drive.Files.List request = driveservice.files().list().setSpaces("appDataFolder");
            addLog("getListGoogleDriveAppFolder execute");
            do {
                FileList files = request.execute();
                List<com.google.api.services.drive.model.File> filedetails = files.getFiles();

                // Each page is sorted newest first by modified time, so the first matching name on
                // a page is that page's newest copy. Files with no time use the fixed fallback
                // value.
                Collections.sort(filedetails, new Comparator<com.google.api.services.drive.model.File>() {
                        // used when a file has no modified time
                        private final long notimevalue = 1576800000L;

                        @Override
                        public int compare(com.google.api.services.drive.model.File s1,com.google.api.services.drive.model.File s2) {
                            DateTime t1 = s1.getModifiedTime();
                            DateTime t2 = s2.getModifiedTime();
                            if (t1==null) t1 = new DateTime(notimevalue);
                            if (t2==null) t2 = new DateTime(notimevalue);
                            long t = t2.getValue() - t1.getValue();
                            return Long.signum(t);
                            // 新しい順に並び替え
                        }
                    });
                for (com.google.api.services.drive.model.File file : filedetails) {
                    addLog("getListGoogleDriveAppFolder id = " + file.getId() + " name = " + file.getName());
                    Boolean trashed = file.getTrashed();

                    if (trashed != null){
                        if (trashed == true){
                            addLog("trashed\n");
                            continue;
                        }
                    }
                    
                    // At most one match per page is kept; the loop then moves on to the next page,
                    // so filelist can hold one entry per page, and the callers use its first
                    // entry.
                    if (file.getName().equals(filename)){ // 最新のみ返す
                        addLog("getListGoogleDriveAppFolder found");
                        filelist.add(file);
                        break;
                    }
                }
                addLog("request setPageToken()");
                // A null or empty next-page token ends the loop.
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null &&
                     request.getPageToken().length() > 0);

            addLog("getListGoogleDriveAppFolder success");
            return 1;
        } catch (Exception e) {
            addLog("getListGoogleDriveAppFolder exception" + e.toString());
            return ERR_GOOGLE_FILELIST_ERROR;
        }
    }

    /**
     * Writes text to the newest file named filename in the app data folder, creating the file
     * first when none is found. The listing's return value is not checked, so a failed listing
     * leaves filelist empty and leads to a create. Returns 1, ERR_GOOGLE_FILE_CREATE_ERROR or
     * ERR_GOOGLE_FILE_UPDATE_ERROR.
     */
    public static int writeToGoogleDriveAppFolder(String filename,String text){
        getListGoogleDriveAppFolder(filename);

        // 存在する.
        com.google.api.services.drive.model.File selectfile = null; // 最新のみ使う
        String selectid = null;
        for (com.google.api.services.drive.model.File file : filelist) {
            selectid = file.getId();
            selectfile = file;
            break;
        }

        if(selectid == null){ // Not exist;
            addLog("create New File");
            try{
                com.google.api.services.drive.model.File filemetadata = new com.google.api.services.drive.model.File();

                addLog("writeToGoogleDriveAppFolder " + filename);
                filemetadata.setName(filename);
                filemetadata.setMimeType("application/octet-stream");
                filemetadata.setParents(Collections.singletonList("appDataFolder"));
                addLog("writeToGoogleDriveAppFolder create execute " + filename);
                // The new file gets only metadata here; its content is written by the update
                // below.
                selectfile = driveservice.files().create(filemetadata).execute();
                selectid = selectfile.getId();
            } catch (Exception e) {
                addLog("writeToGoogleDriveAppFolder exception" + e.toString());
                return ERR_GOOGLE_FILE_CREATE_ERROR;
            }
        }else{
            addLog("found id = " + selectid);
        }
        
        try{
            // The text is sent as octet-stream bytes built by ByteArrayContent.fromString.
            ByteArrayContent content = ByteArrayContent.fromString("application/octet-stream", text);

            com.google.api.services.drive.model.File del_file = new com.google.api.services.drive.model.File();
            del_file.setTrashed(true);
            driveservice.files().update(selectid , del_file , content).execute();

            // This size comes from the listing or create response, so it is the size from before
            // this update.
            Long size = selectfile.getSize();
            if (size != null){
                addLog("size = " + size.toString());
            }
            addLog("writeToGoogleDriveAppFolder updated");
        } catch (Exception e) {
            addLog("writeToGoogleDriveAppFolder exception " + e.toString());
            return ERR_GOOGLE_FILE_UPDATE_ERROR;
        }
        addLog("writeToGoogleDriveAppFolder success");
        return 1;
    }

    /**
     * Downloads the newest file named filename from the app data folder into localfilename. It
     * returns the listing error if listing failed, ERR_GOOGLE_FILE_NOT_FOUND when no match exists,
     * 1 on success and ERR_GOOGLE_FILE_READ_ERROR when the download throws.
     */
    public static int readFromGoogleDriveAppFolder(String filename,String localfilename)
    {
        addLog("readFromGoogleDriveAppFolder " + filename + " wpath = " + localfilename);
        int result = getListGoogleDriveAppFolder(filename);

        if (result < 0) return result;

        // 存在する.
        String selectid = null; // 最新のみ使う
        for (com.google.api.services.drive.model.File file : filelist) {
            selectid = file.getId();
            addLog("found filename = " + file.getName() + " id = " + file.getId());
            break;
        }
        
        if(selectid == null){
            return ERR_GOOGLE_FILE_NOT_FOUND;
        }

        try{
            // FileOutputStream creates or truncates the local file before the download starts.
            OutputStream outputStream = new FileOutputStream(localfilename);
            addLog("download");
            driveservice.files().get(selectid).executeMediaAndDownloadTo(outputStream);
            outputStream.flush();
            outputStream.close();            
            return 1;
        } catch (Exception e) {
            addLog("exception at readFromGoogleDriveAppFolder " + e.toString());
        }
        return ERR_GOOGLE_FILE_READ_ERROR;
    }
}
