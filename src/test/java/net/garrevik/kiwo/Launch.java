package net.garrevik.kiwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here: mvn test -Dtest=Launch
 * [-Dposition=N] opens drawer row N through the drawer's own click listener.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = TestSupport.start();
        // Without -Dposition the app stays on its start screen.
        String position = System.getProperty("position");
        if (position != null) {
            // A value that is not a number throws NumberFormatException.
            TestSupport.open(activity, Integer.parseInt(position));
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Screen: " + TestSupport.shown(activity).getClass().getSimpleName());
    }
}
