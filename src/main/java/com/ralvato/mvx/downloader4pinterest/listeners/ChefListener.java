/*
 * A callback pair: one call carries the media url to download and its thumbnail url, the other
 * reports that nothing was found.
 */
package com.ralvato.mvx.downloader4pinterest.listeners;

/**
 * Told by Chef.ExtractUrlsRoutine whether media urls were found in the preview page.
 */
public interface ChefListener {
    void onChefSuccess(String downloadableUrl, String thumbnailUrl);

    void onChefFailed();
}
