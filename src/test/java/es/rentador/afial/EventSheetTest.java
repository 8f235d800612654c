/*
 * Opens the event sheet and reads every TextView child of its content layout in order, joining
 * their texts with a bar, to check the headings and bodies it builds.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSheetTest {

    /** J22: the AppString rows of the sheet's group, in order, as headings and HTML bodies. */
    @Test
    public void eventSheet() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        FichaFragment sheet = (FichaFragment) StandInServer.open(activity, "ficha");
        LinearLayout content = sheet.getView().findViewById(R.id.llFichaEvento);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof TextView)
                shown.append(((TextView) content.getChildAt(i)).getText()).append('|');
        // Line breaks are removed so the check does not depend on how the HTML bodies render
        // breaks.
        assertEquals("Fechas|Del 9 al 11 de marzo de 2027|Lugar|Recinto ferial, Madrid|", shown.toString().replace("\n", ""));
    }
}
