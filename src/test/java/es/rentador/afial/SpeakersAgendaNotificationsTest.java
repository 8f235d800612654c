/*
 * Exercises three screens opened from the drawer after a full sync: the speaker list with search
 * and the speaker record, the personal agenda built from bookmarks and appointments, and the
 * notification list. Each test starts with StandInServer.startSynced, which also keeps the
 * activity controller that recreate uses later, so recreate only works after startSynced in the
 * same test. Rows are fetched through StandInServer.row, which lays the list out so its child
 * views exist before they are read or clicked.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import es.rentador.afial.model.ContactoExtendido;
import es.rentador.afial.model.MiAgendaExtendida;
import es.rentador.afial.model.NotificacionExtendida;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakersAgendaNotificationsTest {


    /** J30: the speakers, search with highlighting, and a speaker's record with that speaker's conferences, also as the system recreates it. */
    @Test
    public void speakers() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        PonentesFragment speakers = (PonentesFragment) StandInServer.open(activity, "ponentes");
        ListView list = speakers.getView().findViewById(R.id.lvPonentes);
        assertEquals(2, list.getAdapter().getCount());
        SearchView search = (SearchView) StandInServer.menuItem(activity, R.id.ponentes_action_search).getActionView();
        search.setQuery("lucía", false);
        assertEquals(1, list.getAdapter().getCount());
        Spanned name = (Spanned) ((TextView) StandInServer.row(list, 0).findViewById(R.id.lblPonenteNombre)).getText();
        // The highlight of the matched text is checked as exactly one StyleSpan over the whole
        // name.
        assertEquals(1, name.getSpans(0, name.length(), android.text.style.StyleSpan.class).length);

        list.performItemClick(StandInServer.row(list, 0), 0, 0);
        StandInServer.settle();
        PonenteFragment speaker = (PonenteFragment) activity.getSupportFragmentManager().findFragmentByTag("fichaponente");
        assertEquals("Lucía Gómez", ((TextView) speaker.getView().findViewById(R.id.lblFichaPonenteNombre)).getText().toString());
        assertNotNull(((android.widget.ImageView) speaker.getView().findViewById(R.id.imgFichaPonenteFoto)).getDrawable());
        // The speaker's conferences live in a child fragment inside the record's container, so
        // that list is reached through the child fragment manager.
        ListView talks = speaker.getChildFragmentManager().findFragmentById(R.id.fichaPonenteConferenciasContainer).getView().findViewById(R.id.lvConferencias);
        assertEquals(1, talks.getAdapter().getCount());

        // The fragment is looked up again by tag on the new activity, which checks that the system
        // restored it rather than the test reopening it.
        PonenteFragment restored = (PonenteFragment) StandInServer.recreate().getSupportFragmentManager().findFragmentByTag("fichaponente");
        assertEquals("Lucía Gómez", ((TextView) restored.getView().findViewById(R.id.lblFichaPonenteNombre)).getText().toString());
    }

    /** J31: bookmarks and appointments in time order; a tap opens the exhibitor or the conference. */
    @Test
    public void personalAgenda() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        long day = Config.FECHA_EVENTO.getTime();
        // These rows are written after the sync, with times in milliseconds from the event date:
        // this exhibitor bookmark (idevent 0) at five hours, the event 3 bookmark at one day, and
        // the appointment below at one hour.
        activity.repository.getDb().execSQL("insert into miagenda (idexpositor, idevent, fechahora) values (1, 0, " + (day + 5 * 3600000) + ")");
        activity.repository.getDb().execSQL("insert into miagenda (idexpositor, idevent, fechahora) values (0, 3, " + (day + 86400000) + ")");
        activity.repository.getDb().execSQL("insert into cita (idcita, idcuentadestino, inicio, estado) values (7, 2, " + (day + 3600000) + ", 1)");
        AgendaFragment2 agenda = (AgendaFragment2) StandInServer.open(activity, "miagenda");
        ListView list = agenda.getView().findViewById(R.id.lvMiAgenda);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MiAgendaExtendida item = (MiAgendaExtendida) list.getAdapter().getItem(i);
            // A row with a positive IdEvent is an event and is named by the event; any other row
            // is named by its exhibitor.
            order.append(item.IdEvent > 0 ? item.NombreEvento : item.NombreExpositor).append('|');
        }
        // Traced by time: the appointment at one hour comes first, then exhibitor 1 at five hours,
        // then event 3 at one day.
        assertEquals("Bodegas Rioja Alta|Aceites del Sur|Taller de cata|", order.toString());
        list.performItemClick(StandInServer.row(list, 1), 1, 1);
        StandInServer.settle();
        assertEquals("Aceites del Sur", ((ExpositorFragment) activity.getSupportFragmentManager().findFragmentByTag("expositor")).expositor.NombreComercial);
        list.performItemClick(StandInServer.row(list, 2), 2, 2);
        StandInServer.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("conferencia"));
    }

    /** J32: launched notifications, newest first, with the sender's name or the app's; a tap opens the sender. */
    @Test
    public void notifications() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        NotificacionesFragment notifications = (NotificacionesFragment) StandInServer.open(activity, "notificaciones");
        ListView list = notifications.getView().findViewById(R.id.lvNotificaciones);
        assertEquals(2, list.getAdapter().getCount());
        // Only row 1 names an exhibitor, and that is the row tapped below, so the tap can lead to
        // that exhibitor's screen.
        assertEquals("AFIAL", ((TextView) StandInServer.row(list, 0).findViewById(R.id.lblrowNotiNombreExpo)).getText().toString());
        assertEquals("Aceites del Sur", ((TextView) StandInServer.row(list, 1).findViewById(R.id.lblrowNotiNombreExpo)).getText().toString());
        assertEquals("Visítenos en el stand A-10", ((NotificacionExtendida) list.getAdapter().getItem(1)).Texto);
        list.performItemClick(StandInServer.row(list, 1), 1, 1);
        StandInServer.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExpositorFragment);
    }
}
