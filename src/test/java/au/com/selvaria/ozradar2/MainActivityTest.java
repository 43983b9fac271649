/*
 * Starts the main screen with no site server and checks its title for the starting station and
 * range, and that its options menu holds the range, location, settings and reset items.
 */
package au.com.selvaria.ozradar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void finish() throws InterruptedException {
        // Waits for each started screen's load to end and destroys it, so its late results do not
        // reach the next test.
        RadarTestSupport.finishAll();
    }

    @Test
    public void startsOnDefaultStationWithMenu() {
        MainActivity main = RadarTestSupport.startMain();
        assertEquals("\uD83D\uDCE1512 km composite, Sydney (Terrey Hills)", main.getSupportActionBar().getTitle().toString());
        // The shadow returns the menu the activity built in its options-menu callbacks.
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_range));
        assertNotNull(menu.findItem(R.id.action_location));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_reset_settings));
    }
}
