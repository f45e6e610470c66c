/*
 * Drives the download button from a found picture to a saved file and into uCrop's crop screen.
 * HostedApp is used to hand over the search result, complete the download and wait for background
 * threads. A second test calls DownloadMane directly with urls of several extensions and checks
 * each request's title and destination folder. Native graphics mode lets jpeg() encode a real
 * image and lets the crop screen decode it.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ralvato.mvx.downloader4pinterest.helpers.DownloadMane;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Download a picture, and crop it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends HostedApp {
    /**
     * The url's last segment, abcdef.jpg, is the file name expected in the Pictures folder and in
     * the crop intent.
     */
    static final String PICTURE = "https://i.pinimg.com/originals/ab/cd/ef/abcdef.jpg";

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40x30 bitmap at JPEG quality 90 is enough for the crop screen to have something
        // to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void downloadAsksForStorageThenSavesThePictureAndOffersTheCrop() throws Exception {
        View download = found(PICTURE);
        download.performClick();
        // Without the storage permission, the first click is expected only to ask for it. A
        // request count of 0 shows that nothing was enqueued yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads()).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the permission is granted, the same click is expected to show the progress view at
        // once and enqueue the request from another thread.
        download.performClick();
        assertEquals(View.VISIBLE, view(R.id.download_progress).getVisibility());
        // Requests arrive from the app's threads, so the test waits for the first one instead of
        // reading it straight away.
        awaitRequests(1);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals(Uri.parse(PICTURE), shadowOf(request).getUri());
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "abcdef.jpg");
        assertEquals(picture.getPath(), shadowOf(request).getDestination().getPath());

        // Completing request 0 with real JPEG bytes is expected to bring the pictures toast and a
        // clickable edit button with the edit drawable.
        completeDownload(0, jpeg());
        assertEquals(activity.getString(R.string.download_to_pictures), ShadowToast.getTextOfLatestToast());
        View edit = view(R.id.btn_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(edit.isClickable());
        assertEquals(R.drawable.ic_edit_twotone, shadowOf(edit.getBackground()).getCreatedFromResId());

        edit.performClick();
        // The crop is started for a result, with the same file as input and output, so the crop
        // overwrites the download. The size is capped at 5000 on each axis.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // A non-null result shows that UCropActivity is declared in the merged manifest
        // Robolectric loaded.
        assertNotNull(activity.getPackageManager().resolveActivity(crop, 0));
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        assertEquals(5000, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(5000, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        // Starting the crop screen from the same intent and waiting for its image drawable proves
        // the saved file decodes.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        ImageView image = cropScreen.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void downloadManeChoosesTheFolderByExtension() {
        // Each row holds the url, the expected folder and the expected request title. Playlists
        // and .ts chunks go to Documents and keep their file name as title.
        String[][] cases = {
                {"https://i.pinimg.com/originals/a.png", Environment.DIRECTORY_PICTURES, "Pinterest Image"},
                {"https://i.pinimg.com/originals/a.gif", Environment.DIRECTORY_MOVIES, "Pinterest GIF"},
                {"https://v.pinimg.com/a.mp4", Environment.DIRECTORY_MOVIES, "Pinterest Video"},
                {"https://v.pinimg.com/a.m3u8", Environment.DIRECTORY_DOCUMENTS, "a.m3u8"},
                {"https://v.pinimg.com/a.ts", Environment.DIRECTORY_DOCUMENTS, "a.ts"},
        };
        for (int i = 0; i < cases.length; i++) {
            // start() is called directly, so Slime's url and file path are set by hand first.
            activity.mainSlime.setUrl(cases[i][0]);
            activity.mainSlime.setFilePath(activity.mainSlime.urlToFilepath(cases[i][0]));
            new DownloadMane().start(cases[i][0], activity);
            // Requests accumulate over the loop, so round i waits for i + 1 requests in all and
            // reads request i.
            awaitRequests(i + 1);
            DownloadManager.Request request = shadowOf(downloads()).getRequest(i);
            assertEquals(cases[i][2], shadowOf(request).getTitle());
            // The expected path ends with the folder, "/a" and the url's extension. For example,
            // the gif row must end in Movies/a.gif.
            assertTrue(shadowOf(request).getDestination().getPath().endsWith(cases[i][1] + "/a" + cases[i][0].substring(cases[i][0].lastIndexOf('.'))));
        }
        // webm matches no row. The test expects a generic toast and no new request, so the count
        // stays at five.
        activity.mainSlime.setUrl("https://v.pinimg.com/a.webm");
        new DownloadMane().start("https://v.pinimg.com/a.webm", activity);
        assertEquals("Oops... something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(cases.length, shadowOf(downloads()).getRequestCount());
    }
}
