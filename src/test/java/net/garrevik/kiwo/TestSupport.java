package net.garrevik.kiwo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does and drives it as a user would. */
class TestSupport {

    static MainActivity start() throws Exception {
        // Set before setup so the activity already sees mounted external storage while it is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets tasks started during creation finish before the test touches the activity.
        settle();
        return activity;
    }

    /** Taps a drawer row through the drawer's own click listener. */
    static void open(MainActivity activity, int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Null view with the id equal to the position, so the drawer listener gets exactly the row
        // index.
        drawer.performItemClick(null, position, position);
        settle();
    }

    static Fragment shown(MainActivity activity) {
        // Commits a fragment replaced by the click, so the lookup below finds it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Runs the main looper until every background task started by then has finished and handed
     * on its result: the app's tasks run one after another, so a last one marks the end.
     */
    static void settle() throws Exception {
        // Drains queued messages first, so tasks they start are queued ahead of the marker task.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        // A 20-second cap turns a hung task into a failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background tasks still running");
            }
            // Each pass delivers posted onPostExecute calls, the marker's included; the short
            // sleep avoids a busy spin.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Serves body at path on the test server that the build points the app at. */
    static HttpServer serve(String path, int status, byte[] body, long lastModified) throws Exception {
        URL url = new URL(System.getProperty("kiwo.db.url"));
        // Uses the port from kiwo.db.url, on loopback only, so the app's requests reach this
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(path, exchange -> {
            // RFC 1123 in UTC, e.g. lastModified 0 gives "Thu, 1 Jan 1970 00:00:00 GMT".
            exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
            // A zero-length body makes HttpServer send the reply chunked.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        return server;
    }

    /** Puts the events of addEvents into the app's kiwo.sqlite. */
    static void addLocalEvents() {
        Context context = RuntimeEnvironment.getApplication();
        // Lets EventDatabase create the file; the raw open uses flags 0, which is read-write
        // without create.
        new EventDatabase(context).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("kiwo.sqlite").getPath(), null, 0);
        addEvents(db);
        db.close();
    }

    /**
     * Adds three places and six events around now: 1 and 2 start within two hours (2 is running),
     * 4 has ended, 3, 5 and 6 start later.
     */
    static void addEvents(SQLiteDatabase db) {
        db.execSQL("INSERT INTO location VALUES (1, 'Kiellinie', 54.334, 10.15),"
                + " (2, 'Rathausplatz', 54.3195, 10.134), (3, 'Bootshafen', 54.3225, 10.1385)");
        String[][] events = {
                {"1", "Konzert", "+60 minutes", "+120 minutes", "1", "musik"},
                {"2", "Theater", "-30 minutes", "+30 minutes", "2", "klein"},
                {"3", "Regatta", "+300 minutes", "+420 minutes", "1", "segeln"},
                {"4", "Kinderfest", "-180 minutes", "-60 minutes", "3", "kinder"},
                {"5", "Vortrag", "+1 day", "+1 day", "3", "wissen"},
                {"6", "Abendkonzert", "+180 minutes", "+240 minutes", "2", "musik"}};
        for (String[] e : events) {
            // Times shift from local now: "-30 minutes" to "+30 minutes" makes event 2 running.
            db.execSQL("INSERT INTO event VALUES (?, ?, datetime('now', 'localtime', ?),"
                    + " datetime('now', 'localtime', ?), ?, ?)", e);
        }
    }
}
