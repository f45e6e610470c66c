/*
 * Reads the HTML currently loaded in the app's preview WebView and pulls media download URLs out
 * of it. ExtractUrlsRoutine.run enables JavaScript and evaluates a script that returns the page
 * markup. The asynchronous callback then scans that markup for a video poster, which Slime turns
 * into an HLS master playlist URL, and for original-size image URLs. The list is reported through
 * the ChefListener, which must also be the MainActivity hosting the preview WebView because the
 * routine casts it to find that view.
 */
package com.ralvato.mvx.downloader4pinterest.helpers;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ralvato.mvx.downloader4pinterest.MainActivity;
import com.ralvato.mvx.downloader4pinterest.R;
import com.ralvato.mvx.downloader4pinterest.listeners.ChefListener;

import java.util.ArrayList;

public class Chef {
    private static final String TAG = Chef.class.getCanonicalName();
    public static final String BASE_URL_PIN_IMAGE = "https://i.pinimg.com/originals/";
    public static final String BASE_URL_PIN_VIDEO = "https://v.pinimg.com/";

    public static final String ELEMENT_GESTALT_VIDEO = "gestaltThemeVideo";


    public static class ExtractUrlsRoutine implements Runnable{
        private String url;
        private ChefListener listener;
        public ExtractUrlsRoutine(String pinterestUrl, ChefListener listener){
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.i(TAG, "starting javascript subroutine");

            startJavascript();

        }

        private void startJavascript(){
            // The listener doubles as the view owner, so any ChefListener that is not a
            // MainActivity fails here with a ClassCastException.
            WebView webView = ((MainActivity)listener).findViewById(R.id.preview_webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // evaluateJavascript hands back its result JSON-encoded, so the page text arrives
            // quoted and every inner double quote arrives escaped as \" and the parsing below
            // relies on that form.
            webView.evaluateJavascript("'MVX'+document.documentElement.innerHTML;",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.i("JS CALLBACK", "received html " + s.length() + " characters long");

                            //convert and validate extracted download URLs list
                            ArrayList<String> urls = extractMediaUrls(s);
                            validateAndExit(urls);
                        }
                    });
        }

        private ArrayList<String> extractMediaUrls(String html){
            ArrayList<String> urls = new ArrayList<>();

            // A video URL, when present, is added before any image, so validateAndExit reports it
            // as the downloadable.
            if(html.contains(ELEMENT_GESTALT_VIDEO)) {
                Log.i(TAG, ELEMENT_GESTALT_VIDEO +" @" + html.indexOf(ELEMENT_GESTALT_VIDEO));
                // Cutting the text at the video element makes extractMasterUrl find the poster
                // attribute that follows it rather than an earlier one.
                String trimmed = html.substring(html.indexOf(ELEMENT_GESTALT_VIDEO));
                String masterUrl = Slime.extractMasterUrl(trimmed);
                urls.add(masterUrl);
            }

            while(html.contains(BASE_URL_PIN_IMAGE)){
                int start = html.indexOf(BASE_URL_PIN_IMAGE);
                // The closing quote is escaped, so the character before it is a backslash;
                // subtracting one leaves it out, e.g. ...originals/ab/x.jpg\" yields
                // ...originals/ab/x.jpg.
                int end = html.indexOf('"', start)-1;
                String url = html.substring(start, end);

                urls.add(url);
                Log.i(TAG, "found image url: " + url);

                // Dropping everything before end removes the match just taken, so the loop
                // advances; repeated URLs are each added again in page order.
                html = html.substring(end);
            }

            return urls;
        }

        /**
         * The first URL is reported as the downloadable and the last as the thumbnail; with a
         * single URL both are the same.
         */
        private void validateAndExit(ArrayList<String> urls){
            if (urls.size() > 0) {
                Log.i(TAG, "SUCCESS! Extraction results (downloadable, thumbnail): " +
                        " " + urls.get(0) + ",  " + urls.get(urls.size() - 1));
                listener.onChefSuccess(urls.get(0), urls.get(urls.size() - 1));
            } else {
                Log.w(TAG, "No downloadable URLs found in HTML!");
                listener.onChefFailed();
            }

        }
    }

}
