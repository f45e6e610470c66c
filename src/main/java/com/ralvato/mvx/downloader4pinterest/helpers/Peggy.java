/*
 * Builds the FFmpeg arguments that join downloaded HLS segments into one MP4 and handles the
 * result of running them. getConvertCommand lists the numbered .ts segments in Documents as a
 * concat input and copies audio and video without re-encoding into Movies.
 * handleConcatConvertResults reacts to the exit code; on success it scans the new file, tells the
 * user, deletes the segments and resets the layout. deleteChunks removes as many segments as
 * numberOfChunks holds, so that shared counter must hold the segment count before it runs.
 */
package com.ralvato.mvx.downloader4pinterest.helpers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ralvato.mvx.downloader4pinterest.R;
import com.ralvato.mvx.downloader4pinterest.ViewManager;

import java.io.File;

//command line interface class for FFMPEG
public final class Peggy {
    private static final String TAG = Peggy.class.getCanonicalName();

    public static int numberOfChunks=0, downloadedChunks=0;

    /**
     * Example: partsNumber 3 and fileName cat give -y -i
     * "concat:<Docs>/0.ts|<Docs>/1.ts|<Docs>/2.ts" -acodec copy -vcodec copy "<Movies>/cat.mp4";
     * segment 0 is listed even when partsNumber is 0.
     */
    public static String getConvertCommand(int partsNumber, String fileName){
        StringBuilder sb = new StringBuilder();
        sb.append("-y -i \"concat:").append(Slime.BASE_DOCS_PATH)
                .append(0).append(".ts");
        for(int i=1; i<partsNumber; i++) {
            sb.append("|").append(Slime.BASE_DOCS_PATH).append(i).append(".ts");

        }
        sb.append("\" -acodec copy -vcodec copy \"").append(Slime.BASE_MOVIES_PATH)
                .append(stripQuotes(fileName)).append(".mp4\"");

        Log.i(TAG, "command: " + sb.toString());

        return sb.toString();
    }

    /**
     * The name is placed inside a double-quoted argument, so quote characters are removed; null
     * becomes the empty name.
     */
    private static String stripQuotes(String value){
        return value == null ? "" : value.replace("\"", "").replace("'", "");
    }

    public static void deleteChunks(){
        for(int i=0; i<numberOfChunks; i++) {
            String fileAbsolutePath = Slime.BASE_DOCS_PATH + i + ".ts";
            File file = new File(fileAbsolutePath);
            if (!file.delete())
                Log.w(TAG, "Failed to delete chunk #" + i);
        }
    }

    // code: 0 = success, 255 = cancelled by user, anything else = failure
    public static void handleConcatConvertResults(int code, Context context){
        if (code == 0) {

            Log.i("mobile-ffmpeg", "FFMPEG concat+convert command SUCCESSFUL");

            Slime slime = new Slime(context);
            // This path must match the output built by getConvertCommand, which holds only if the
            // same nickname was passed there, stripped the same way.
            String absFilePath = Slime.BASE_MOVIES_PATH + stripQuotes(slime.getStr("content_nickname")) + ".mp4";
            //Add the new file to the MediaStore
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Attempting to scan new video");
                    MediaScannerWrapper msw = new MediaScannerWrapper(
                            context,
                            absFilePath,
                            "video/mp4"
                    );
                    msw.scan();
                }
            }).start();


            //Tell the user where the video was saved
            Toast.makeText(context, context.getString(R.string.download_to_movies), Toast.LENGTH_SHORT).show();

            //Then, delete the segments from the filesystem
            deleteChunks();
            //Finally, reset the main layout
            ViewManager viewManager = new ViewManager(context);
            viewManager.finishLayoutNoEdit();

        } else if (code == 255) {
            Log.i("mobile-ffmpeg", "FFmpeg concat+convert command cancelled by user");
        } else {
            Log.i("mobile-ffmpeg", "FFmpeg concat+convert command failed");
        }
    }
}
