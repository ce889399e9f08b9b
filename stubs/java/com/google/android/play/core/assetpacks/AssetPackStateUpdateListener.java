// Stand-in for Play asset delivery's AssetPackStateUpdateListener.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
