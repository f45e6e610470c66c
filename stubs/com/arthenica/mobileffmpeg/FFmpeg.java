// Stand-in for mobile-ffmpeg's FFmpeg, which no reachable registry serves: runs the machine's
// ffmpeg with the given arguments and returns its exit code.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's in-process ffmpeg, input comes from /dev/null, the combined output is
 * copied to standard output, and a failed start returns 1.
 */
public class FFmpeg {
    /** Splits the command line as a shell would: quoted parts stay whole, without their quotes. */
    public static int execute(String command) {
        List<String> args = new ArrayList<>(List.of("ffmpeg"));
        StringBuilder word = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                if (word == null) word = new StringBuilder();
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (word != null) args.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) args.add(word.toString());
        try {
            Process ffmpeg = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            ffmpeg.getInputStream().transferTo(System.out);
            return ffmpeg.waitFor();
        } catch (IOException e) {
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 255;
        }
    }
}
