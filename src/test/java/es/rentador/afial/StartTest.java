/*
 * Checks that MainActivity starts and its navigation drawer shows one row per entry in
 * Config.opcionesMenu, without starting the server first.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: MiApp and MainActivity start; the drawer lists Config.opcionesMenu. */
    @Test
    public void startShowsDrawerWithMenuOptions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup left posted on the main looper before the drawer is inspected.
        ShadowLooper.idleMainLooper();
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment's root view is the ListView itself, hence the cast.
        ListView list = (ListView) drawer.getView();
        assertTrue(Config.opcionesMenu.size() > 10);
        assertEquals(Config.opcionesMenu.size(), list.getAdapter().getCount());
        assertNotNull(activity.getSupportActionBar());
    }
}
