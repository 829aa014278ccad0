/*
 * Tests the map screens, their marker overlays and the intents behind marker taps. markers opens a
 * drawer row and returns the single itemized overlay of its MapView. tap reaches the overlay's
 * private gesture listener by reflection and calls its single-tap handler, as a tap on the map
 * would. tapAndAccept adds the toast and dialog checks and returns the activity started after the
 * positive answer. The tests count markers per row, check that a place marker opens its event list
 * on the back stack, and check the location settings alert, the tiles copy over an empty file, and
 * the geo, bus and parking intents.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /** Opens a map entry and waits for its marker overlay. */
    private static ItemizedIconOverlay markers(MainActivity activity, int position) throws Exception {
        TestSupport.open(activity, position);
        MapView mv = TestSupport.shown(activity).getView().findViewById(R.id.mapview);
        // Each map screen is expected to carry exactly one overlay, so get(0) is the marker
        // overlay.
        assertEquals(1, mv.getItemizedOverlays().size());
        return mv.getItemizedOverlays().get(0);
    }

    /** Taps marker i through the overlay's gesture listener, as the map does on a tap. */
    @SuppressWarnings("unchecked")
    private static void tap(ItemizedIconOverlay overlay, int i) throws Exception {
        // The field name must match the one in the Mapbox overlay class; if it is renamed there,
        // this lookup throws NoSuchFieldException.
        Field listener = ItemizedIconOverlay.class.getDeclaredField("mOnItemGestureListener");
        listener.setAccessible(true);
        ((ItemizedIconOverlay.OnItemGestureListener<Marker>) listener.get(overlay))
                .onItemSingleTapUp(i, overlay.getItem(i));
        TestSupport.settle();
    }

    /** Taps marker 0, answers "Ja" and returns the intent that was started. */
    private static Intent tapAndAccept(MainActivity activity, int position, String question) throws Exception {
        ItemizedIconOverlay overlay = markers(activity, position);
        tap(overlay, 0);
        // A tap first shows the marker's title as a toast.
        assertEquals(overlay.getItem(0).getTitle(), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mapsShowMarkersAndPlacesOpenTheirEvents() throws Exception {
        TestSupport.addLocalEvents();
        MainActivity activity = TestSupport.start();
        assertEquals(3, markers(activity, 18).size());
        assertEquals(2, markers(activity, 19).size());
        assertEquals(2, markers(activity, 20).size());
        assertEquals(2, markers(activity, 4).size());
        ItemizedIconOverlay places = markers(activity, 11);
        assertEquals(3, places.size());

        OfflineMapFragment map = (OfflineMapFragment) TestSupport.shown(activity);
        map.setMapCenter(new LatLng(54.33, 10.15));
        assertEquals(54.33, map.getMapCenter().getLatitude(), 0.001);

        tap(places, 0);
        EventListFragment events = (EventListFragment) TestSupport.shown(activity);
        assertEquals("location", events.getArguments().getString("type"));
        // The place marker's sub-description carries the locid that is handed to the event list as
        // param.
        assertEquals(places.getItem(0).getSubDescription(), events.getArguments().getString("param"));
        // The event list is put on the back stack, so the back press below returns to the map.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        map = (OfflineMapFragment) TestSupport.shown(activity);
        map.showSettingsAlert();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        File tiles = new File(activity.getExternalFilesDir(null), "kiel.mbtiles");
        // Truncating the tiles file to zero bytes before copyMapDB shows that an existing empty
        // file gets the asset copied over it.
        new FileOutputStream(tiles).close();
        activity.copyMapDB(activity);
        assertTrue(tiles.length() > 0);
    }

    @Test
    public void markerTapsStartTheirIntents() throws Exception {
        MainActivity activity = TestSupport.start();
        Intent geo = tapAndAccept(activity, 18,
                "Möchten Sie die App verlassen und eine Kartenanwendung öffnen?");
        // The geo URI is built from the marker's coordinates and its percent-encoded title, with
        // the comma as %2C, spaces as %20 and zoom 16.
        assertEquals("geo:54.333,10.149?q=54.333%2C10.149(WC%20Kiellinie)&z=16", geo.getDataString());
        Intent bus = tapAndAccept(activity, 20, "Möchten Sie die App verlassen und den Browser öffnen?");
        assertTrue(bus.getDataString().endsWith("&input=Kiel%20Alter%20Markt"));
        Intent parken = tapAndAccept(activity, 19, "Möchten Sie die App verlassen und den Browser öffnen?");
        assertEquals("http://kiel.de/parken", parken.getDataString());
    }
}
