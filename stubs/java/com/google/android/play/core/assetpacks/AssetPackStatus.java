// Stand-in for Play asset delivery's AssetPackStatus: the state codes a pack reports.
package com.google.android.play.core.assetpacks;

public final class AssetPackStatus {
    public static final int PENDING = 1;
    public static final int COMPLETED = 4;
    public static final int CANCELED = 6;
    public static final int NOT_INSTALLED = 8;

    private AssetPackStatus() {}
}
