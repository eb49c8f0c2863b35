package net.dorteria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsContentAfterSplash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://www.video.example/#apk", shadowOf(webView).getLastLoadedUrl());
    }
}
