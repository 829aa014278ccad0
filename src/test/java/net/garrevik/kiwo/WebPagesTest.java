/*
 * Starts the app, taps six drawer rows in turn, and checks that the web view on each shown page
 * last loaded the expected address and has a client set.
 */
package net.garrevik.kiwo;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void drawerEntriesLoadTheirPages() throws Exception {
        MainActivity activity = TestSupport.start();
        String[] urls = {"http://livecenter.kieler-woche.de/", "http://www.youtube.com/user/kiwoonline",
                "http://www.kieler-woche.de/segeln/tv.php", "file:///android_asset/static/nuetzliche.html",
                "file:///android_asset/static/fakten.html", "file:///android_asset/static/impressum.html"};
        // Drawer row positions, paired by index with urls.
        int[] positions = {14, 15, 16, 21, 22, 23};
        for (int i = 0; i < urls.length; i++) {
            TestSupport.open(activity, positions[i]);
            WebView page = TestSupport.shown(activity).getView().findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
            assertNotNull(shadowOf(page).getWebViewClient());
            if (i >= 3) {
                activity.getAssets().open(urls[i].substring("file:///android_asset/".length())).close();
            }
        }
    }
}
