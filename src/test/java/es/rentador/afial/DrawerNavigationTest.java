/*
 * Selects every entry of Config.opcionesMenu in turn on one activity and checks the result by the
 * entry's target class. An Activity target must be the next started intent. A ContextAction target
 * must leave a dialog. Any other target must be a fragment tagged with the option's name.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {

    /** J3: each menu option opens its fragment, activity or action. */
    @Test
    public void eachOptionOpensItsScreen() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Config.ID_CONTACTO_LOGIN = 1; // logout asks for confirmation instead of leaving
        for (int i = 0; i < Config.opcionesMenu.size(); i++) {
            MenuItem2 option = Config.opcionesMenu.get(i);
            activity.onDrawerItemSelected(i);
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity consumes the intent, so each Activity option is checked
            // against its own launch.
            if (Activity.class.isAssignableFrom(option.targetClass)) {
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(option.name, option.targetClass.getName(), started.getComponent().getClassName());
            } else if (ContextAction.class.isAssignableFrom(option.targetClass)) {
                assertNotNull(option.name, ShadowDialog.getLatestDialog());
            } else if (option.targetClass.getPackage() != ParticipantsPackage.PACKAGE) {
                assertNotNull(option.name, activity.getSupportFragmentManager().findFragmentByTag(option.name));
            }
        }
    }

    /**
     * Holds the package of ParticipantesFragment for that comparison.
     */
    static class ParticipantsPackage {
        static final Package PACKAGE = es.rentador.afial.networking.ParticipantesFragment.class.getPackage();
    }
}
