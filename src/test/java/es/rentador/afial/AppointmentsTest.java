/*
 * Walks the logged-in appointments screen end to end. AgendaFragment pages the user's Cita rows by
 * day in AgendaExpositoresFragment pages. Each row's buttons and the page's menu reject, export,
 * check in or open a chat for one appointment. Each step is checked both in the local tables and
 * in StandInServer.held(), where the outgoing JSON can be searched, usually after waiting for a
 * dialog to close.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.Cita;
import es.rentador.afial.networking.CitaCheckDialog;
import es.rentador.afial.networking.ConversacionFragment;
import es.rentador.afial.networking.MatchMakingSyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    /**
     * Moves the pager to the given day and returns the child fragment whose menu is visible, taken
     * as the current page; returns null if none is.
     */
    private static AgendaExpositoresFragment page(AgendaFragment agenda, int day) throws Exception {
        ((ViewPager) agenda.getView().findViewById(R.id.pagerAgendaConExpositores)).setCurrentItem(day);
        StandInServer.settle();
        for (Fragment page : agenda.getChildFragmentManager().getFragments())
            if (page.isMenuVisible())
                return (AgendaExpositoresFragment) page;
        return null;
    }

    private static View row(AgendaExpositoresFragment page, int position) {
        ListView list = page.getView().findViewById(R.id.lvAgendaExpositores);
        return StandInServer.row(list, position);
    }


    /**
     * Only works while the view's background is a ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** J33 to J36: appointments by day, reject one, add one to the calendar, check in by code and QR, chat (credentials with reserved characters). */
    @Test
    public void appointments() throws Exception {
        MainActivity before = StandInServer.startSynced();
        StandInServer.open(before, "citas");
        // Without a login, the citas option only starts LoginActivity.
        assertEquals("es.rentador.afial.networking.LoginActivity", shadowOf(before).getNextStartedActivity().getComponent().getClassName());
        StandInServer.logIn("laura+feria@example.com", "secreta&1#");
        // A second activity is built after logging in, and the test waits for its sponsors to load
        // before opening any screen on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.await(() -> activity.sponsorsLoaded);

        AgendaFragment agenda = (AgendaFragment) StandInServer.open(activity, "citas");
        Dialog help = ShadowDialog.getLatestDialog();
        ((CheckBox) help.findViewById(R.id.chkExplicaCitasNoMostrar)).setChecked(true);
        help.findViewById(R.id.btnDialogoExplicaAgendaAceptar).performClick();
        // Ticking the box before accepting persists the choice in the package's shared
        // preferences.
        assertTrue(activity.getSharedPreferences(Config.PACKAGE, 0).getBoolean("no_mostrar_mensaje_citas", false));
        assertEquals(3, ((ViewPager) agenda.getView().findViewById(R.id.pagerAgendaConExpositores)).getAdapter().getCount());

        AgendaExpositoresFragment first = page(agenda, 0);
        View pending = row(first, 0);
        assertEquals("Pendiente", ((TextView) pending.findViewById(R.id.lblAgendaExpositoresEstado)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.CitaPendiente), colour(pending.findViewById(R.id.lblAgendaExpositoresHorario)));
        pending.findViewById(R.id.btnCitaAceptarRechazar).performClick();
        AppointmentChangeDialog change = (AppointmentChangeDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.txtDialogoCambiaCitaNotas)).setText("No puedo a esa hora");
        change.findViewById(R.id.btnDialogoCambiaCitaAgendaRechazar).performClick();
        StandInServer.await(() -> !change.isShowing());
        // Estado 2 is the state whose row then shows the CitaRechazada colour.
        assertEquals(2, activity.repository.queryWhere(Cita.class, " where idcita=1", "").get(0).Estado);
        assertTrue(StandInServer.held().contains("\"IdCita\": 1, \"IdContactoOrigen\": 201, \"IdContactoDestino\": 500, \"IdCuentaDestino\": 1, \"Inicio\": \"/Date(1804590000000)/\", \"Fin\": \"/Date(1804591800000)/\", \"Asunto\": \"Reunión\", \"Estado\": 2".replace("ó", "\\u00f3")));
        assertEquals(activity.getResources().getColor(R.color.CitaRechazada), colour(row(first, 0).findViewById(R.id.lblAgendaExpositoresHorario)));

        AgendaExpositoresFragment second = page(agenda, 1);
        View accepted = row(second, 0);
        accepted.findViewById(R.id.btnCitaAddGoogleCalendar).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());

        ((ListView) second.getView().findViewById(R.id.lvAgendaExpositores)).performItemClick(accepted, 0, 0);
        second.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.check_citas_introduce_codigo));
        assertEquals("Opción disponible solo durante el evento", ShadowToast.getTextOfLatestToast());
        // With SIMULA_FECHAS on, the same option that was refused outside the event's dates now
        // opens the code dialog.
        Config.SIMULA_FECHAS = true;
        second.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.check_citas_introduce_codigo));
        CitaCheckDialog typed = (CitaCheckDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.txtDialogoCheckCitaCodigo)).setText("C2");
        ((EditText) typed.findViewById(R.id.txtDialogoCheckCitaNotas)).setText("Reunión hecha");
        typed.findViewById(R.id.btnDialogoCheckCitaAceptar).performClick();
        StandInServer.await(() -> !typed.isShowing());
        // The typed code C2 is stored as a check against appointment 2.
        assertEquals("[2]", activity.repository.queryColumn(Integer.class, "select idcita from matchmakingcheck").toString());
        assertTrue(StandInServer.held().contains("Reuni\\u00f3n hecha"));

        // A scan result arrives through onActivityResult with the code in the "codigo" extra and
        // opens the same check dialog. It is accepted as is and sends Codigo C2.
        second.onActivityResult(Config.SCAN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("codigo", "C2"));
        CitaCheckDialog scanned = (CitaCheckDialog) ShadowDialog.getLatestDialog();
        scanned.findViewById(R.id.btnDialogoCheckCitaAceptar).performClick();
        StandInServer.await(() -> !scanned.isShowing());
        assertTrue(StandInServer.held().contains("\"Codigo\": \"C2\""));

        activity.repository.getDb().execSQL("delete from matchmakingcheck");
        // A check saved with idcita 0 but code C2 lets the sync task be seen resolving the
        // appointment from the code; the wait ends when the row reads 2.
        activity.repository.getDb().execSQL("insert into matchmakingcheck (fecha, idcita, codigo, codigomanual, notas) values (1800000000000, 0, 'C2', '', '')");
        new MatchMakingSyncTask(activity, activity.repository).execute();
        StandInServer.await(() -> activity.repository.queryColumn(Integer.class, "select idcita from matchmakingcheck").get(0) == 2);
        assertEquals("[2]", activity.repository.queryColumn(Integer.class, "select idcita from matchmakingcheck").toString());

        second.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.chek_citas_conversacion));
        StandInServer.settle();
        assertEquals(202, ((ConversacionFragment) activity.getSupportFragmentManager().findFragmentByTag("conversacion")).contactId);
    }
}
