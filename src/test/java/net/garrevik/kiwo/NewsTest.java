/*
 * Tests the news screen, drawer row 13, against a feed of two items: a twitter.com post and a
 * facebook.com post with escaped HTML in its description. The main test serves the feed locally
 * and stops the server after the first open, so later opens must be served from the cache file. It
 * checks the icons chosen by getSocial, the detail view, the offline reopen, the connectivity
 * alert for a different URL with no network, and an unreadable cache. The other two tests cover an
 * empty list with no server and DOMParser reading a file URL.
 */
package net.garrevik.kiwo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The second description is entity-escaped, so the parsed text is <b>Programm</b>, and
     * Html.fromHtml in the detail view shows only Programm.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>Regatta</title><link>https://twitter.com/kiwo/status/1</link>"
            + "<pubDate>Sat, 20 Jun 2015 09:00:00 +0200</pubDate><description>Start</description></item>"
            + "<item><title>Bühne</title><link>https://www.facebook.com/kiwo/posts/2</link>"
            + "<pubDate>Fri, 19 Jun 2015 18:30:00 +0200</pubDate>"
            + "<description>&lt;b&gt;Programm&lt;/b&gt;</description></item></channel></rss>";

    private static ListView openNews(MainActivity activity) throws Exception {
        TestSupport.open(activity, 13);
        return ((RSSFeedListFragment) TestSupport.shown(activity)).getListView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void newsListsCachesAndOpensItems() throws Exception {
        HttpServer server = TestSupport.serve("/feed.xml", 200,
                FEED.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
        MainActivity activity = TestSupport.start();
        ListView list = openNews(activity);
        // Stopping the server here means every later item count must come from the cached copy,
        // not the network.
        server.stop(0);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bühne", text(row, R.id.title));
        assertEquals("Fri, 19 Jun 2015 18:30:00 +0200", text(row, R.id.date));
        assertEquals(activity.getString(R.string.fa_facebook), text(row, R.id.drawer_icon));
        assertEquals(activity.getString(R.string.fa_twitter),
                text(list.getAdapter().getView(0, null, list), R.id.drawer_icon));
        // fileName is read from the shown fragment to locate its cache file in the app's private
        // files folder.
        File cache = activity.getFileStreamPath(((RSSFeedListFragment) TestSupport.shown(activity)).fileName);
        assertTrue(cache.exists());

        list.performItemClick(row, 1, 1);
        TestSupport.settle();
        View detail = TestSupport.shown(activity).getView();
        assertEquals("Bühne", text(detail, R.id.title));
        assertEquals("Programm", text(detail, R.id.description));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(2, openNews(activity).getAdapter().getCount());
        String url = System.getProperty("kiwo.feed.url");
        // A different URL for one open, with no active network, is expected to bring up the
        // connectivity alert. The original URL is restored before the assertion.
        System.setProperty("kiwo.feed.url", url + "?other");
        TestSupport.open(activity, 13);
        System.setProperty("kiwo.feed.url", url);
        assertEquals("Unable to reach server, \nPlease check your connectivity.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Overwriting the cache with bytes that are not a serialized feed makes the next open show
        // no items.
        Files.write(cache.toPath(), "kaputt".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, openNews(activity).getAdapter().getCount());
    }

    @Test
    public void failedFetchLeavesListEmpty() throws Exception {
        MainActivity activity = TestSupport.start();
        assertEquals(0, openNews(activity).getAdapter().getCount());
    }

    @Test
    public void parserFlagsTwitterAndRejectsBadFeeds() throws Exception {
        File file = File.createTempFile("feed", ".xml");
        Files.write(file.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
        RSSFeed feed = new DOMParser().parseXml(file.toURI().toString());
        assertTrue(feed.getItem(0).getSocial());
        assertFalse(feed.getItem(1).getSocial());
        // An unclosed document makes the parser throw, which parseXml turns into null.
        Files.write(file.toPath(), "<rss><channel><item>".getBytes(StandardCharsets.UTF_8));
        assertNull(new DOMParser().parseXml(file.toURI().toString()));
    }
}
