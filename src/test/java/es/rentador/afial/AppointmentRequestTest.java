/*
 * Covers requesting a meeting with an exhibitor from its record. The record's agenda checkbox
 * first sends a user who is not logged in to LoginActivity. Once the static Config login fields
 * are set, it opens CitaAgendaDialog instead. That dialog checks note length, slot choice and past
 * dates before a pending Cita is stored. slotRules also calls buildTimeSlots directly to check the
 * colour each slot gets from the appointments already on that day.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import es.rentador.afial.model.Cita;
import es.rentador.afial.networking.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppointmentRequestTest {

    /**
     * Opens the exhibitor list and clicks position 1, the row the later queries know as exhibitor
     * id 1, then returns the root view so the record's widgets can be found from one place.
     */
    private static View openRecordOfFirstExhibitor(MainActivity activity) throws Exception {
        ListView list = ((ExhibitorListFragment) StandInServer.open(activity, "expositores")).getListView();
        list.performItemClick(StandInServer.row(list, 1), 1, 1);
        StandInServer.settle();
        return activity.findViewById(R.id.chkExpositorFichaAgendado).getRootView();
    }

    /**
     * Fakes a logged-in user by writing the Config statics directly; no login request is made
     * here.
     */
    private static void logIn() {
        Config.ID_PERFIL_NETWORKING = 500;
        Config.ID_CONTACTO_LOGIN = 500;
        Config.email = "laura+feria@example.com";
        Config.password = "secreta&1#";
        Config.rentadorCode = "AF2027LP";
    }

    /** J19: the login gate, then days and slots; short notes are refused; a good request is stored (credentials with reserved characters). */
    @Test
    public void requestAppointment() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        View record = openRecordOfFirstExhibitor(activity);
        CheckBox request = record.findViewById(R.id.chkExpositorFichaAgendado);
        request.performClick();
        // Nobody is logged in yet, so the click only starts LoginActivity and opens no dialog.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logIn();
        request.performClick();
        CitaAgendaDialog dialog = (CitaAgendaDialog) ShadowDialog.getLatestDialog();
        Spinner days = dialog.findViewById(R.id.spnDialogoAgendaDias);
        Spinner slots = dialog.findViewById(R.id.spnDialogoAgendaHora);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals(16, slots.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.txtDialogoAgendaNotas)).setText("corta");
        // The note "corta" has 5 characters, under the 10 the toast asks for, so the request is
        // refused and the same dialog is reused below.
        dialog.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
        assertEquals("Introduzca al menos 10 caracteres", ShadowToast.getTextOfLatestToast());

        slots.setSelection(2);
        ((EditText) dialog.findViewById(R.id.txtDialogoAgendaNotas)).setText("Queremos ver la nueva cosecha");
        dialog.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
        // Waits until the dialog has closed before reading the stored rows.
        StandInServer.await(() -> !dialog.isShowing());
        List<Cita> stored = activity.repository.queryWhere(Cita.class, " where idcuentadestino=1 and estado=0", "");
        assertEquals(1, stored.size());
        // The days spinner is left at its default first entry, so slot index 2 is expected to
        // start 11 h (39600000 ms) after FECHA_EVENTO.
        assertEquals(Config.FECHA_EVENTO.getTime() + 11 * 3600000L, stored.get(0).Inicio.getTime());
        assertTrue(request.isChecked());
    }

    /** The slots between the agenda's hours: free, pending and taken ones; a slot in the past is refused. */
    @Test
    public void slotRules() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        logIn();
        CitaAgendaDialog dialog = new CitaAgendaDialog(activity, 1);
        Date day = new GregorianCalendar(2027, 2, 9).getTime();
        Cita pending = new Cita();
        pending.Inicio = new Date(day.getTime() + 10 * 3600000L);
        Cita taken = new Cita();
        taken.Inicio = new Date(day.getTime() + 11 * 3600000L);
        taken.Estado = 1;
        // The day runs from 10:00 to 12:00 in 30-minute steps, giving four slots: 10:00, 10:30,
        // 11:00 and 11:30. The 12:00 end is not itself a slot.
        List<CitaAgendaDialog.HorarioItem> items = dialog.buildTimeSlots(day, Arrays.asList(pending, taken),
                new Date(day.getTime() + 10 * 3600000L), new Date(day.getTime() + 12 * 3600000L), 30);
        assertEquals(4, items.size());
        assertEquals("10:00", items.get(0).hora);
        // Expected colours: 10:00 holds the Cita left with its default Estado and shows pending;
        // 10:30 and 11:30 are free and use CitaAceptada; 11:00 holds the Estado 1 Cita and uses
        // CitaRechazada.
        int[] colors = {R.color.CitaPendiente, R.color.CitaAceptada, R.color.CitaRechazada, R.color.CitaAceptada};
        for (int i = 0; i < 4; i++)
            assertEquals(activity.getResources().getColor(colors[i]), items.get(i).color);

        Date start = Config.FECHA_EVENTO, end = Config.FECHA_EVENTO_FIN;
        // Moving the whole event to between three days and one day ago puts every selectable date
        // in the past.
        Config.FECHA_EVENTO = new Date(System.currentTimeMillis() - 3 * 86400000L);
        Config.FECHA_EVENTO_FIN = new Date(System.currentTimeMillis() - 86400000L);
        try {
            dialog.show();
            ((EditText) dialog.findViewById(R.id.txtDialogoAgendaNotas)).setText("Queremos ver la nueva cosecha");
            dialog.findViewById(R.id.btnDialogoAgendaAceptar).performClick();
            assertEquals("La fecha ya ha pasado", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring in finally keeps the changed static dates from reaching later tests even
            // when the assertion fails.
            Config.FECHA_EVENTO = start;
            Config.FECHA_EVENTO_FIN = end;
        }
    }
}
