/*
 * A Robolectric test feeds pushed data to MyFirebaseMessagingService and follows the result into
 * MainActivity. An appointment pushed as a map of strings is stored and notified, and tapping its
 * notification opens the agenda on the right day. A message pushed while its conversation is open
 * is stored and also notified, and the service starts an intent that names the open conversation
 * so the screen can refresh. tapLatestNotification reads the intent the last posted notification
 * would start when tapped.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import es.rentador.afial.firebase.MyFirebaseMessagingService;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.networking.Conversacion;
import es.rentador.afial.networking.ConversacionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {

    private static Intent tapLatestNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The last notification in the list is the one the latest push posted.
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    /** J7: a pushed appointment and a pushed message are stored and notified; a tap opens them (the agenda over an open Citas shows its days), an open conversation refreshes. */
    @Test
    public void pushedAppointmentAndMessage() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        // The logged-in contact id matches IdContactoDestino below.
        Config.ID_CONTACTO_LOGIN = 500;
        // The Citas screen is open when the push arrives, which is the case the agenda must
        // handle.
        StandInServer.open(activity, "citas");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("IdCita", "9");
        data.put("IdContactoOrigen", "201");
        data.put("IdContactoDestino", "500");
        data.put("IdCuentaDestino", "1");
        // The appointment starts 40 hours after Config.FECHA_EVENTO and ends 30 minutes (1,800,000
        // ms) later.
        data.put("Inicio", Long.toString(Config.FECHA_EVENTO.getTime() + 40 * 3600000L));
        data.put("Fin", Long.toString(Config.FECHA_EVENTO.getTime() + 40 * 3600000L + 1800000L));
        data.put("Asunto", "Reunión");
        data.put("Creada", Long.toString(System.currentTimeMillis()));
        data.put("Notas", "¿Nos vemos?");
        data.put("NotasComunicacion", "");
        data.put("Estado", "0");
        service.onMessageReceived(new RemoteMessage(data));
        Cita cita = activity.repository.queryWhere(Cita.class, " where idcita=9", "").get(0);
        assertEquals("¿Nos vemos?", cita.Notas);
        // The notification's intent carries the appointment id under the package-prefixed idcita
        // key.
        Intent tap = tapLatestNotification();
        assertEquals(9, tap.getIntExtra(Config.PACKAGE + ".idcita", 0));
        activity.onNewIntent(tap);
        StandInServer.settle();
        androidx.viewpager.widget.ViewPager days = activity.getSupportFragmentManager().findFragmentByTag("agenda").getView().findViewById(R.id.pagerAgendaConExpositores);
        // The agenda has three day pages and opens on page 1, the day of the appointment's start.
        assertEquals(3, days.getAdapter().getCount());
        assertEquals(1, days.getCurrentItem());

        // A conversation with contact 12 is open, so the message pushed for that contact is
        // treated as the active conversation.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, ConversacionFragment.newInstance(12), "conversacion").commit();
        StandInServer.settle();
        Map<String, String> message = new HashMap<>();
        message.put("IdConversacion", "40");
        message.put("IdContacto", "12");
        // Message dates are sent as "/Date(millis)/", unlike the plain milliseconds used for the
        // appointment fields.
        message.put("Creada", "/Date(" + System.currentTimeMillis() + ")/");
        message.put("Estado", "0");
        message.put("Mensaje", "Claro, el martes");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals("Claro, el martes", activity.repository.queryWhere(Conversacion.class, " where idconversacion=40", "").get(0).Mensaje);
        // The service starts an activity intent that names the open conversation under
        // idconversacionactiva.
        Intent active = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(12, active.getIntExtra(Config.PACKAGE + ".idconversacionactiva", 0));
        // Passing that intent to the activity reloads the open conversation, which then lists the
        // new message.
        activity.onNewIntent(active);
        ConversacionFragment open = (ConversacionFragment) activity.getSupportFragmentManager().findFragmentByTag("conversacion");
        assertEquals(1, ((android.widget.ListView) open.getView().findViewById(R.id.lvConversaciones)).getAdapter().getCount());
        // The message is still notified, and the notification opens conversation 12.
        assertTrue(tapLatestNotification().getIntExtra(Config.PACKAGE + ".idconversacion", 0) == 12);
    }
}
