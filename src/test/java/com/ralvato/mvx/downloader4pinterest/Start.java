/*
 * Launches MainActivity from the launcher intent with native graphics, draws its decor view into a
 * bitmap of the same size, and writes it as a PNG to target/start.png. Unlike HostedApp, it sets
 * no storage folders and no made network. It only registers PicassoProvider first, so Picasso can
 * find the application context for its singleton.
 */
package com.ralvato.mvx.downloader4pinterest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (not a test; the README's start command runs
 * it): launches MainActivity as the launcher would and saves its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        View window = Robolectric.buildActivity(MainActivity.class, launch).setup().get()
                .getWindow().getDecorView();
        // After setup the decor view has been laid out at the emulated display's size, so the
        // bitmap matches the whole window.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
