/*
 * Checks the static system helpers of fsn2Activity and two small utility classes under
 * Robolectric. The image tests register MediaProvider as the media or downloads provider, start
 * the gallery through pick, answer the picker intent with a document Uri and read the
 * onCloseImageGallery calls the engine received. Other tests cover the OBB folder and block
 * counts, browser, clipboard, sleep and background helpers, the system info string, language
 * codes, OBB install flags and model-name matching. MediaProvider.path is static, so each image
 * test sets it after registering the provider and before the pick is answered.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;

/** Jobs 9 to 12 of the game shell: the gallery, data folder and storage, system helpers, flags. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /** The media and downloads providers: one image row whose data column is the path set here. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so a test can set it without reaching the provider instance Robolectric creates.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; only the first gets path, the rest
            // stay null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // With selection arguments the row comes back only when the first one is "42", the id
            // carried by the media document Uri image%3A42; a query without arguments always gets
            // the row.
            if (args == null || args[0].equals("42")) {
                Object[] row = new Object[projection.length];
                row[0] = path;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts the gallery and returns the intent the activity started for result, so a test can
     * answer it with receiveResult.
     */
    private static Intent pick(fsn2Activity activity) {
        fsn2Activity.startImageGalleryStatic();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void chosenMediaImageIsCopiedAndReachesEngineWhileItExists() {
        fsn2Activity activity = Game.launch().get();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.path = "/storage/emulated/0/DCIM/photo.png";
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[1234]));

        Intent picker = pick(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Opening the gallery also requests READ_EXTERNAL_STORAGE; the test checks the first
        // permission of the last request.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        // The media image is copied into this folder under the files dir and named after the last
        // part of path, photo.png. bytes=1234 shows the copy held the document's data when the
        // engine was called, and assertFalse shows it is removed once the call returns.
        File copy = new File(activity.getFilesDir(), ".tmp_5ECB81754539A7043D52CF4AF7AB8D60/photo.png");
        assertEquals(List.of("onCloseImageGallery(1, " + copy.getPath() + ", 0, bytes=1234)"), Engine.calls("onCloseImageGallery"));
        assertFalse(copy.exists());
    }

    @Test
    public void downloadsAndExternalStorageImagesReachEngineAndMissingOrCanceledGiveNothing() throws IOException {
        fsn2Activity activity = Game.launch().get();
        Robolectric.setupContentProvider(MediaProvider.class, "downloads");
        MediaProvider.path = "/storage/emulated/0/Download/shot.png";
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(activity.getContentResolver()).registerInputStream(download, new ByteArrayInputStream(new byte[10]));
        shadowOf(activity).receiveResult(pick(activity), Activity.RESULT_OK, new Intent().setData(download));

        // External-storage documents are not copied: the engine gets the picture's own path, since
        // primary%3APictures%2Fcat.png decodes to primary:Pictures/cat.png under the external
        // storage directory.
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/cat.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[77]);
        Uri external = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fcat.png");
        shadowOf(activity).receiveResult(pick(activity), Activity.RESULT_OK, new Intent().setData(external));
        // dog.png was never written, so this pick fails and answers (0, empty path, 0, bytes=0),
        // the same as the canceled pick that follows.
        Uri missing = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fdog.png");
        shadowOf(activity).receiveResult(pick(activity), Activity.RESULT_OK, new Intent().setData(missing));
        shadowOf(activity).receiveResult(pick(activity), Activity.RESULT_CANCELED, null);

        assertEquals(List.of(
            "onCloseImageGallery(1, " + activity.getFilesDir() + "/.tmp_5ECB81754539A7043D52CF4AF7AB8D60/shot.png, 0, bytes=10)",
            "onCloseImageGallery(1, " + picture.getPath() + ", 0, bytes=77)",
            "onCloseImageGallery(0, , 0, bytes=0)",
            "onCloseImageGallery(0, , 0, bytes=0)"), Engine.calls("onCloseImageGallery"));
        // Only the latest toast is read, so this checks that a failed pick shows this failure
        // message last.
        assertEquals("画像の読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageFiguresComeFromTheFolder() {
        fsn2Activity activity = Game.launch().get();
        assertEquals(1903198407, fsn2Activity.getObbVersionNum());
        // the device's obb folder (Robolectric's storage has none)
        File obb = new File(activity.getFilesDir(), "Android/obb/com.fennevo.fsn2");
        // The wrapper overrides only getObbDir, so a matching result shows getSaveFilePath takes
        // its answer from that method of the context it is given.
        assertEquals(obb.toString(), fsn2Activity.getSaveFilePath(new ContextWrapper(activity) {
            @Override
            public File getObbDir() {
                return obb;
            }
        }));
        // The figures are block count 1000, free 600 and available 500; getStorageFreeBlock
        // answering 500 shows it reports the available blocks, not the free ones.
        ShadowStatFs.registerStats("/data/obb", 1000, 600, 500);
        assertEquals(ShadowStatFs.BLOCK_SIZE, fsn2Activity.getStorageBlockSize("/data/obb"));
        assertEquals(500, fsn2Activity.getStorageFreeBlock("/data/obb"));
    }

    @Test
    public void systemHelpersActOnTheActivity() {
        fsn2Activity activity = Game.launch().get();
        fsn2Activity.openWebUrl("https://example.com/news");
        fsn2Activity.setClipboardString("friend code 1234");
        fsn2Activity.setEnableSleep(false);
        // The checks come after the idle, so work these three calls post has run by then.
        Game.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("friend code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // setEnableSleep(false) sets FLAG_KEEP_SCREEN_ON and setEnableSleep(true) clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fsn2Activity.setEnableSleep(true);
        fsn2Activity.setBackGround();
        Game.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        fsn2Activity.openWebBrowser("https://example.com/help");
        // openWebBrowser starts from the application, not the activity, which is why the intent is
        // taken from the application's shadow and carries FLAG_ACTIVITY_NEW_TASK.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/help", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Five key#value lines, each ending in a newline; the os line joins the release with
        // API35, the SDK level these tests run at.
        assertEquals(String.format("vendor#%s\nname#%s\nmodel#%s\nos#Android %s API35\narc#%s\n", Build.MANUFACTURER,
            Build.PRODUCT, Build.MODEL, Build.VERSION.RELEASE, Build.SUPPORTED_ABIS[0]), fsn2Activity.getSystemInfoString());
        assertEquals(0, fsn2Activity.getJestureMode());
        // With no Play Games sign-in, the player id is a single zero byte.
        assertArrayEquals(new byte[1], fsn2Activity.getCurrentPlayerId());
    }

    @Test
    public void languageCodesReadLanguageCountryAndScript() {
        // Worked cases: en-PH gives 1 like en-US while fil-PH gives 11; zh-Hant-HK and zh-TW share
        // 8 and zh-Hans-SG and zh-CN share 9, so either the script or the country picks the
        // Chinese code; sv-SE, outside the table, gives -1.
        String[] tags = {"ja-JP", "en-US", "en-PH", "en-GB", "fr-FR", "ko-KR", "fil-PH", "zh-Hant-HK", "zh-Hans-SG", "zh-TW", "zh-CN", "sv-SE"};
        int[] codes = {0, 1, 1, 2, 3, 7, 11, 8, 9, 8, 9, -1};
        for (int i = 0; i < tags.length; i++) {
            Locale.setDefault(Locale.forLanguageTag(tags[i]));
            assertEquals(tags[i], codes[i], fsn2Activity.getCurrentLanguage());
        }
    }

    @Test
    public void obbFlagsCountOnlyTheDataFileBits() {
        // initFlags clears the flags: after it, setFlag(1) alone still leaves checkFlags false,
        // while two setFlag(0) calls make it true.
        ObbInstallFlags.initFlags();
        assertFalse(ObbInstallFlags.checkFlags());
        ObbInstallFlags.setFlag(1);
        assertFalse(ObbInstallFlags.checkFlags());
        ObbInstallFlags.setFlag(0);
        ObbInstallFlags.setFlag(0);
        assertTrue(ObbInstallFlags.checkFlags());
        ObbInstallFlags.initFlags();
        assertFalse(ObbInstallFlags.checkFlags());
    }

    @Test
    public void modelNameComparesWholeOrPrefix() {
        // Sets Build.MODEL; isModelNameEquals needs the whole name ("SO-41" fails), and a prefix
        // longer than the model fails isModelNameStartWith.
        ShadowBuild.setModel("SO-41B");
        assertTrue(fsn2Util.isModelNameEquals("SO-41B"));
        assertFalse(fsn2Util.isModelNameEquals("SO-41"));
        assertTrue(fsn2Util.isModelNameStartWith("SO-"));
        assertFalse(fsn2Util.isModelNameStartWith("SO-41B-EXTRA"));
    }
}
