/*
 * Tests the conference programme. ConferenciasActivity, used as a fragment, pages Evento lists by
 * day, by type or in progress, and a row click opens ConferenceDetailFragment under the tag
 * fichaconferencia. The detail drives bookmarks in miagenda, the room on the plan, rating,
 * comments and the vote page. Each check reads the widget, the local tables or the outgoing data
 * in StandInServer.held(). rateCommentAndVote seeds events whose time windows are relative to one
 * captured clock reading.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.Evento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConferencesTest {

    /**
     * Reads each adapter item as an Evento, so a list holding anything else makes the cast throw;
     * names keep the adapter's order.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Evento) list.getAdapter().getItem(i)).Nombre);
        return names;
    }

    /**
     * Returns the conference list of the child page whose menu is visible and whose view already
     * exists, or null when no page qualifies.
     */
    private static ListView currentPage(ConferenciasActivity programme) {
        ViewPager pager = programme.getView().findViewById(R.id.pagerConferencias);
        for (Fragment page : programme.getChildFragmentManager().getFragments())
            if (page.isMenuVisible() && page.getView() != null)
                return page.getView().findViewById(R.id.lvConferencias);
        return null;
    }


    /**
     * Opens the programme, clicks the given row on its current page and returns the detail found
     * under fichaconferencia, which is null if the click opened nothing.
     */
    private static ConferenceDetailFragment openDetail(MainActivity activity, int row) throws Exception {
        ConferenciasActivity programme = (ConferenciasActivity) StandInServer.open(activity, "Programa");
        ListView list = currentPage(programme);
        list.performItemClick(StandInServer.row(list, row), row, row);
        StandInServer.settle();
        return (ConferenceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("fichaconferencia");
    }

    /** J24: day tabs, type tabs, the in-progress tab, and the search with highlighting. */
    @Test
    public void programme() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        ConferenciasActivity programme = (ConferenciasActivity) StandInServer.open(activity, "Programa");
        ViewPager pager = programme.getView().findViewById(R.id.pagerConferencias);
        assertEquals(3, pager.getAdapter().getCount());
        // The first day's page starts with these two conferences, in this order.
        assertEquals("[Inauguración, El futuro del envase]", shown(currentPage(programme)).toString());

        SearchView search = (SearchView) StandInServer.menuItem(activity, R.id.conferencias_action_search).getActionView();
        // Passing false only sets the query text without submitting it; the list is expected to
        // filter as the text changes.
        search.setQuery("futuro", false);
        ListView list = currentPage(programme);
        assertEquals("[El futuro del envase]", shown(list).toString());
        Spanned name = (Spanned) ((TextView) StandInServer.row(list, 0).findViewById(R.id.lblConferenciaNombre)).getText();
        // One StyleSpan means the matched word is highlighted once in the row's name.
        assertEquals(1, name.getSpans(0, name.length(), android.text.style.StyleSpan.class).length);

        programme.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.conferencias_vp_tipo));
        StandInServer.settle();
        // In type mode the pages become conference types, still three of them, and the menu item's
        // title changes to Por tipo.
        assertEquals("CONFERENCIA", pager.getAdapter().getPageTitle(0));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Por tipo", StandInServer.menuItem(activity, R.id.conferencias_vp_tipo).getTitle().toString());
        programme.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.conferencias_vp_tipo));
        StandInServer.settle();
        // The second toggle returns to day pages; the title is upper-cased so the check ignores
        // the case the date format uses.
        assertEquals("09 MAR", pager.getAdapter().getPageTitle(0).toString().toUpperCase());

        programme.getView().findViewById(R.id.pager_conferencias_en_curso).performClick();
        StandInServer.settle();
        // The in-progress view shows a single page, which is empty for this data.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, currentPage(programme).getAdapter().getCount());
    }

    /** J25 and J26: details, join link, speakers, room on the plan, one-time explanation; bookmark, change, delete; the detail and its day as the system recreates them. */
    @Test
    public void conferenceDetailAndBookmark() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        ConferenceDetailFragment detail = openDetail(activity, 1);
        // The explanation dialog appears when a detail opens; ticking its box before accepting
        // stores the choice, which the identity check further down relies on.
        Dialog explanation = ShadowDialog.getLatestDialog();
        ((CheckBox) explanation.findViewById(R.id.chkExplicaConferenciasNoMostrar)).setChecked(true);
        explanation.findViewById(R.id.btnDialogoExplicaConferenciasAceptar).performClick();
        View view = detail.getView();
        assertEquals("El futuro del envase", ((TextView) view.findViewById(R.id.lblFichaConferenciaNombre)).getText().toString());
        view.findViewById(R.id.btnFichaConferenciaUnirse).performClick();
        // The join button opens the conference's online link.
        assertEquals("http://portal.example/online/2", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.llFichaConferenciaPonentes).getVisibility());
        assertNotNull(detail.getChildFragmentManager().findFragmentById(R.id.fichaConferenciaPonentesContainer));

        CheckBox bookmark = view.findViewById(R.id.chkFichaConferenciaAgendado);
        bookmark.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnDialogoAceptar).performClick();
        // Accepting the dialog without changing anything stores one miagenda row for event 2.
        assertEquals(1, activity.repository.queryColumn(Long.class, "select fechahora from miagenda where idevent=2").size());
        assertTrue(bookmark.isChecked());
        bookmark.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoEliminar).performClick();
        assertEquals(0, activity.repository.queryColumn(Long.class, "select fechahora from miagenda where idevent=2").size());

        detail.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.FichaConferenciaPlano));
        StandInServer.settle();
        PlanoFragment room = (PlanoFragment) activity.getSupportFragmentManager().findFragmentByTag("planoconferencia");
        // The plan fragment opens with the conference's room, Sala 2, selected.
        assertEquals("Sala 2", room.plano.selectedCode);

        // Two back presses close the plan and the detail before the next row is opened.
        activity.onBackPressed();
        activity.onBackPressed();
        StandInServer.settle();
        Dialog before = ShadowDialog.getLatestDialog();
        openDetail(activity, 0);
        // Getting the same dialog object as before shows that opening another detail made no new
        // explanation dialog, because its box was ticked above.
        assertTrue(before == ShadowDialog.getLatestDialog());

        // After recreation, the last detail opened, Inauguración, and its programme day are
        // expected back under their tags.
        MainActivity again = StandInServer.recreate();
        Fragment restored = again.getSupportFragmentManager().findFragmentByTag("fichaconferencia");
        assertEquals("Inauguración", ((TextView) restored.getView().findViewById(R.id.lblFichaConferenciaNombre)).getText().toString());
        assertEquals("[Inauguración, El futuro del envase]", shown(currentPage((ConferenciasActivity) again.getSupportFragmentManager().findFragmentByTag("Programa"))).toString());
    }

    /** J27 to J29: rating inside, before and after its window; comments; the vote's page. */
    @Test
    public void rateCommentAndVote() throws Exception {
        // One clock reading keeps all windows consistent: 10800000 ms is 3 h and 7200000 ms is 2
        // h.
        long now = System.currentTimeMillis();
        StandInServer.start();
        // Event 4 has its rating, comment and questionnaire windows open from 3 h ago to 3 h
        // ahead.
        StandInServer.put("Evento", "{\"IdEvent\":4,\"ValoracionInicio\":" + (now - 10800000) + ",\"ValoracionFin\":" + (now + 10800000)
                + ",\"ComentariosInicio\":" + (now - 10800000) + ",\"ComentariosFin\":" + (now + 10800000)
                + ",\"CuestionarioInicio\":" + (now - 10800000) + ",\"CuestionarioFin\":" + (now + 10800000) + "}");
        // Event 3's rating window ends 3 h ago, so rating is over and the detail shows the 3.5
        // average instead.
        StandInServer.put("Evento", "{\"IdEvent\":3,\"ValoracionInicio\":" + (now - 7200000) + ",\"ValoracionFin\":" + (now - 10800000) + ",\"ValoracionMedia\":3.5}");
        // The events are registered before startSynced, so the synced database holds them for the
        // queries below.
        MainActivity activity = StandInServer.startSynced();
        // Skipping the one-time explanation keeps the comment dialog as the latest dialog later
        // on.
        activity.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).edit().putBoolean("no_mostrar_explicacion_conferencias", true).commit();
        ConferenceDetailFragment detail = openDetail(activity, 0);
        // Row 0's rating has not opened yet, so the label gives the date from which it will be
        // available.
        assertTrue(((TextView) detail.getView().findViewById(R.id.lblValoraConferencia)).getText().toString().startsWith("Valoración disponible desde"));
        activity.onBackPressed();
        StandInServer.settle();

        // The detail for event 3 is added by hand through newInstance, under the same tag
        // openDetail uses.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container,
                ConferenceDetailFragment.newInstance(activity.repository.queryWhere(Evento.class, " where idevent=3", "").get(0)), "fichaconferencia").commit();
        StandInServer.settle();
        detail = (ConferenceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("fichaconferencia");
        assertEquals("Valoración media", ((TextView) detail.getView().findViewById(R.id.lblValoraConferencia)).getText().toString());
        assertEquals(3.5f, ((RatingBar) detail.getView().findViewById(R.id.rtbConferencia)).getRating(), 0.01f);

        // The old detail is removed first so the lookup by tag below finds the event 4 detail.
        activity.getSupportFragmentManager().beginTransaction().remove(detail).commit();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container,
                ConferenceDetailFragment.newInstance(activity.repository.queryWhere(Evento.class, " where idevent=4", "").get(0)), "fichaconferencia").commit();
        StandInServer.settle();
        detail = (ConferenceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("fichaconferencia");
        ((RatingBar) detail.getView().findViewById(R.id.rtbConferencia)).setRating(4);
        detail.getView().findViewById(R.id.btnEnviaValoracionConferencia).performClick();
        StandInServer.await(() -> "Envío correcto".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[4]", activity.repository.queryColumn(Integer.class, "select valor from valoracionevento where idevent=4").toString());
        // The sent rating carries the GCM registration id from shared preferences, or an empty
        // string when none is stored.
        assertTrue(StandInServer.held().contains("\"IdEvent\": 4, \"deviceid\": \"" + activity.getSharedPreferences("GCM", 0).getString("registration_id", "")));

        detail.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.FichaConferenciaComentario));
        CommentDialog comment = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.txtEnviaComentario)).setText("Breve");
        comment.findViewById(R.id.btnEnviaComentarioAceptar).performClick();
        // "Breve" has 5 characters, under the 10 required, so the comment is refused and the
        // dialog stays open for the next try.
        assertEquals("Introduzca al menos 10 caracteres", ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.txtEnviaComentario)).setText("Muy interesante la charla");
        comment.findViewById(R.id.btnEnviaComentarioAceptar).performClick();
        StandInServer.await(() -> !comment.isShowing());
        assertFalse(comment.isShowing());
        assertTrue(StandInServer.held().contains("Muy interesante la charla"));

        detail.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.FichaConferenciaVotacion));
        StandInServer.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("votacion"));

        // Clearing the active network makes the send fail locally with the connection toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.getView().findViewById(R.id.btnEnviaValoracionConferencia).performClick();
        assertEquals("Se necesita conexión a Internet", ShadowToast.getTextOfLatestToast());
    }
}
