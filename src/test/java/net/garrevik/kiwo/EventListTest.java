/*
 * Tests the event lists opened from the drawer and the queries behind them. shownTitles opens a
 * drawer row and reads the title of each row from the adapter of the EventListFragment it shows.
 * column pulls one key from raw query rows. Both tests first add local events with
 * TestSupport.addLocalEvents, so the expected lists depend on that data and on the current time.
 */
package net.garrevik.kiwo;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    /**
     * Joined with List.toString, so results compare as strings such as "[Konzert, Regatta]".
     */
    private static String column(List<HashMap<String, String>> rows, String key) {
        List<String> values = new ArrayList<String>();
        for (HashMap<String, String> row : rows) {
            values.add(row.get(key));
        }
        return values.toString();
    }

    private static String shownTitles(MainActivity activity, int position) throws Exception {
        TestSupport.open(activity, position);
        ListAdapter adapter = ((EventListFragment) TestSupport.shown(activity)).getListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((HashMap<?, ?>) adapter.getItem(i)).get("title").toString());
        }
        return titles.toString();
    }

    @Test
    public void drawerListsShowEventsAndTapAddsFavourite() throws Exception {
        TestSupport.addLocalEvents();
        MainActivity activity = TestSupport.start();
        assertEquals("[Theater, Konzert, Abendkonzert, Regatta, Vortrag]", shownTitles(activity, 3));
        // Row 5 starts empty and shows the tapped event after the tap below, so the favourite list
        // is queried again each time the row is opened.
        assertEquals("[]", shownTitles(activity, 5));
        assertEquals("[Konzert, Abendkonzert]", shownTitles(activity, 6));
        assertEquals("[Theater]", shownTitles(activity, 7));
        assertEquals("[Regatta]", shownTitles(activity, 8));
        assertEquals("[Kinderfest]", shownTitles(activity, 9));
        assertEquals("[Vortrag]", shownTitles(activity, 10));

        EventListFragment list = (EventListFragment) TestSupport.shown(activity);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Bootshafen", ((TextView) row.findViewById(R.id.location)).getText().toString());
        // The time column uses the format '%d.%m. %H:%M', which always gives twelve characters;
        // for example, 20.06. 09:00.
        assertEquals(12, ((TextView) row.findViewById(R.id.date)).getText().length());
        list.getListView().performItemClick(row, 0, 0);
        assertEquals("Zu den Favoriten hinzugefügt.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Vortrag]", shownTitles(activity, 5));
    }

    @Test
    public void filtersOfListsAndPlaces() throws Exception {
        TestSupport.addLocalEvents();
        EventDatabase db = new EventDatabase(RuntimeEnvironment.getApplication());
        assertEquals("[Konzert, Regatta]", column(db.getEvents("location", "1"), "title"));
        assertEquals("[]", column(db.getEvents("location", "9"), "title"));
        assertEquals("[Kiellinie, Rathausplatz, Bootshafen]", column(db.getLocations(""), "name"));
        // The filter text is appended unchanged after the sub-select's WHERE clause and must close
        // its parenthesis itself, as it does here.
        assertEquals("[Kiellinie, Rathausplatz]", column(db.getLocations(
                " AND datetime(startdate)<datetime('now','localtime','+120 minutes')) "), "name"));
        HashMap<String, String> place = db.getLocations("").get(0);
        // lat and long come back as strings from Cursor.getString, for example 54.334 and 10.15.
        assertEquals("1 54.334 10.15", place.get("locid") + " " + place.get("lat") + " " + place.get("long"));
    }
}
