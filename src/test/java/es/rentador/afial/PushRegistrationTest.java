/*
 * Checks push registration from start to end. With sector notifications switched on and two
 * favourite sectors stored, starting MainActivity must produce a device token in the "GCM"
 * preferences. The server's held record must then carry that token, with the sectors joined by
 * commas.
 */
package es.rentador.afial;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.rentador.afial.model.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** J6: the device's token reaches PushRegistraid with the favourite sectors, and the server holds it. */
    @Test
    public void tokenIsRegisteredWithFavouriteSectors() throws Exception {
        StandInServer.start();
        Config.notificacionPorSector = true;
        new AppDatabase(RuntimeEnvironment.getApplication()).getDb().execSQL("insert into sectorfavorito (idsector) values (1), (3)");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // StandInServer.await stops polling after its tries without failing, so a token that never
        // appears shows up only in the assertions below.
        StandInServer.await(() -> !token(activity).equals(""));
        String token = token(activity);
        StandInServer.await(() -> {
            try {
                // held() throws on an I/O error; returning false keeps the wait polling instead of
                // ending it.
                return StandInServer.held().contains(token);
            } catch (Exception e) {
                return false;
            }
        });
        // The exact text is matched, so key order, spacing and the sector order 1,3 from the
        // inserted rows must all agree.
        assertTrue(StandInServer.held().contains("{\"deviceid\": \"" + token + "\", \"sectores\": \"1,3\", \"tipo\": \"Android\"}"));
    }

    private static String token(MainActivity activity) {
        return activity.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("registration_id", "");
    }
}
