/*
 * Connects the main activity's screen widgets (URL search bar, preview image, hidden preview web
 * view, edit and download buttons, glowing loader, download progress bar) and moves them between
 * layout states. Text reaches the activity through three routes: confirming a search, pasting
 * text, or tapping the bar to read the clipboard. Each route ends in mainA.onInput, and clearing
 * the bar resets the activity's URLs. When the web view finishes a page, a Chef.ExtractUrlsRoutine
 * is scheduled for that URL. The activity then drives freezeLayout, thawLayout, downloadLayout and
 * the finish methods, and the Picasso callback reveals the download button once the preview
 * settles.
 */
package com.ralvato.mvx.downloader4pinterest;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.varunest.loader.TheGlowingLoader;
import com.ralvato.mvx.downloader4pinterest.helpers.Chef;
import com.ralvato.mvx.downloader4pinterest.helpers.Slime;
import com.ralvato.mvx.downloader4pinterest.views.BouncyInterpolator;

public class ViewManager {
    private static String TAG = ViewManager.class.getCanonicalName();
    MainActivity mainA;
    /**
     * Entrance length in milliseconds, applied to the shared bounce animation in initAnimations.
     */
    public static final long ANIM_DURATION_ENTRANCE = 1100;

    //Animation for buttons (bounce)
    Animation bounce;

    //Views
    TheGlowingLoader glowingLoader;
    MaterialSearchBar searchBar;
    ImageView preview_image;
    ImageButton editButton;
    ImageButton downloadButton;
    public WebView preview_webview;
    ProgressBar downloadProgress;

    /**
     * The context must be a MainActivity whose layout is already inflated, or the cast fails or
     * the findViewById lookups return null. Views are bound before the animation is built.
     */
    public ViewManager(Context context){
        this.mainA = (MainActivity) context;
        initViews();
        initAnimations();
    }

    private void initViews(){
        this.preview_image = mainA.findViewById(R.id.preview_image);
        this.glowingLoader = mainA.findViewById(R.id.glowing_loader);
        this.downloadButton = mainA.findViewById(R.id.btn_download);
        this.searchBar = mainA.findViewById(R.id.urlSearchBar);
        this.editButton = mainA.findViewById(R.id.btn_edit);
        this.downloadProgress = mainA.findViewById(R.id.download_progress);

        // Listeners are attached only after every view field is bound, because their callbacks
        // touch those fields.
        initSearchBarListeners();
        initWebView();
    }

    private void initWebView(){
        preview_webview = mainA.findViewById(R.id.preview_webview);
        preview_webview.setWebViewClient(new WebViewCudder());
        preview_webview.setWebChromeClient(new WebViewChipper());
    }

    /**
     * {@link WebViewChipper} consumes console messages starting with "MVX" from the preview page.
     */
    private class WebViewChipper extends WebChromeClient{
        private final String TAG = WebViewChipper.class.getCanonicalName();

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Messages with the "MVX" prefix are consumed by returning true. Any other message
            // returns false and gets the WebView's default handling.
            if(consoleMessage.message().startsWith("MVX")){
                Log.i(TAG, "Received console.log");
                consoleMessage.message().substring(3);
                return true;
            }
            return false;
        }

        /**
         * Hands a page body, not a URL, to the extraction routine and runs it on a new background
         * thread.
         */
        private void sourceReceived(String body, WebView view){
            Log.i(TAG, "sourceReceived");
            Thread routineThread = new Thread(new Chef.ExtractUrlsRoutine(body, mainA));
            routineThread.start();
        }
    }

    /**
     * {@link WebViewCudder} waits for the page to load and then schedules the URL extraction
     * for the loaded URL.
     */
    private class WebViewCudder extends WebViewClient{
        private final String TAG = WebViewCudder.class.getCanonicalName();

        @Override
        public void onPageFinished(WebView view, String url){
            Log.i(TAG, "onPageFinished: " + url);

            //Now we pass the loaded URL to be processed
            new Handler().postDelayed(new Chef.ExtractUrlsRoutine(url, mainA), 2200);
        }
    }

    private void initSearchBarListeners(){
        Toolbar toolbar = mainA.findViewById(R.id.toolbar);
        mainA.setSupportActionBar(toolbar);
        // This local lookup returns the same view as the searchBar field. The click listener below
        // refers to this local.
        MaterialSearchBar searchBar = mainA.findViewById(R.id.urlSearchBar);
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {

            @Override
            public void onSearchStateChanged(boolean enabled) {
                Log.i(TAG, "Search state: \"enabled\" = " + enabled);
            }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                Log.i(TAG, "User searched: " + text);
                String urlInput = text.toString().trim();
                mainA.onInput(urlInput);
            }

            @Override
            public void onButtonClicked(int buttonCode) {
                Log.i(TAG, "Button Clicked! code=" + buttonCode);
            }
        });

        searchBar.addTextChangeListener(new TextWatcher() {
            // Holds the count passed to beforeTextChanged, which is the number of characters about
            // to be replaced. onTextChanged compares it with the number of new characters.
            int oldCount;

            public void resetOldCount(){
                oldCount = 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldCount = count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing "abc" gives oldCount 3 and count 0, so it counts as a clear. Pasting 20
                // characters into an empty bar gives 20 - 0 = 19 > 1, so it counts as a paste.
                // Typing one character gives 1 - 0 = 1 and is ignored, as is replacing a
                // 3-character selection with 4 characters.
                if (count == 0 && oldCount != 0) {
                    Log.i(TAG, "Event: Cleared search bar");
                    mainA.resetUrls();
                    killKeyboard();
                    emptyLayout();
                }
                else if (count - oldCount > 1) {
                    Log.i(TAG, "Event: Text pasted in search bar");
                    String urlInput = s.toString().trim();
                    mainA.onInput(urlInput);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first means a non-empty bar goes through the watcher's clear branch
                // before the clipboard is read.
                searchBar.setText("");
                //Retrieve url from ClipBoard
                mainA.clipboardManager = (ClipboardManager) mainA.getSystemService(Context.CLIPBOARD_SERVICE);
                // Starting from an empty string keeps trim and the validity check away from null
                // when the clipboard holds nothing usable.
                String urlInput = "";   //FAIL SAFE

                ClipData primaryClip = mainA.clipboardManager.getPrimaryClip();
                if(primaryClip != null){
                    // Only the first clip item is read. A non-text item yields null text and
                    // leaves the empty string in place.
                    CharSequence clipText = primaryClip.getItemAt(0).getText();
                    if(clipText != null){
                        urlInput = clipText.toString();  //Temporary string buffer
                    }
                }
                else {
                    Log.e(TAG, "ClipboardManager failed to get primary clip");
                }

                urlInput = urlInput.trim();

                if(Slime.isValidUrl(urlInput)){
                    Log.i(TAG, "Found valid URL in primary clip:\n" + urlInput);
                    mainA.previousTargetUrl = urlInput;

                    String nickname = urlInput.substring(urlInput.lastIndexOf('/') + 1);
                    mainA.mainSlime.setNickname(nickname);
                    // Because the bar was just cleared, oldCount is 0, so any URL longer than one
                    // character takes the watcher's paste branch and is passed to mainA.onInput.
                    searchBar.setText(urlInput);
                }
                else{
                    Log.i(TAG, "Did NOT find new URL in primary clip\n" + urlInput);
                    Toast.makeText(mainA, mainA.getString(R.string.invalid_url), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void initAnimations(){
        // The download button and the edit button share one Animation instance.
        bounce = AnimationUtils.loadAnimation(mainA, R.anim.bouncy);
        bounce.setDuration(ANIM_DURATION_ENTRANCE);
        BouncyInterpolator interpolator = new BouncyInterpolator(0.2, 20);
        bounce.setInterpolator(interpolator);
    }

    public void killKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainA.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window would supply the token; the search bar is used because it owns
        // the focus for text entry.
        imm.hideSoftInputFromWindow(mainA.findViewById(R.id.urlSearchBar).getWindowToken(), 0);
    }

    protected void loadPreview(String url){
        Log.i(TAG, "loading url: " + url);
        // JavaScript and DOM storage are enabled again before every load, so the page can run
        // scripts even if the settings were changed elsewhere.
        WebSettings webSettings = preview_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        preview_webview.loadUrl(url);
    }

    public void loadPreviewImg(String url){
        // fit() waits for preview_image to be measured and scales to its size. On failure the
        // error drawable is shown and loadImageCallback.onError runs.
        Picasso.get().load(url)
                .fit()
                .centerCrop()
                .error(R.drawable.kanye_shrug)
                .into(preview_image, loadImageCallback);
    }

    /**
     * Success and failure both end in decoratePreview, so the download button appears even when
     * the preview image could not be loaded. Only the error path also hides the loader.
     */
    private Callback loadImageCallback = new Callback() {
        @Override
        public void onSuccess() {
            Log.i(TAG, "Picasso success! decorating preview...");
            decoratePreview();
        }

        @Override
        public void onError(Exception e) {
            Log.w(TAG, "Picasso Failed!");
            e.printStackTrace();
            Toast.makeText(preview_image.getContext(), "Oops, couldn't load preview...", Toast.LENGTH_LONG).show();
            glowingLoader.setVisibility(View.GONE);
            decoratePreview();
        }

        private void decoratePreview(){
            editButton.setVisibility(View.GONE);
            editButton.setClickable(false);
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setClickable(true);
            downloadButton.startAnimation(bounce);
        }
    };

    /**
     * Returns to the blank state after the bar is cleared: the preview and both buttons are hidden
     * and disabled, and the bar can be tapped again. The download progress bar is left as it is.
     */
    public void emptyLayout(){
        Log.i(TAG, ".emptyLayout()");

        preview_image.setVisibility(View.GONE);
        searchBar.setClickable(true);
        glowingLoader.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setClickable(false);
        editButton.setVisibility(View.GONE);
        editButton.setClickable(false);
    }
    public void freezeLayout(){
        Log.i(TAG, ".freezeLayout()");

        // INVISIBLE, unlike GONE, keeps the image's layout space while the loader is shown.
        preview_image.setVisibility(View.INVISIBLE);
        searchBar.setClickable(false);
        glowingLoader.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setClickable(false);
        editButton.setVisibility(View.GONE);
        editButton.setClickable(false);
    }

    /**
     * Shows the image view and hides the loader before the image arrives. The buttons stay hidden
     * until the Picasso callback runs decoratePreview.
     */
    public void thawLayout(String previewUrl){
        Log.i(TAG, ".thawLayout()");

        searchBar.setClickable(true);
        preview_image.setVisibility(View.VISIBLE);
        glowingLoader.setVisibility(View.GONE);

        loadPreviewImg(previewUrl);
    }

    /**
     * Swaps both buttons for the progress bar while a download runs. The search bar's clickability
     * is left as freezeLayout or thawLayout set it.
     */
    public void downloadLayout(){
        editButton.setVisibility(View.GONE);
        editButton.setClickable(false);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setClickable(false);
        downloadProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a download with a clickable edit icon. Alpha is reset to 1 so the button is fully
     * visible whatever alpha it had before.
     */
    public void finishLayout(){
        Log.i(TAG, ".finishLayout()");

        searchBar.setClickable(true);
        preview_image.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setClickable(false);
        editButton.setBackground(ContextCompat.getDrawable(editButton.getContext(), R.drawable.ic_edit_twotone));
        editButton.setVisibility(View.VISIBLE);
        editButton.setAlpha(1.0f);
        editButton.setClickable(true);

        editButton.startAnimation(bounce);
    }

    /**
     * Same end state as finishLayout, except it shows a check icon and leaves the button
     * unclickable, so no edit action can start.
     */
    public void finishLayoutNoEdit(){
        Log.i(TAG, ".finishLayout()");

        searchBar.setClickable(true);
        preview_image.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setClickable(false);
        editButton.setBackground(ContextCompat.getDrawable(editButton.getContext(), R.drawable.ic_check_circle_twotone));
        editButton.setVisibility(View.VISIBLE);
        editButton.setAlpha(1.0f);
        editButton.setClickable(false);

        editButton.startAnimation(bounce);
    }
}
