// Stand-in for Play asset delivery's AssetPackState: one pack's state.
package com.google.android.play.core.assetpacks;

/**
 * Stores one pack's status, error code and byte counts as given; unlike Play's class, it has no
 * name().
 */
public class AssetPackState {
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final int transferProgressPercentage;

    AssetPackState(int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage) {
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.transferProgressPercentage = transferProgressPercentage;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public int transferProgressPercentage() {
        return transferProgressPercentage;
    }
}
