/*
 * Checks the screen right after a launcher start. A title set on the support action bar must show
 * on the toolbar, proving the two are the same. The menu must hold the about and policy items, the
 * url bar must be visible, and the preview, loader, progress, download and edit views must all be
 * gone.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

public class StartTest extends HostedApp {
    @Test
    public void launcherStartShowsTheEmptyMainScreen() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.getSupportActionBar().setTitle("bar");
        assertEquals("bar", toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_about));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_pp));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.urlSearchBar).getVisibility());
        // These five views stay gone until a link is found or a download starts, so each must be
        // GONE on an empty start.
        for (int id : new int[]{R.id.preview_image, R.id.glowing_loader, R.id.download_progress,
                R.id.btn_download, R.id.btn_edit}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
