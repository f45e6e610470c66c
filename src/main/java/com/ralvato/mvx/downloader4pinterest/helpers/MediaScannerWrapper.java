/*
 * Holds a context, one file path and its MIME type. scan() passes the path and type to
 * MediaScannerConnection.scanFile as one-element arrays with no completion listener, so the caller
 * never learns when the scan ends.
 */
package com.ralvato.mvx.downloader4pinterest.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Adds one file to the media store, so that gallery apps see it.
 */
public class MediaScannerWrapper {
    private final Context context;
    private final String path;
    private final String mimeType;

    public MediaScannerWrapper(Context context, String path, String mimeType) {
        this.context = context;
        this.path = path;
        this.mimeType = mimeType;
    }

    public void scan() {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }
}
