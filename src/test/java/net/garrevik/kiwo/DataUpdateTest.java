/*
 * Tests the data update offered at launch against the HttpServer that TestSupport.serve returns;
 * stopServer shuts it down after each test. serverDb builds the server's database in a temporary
 * SQLite file with the info, location and event tables but no favourite table, which the
 * EventDatabase constructor creates when it is missing. The tests cover three cases. An accepted
 * download replaces the data while a local favourite is expected to survive. A failed download
 * leaves the old date and favourite. A serve call with a fixed fourth argument instead of the
 * current time should bring no offer.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    /**
     * Assigned in each test so that stopServer can stop it afterwards.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The data server's db.sqlite: the event schema without favourites, dated 2015-06-15. */
    private static byte[] serverDb() throws Exception {
        File file = File.createTempFile("kiwo", ".sqlite");
        // The temporary file is deleted so that openOrCreateDatabase creates a fresh database at
        // that path instead of opening an empty file.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (date TEXT)");
        db.execSQL("CREATE TABLE location (locid INTEGER PRIMARY KEY, name TEXT, lat REAL, long REAL)");
        db.execSQL("CREATE TABLE event (evid INTEGER PRIMARY KEY, title TEXT, startdate TEXT,"
                + " enddate TEXT, locid INTEGER, category TEXT)");
        db.execSQL("INSERT INTO info VALUES ('2015-06-15 12:00:00')");
        TestSupport.addEvents(db);
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    private static void addLocalFavourite() {
        // Written through EventDatabase before launch, so the favourite is in the app's current
        // local database when the update runs.
        EventDatabase db = new EventDatabase(RuntimeEnvironment.getApplication());
        db.addFavorite("6");
        db.close();
    }

    /** Starts the app, answers the update offer with "Ja" and returns the toast that follows. */
    private static String acceptUpdate() throws Exception {
        TestSupport.start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Es sind neue Daten verfügbar. Möchten Sie diese herunterladen? (ca. 25 MB)",
                shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newerDataIsDownloadedAndFavouritesKept() throws Exception {
        addLocalFavourite();
        server = TestSupport.serve("/db.sqlite", 200, serverDb(), System.currentTimeMillis());
        assertEquals("Daten erfolgreich geladen.", acceptUpdate());

        EventDatabase after = new EventDatabase(RuntimeEnvironment.getApplication());
        assertEquals("2015-06-15 12:00:00", after.getDBDate());
        assertEquals(2, after.getEvents("musik", null).size());
        // The favourite evid 6 recorded before the download still resolves after the swap, here to
        // the event titled Abendkonzert in the new data.
        assertEquals("Abendkonzert", after.getEvents("favorite", null).get(0).get("title"));
    }

    @Test
    public void failedDownloadKeepsDataAndFavourites() throws Exception {
        addLocalFavourite();
        server = TestSupport.serve("/db.sqlite", 404, new byte[0], System.currentTimeMillis());
        assertEquals("Laden der Daten fehlgeschlagen. Bitte versuchen Sie es später erneut.",
                acceptUpdate());

        EventDatabase after = new EventDatabase(RuntimeEnvironment.getApplication());
        // The old local date remains, which shows that the 404 response did not replace the
        // database.
        assertEquals("2015-06-01 00:00:00", after.getDBDate());
        assertEquals("6", after.getAllFavs().get(0).get("evid"));
    }

    @Test
    public void olderServerCopyIsNotOffered() throws Exception {
        server = TestSupport.serve("/db.sqlite", 200, serverDb(), 1420070400000L);
        TestSupport.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
