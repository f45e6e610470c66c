/*
 * Takes a URL typed by the user, has helpers resolve it into a downloadable URL and a thumbnail,
 * shows a preview, and starts downloads through DownloadMane. Resolution results arrive through
 * the ChefListener callbacks, which store the URLs and post updatePreview or retryPreview to the
 * UI thread. A failed resolution is retried up to MAX_RETRY_ATTEMPTS times. A download-complete
 * receiver chains the steps of an HLS video: a master .m3u8 leads to a rendition playlist, whose
 * .ts segments are downloaded, counted in Peggy's static counters and joined with FFmpeg. Before
 * each chained download starts, the code writes its URL and file path into the shared Slime store,
 * and the receiver reads them back by key.
 */
package com.ralvato.mvx.downloader4pinterest;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.ralvato.mvx.downloader4pinterest.fragment.BigFragment;
import com.ralvato.mvx.downloader4pinterest.helpers.DownloadMane;
import com.ralvato.mvx.downloader4pinterest.helpers.Peggy;
import com.ralvato.mvx.downloader4pinterest.helpers.Slime;
import com.ralvato.mvx.downloader4pinterest.listeners.ChefListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ChefListener {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /* Clipboard management */
    protected static ClipboardManager clipboardManager;
    protected static String previousTargetUrl = "";
    /* Current download variables */
    public String downloadableUrl = "";
    /**
     * Passed to thawLayout when a preview succeeds; resetUrls clears it together with
     * downloadableUrl.
     */
    public String thumbnailUrl = "";
    /* View managers */
    ViewManager viewManager;
    /* Refreshes the preview once the urls have been resolved (or given up on). */
    public final Runnable updatePreview = new Runnable() {
        @Override
        public void run() {
            viewManager.killKeyboard();
            // A null or empty URL, which is what resetUrls leaves after the last failed retry,
            // shows the bug toast and empties the layout instead of thawing it.
            if (downloadableUrl == null || downloadableUrl.isEmpty()) {
                Toast.makeText(MainActivity.this, getString(R.string.bug_toast_message), Toast.LENGTH_LONG).show();
                viewManager.emptyLayout();
            } else {
                viewManager.thawLayout(thumbnailUrl);
            }
        }
    };
    public Runnable retryPreview = new Runnable() {
        @Override
        public void run() {
            // Reloads from the value mainSlime returns for the content-url key, not from the
            // fields, which onChefFailed has just cleared.
            viewManager.loadPreview(mainSlime.getStr(MainActivity.this.getString(R.string.key_content_url)));
        }
    };
    /**
     * Created in onCreate before initViews and initReceivers, because the click handlers, the
     * callbacks and the receiver all read it.
     */
    public Slime mainSlime;
    BroadcastReceiver receiver;
    /**
     * Static, so the count outlives a single activity instance. It resets on success and when
     * retries run out. With a maximum of 2, one input gets at most three preview loads: failures
     * at counts 0 and 1 retry, and the failure at count 2 gives up.
     */
    static int retriesAttempted = 0;
    static final int MAX_RETRY_ATTEMPTS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Permits disk and network work on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mainSlime = new Slime(this);

        initViews();

        initClipManager();
        initReceivers();
    }

    @Override
    public void onBackPressed() {
        ConstraintLayout fragHolder = findViewById(R.id.frag_holder);
        // While the fragment holder is shown, Back closes it and the blur behind it instead of
        // leaving the activity.
        if (fragHolder.getVisibility() == View.VISIBLE) {
            closeFrag(fragHolder);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initReceivers, which onCreate always runs.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void initViews() {
        viewManager = new ViewManager(this);

        ImageButton btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission the click only requests it with request code 1; the
                // download starts on a later click once the permission is granted.
                if (ContextCompat.checkSelfPermission(btnDownload.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((MainActivity) btnDownload.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    // The field holds the content-url key name here, and the actual URL is looked
                    // up in mainSlime under that key.
                    downloadableUrl = getString(R.string.key_content_url);
                    Log.i(TAG, getString(R.string.download_start) + "\nDOWNLOADABLE URL:\n" + downloadableUrl);
                    viewManager.downloadLayout();
                    DownloadMane downloader = new DownloadMane();
                    downloader.start(mainSlime.getStr(downloadableUrl), MainActivity.this);
                }
            }
        });
        ImageButton btnEdit = findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initEditFragment();
            }
        });
    }

    protected void resetUrls() {
        downloadableUrl = "";
        thumbnailUrl = "";
    }

    /**
     * The id of the clicked menu item reaches BigFragment as an argument under the menu-item-id
     * key. The blur and the emptied holder are made visible before the replace, and closeFrag or
     * Back hides them again.
     */
    public void initBigFragment(MenuItem item) {
        int clicked_id = item.getItemId();
        Bundle arguments = new Bundle();
        arguments.putInt(MainActivity.this.getString(R.string.key_extra_menu_item_id), clicked_id);

        ConstraintLayout blurView = findViewById(R.id.blur_view);
        blurView.setVisibility(View.VISIBLE);

        Fragment newBigFrag = new BigFragment();
        newBigFrag.setArguments(arguments);

        ConstraintLayout fragHolder = findViewById(R.id.frag_holder);
        fragHolder.removeAllViews();
        fragHolder.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.frag_holder, newBigFrag, null)
                .commit();
    }

    public void initEditFragment() {
        String key = getString(R.string.key_content_filepath);
        String fileUrl = mainSlime.getStr(key);
        // Joins the external storage root with the stored relative path, e.g. a stored
        // "Pictures/a.jpg" becomes "<root>/Pictures/a.jpg".
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + fileUrl;
        Uri sourceUri = Uri.fromFile(new File(filePath));
        // The same Uri is passed as source and destination, so the cropped result is written over
        // the downloaded file, with its size capped at Slime's maximum width and height.
        UCrop.of(sourceUri,sourceUri)
                .withMaxResultSize(Slime.MAX_RESULT_WIDTH, Slime.MAX_RESULT_HEIGHT)
                .start(this);
    }

    /**
     * Hides the holder and the blur that initBigFragment showed; no fragment transaction runs
     * here.
     */
    public void closeFrag(View view) {
        ConstraintLayout fragHolder = findViewById(R.id.frag_holder);
        fragHolder.setVisibility(View.GONE);

        ConstraintLayout blurView = findViewById(R.id.blur_view);
        blurView.setVisibility(View.GONE);
    }

    /* Handles a manually entered url */
    protected void onInput(String inputUrl) {
        // The new URL is stored and the old results are cleared before the layout freezes, so
        // updatePreview never shows URLs left over from the previous input.
        mainSlime.setUrl(inputUrl);
        resetUrls();

        viewManager.killKeyboard();
        viewManager.freezeLayout();
        viewManager.loadPreview(inputUrl);
    }

    @Override
    public void onChefSuccess(String downloadableUrl, String thumbnailUrl) {
        // Resetting the count gives a later input a fresh set of retries.
        retriesAttempted = 0;
        this.downloadableUrl = downloadableUrl;
        this.thumbnailUrl = thumbnailUrl;
        mainSlime.setUrl(downloadableUrl);
        // The derived file path goes under the key that initEditFragment and the download receiver
        // read later.
        mainSlime.setStr(getString(R.string.key_content_filepath), mainSlime.urlToFilepath(downloadableUrl));
        // Posted with runOnUiThread so the view updates run on the UI thread whichever thread
        // delivered the callback.
        runOnUiThread(updatePreview);
    }

    @Override
    public void onChefFailed() {
        resetUrls();
        if (retriesAttempted < MAX_RETRY_ATTEMPTS) {
            retriesAttempted++;
            try {
                // Waits 500 ms on the calling thread before each retry. An interruption only
                // prints the trace, and the retry still runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(retryPreview);
        } else {
            retriesAttempted = 0;
            runOnUiThread(updatePreview);
        }
    }

    private void initReceivers() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The finished file is identified by the last stored file path, not by the
                // download id carried in the intent.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    String filePath = mainSlime.getStr(context.getString(R.string.key_content_filepath));
                    // Only the name after the last '/' is kept and placed under the public
                    // Documents directory, e.g. "x/y/master.m3u8" becomes
                    // "<Documents>/master.m3u8". A path with no '/' gives index -1, so the whole
                    // string becomes the name.
                    String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + fileName;
                    Log.i(TAG, "Downloaded file! filePath=" + fileName);
                    // A .m3u8 name containing "rendition" is the second playlist stage. Any other
                    // .m3u8 is the master playlist: its rendition URL is downloaded as
                    // rendition.m3u8, so the next broadcast takes the else branch.
                    if (fileName.endsWith(".m3u8")) {
                        if (!fileName.contains("rendition")) {
                            String renditionUrl = mainSlime.extractRenditionUrl(filePath);
                            mainSlime.setUrl(renditionUrl);
                            mainSlime.setFilePath(Slime.BASE_DOCS_PATH + "rendition.m3u8");
                            DownloadMane rendition = new DownloadMane();
                            rendition.start(renditionUrl, context);
                        } else {
                            // extract .ts urls from the rendition file and download each segment
                            Thread urlExtraction = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Extracting the URLs and starting the downloads run on this
                                    // background thread, not in onReceive.
                                    ArrayList<String> tsUrls = mainSlime.extractTsUrls(Slime.RENDITION_FILE_PATH);
                                    // The total is set before any segment starts, so the count in
                                    // the .ts branch compares against the final number. An empty
                                    // list starts no downloads.
                                    Peggy.numberOfChunks = tsUrls.size();
                                    for (int i = 0; i < tsUrls.size(); i++) {
                                        mainSlime.setUrl(tsUrls.get(i));
                                        // Segments are named by their index, e.g. three URLs give
                                        // 0.ts, 1.ts and 2.ts.
                                        mainSlime.setFilePath(Slime.BASE_DOCS_PATH + i + ".ts");
                                        DownloadMane segmentDl = new DownloadMane();
                                        segmentDl.start(tsUrls.get(i), MainActivity.this);
                                    }
                                }
                            });
                            urlExtraction.start();
                        }
                    } else if (fileName.endsWith(".ts")) {
                        // Each completed segment counts once. With 3 chunks, the third completion
                        // makes the count 3 >= 3 and starts the join.
                        Peggy.downloadedChunks++;
                        Log.i(TAG, "downloaded chunks: " + Peggy.downloadedChunks);
                        Log.i(TAG, "Total chunks: " + Peggy.numberOfChunks);
                        if (Peggy.downloadedChunks >= Peggy.numberOfChunks) {
                            Log.i(TAG, "downloaded chunks! last chunk fileName=" + fileName);
                            // The count is reset right away, so the next series starts from zero,
                            // while numberOfChunks is kept for building the command.
                            Peggy.downloadedChunks = 0;
                            // The output target is the value stored under the nickname key.
                            String targetFilepath = mainSlime.getStr(MainActivity.this.getString(R.string.key_content_nickname));
                            // ffmpeg command
                            String command = Peggy.getConvertCommand(Peggy.numberOfChunks, targetFilepath);
                            // The join runs off the main thread; its result is handled back on it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int rc = FFmpeg.execute(command);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The exit code from FFmpeg.execute is handed to Peggy
                                            // on the UI thread.
                                            Peggy.handleConcatConvertResults(rc, MainActivity.this);
                                        }
                                    });
                                }
                            }).start();
                        }
                    } else if (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif")) {
                        // Images end in the layout that keeps editing, because the edit button
                        // opens uCrop, an image cropper; .mp4 files go to the no-edit layout.
                        Toast.makeText(context, context.getString(R.string.download_to_pictures), Toast.LENGTH_SHORT).show();
                        layoutFinished(MainActivity.this);
                    } else if (fileName.endsWith(".mp4")) {
                        Toast.makeText(context, context.getString(R.string.download_to_movies), Toast.LENGTH_SHORT).show();
                        layoutFinishedNoEdit(MainActivity.this);
                    }
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    /**
     * Static, so it builds its own ViewManager and Slime from the context instead of using the
     * activity's fields. A stored path containing ".mp4" gets finishLayoutNoEdit before
     * finishLayout.
     */
    private static void layoutFinished(Context context) {
        ViewManager layoMan = new ViewManager(context);
        Slime slime = new Slime(context);
        if(slime.getStr(context.getString(R.string.key_content_filepath)).contains(".mp4")) {
            layoMan.finishLayoutNoEdit();
        }
        layoMan.finishLayout();
    }
    private static void layoutFinishedNoEdit(Context context) {
        ViewManager layoMan = new ViewManager(context);
        layoMan.finishLayoutNoEdit();
    }

    private void initClipManager() {
        Log.i(TAG, ".initClipListener()");
    }

}
