// Stand-in for Play asset delivery's AssetPackManager. The store's download is played by the run:
// pack NAME is installed once the folder <filesDir>/assetpacks/NAME/assets exists. The run may also
// set the error code the store reports for a pack, and the answer to the cellular data dialog.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetPackManager {
    // the states a pack reports (AssetPackStatus)
    private static final int PENDING = 1;
    private static final int COMPLETED = 4;
    private static final int CANCELED = 6;
    private static final int NOT_INSTALLED = 8;

    private final Context context;
    private final Set<String> fetched = new HashSet<>();
    private final Set<String> canceled = new HashSet<>();
    private final Map<String, Integer> errorCodes = new HashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private int cellularDataAnswer = Activity.RESULT_OK;

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void setErrorCode(String packName, int errorCode) {
        errorCodes.put(packName, errorCode);
    }

    public void setCellularDataAnswer(int resultCode) {
        cellularDataAnswer = resultCode;
    }

    private File assetsDir(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName + "/assets");
    }

    private AssetPackState state(String packName) {
        int error = errorCodes.getOrDefault(packName, 0);
        File assets = assetsDir(packName);
        // Any existing assets folder counts as completed, with downloaded and total bytes both its
        // summed file size, whatever error code was set.
        if (assets.isDirectory()) {
            long bytes = size(assets);
            return new AssetPackState(COMPLETED, error, bytes, bytes, 100);
        }
        int status = canceled.contains(packName) ? CANCELED
            : fetched.contains(packName) ? PENDING : NOT_INSTALLED;
        return new AssetPackState(status, error, 0, 0, 0);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    private AssetPackStates states(List<String> packNames) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : packNames) map.put(name, state(name));
        return new AssetPackStates(map);
    }

    /**
     * Listeners hear each state at once, on the calling thread and before the Task is returned,
     * where Play delivers updates later.
     */
    private AssetPackStates changed(List<String> packNames) {
        AssetPackStates result = states(packNames);
        for (AssetPackState state : result.packStates().values()) {
            for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
        }
        return result;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Tasks.forResult(states(packNames));
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        fetched.addAll(packNames);
        canceled.removeAll(packNames);
        return Tasks.forResult(changed(packNames));
    }

    public AssetPackStates cancel(List<String> packNames) {
        fetched.removeAll(packNames);
        canceled.addAll(packNames);
        return changed(packNames);
    }

    public Task<Void> removePack(String packName) {
        delete(assetsDir(packName).getParentFile());
        fetched.remove(packName);
        canceled.remove(packName);
        changed(List.of(packName));
        return Tasks.forResult(null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Null while the pack is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File assets = assetsDir(packName);
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    /**
     * No dialog is shown; the Task gives the answer the run set, RESULT_OK unless changed.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(cellularDataAnswer);
    }
}
