/*
 * Wraps the app's SharedPreferences and holds the string and path helpers used by the download
 * steps. The constructor opens the preferences file and seeds defaults for the nickname, URL and
 * filepath keys that are not yet set. Static helpers check and trim pin URLs and turn a video
 * poster into an HLS master playlist URL. The instance parsers read downloaded master and
 * rendition playlists into a rendition URL and a list of segment URLs, deleting each playlist file
 * after reading it. Both parsers resolve names against the folder of the stored content_url, so it
 * must hold the playlist's URL when they run.
 */
package com.ralvato.mvx.downloader4pinterest.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.ralvato.mvx.downloader4pinterest.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Slime {
    private static final String TAG = Slime.class.getCanonicalName();
    SharedPreferences sharedPrefs;
    public static final String SUBDOMAIN_1 = "pin.it";
    public static final String SUBDOMAIN_2 = "pinterest.com";
    public static final String URL_PARAM_MARKER = "?";

    public static final String BASE_DOCS_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
    public static final String BASE_MOVIES_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
    public static final String BASE_PICTURES_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    public static final String RENDITION_FILE_PATH = BASE_DOCS_PATH + "rendition.m3u8";

    public static int MAX_RESULT_HEIGHT = 5000;
    public static int MAX_RESULT_WIDTH = 5000;

    /**
     * KEYS and VALUE_DEFAULTS are parallel arrays: the default at index i belongs to the key at
     * index i, so a new key needs a default at the same position.
     */
    public static final int[] KEYS = {
            R.string.key_content_nickname,
            R.string.key_content_url,
            R.string.key_content_filepath,
    };

    public static final String[] VALUE_DEFAULTS = {
            "",
            BASE_PICTURES_PATH + "pin_photo.jpg",
            "pin_photo.jpg",
    };

    public Slime(Context c){
        initSharedPrefs(c);
    }

    /**
     * A plain substring test: the string passes if either domain text appears anywhere in it.
     */
    public static boolean isValidUrl(String url){
        return url.contains(SUBDOMAIN_2) || url.contains(SUBDOMAIN_1);
    }

    //strips the query part of the url
    public static String trimUrl(String pinterestUrl){
        String url = pinterestUrl.trim();
        int trimIndex = url.lastIndexOf(URL_PARAM_MARKER);

        if (trimIndex < 0)
            return url;

        return url.substring(0, trimIndex);
    }

    public String urlToFilepath(String url){
        // .m3u8 and .ts go to Documents, .mp4 to Movies and anything else to Pictures; the result
        // is relative, e.g. Movies/v.mp4, not an absolute path.
        String directory = Environment.DIRECTORY_PICTURES;
        if(url.contains(".m3u8") || url.contains(".ts"))
            directory = Environment.DIRECTORY_DOCUMENTS;
        else if(url.contains(".mp4"))
            directory = Environment.DIRECTORY_MOVIES;


        String filePath = directory + "/" + trimPath_toName(url);
        Log.i(TAG, "new filePath: " + filePath);
        return filePath;
    }

    public String trimPath_toName(String fullPath){
        // With no slash, lastIndexOf gives -1, so the start is 0 and the whole string is kept.
        String croppedName = fullPath.substring(fullPath.lastIndexOf('/')+1);
        int index = croppedName.lastIndexOf('?');
        if (index > -1)
            croppedName = croppedName.substring(0, index);
        return croppedName;
    }

    public void initSharedPrefs(Context context){
        try{
            sharedPrefs = context.getSharedPreferences(
                    context.getString(R.string.key_shared_prefs_file),
                    Context.MODE_PRIVATE);

            /* Store default strings only for keys not yet present,
             * to avoid overwriting existing preferences */
            for (int i=0; i<KEYS.length; i++){
                String key = context.getString(KEYS[i]);
                // Only absent keys are seeded, so values saved earlier survive every later
                // construction.
                if (!sharedPrefs.contains(key)){
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(key, VALUE_DEFAULTS[i]);
                    editor.apply();
                }
            }
        }catch(NullPointerException e){
            Log.e(TAG, "Edge Error: NullPointer during initSharedPrefs");
            e.printStackTrace();
        }
    }

    public String getStr(String key){
        String value = "";
        // A missing key yields the empty string and an error log, not null.
        if (sharedPrefs.contains(key))
            value = sharedPrefs.getString(key, value);
        else
            Log.e(TAG, "key/value pair not found!\nkey=" + key);

        return value;
    }

    public void setStr(String key, String value){
        Log.i(TAG, "setting pref:" + key + " to " + value);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setNickname(String nick){
        Log.i(TAG, "set pref: {content_nickname," + nick + "}");
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The literal key is the one Peggy reads back with getStr when naming the converted video.
        editor.putString("content_nickname", nick);
        editor.apply();
    }

    public void setFilePath(String filePath){
        Log.i(TAG, "set pref: {content_filepath," + filePath + "}");
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("content_filepath", filePath);
        editor.apply();
    }

    public void setUrl(String url){
        Log.i(TAG, "saving url: " + url);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The query is dropped before storing, so the playlist parsers later build their base
        // folder from a URL without parameters.
        editor.putString("content_url", Slime.trimUrl(url));
        editor.apply();
    }

    public static String extractMasterUrl(String html){
        int posterIndex = html.indexOf("poster=");
        //start clipping 9 characters after location to skip the 'poster=' attribute and its quoting
        int start = posterIndex + 9;
        int end = 0;
        if (posterIndex > -1) {

            Log.i(TAG, "found target @ index: " + start);
            end = html.indexOf('"', start);
            // The end quote is escaped, so the slice may keep a trailing backslash;
            // convertThumbnailToMasterUrl cuts at the first dot after the path, so it never
            // reaches the result.
            return convertThumbnailToMasterUrl(html.substring(start, end));

        }
        else{
            Log.e(TAG, "failed to find thumbnail!");
            return null;
        }

    }

    public static String convertThumbnailToMasterUrl(String thumbnail){
        StringBuilder sb = new StringBuilder();
        //keep the path after 'thumbnails/originals/' (21 characters) up to the extension
        sb.append(Chef.BASE_URL_PIN_VIDEO).append("videos/").append("mc/hls/").append(
                thumbnail.substring(
                        thumbnail.indexOf("thumbnails/originals/") + 21,
                        thumbnail.indexOf('.', thumbnail.indexOf("thumbnails/originals/"))
                ))
                .append(".m3u8");

        Log.i(TAG, "converted url: " + thumbnail + "\nto master url: " + sb.toString());
        return sb.toString();
    }

    public String extractRenditionUrl(String masterAbsolutePath){
        String line;
        String renditionUrl = "";
        String fileName = "";
        StringBuilder sb = new StringBuilder();

        String targetContentUrl = getStr("content_url");
        // The base keeps content_url up to and including its last slash, e.g.
        // .../hls/ab/cd/xyz.m3u8 gives .../hls/ab/cd/, and the rendition name is appended to it.
        sb.append(targetContentUrl.substring(
                0,
                targetContentUrl.lastIndexOf("/")+1
        ));
        try {
            File file = new File(masterAbsolutePath);

            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            // The last line ending in .m3u8 wins; if none does, the result is just the base
            // folder.
            while ((line = bufferedReader.readLine()) != null) {
                if(line.endsWith(".m3u8")) {
                    fileName = line;
                    Log.i(TAG, "rendition filename found: " + fileName);
                }
            }
            sb.append(fileName);
            bufferedReader.close();

            // The master file is deleted only after a full read; when reading throws, it stays and
            // the empty string is returned.
            if (!file.delete()) Log.w(TAG, "Failed to delete master file");

            renditionUrl = sb.toString();
            Log.i(TAG, "Found rendition url: " + renditionUrl);

        }catch(FileNotFoundException e){
            Log.e(TAG, "master file not found! abs: " + masterAbsolutePath);
            e.printStackTrace();
        }catch(IOException e){
            Log.e(TAG, "master file not readable!");
            e.printStackTrace();
        }
        return renditionUrl;

    }

    public ArrayList<String> extractTsUrls(String filePath){
        ArrayList<String> urls = new ArrayList<>();
        String line;

        String targetContentUrl = getStr("content_url");
        String trimmedContentUrl = targetContentUrl.substring(
                0,
                targetContentUrl.lastIndexOf("/")+1
        );
        try {
            File file = new File(filePath);

            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            // Each segment line becomes an absolute URL on the content folder, in playlist order;
            // other lines are ignored.
            while ((line = bufferedReader.readLine()) != null) {
                if(line.endsWith(".ts")) {
                    Log.i(TAG, "found chunk filename: " + line);
                    urls.add(trimmedContentUrl + line);
                }
            }

            bufferedReader.close();
            // The rendition file is removed once read, so a second call on the same path finds
            // nothing and returns an empty list.
            if(!file.delete()) Log.w(TAG, "Failed to delete rendition file");

        }catch(FileNotFoundException e){
            Log.e(TAG, "Rendition m3u8 file not found!");
            e.printStackTrace();
        }catch(IOException e){
            Log.e(TAG, "Error reading rendition m3u8 file!");
            e.printStackTrace();
        }
        Log.i(TAG, "Found " + urls.size() + " chunks:");
        return urls;

    }

}
