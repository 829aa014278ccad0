/*
 * Runs the main activity under Robolectric through one user path: launch, drawer navigation and
 * leaving by the back button. It checks the start title and drawer size, and that the four asset
 * files are copied byte for byte into the external files folder. It then checks that one drawer
 * row changes the title, that another brings the start page back, and that back asks for
 * confirmation before the activity finishes.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startDrawerAndBack() throws Exception {
        MainActivity activity = TestSupport.start();
        assertEquals("Kieler Woche 2015", activity.getSupportActionBar().getTitle());
        assertEquals(24, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());
        StartFragment start = (StartFragment) TestSupport.shown(activity);
        String[][] copies = {{"kiel.mbtiles.png", "kiel.mbtiles"}, {"wc.geojson", "wc.geojson"},
                {"bus.geojson", "bus.geojson"}, {"parken.geojson", "parken.geojson"}};
        for (String[] copy : copies) {
            assertArrayEquals(activity.getAssets().open(copy[0]).readAllBytes(), Files.readAllBytes(
                    new File(activity.getExternalFilesDir(null), copy[1]).toPath()));
        }

        TestSupport.open(activity, 12);
        // Row 12 leaves the same StartFragment instance and title in place, so assertSame shows
        // that no new fragment was created.
        assertSame(start, TestSupport.shown(activity));
        assertEquals("Kieler Woche 2015", activity.getSupportActionBar().getTitle());

        TestSupport.open(activity, 20);
        assertEquals("Haltestellen", activity.getSupportActionBar().getTitle());
        TestSupport.open(activity, 1);
        assertTrue(TestSupport.shown(activity) instanceof StartFragment);
        assertEquals("Kieler Woche 2015", activity.getSupportActionBar().getTitle());

        // Checked first, so that the dialog found after onBackPressed is known to come from the
        // back press.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Möchten Sie die Anwendung beenden?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(activity.isFinishing());
    }
}
