package net.garrevik.kiwo;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here: mvn test -Dtest=Launch
 * [-Dposition=N] opens drawer entry N through the drawer's own click listener.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String position = System.getProperty("position");
        if (position != null) {
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            int pos = Integer.parseInt(position);
            drawer.performItemClick(null, pos, pos);
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.getSupportFragmentManager().executePendingTransactions();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getClass().getSimpleName());
    }
}
