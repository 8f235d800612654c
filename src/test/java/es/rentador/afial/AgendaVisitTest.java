/*
 * Drives an exhibitor record through a Robolectric activity with the exhibitor agenda flag off.
 * Ticking the record's agenda checkbox opens a day-and-time dialog, and accepting it becomes a
 * miagenda row. Ticking the box again offers deletion. After each step the checkbox state is
 * checked against the stored rows.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgendaVisitTest {

    /** J20: in the personal-agenda mode a visit to an exhibitor is added to MiAgenda, then deleted. */
    @Test
    public void addAndDeleteVisit() throws Exception {
        // Set before startSynced builds the activity, so the record opens in the mode this test
        // expects.
        Config.AGENDA_EXPOSITORES = false;
        MainActivity activity = StandInServer.startSynced();
        ListView list = ((ExhibitorListFragment) StandInServer.open(activity, "expositores")).getListView();
        list.performItemClick(StandInServer.row(list, 1), 1, 1);
        StandInServer.settle();
        CheckBox visit = activity.findViewById(R.id.chkExpositorFichaAgendado);
        assertEquals("Añadir a mi agenda", visit.getText().toString());

        visit.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spnDialogoDias)).setSelection(1);
        TimePicker time = dialog.findViewById(R.id.tpDialogoHora);
        time.setCurrentHour(12);
        time.setCurrentMinute(30);
        dialog.findViewById(R.id.btnDialogoAceptar).performClick();
        // Spinner index 1 is the second day, so the expected time is FECHA_EVENTO plus 86400000 ms
        // for one day, plus 43200000 ms for 12 h, plus 1800000 ms for 30 min.
        assertEquals("[" + (Config.FECHA_EVENTO.getTime() + 86400000L + 12 * 3600000L + 30 * 60000L) + "]",
                activity.repository.queryColumn(Long.class, "select fechahora from miagenda where idexpositor=1").toString());
        assertTrue(visit.isChecked());

        visit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoEliminar).performClick();
        assertEquals(0, activity.repository.queryColumn(Long.class, "select fechahora from miagenda").size());
        assertFalse(visit.isChecked());
    }
}
