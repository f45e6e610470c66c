/*
 * Queues a download with Android's DownloadManager for the media URL saved in preferences. start
 * logs pinUrl, but it reads the target URL and file path through Slime. It stores the URL and a
 * bare file name in fields, then picks one routine by the first extension text found in the URL
 * and runs it on a new thread. Each routine builds a request from those fields, chooses a public
 * directory and enqueues it. The routines read the fields only when their thread runs, so start
 * must set the fields before any routine runs.
 */
package com.ralvato.mvx.downloader4pinterest.helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ralvato.mvx.downloader4pinterest.R;

public class DownloadMane {
    private static final String TAG = DownloadMane.class.getCanonicalName();
    private Uri targetUri;
    private String fileName;
    private DownloadManager downloadManager;

    public void start(String pinUrl, Context context){
        Log.i(TAG, "downloading media at url: " + pinUrl);
        downloadManager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        Slime slime = new Slime(context);
        // Slime's constructor seeds this key with a Pictures path default, so getStr normally
        // returns a value instead of the empty string.
        String url = slime.getStr(context.getString(R.string.key_content_url));
        targetUri = Uri.parse(url);
        // Only the last path segment is kept, with any query removed, e.g. Pictures/abc.jpg?x=1
        // becomes abc.jpg.
        fileName = slime.trimPath_toName(
                slime.getStr(context.getString(R.string.key_content_filepath)));
        Log.i(TAG, "target url, filepath:\n" + url + ", " + fileName);

        // These are substring tests checked top to bottom, so the first listed extension that
        // appears anywhere in the URL decides the routine.
        if(url.contains(".jpg") || url.contains(".png")) {
            new Thread(downloadImageRoutine).start();
        }
        else if(url.contains(".gif")) {
            new Thread(downloadGifRoutine).start();
        }
        else if(url.contains(".mp4")) {
            new Thread(downloadVideoRoutine).start();
        }
        else if(url.contains(".m3u8")){
            new Thread(downloadM3u8Routine).start();
        }
        else if(url.contains(".ts")){
            new Thread(downloadTsRoutine).start();
        }
        else{
            Log.w(TAG, "Unknown file extension; aborting download");
            // Toast needs a thread with a Looper, so start is expected to be called from the main
            // thread.
            Toast.makeText(context, "Oops... something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Images go to the public Pictures directory, with the file name shown as the notification
     * description.
     */
    private Runnable downloadImageRoutine = new Runnable() {
        @Override
        public void run() {
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(targetUri);
            request.setTitle("Pinterest Image");
            request.setDescription(fileName);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                    fileName);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Asking for a media scan lets the saved image appear in gallery apps once the
            // download finishes.
            request.allowScanningByMediaScanner();

            downloadManager.enqueue(request);
        }
    };

    /**
     * GIFs are saved under Movies rather than Pictures.
     */
    private Runnable downloadGifRoutine = new Runnable() {
        @Override
        public void run() {
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(targetUri);
            request.setTitle("Pinterest GIF");
            request.setDescription("");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                    fileName);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();

            downloadManager.enqueue(request);
        }
    };

    /**
     * Videos go to Movies and, like images, notify on completion and request a media scan.
     */
    private Runnable downloadVideoRoutine = new Runnable() {
        @Override
        public void run() {
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(targetUri);
            request.setTitle("Pinterest Video");
            request.setDescription("");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                    fileName);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.allowScanningByMediaScanner();

            downloadManager.enqueue(request);
        }
    };

    /**
     * Playlists go to Documents, where Slime's playlist parsers read them back, and they are not
     * scanned as media.
     */
    private Runnable downloadM3u8Routine = new Runnable() {
        @Override
        public void run() {
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(targetUri);
            request.setTitle(fileName);
            request.setDescription("");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS,
                    fileName);

            downloadManager.enqueue(request);
        }
    };

    /**
     * Segments go to Documents, where Peggy's concat command and deleteChunks look for them by
     * index as 0.ts, 1.ts and so on.
     */
    private Runnable downloadTsRoutine = new Runnable() {
        @Override
        public void run() {
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(targetUri);
            request.setTitle(fileName);
            request.setDescription("");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS,
                    fileName);

            downloadManager.enqueue(request);
        }
    };

}
