/*
 * Tests the link bar and what the preview WebView loads from it. Links arrive from a clipboard
 * tap, from typed text or from the search action. playPage feeds made HTML back as if the page's
 * script had read it. Assertions look at Slime's stored values, the activity's url fields and view
 * visibility. The last test calls Slime's helpers directly.
 */
package com.ralvato.mvx.downloader4pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.ralvato.mvx.downloader4pinterest.helpers.Slime;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A link from the clipboard or the bar, and the media found behind it. */
public class LinkTest extends HostedApp {
    /**
     * The link's last segment, 4bcDeF, is the nickname the clipboard test expects to be stored.
     */
    static final String LINK = "https://pin.it/4bcDeF";

    MaterialSearchBar bar() {
        return activity.findViewById(R.id.urlSearchBar);
    }

    String loadedUrl() {
        WebView webView = activity.findViewById(R.id.preview_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void copy(String text) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    @Test
    public void tapWithAPinLinkOnTheClipboardStartsLoadingIt() {
        copy(LINK);
        // With a valid link on the clipboard, one tap is expected to fill the bar, store the
        // nickname, load the link and show the loader.
        bar().performClick();
        assertEquals("4bcDeF", activity.mainSlime.getStr("content_nickname"));
        assertEquals(LINK, bar().getText().toString());
        assertEquals(LINK, loadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.glowing_loader));
    }

    @Test
    public void tapWithOtherTextOnTheClipboardOnlyWarns() {
        copy("just some words");
        bar().performClick();
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        // null means the WebView was never asked to load anything.
        assertNull(loadedUrl());
        assertEquals(View.GONE, visibility(R.id.glowing_loader));
    }

    @Test
    public void pasteOrSearchLoadsTheLinkAndEmptyingTheBarResets() {
        // The test expects a full link set in one go to load at once, while appending one
        // character does not reload. Only the search action then loads the edited text.
        bar().setText(LINK);
        assertEquals(LINK, loadedUrl());
        bar().append("7");
        assertEquals(LINK, loadedUrl());
        bar().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(LINK + "7", loadedUrl());
        // The field is filled first, so clearing the bar can be seen to reset it to an empty
        // string.
        activity.downloadableUrl = "https://i.pinimg.com/originals/a.jpg";
        bar().setText("");
        assertEquals("", activity.downloadableUrl);
        assertEquals(View.GONE, visibility(R.id.glowing_loader));
    }

    @Test
    public void videoPinPageGivesTheMasterPlaylistAndAPreview() {
        bar().setText(LINK);
        // The video's poster path ab/cd/ef/abcdef is expected to become the master playlist under
        // videos/mc/hls with the same path, taking priority over the page's <img>. The .m3u8
        // extension then sends the file to Documents.
        playPage("<div><video class=\"gestaltThemeVideo\" poster=\"https://i.pinimg.com/videos/thumbnails/"
                + "originals/ab/cd/ef/abcdef.0000000.jpg\"></video><img src=\"https://i.pinimg.com/originals/"
                + "ab/cd/ef/abcdef.jpg\"></div>");
        Slime slime = activity.mainSlime;
        assertEquals("https://v.pinimg.com/videos/mc/hls/ab/cd/ef/abcdef.m3u8", slime.getStr("content_url"));
        assertEquals("Documents/abcdef.m3u8", slime.getStr("content_filepath"));
        // The preview and the button show only after Picasso loads the thumbnail off the main
        // thread, so the test waits for the button.
        idleUntil(() -> visibility(R.id.btn_download) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(R.id.preview_image));
        assertEquals(View.VISIBLE, visibility(R.id.btn_download));
        assertEquals(View.GONE, visibility(R.id.glowing_loader));
    }

    @Test
    public void severalImagesGiveTheFirstToDownloadAndTheLastAsThumbnail() {
        bar().setText(LINK);
        // Of three images, the first is expected to be the download and the last the thumbnail.
        playPage("<img src=\"https://i.pinimg.com/originals/1.jpg\"><img src=\"https://i.pinimg.com/originals/2.png\">"
                + "<img src=\"https://i.pinimg.com/originals/3.gif\">");
        assertEquals("https://i.pinimg.com/originals/1.jpg", activity.downloadableUrl);
        assertEquals("https://i.pinimg.com/originals/3.gif", activity.thumbnailUrl);
    }

    @Test
    public void pageWithoutMediaIsLoadedTwiceMoreThenGivenUp() {
        bar().setText(LINK);
        WebView webView = activity.findViewById(R.id.preview_webview);
        // Each attempt resets the WebView to about:blank, so a reload shows in loadedUrl. After
        // attempts 0 and 1 the app is expected to load the link again; after the third it is not,
        // so about:blank stays.
        for (int attempt = 0; attempt < 3; attempt++) {
            // No toast may appear before the last attempt. The failure message is expected only
            // once the app gives up.
            assertNull(ShadowToast.getLatestToast());
            webView.loadUrl("about:blank");
            playPage("<p>no media</p>");
            assertEquals(attempt < 2 ? LINK : "about:blank", loadedUrl());
        }
        assertEquals(activity.getString(R.string.bug_toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.glowing_loader));
        assertEquals(View.GONE, visibility(R.id.preview_image));
    }

    @Test
    public void slimeRules() {
        assertTrue(Slime.isValidUrl("https://pin.it/x"));
        assertTrue(Slime.isValidUrl("https://www.pinterest.com/pin/1/"));
        assertFalse(Slime.isValidUrl("https://example.org/pin"));
        // trimUrl is expected to drop surrounding spaces and everything from the "?" on, and to
        // leave a bare link unchanged.
        assertEquals("https://pin.it/x", Slime.trimUrl(" https://pin.it/x?utm=1 "));
        assertEquals("https://pin.it/x", Slime.trimUrl("https://pin.it/x"));
        Slime slime = activity.mainSlime;
        assertEquals("Documents/a.m3u8", slime.urlToFilepath("https://v.pinimg.com/h/a.m3u8"));
        // The query is dropped before the extension picks the folder, so b.mp4?x=1 becomes
        // Movies/b.mp4.
        assertEquals("Movies/b.mp4", slime.urlToFilepath("https://v.pinimg.com/b.mp4?x=1"));
        assertEquals("Pictures/c.jpg", slime.urlToFilepath("https://i.pinimg.com/originals/c.jpg"));
        assertEquals("c.jpg", slime.trimPath_toName("/a/b/c.jpg?size=2"));
        // The quotes are escaped as in HTML that arrives as a JSON string. A video tag without a
        // poster is expected to give null.
        assertNull(Slime.extractMasterUrl("<video class=\\\"gestaltThemeVideo\\\"></video>"));
    }
}
