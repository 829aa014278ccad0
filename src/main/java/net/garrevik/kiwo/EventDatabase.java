package net.garrevik.kiwo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The event database kiwo.sqlite in the app's database folder. On first use it is copied from the
 * database shipped in the assets; later it is replaced by the download from the data server.
 */
public class EventDatabase {

    private static final String DB_NAME = "kiwo.sqlite";
    private Context context;
    private SQLiteDatabase db;

    public EventDatabase(Context context) {
        this.context = context.getApplicationContext();
        File dbFile = this.context.getDatabasePath(DB_NAME);
        // The copy from the assets runs only while no database file exists; an existing file is
        // opened as it is.
        if (!dbFile.exists()) {
            try {
                // On a fresh install the database folder may not exist yet.
                dbFile.getParentFile().mkdirs();
                InputStream is = this.context.getAssets().open(DB_NAME);
                OutputStream os = new FileOutputStream(dbFile);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read signals the end of the stream.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Opened without the CREATE flag, so the file must exist at this point.
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A downloaded database may come without the favourites table.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite (evid INTEGER)");
    }

    public String getDBPath() {
        // Ends with a separator so callers can append a file name directly.
        return context.getDatabasePath(DB_NAME).getParent() + File.separator;
    }

    public void delDB() {
        context.deleteDatabase(DB_NAME);
    }

    public void close() {
        db.close();
    }

    public String getDBDate() {
        ArrayList<HashMap<String, String>> rows = query("SELECT date FROM info LIMIT 1");
        // An empty info table and a NULL date both give an empty string.
        return rows.isEmpty() || rows.get(0).get("date") == null ? "" : rows.get(0).get("date");
    }

    public ArrayList<HashMap<String, String>> getAllFavs() {
        return query("SELECT evid FROM favorite");
    }

    public void addFavorite(String evid) {
        // The table created above has no unique key, so adding the same evid twice stores it
        // twice.
        db.execSQL("INSERT INTO favorite (evid) VALUES (?)", new Object[] {evid});
    }

    /**
     * All places for an empty filter; otherwise the places with an event that has not ended and
     * matches the filter, which closes the sub-select's parenthesis itself.
     */
    public ArrayList<HashMap<String, String>> getLocations(String filter) {
        String sql = "SELECT locid, name, lat, long FROM location";
        // The filter is appended as raw SQL. It starts with " AND ..." and ends with ")", for
        // example " AND datetime(startdate)<datetime('now','localtime','+120 minutes')) ".
        if (filter.length() > 0) {
            sql += " WHERE locid IN (SELECT locid FROM event"
                    + " WHERE datetime(enddate)>datetime('now','localtime')" + filter;
        }
        return query(sql);
    }

    /**
     * The events of a list type, soonest first: "next" (not ended yet), "favorite", "location"
     * (the place whose locid is param) or a category.
     */
    public ArrayList<HashMap<String, String>> getEvents(String type, String param) {
        String where;
        String[] args = null;
        // The "next" list compares end times in local time, so an event still running is listed.
        if (type.equals("next")) {
            where = "datetime(e.enddate)>datetime('now','localtime')";
        } else if (type.equals("favorite")) {
            where = "e.evid IN (SELECT evid FROM favorite)";
        } else if (type.equals("location")) {
            where = "e.locid=?";
            args = new String[] {param};
        } else {
            where = "e.category=?";
            args = new String[] {type};
        }
        // The LEFT JOIN keeps events that have no place, and their name is null. strftime yields
        // day.month. hour:minute, which is 12 characters.
        return query("SELECT e.evid AS evid, e.title AS title,"
                + " strftime('%d.%m. %H:%M', e.startdate) AS time, l.name AS name"
                + " FROM event e LEFT JOIN location l ON e.locid=l.locid WHERE " + where
                + " ORDER BY datetime(e.startdate)", args);
    }

    private ArrayList<HashMap<String, String>> query(String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // A null args array means there are no bound parameters.
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every value is read as a string, so lat comes back as "54.334"; a NULL column
                // stays null.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
