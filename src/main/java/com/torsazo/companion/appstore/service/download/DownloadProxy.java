/*
 * Holds two nested enums that name download types and download groups.
 */
package com.torsazo.companion.appstore.service.download;

public final class DownloadProxy {
    public enum DownType {
        MIN,
        SONG,
        FILE,
        PLAY,
        MAX
    }

    public enum DownGroup {
        MUSIC, APP
    }

}
