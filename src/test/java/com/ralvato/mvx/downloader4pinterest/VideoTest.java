/*
 * Tests the video path end to end. After the user clicks a master playlist url, the test answers
 * each download request from an in-memory map of made playlists and ffmpeg-made segments. The app
 * is expected to request the master, then one rendition, then each chunk, join the chunks with
 * Peggy into Movies/<nickname>.mp4 and scan the result. Other tests call Slime's playlist parsers
 * and Peggy's command builder and result handler directly. The tests need ffmpeg and ffprobe on
 * the PATH.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.View;

import com.ralvato.mvx.downloader4pinterest.helpers.Peggy;
import com.ralvato.mvx.downloader4pinterest.helpers.Slime;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A video's playlists and chunks are downloaded and joined into one .mp4. */
public class VideoTest extends HostedApp {
    static final String HLS = "https://v.pinimg.com/videos/mc/hls/ab/cd/ef/";

    /** A .ts segment of the given length in seconds, made by the machine's ffmpeg. */
    static byte[] segment(int seconds) throws Exception {
        // ffmpeg's lavfi testsrc draws a test pattern of the given length. It is encoded as small
        // mpeg4 video (64x48 at 10 fps) in an MPEG-TS container, and any non-zero exit fails the
        // test.
        File ts = File.createTempFile("segment", ".ts");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=64x48:rate=10", "-c:v", "mpeg4", "-f", "mpegts",
                ts.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return Files.readAllBytes(ts.toPath());
    }

    void startDownload(String url) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        found(url).performClick();
    }

    void assertFinishedVideo() {
        assertEquals(activity.getString(R.string.download_to_movies), ShadowToast.getTextOfLatestToast());
        View edit = activity.findViewById(R.id.btn_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Unlike a picture, a finished video shows a check mark on a button that cannot be
        // clicked.
        assertFalse(edit.isClickable());
        assertEquals(R.drawable.ic_check_circle_twotone, shadowOf(edit.getBackground()).getCreatedFromResId());
    }

    @Test
    public void downloadJoinsTheChunksIntoOneMp4() throws Exception {
        Map<String, byte[]> server = new HashMap<>();
        // The master lists a single rendition by relative name, which the app is expected to
        // resolve against the master's folder.
        server.put(HLS + "abcdef.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=9\nabcdef_240w.m3u8\n".getBytes());
        // Two chunks of 1 s and 2 s, closed by ENDLIST, so the joined movie should last about 3 s.
        server.put(HLS + "abcdef_240w.m3u8", "#EXTM3U\n#EXTINF:1,\nabcdef_240w_00000.ts\n#EXTINF:2,\n"
                .concat("abcdef_240w_00001.ts\n#EXT-X-ENDLIST\n").getBytes());
        server.put(HLS + "abcdef_240w_00000.ts", segment(1));
        server.put(HLS + "abcdef_240w_00001.ts", segment(2));
        // The test creates the Movies folder itself, so the join has a place to write.
        new File(STORAGE.toFile(), "Movies").mkdirs();
        // The nickname contains a quote, and the movie is expected as 4bcDeF.mp4 with the quote
        // dropped.
        activity.mainSlime.setNickname("4bc\"DeF");
        startDownload(HLS + "abcdef.m3u8");

        // The first two requests have fixed destinations. Each chunk is saved as Documents/<n>.ts,
        // with n read from the url's single digit before ".ts": for ..._00001.ts, substring(length
        // − 4, length − 3) gives "1", so 1.ts.
        String[] destinations = {"Documents/abcdef.m3u8", "Documents/rendition.m3u8", null, null};
        for (int id = 0; id < 4; id++) {
            // Each request is completed only after it has appeared, in order: master, rendition,
            // chunk 0, chunk 1.
            awaitRequests(id + 1);
            String url = shadowOf(shadowOf(downloads()).getRequest(id)).getUri().toString();
            String destination = shadowOf(shadowOf(downloads()).getRequest(id)).getDestination().getPath();
            String expected = destinations[id] != null ? destinations[id]
                    : "Documents/" + Integer.parseInt(url.substring(url.length() - 4, url.length() - 3)) + ".ts";
            // The actual destination is the assertion message, so a failure shows the path the app
            // chose.
            assertTrue(destination, destination.endsWith(expected));
            completeDownload(id, server.get(url));
        }

        // The media scan happens only after the join, so a saved scan path marks the end of the
        // work.
        idleUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File movie = new File(STORAGE.toFile(), "Movies/4bcDeF.mp4");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
                "csv=p=0", movie.getPath()).start();
        // ffprobe prints the movie's duration, which must be 3.0 s within 0.2 s, the sum of the
        // two chunks.
        assertEquals(3.0, Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()), 0.2);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movie.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
        // After a successful join, the chunks are expected to have been deleted.
        assertFalse(new File(STORAGE.toFile(), "Documents/0.ts").exists());
        assertFalse(new File(STORAGE.toFile(), "Documents/1.ts").exists());
        assertFinishedVideo();
    }

    @Test
    public void finishedMp4DownloadShowsTheCheck() throws Exception {
        startDownload("https://v.pinimg.com/videos/ab.mp4");
        awaitRequests(1);
        // One byte is enough, because a plain .mp4 needs no join and only the finish state is
        // checked.
        completeDownload(0, new byte[]{0});
        assertFinishedVideo();
    }

    @Test
    public void playlistsAreReadAgainstTheContentUrlsFolder() throws Exception {
        Slime slime = activity.mainSlime;
        // The content url is set so that relative playlist entries resolve against the HLS folder.
        slime.setUrl(HLS + "abcdef.m3u8");
        File playlist = new File(STORAGE.toFile(), "list.m3u8");
        // Of two renditions, the last listed, a_720w, is expected to be chosen, and lines starting
        // with # are skipped.
        Files.write(playlist.toPath(), "#EXTM3U\na_360w.m3u8\n#X\na_720w.m3u8\n".getBytes());
        assertEquals(HLS + "a_720w.m3u8", slime.extractRenditionUrl(playlist.getPath()));
        // Reading the playlist is expected to delete it, so a second read gives "" for a rendition
        // and an empty list for chunks.
        assertFalse(playlist.exists());
        assertEquals("", slime.extractRenditionUrl(playlist.getPath()));
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:1,\nb.ts\n#EXTINF:1,\na.ts\n".getBytes());
        assertEquals(List.of(HLS + "b.ts", HLS + "a.ts"), slime.extractTsUrls(playlist.getPath()));
        assertTrue(slime.extractTsUrls(playlist.getPath()).isEmpty());
    }

    @Test
    public void convertCommandListsEveryChunkAndDropsQuotesFromTheName() {
        // The expected command overwrites with -y and concatenates 0.ts to n−1.ts from
        // BASE_DOCS_PATH with "|". It copies both streams and writes to BASE_MOVIES_PATH with
        // double and single quotes removed from the name: my"cl'ip becomes myclip.mp4.
        assertEquals("-y -i \"concat:" + Slime.BASE_DOCS_PATH + "0.ts|" + Slime.BASE_DOCS_PATH + "1.ts|"
                + Slime.BASE_DOCS_PATH + "2.ts\" -acodec copy -vcodec copy \"" + Slime.BASE_MOVIES_PATH
                + "myclip.mp4\"", Peggy.getConvertCommand(3, "my\"cl'ip"));
    }

    @Test
    public void failedJoinKeepsTheChunksAndTellsNothing() throws Exception {
        File chunk = new File(Slime.BASE_DOCS_PATH + "0.ts");
        chunk.getParentFile().mkdirs();
        Files.write(chunk.toPath(), new byte[]{1});
        // numberOfChunks is static and stays set for later tests in the same run. With result code
        // 1 the handler is expected to keep the chunk, show no toast and leave the edit button
        // gone.
        Peggy.numberOfChunks = 1;
        Peggy.handleConcatConvertResults(1, activity);
        assertTrue(chunk.exists());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_edit).getVisibility());
    }
}
