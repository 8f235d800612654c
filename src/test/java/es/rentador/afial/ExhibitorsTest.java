/*
 * Exercises the exhibitor list and record screens. ExhibitorListFragment shows exhibitors, news or
 * activities depending on the option tag it is opened with. A row click opens ExpositorFragment,
 * whose tabs share the favourite and visited state with the list rows. The tests read what the
 * adapters hold, the local tables and the intents the record starts. Two tests first clear the
 * favourite and visited tables so each tick starts unchecked.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.ActividadExpositor;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.model.NoticiaExpositor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    /**
     * Reads the display text by item type: NombreComercial for exhibitors and Titulo for news.
     * Anything else must be an ActividadExpositor, read by Titulo, or the cast throws.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof ExpositorExtendido ? ((ExpositorExtendido) item).NombreComercial
                    : item instanceof NoticiaExpositor ? ((NoticiaExpositor) item).Titulo : ((ActividadExpositor) item).Titulo);
        }
        return names;
    }


    /** The record's tabs now made, each with what it shows: the name, or the number of rows. */
    private static String tabs(ExpositorFragment record) {
        // A TreeSet sorts the entries and drops duplicates, so the result does not depend on the
        // order the child manager keeps.
        java.util.Set<String> shown = new java.util.TreeSet<>();
        for (Fragment tab : record.getChildFragmentManager().getFragments())
            shown.add(tab instanceof ListFragment ? tab.getClass().getSimpleName() + "=" + ((ListFragment) tab).getListAdapter().getCount()
                    : ((TextView) tab.getView().findViewById(R.id.lblExpositorNombre)).getText().toString());
        return shown.toString();
    }

    /**
     * Starts a synced activity, then empties expositorfavorito and expositorvisitado so every
     * checkbox starts unticked.
     */
    private static MainActivity startUnmarked() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        activity.repository.getDb().execSQL("delete from expositorfavorito");
        activity.repository.getDb().execSQL("delete from expositorvisitado");
        return activity;
    }

    /** J14: featured first, logo or initial, A–Z index, highlighted search, favourites and visited only. */
    @Test
    public void exhibitorList() throws Exception {
        MainActivity activity = startUnmarked();
        ExhibitorListFragment list = (ExhibitorListFragment) StandInServer.open(activity, "expositores");
        ListView view = list.getListView();
        // The featured exhibitor comes first, then the others in alphabetical order.
        assertEquals("[Bodegas Rioja Alta, Aceites del Sur, Cárnicas Montes, Maquinaria Industrial Vega, Zeta Envases]", names(view).toString());
        assertEquals(View.VISIBLE, StandInServer.row(view, 1).findViewById(R.id.imgExpositorLogo).getVisibility());
        TextView initial = StandInServer.row(view, 3).findViewById(R.id.lblLetraExpositor);
        assertEquals("M", initial.getText().toString());
        assertEquals(View.VISIBLE, initial.getVisibility());
        // The index has one section per starting letter present: A, B, C, M and Z.
        assertEquals("[A, B, C, M, Z]", java.util.Arrays.toString(((SectionIndexer) view.getAdapter()).getSections()));

        ((CheckBox) StandInServer.row(view, 1).findViewById(R.id.chkExpositorFavorito)).performClick();
        ((CheckBox) StandInServer.row(view, 4).findViewById(R.id.chkExpositorVisitado)).performClick();
        // Each filter option is selected twice: once to apply it and once to clear it before the
        // next filter is tried.
        list.onOptionsItemSelected(list.favoritesItem);
        assertEquals("[Aceites del Sur]", names(view).toString());
        list.onOptionsItemSelected(list.favoritesItem);
        list.onOptionsItemSelected(list.visitedItem);
        assertEquals("[Zeta Envases]", names(view).toString());
        list.onOptionsItemSelected(list.visitedItem);

        // The lower-case "montes" finds "Cárnicas Montes", whose text is unchanged and carries one
        // StyleSpan for the match.
        list.search("montes");
        assertEquals("[Cárnicas Montes]", names(view).toString());
        Spanned name = (Spanned) ((TextView) StandInServer.row(view, 0).findViewById(R.id.lblExpositorRowNombre)).getText();
        assertEquals("Cárnicas Montes", name.toString());
        assertEquals(1, name.getSpans(0, name.length(), android.text.style.StyleSpan.class).length);
    }

    /** J15 and J16: news and activities of the exhibitors, and the official ones. */
    @Test
    public void newsAndActivities() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        // Each tag opens the list with different content. They are exhibitor news, official news,
        // exhibitor activities, and the official agenda, which also includes the exhibitor
        // activity.
        assertEquals("[Premio a la calidad, Nueva cosecha]",
                names(((ExhibitorListFragment) StandInServer.open(activity, "noticias")).getListView()).toString());
        assertEquals("[Abren las inscripciones]",
                names(((ExhibitorListFragment) StandInServer.open(activity, "noticias_oficiales")).getListView()).toString());
        assertEquals("[Cata de vinos]",
                names(((ExhibitorListFragment) StandInServer.open(activity, "actividades")).getListView()).toString());
        assertEquals("[Cata de vinos, Inauguración oficial]",
                names(((ExhibitorListFragment) StandInServer.open(activity, "agenda_oficial")).getListView()).toString());
    }

    /** J17 and J18: the record's tabs, links and share; favourite and visited mirrored on the list row; the tabs as the system recreates them. */
    @Test
    public void exhibitorRecord() throws Exception {
        MainActivity activity = startUnmarked();
        ExhibitorListFragment list = (ExhibitorListFragment) StandInServer.open(activity, "expositores");
        ListView view = list.getListView();
        View aceites = StandInServer.row(view, 1);
        // Position 1 is Aceites del Sur, the exhibitor the favourite table check below expects as
        // id 1.
        view.performItemClick(aceites, 1, 1);
        StandInServer.settle();
        ExpositorFragment record = (ExpositorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = record.getView().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        View details = activity.findViewById(R.id.lblExpositorNombre).getRootView();
        assertEquals("Aceites del Sur", ((TextView) details.findViewById(R.id.lblExpositorNombre)).getText().toString());

        details.findViewById(R.id.lblExpositorWeb).performClick();
        assertEquals("http://www.example.com/1", shadowOf(activity).getNextStartedActivity().getData().toString());
        details.findViewById(R.id.lblExpositorTelefono).performClick();
        assertEquals("tel:910000001", shadowOf(activity).getNextStartedActivity().getData().toString());
        details.findViewById(R.id.ivFichaExpositorTwitter).performClick();
        assertEquals("https://twitter.com/expo1", shadowOf(activity).getNextStartedActivity().getData().toString());
        // The share text starts with the name, a newline and the stand code.
        Intent share = record.buildShareIntent();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Aceites del Sur\nStandA-10"));

        ((CheckBox) details.findViewById(R.id.chkExpositorFichaFavorito)).performClick();
        ((CheckBox) details.findViewById(R.id.chkExpositorFichaVisitado)).performClick();
        // The list row view kept from before the click reflects the ticks made on the record.
        assertTrue(((CheckBox) aceites.findViewById(R.id.chkExpositorFavorito)).isChecked());
        assertTrue(((CheckBox) aceites.findViewById(R.id.chkExpositorVisitado)).isChecked());
        // A new AppDatabase instance reads the favourite back, showing it was written to storage
        // and not only to the views.
        AppDatabase database = new AppDatabase(RuntimeEnvironment.getApplication());
        assertEquals("[1]", database.queryColumn(Integer.class, "select idexpositor from expositorfavorito").toString());
        ((CheckBox) details.findViewById(R.id.chkExpositorFichaVisitado)).performClick();
        assertFalse(((CheckBox) aceites.findViewById(R.id.chkExpositorVisitado)).isChecked());

        // After moving to the last tab, the expected string lists all four tabs with their row
        // counts.
        pager.setCurrentItem(3);
        StandInServer.settle();
        String shown = "[Aceites del Sur, ActividadesFragment=0, ExpositorNoticiasFragment=1, ProductListFragment=1]";
        assertEquals(shown, tabs(record));
        // The recreated activity is expected to restore the same four tabs under the expositor
        // tag, with the same counts.
        assertEquals(shown, tabs((ExpositorFragment) StandInServer.recreate().getSupportFragmentManager().findFragmentByTag("expositor")));
    }
}
