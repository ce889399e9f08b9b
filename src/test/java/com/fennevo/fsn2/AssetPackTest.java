/*
 * Drives the game activity's asset pack calls against a scripted pack manager and checks what the
 * engine is told. Each test first marks the app as installed from the store. The `poll` helper
 * asks for one pack's status until the answer lands on the main thread, and returns the single
 * `setObbProgress2` report it causes. Other tests put pack files where a store download would
 * leave them, then check the reported sizes, the copy into the data folder and the removal. Error
 * codes, the store check and the cellular-data prompt are set on the manager, and the engine's
 * answers are read back.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

/** Jobs 17 and 18: asset packs through fsn2Activity, against the asset delivery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {
    /**
     * Later checks depend on the installer package set here: test 114 swaps it for another package
     * and the engine then gets an error code.
     */
    private static fsn2Activity fromStore() {
        fsn2Activity activity = Game.launch().get();
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        return activity;
    }

    /** What the engine's polling of one pack's status ends with. */
    private static String poll(int index) {
        // Clearing first means only this poll's reports are counted. The first two calls return 0
        // because the answer is not back yet. The second call adds no report, since exactly one
        // appears after idling. Only after the main looper runs does the call return 1.
        Engine.clear();
        assertEquals(0, fsn2Activity.updateAssetPackStatus(index));
        assertEquals(0, fsn2Activity.updateAssetPackStatus(index));
        Game.idle();
        assertEquals(1, fsn2Activity.updateAssetPackStatus(index));
        List<String> progress = Engine.calls("setObbProgress2");
        assertEquals(1, progress.size());
        return progress.get(0);
    }

    /** The store's download: the pack's folder, with a packbin/NN.bin of the given size. */
    private static File download(fsn2Activity activity, int index, int size) throws IOException {
        // Index 3 becomes "03", the same two digits the pack folder and the bin file name use.
        String nn = String.format("%02d", index);
        File bin = new File(activity.getFilesDir(), "assetpacks/assetpack_" + nn + "/assets/packbin/" + nn + ".bin");
        bin.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The first byte holds the index, so two copied packs with the same size can still be told
        // apart.
        data[0] = (byte) index;
        Files.write(bin.toPath(), data);
        return bin;
    }

    @Test
    public void packStatusFollowsFetchAndDownload() throws IOException {
        fsn2Activity activity = fromStore();
        // Before any fetch the pack reports status 8 with zero sizes. After the fetch is queued
        // and the looper has run, it reports status 1.
        assertEquals("setObbProgress2(0, 8, 0, 0, 0)", poll(0));
        fsn2Activity.startDownloadAssetPack(0);
        Game.idle();
        assertEquals("setObbProgress2(0, 1, 0, 0, 0)", poll(0));
        File assets = new File(activity.getFilesDir(), "assetpacks/assetpack_00/assets/movie");
        assets.mkdirs();
        Files.write(new File(assets, "op.dat").toPath(), new byte[2048]);
        Files.write(new File(assets.getParentFile(), "notes.txt").toPath(), new byte[16]);
        // Both files under the pack folder are counted: 2048 + 16 = 2064 bytes of 2064, at 100
        // percent, status 4.
        assertEquals("setObbProgress2(0, 4, 2064, 2064, 100)", poll(0));
        assertEquals(4, fsn2Activity.getObbProgressStatus(0));

        fsn2Activity.startDownloadAssetPack(1);
        fsn2Activity.cancelDownloadAssetPack(1);
        Game.idle();
        // A cancel issued before the looper runs leaves pack 1 at status 6.
        assertEquals("setObbProgress2(1, 6, 0, 0, 0)", poll(1));
    }

    @Test
    public void transferredPackFileIsCompletedWithoutTheManager() throws IOException {
        fsn2Activity activity = fromStore();
        File bin = download(activity, 2, 300);
        // the manager would count this file too
        Files.write(new File(bin.getParentFile(), "other.dat").toPath(), new byte[50]);
        // The report is 300, not 350, so only the bin file is counted and `other.dat` is ignored.
        assertEquals("setObbProgress2(2, 4, 300, 300, 100)", poll(2));
        File partial = download(activity, 3, 120);
        partial.renameTo(new File(partial.getPath() + ".tmp"));
        // A bin left under a `.tmp` name still counts as complete at its full 120 bytes.
        assertEquals("setObbProgress2(3, 4, 120, 120, 100)", poll(3));
    }

    @Test
    public void storeErrorsMapToTheirCodesAndNoStoreIsRefused() {
        fsn2Activity activity = fromStore();
        fsn2Activity.getAssetPackManager().setErrorCode("assetpack_03", -6);
        // Each manager error code maps to its own engine code, reported with sizes 0 and 1.
        assertEquals("setObbProgress2(3, -11345, 0, 1, 0)", poll(3));
        fsn2Activity.getAssetPackManager().setErrorCode("assetpack_03", -13);
        assertEquals("setObbProgress2(3, -11339, 0, 1, 0)", poll(3));
        fsn2Activity.getAssetPackManager().setErrorCode("assetpack_03", -100);
        assertEquals("setObbProgress2(3, -11344, 0, 1, 0)", poll(3));

        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "org.example.sideload", "org.example.sideload");
        // Once the install source is not the store, the status is refused with its own code,
        // whatever error was set on the manager.
        assertEquals("setObbProgress2(3, -11336, 0, 1, 0)", poll(3));
    }

    @Test
    public void wifiNoticeAnswersWhatTheUserChose() {
        fromStore();
        fsn2Activity.showAssetPackWifiNotice();
        Game.idle();
        fsn2Activity.getAssetPackManager().setCellularDataAnswer(Activity.RESULT_CANCELED);
        fsn2Activity.showAssetPackWifiNotice();
        Game.idle();
        // The first notice uses the manager's default answer and reports 1. After a cancelled
        // answer is set, the second notice reports -1.
        assertEquals(List.of("setAssetPackWifiNoticeResult(1)", "setAssetPackWifiNoticeResult(-1)"),
            Engine.calls("setAssetPackWifiNoticeResult"));
    }

    @Test
    public void downloadedPacksAreInstalledIntoTheDataFolderAndRemoved() throws IOException {
        fsn2Activity activity = fromStore();
        File[] bins = new File[ObbInstallFlags.assetpackfilecount];
        for (int i = 0; i < bins.length; i++) bins[i] = download(activity, i, 100 + i);
        Engine.clear();
        fsn2Activity.installAssetPacks();
        // Installing sends no `setObbState` at all. It makes one `copyFile` call per pack, and
        // each copy is byte-identical to its bin.
        assertEquals(List.of(), Engine.calls("setObbState"));
        assertEquals(bins.length, Engine.calls("copyFile").size());
        for (int i = 0; i < bins.length; i++) {
            File installed = new File(activity.getFilesDir(), String.format("obb/%02d.bin", i));
            assertArrayEquals(Files.readAllBytes(bins[i].toPath()), Files.readAllBytes(installed.toPath()));
        }

        fsn2Activity.removeAssetPacks();
        assertFalse(bins[0].exists());
        assertNull(fsn2Activity.getAssetPackManager().getPackLocation("assetpack_00"));
        // Removal deletes the files and clears the pack's location, so the pack reads as status 8
        // again.
        assertEquals("setObbProgress2(0, 8, 0, 0, 0)", poll(0));
    }
}
