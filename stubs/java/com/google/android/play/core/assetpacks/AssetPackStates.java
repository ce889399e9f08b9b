// Stand-in for Play asset delivery's AssetPackStates: states by pack name.
package com.google.android.play.core.assetpacks;

import java.util.Map;

/**
 * Lacks the library's totalBytes().
 */
public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
