/*
 * Base class for the app's Robolectric tests. Before each test it points external storage at
 * target/storage, installs a Picasso whose network returns an 8x8 PNG for every url, and launches
 * MainActivity from the launcher intent. The helpers then play the browser, the download service
 * and the search result for the tests. Most helpers end in idleUntil, so work the app posts to the
 * main thread has already run when they return.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts MainActivity from the launcher intent, on a host whose external storage stays in one
 * place (Slime keeps its folders from the first start), and plays the host's parts for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    /**
     * Resolved once, at class load, against the working directory. Nothing here clears the folder,
     * so files one test writes remain for the next.
     */
    static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();
    MainActivity activity;

    @Before
    public void launch() {
        // Both storage roots are set before the activity is built, so its start-up already sees
        // them.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        serveThumbnails();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() runs the activity through create, start, resume and visible before the test body
        // starts.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The network for the thumbnail: every url Picasso asks for answers with a made picture. */
    private static void serveThumbnails() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded once, and the same bytes answer every request.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Downloader network = new Downloader() {
            @Override
            public Response load(Request request) {
                // Every request gets a 200 response with an image/png body, whatever url was asked
                // for.
                return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                        .message("OK").body(ResponseBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
            }

            @Override
            public void shutdown() {
            }
        };
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(network).build());
        } catch (IllegalStateException setByAnEarlierTest) {
            // Picasso keeps one singleton for the whole run.
        }
    }

    /**
     * The browser engine: the page finishes loading and, 2.2 s later, the script that reads it
     * gets the page's HTML as a JSON string literal, as a real WebView returns it.
     */
    void playPage(String html) {
        WebView webView = activity.findViewById(R.id.preview_webview);
        ShadowWebView browser = shadowOf(webView);
        // The page-finished callback gets the url the app last asked the WebView to load.
        browser.getWebViewClient().onPageFinished(webView, browser.getLastLoadedUrl());
        // Advancing the main looper by 2.2 s runs the delayed script call. If the app has not
        // evaluated a script by then, there is no callback and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        // Only double quotes are escaped, and the result is wrapped in quotes with MVX in front.
        // For example, <a href="x"> becomes "MVX<a href=\"x\">". Backslashes and newlines in the
        // HTML are passed unchanged.
        browser.getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"MVX" + html.replace("\"", "\\\"") + "\"");
        idleUntil(() -> true);
    }

    /** Lets the main looper run until the condition holds, for work that other threads hand it. */
    static void idleUntil(BooleanSupplier condition) {
        // Up to 100 rounds, each giving 50 ms of looper time and 20 ms of real sleep so other
        // threads can post work. That is about 2 s of wall time at most. If the condition never
        // holds, the method returns without failing, and the caller's assertions report the
        // problem.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final idle runs whatever became due in the last round, even when the condition held
        // from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media found behind the given url, as Chef hands it on; returns the download button once it shows. */
    View found(String url) {
        // The thumbnail is always the same picture url. Picasso's network answers any url with the
        // PNG anyway.
        activity.onChefSuccess(url, "https://i.pinimg.com/originals/ab/cd/ef/abcdef.jpg");
        View download = activity.findViewById(R.id.btn_download);
        idleUntil(() -> download.getVisibility() == View.VISIBLE);
        return download;
    }

    DownloadManager downloads() {
        // Under Robolectric this service only records the requests; nothing is fetched.
        return activity.getSystemService(DownloadManager.class);
    }

    /** Waits for the app's download threads to enqueue the given number of requests in all. */
    void awaitRequests(int count) {
        // Uses >= so the wait still ends if the app has enqueued more requests than asked for.
        idleUntil(() -> shadowOf(downloads()).getRequestCount() >= count);
    }

    /**
     * The download service: writes the made content to the destination of request id, as the
     * system would, and tells the app that the download is complete.
     */
    void completeDownload(long id, byte[] content) throws IOException {
        // The same number is the request's index in the shadow's list and the download id in the
        // broadcast. Callers pass 0 for the first request enqueued, 1 for the second, and so on.
        File destination = new File(shadowOf(shadowOf(downloads()).getRequest(id)).getDestination().getPath());
        // Files.write creates or truncates the destination, but its parent folder must already
        // exist.
        Files.write(destination.toPath(), content);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleUntil(() -> true);
    }
}
