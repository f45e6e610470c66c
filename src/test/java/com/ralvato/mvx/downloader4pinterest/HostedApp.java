package com.ralvato.mvx.downloader4pinterest;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts MainActivity from the launcher intent, on a host whose external storage stays in one
 * place (Slime keeps its folders from the first start), and plays the host's parts for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();
    MainActivity activity;

    @Before
    public void launch() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }
}
