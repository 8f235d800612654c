/*
 * Robolectric tests cover the networking screens once a user is logged in: participants,
 * conversations, the news for the user and the profile. loggedIn starts a synced MainActivity,
 * logs in, clears sponsorsLoaded and runs startDataLoad again. It then waits for the flag, so
 * every list is read only after the data load that follows the login has ended. Screens are opened
 * through StandInServer.open, and fragment changes are read only after StandInServer.settle or a
 * commitNow has run them. What the app sends is checked through the text StandInServer.held
 * returns, and what it stores through activity.repository.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import es.rentador.afial.model.networking.Participante;
import es.rentador.afial.model.networking.ParticipanteConversacion;
import es.rentador.afial.model.networking.Perfil;
import es.rentador.afial.networking.ConversacionFragment;
import es.rentador.afial.networking.ConversationListFragment;
import es.rentador.afial.networking.NewsFragment;
import es.rentador.afial.networking.ParticipantesFragment;
import es.rentador.afial.networking.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    private static MainActivity loggedIn() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        StandInServer.logIn("laura+feria@example.com", "secreta&1#");
        activity.sponsorsLoaded = false;
        activity.startDataLoad();
        StandInServer.await(() -> activity.sponsorsLoaded);
        return activity;
    }

    /**
     * Reads Nombre from each adapter item in list order, so the assertions also check the sort
     * order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Participante) list.getAdapter().getItem(i)).Nombre);
        return names;
    }


    /** J38: the synced participants; search, area, type, group and favourites filters; expand, exhibitor, conversation. */
    @Test
    public void participants() throws Exception {
        MainActivity activity = loggedIn();
        ParticipantesFragment participants = (ParticipantesFragment) StandInServer.open(activity, "participantes");
        ListView list = participants.getView().findViewById(R.id.lvParticipantes);
        // With no filter, the three synced participants come back in name order.
        assertEquals("[Ana López, Jorge Martín, Sara Vidal]", names(list).toString());
        SearchView search = (SearchView) StandInServer.menuItem(activity, R.id.participantes_action_search).getActionView();
        search.setQuery("envases", false);
        assertEquals("[Sara Vidal]", names(list).toString());
        // A search word with an apostrophe finds the same participant as the plain word, so the
        // quote does not break the query.
        search.setQuery("d'envases", false);
        assertEquals("[Sara Vidal]", names(list).toString());
        search.setQuery("", false);
        // The first argument of reloadList filters the list on its own: 1 keeps Ana López and
        // Jorge Martín.
        participants.reloadList(1, "", false, "");
        assertEquals("[Ana López, Jorge Martín]", names(list).toString());
        android.view.MenuItem type = StandInServer.menuItem(activity, R.id.participantes_tipo);
        participants.onOptionsItemSelected(type);
        assertEquals("[Ana López, Sara Vidal]", names(list).toString());
        participants.onOptionsItemSelected(type);
        assertEquals("[Jorge Martín]", names(list).toString());
        participants.onOptionsItemSelected(type);
        participants.getView().findViewById(R.id.lblCIM).performClick();
        assertEquals("[Ana López]", names(list).toString());
        // The lblTODOS label clears the lblCIM filter, and reloadList with 0 shows everyone again,
        // so row 0 is Ana López when her favourite box is clicked.
        participants.getView().findViewById(R.id.lblTODOS).performClick();
        participants.reloadList(0, "", false, "");
        ((CheckBox) StandInServer.row(list, 0).findViewById(R.id.chkParticipanteFavorito)).performClick();
        // With true as the third argument, only favourites are listed, and Ana is the only one
        // marked.
        participants.reloadList(0, "", true, "");
        assertEquals("[Ana López]", names(list).toString());
        // The list is reloaded in full before the rows are clicked, so row 1 is Jorge Martín
        // again.
        participants.reloadList(0, "%", false, "");

        View jorge = StandInServer.row(list, 1);
        // A click on a row opens its extra details in place, which is where the exhibitor and
        // conversation buttons are.
        list.performItemClick(jorge, 1, 1);
        assertEquals(View.VISIBLE, jorge.findViewById(R.id.llParticipanteMasDatos).getVisibility());
        jorge.findViewById(R.id.btnParticipanteIRaExpositor).performClick();
        // The button commits a fragment transaction that runs later, so settle must run it before
        // findFragmentByTag can see the fragment.
        StandInServer.settle();
        assertEquals("Aceites del Sur", ((ExpositorFragment) activity.getSupportFragmentManager().findFragmentByTag("expositor")).expositor.NombreComercial);
        StandInServer.row(list, 1).findViewById(R.id.btnParticipanteIRaConversacion).performClick();
        StandInServer.settle();
        // 11 is the contact id of Jorge Martín, the participant in row 1.
        assertEquals(11, ((ConversacionFragment) activity.getSupportFragmentManager().findFragmentByTag("conversacion")).contactId);
    }

    /** J39: send a message, wait for the reply; the conversations list; hide a conversation; a send that ends after the screen is left. */
    @Test
    public void conversations() throws Exception {
        MainActivity activity = loggedIn();
        ConversacionFragment conversation = ConversacionFragment.newInstance(12);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, conversation, "conversacion").commit();
        // The add is committed with commit, which is queued, so settle gives the fragment its view
        // before the view is used.
        StandInServer.settle();
        ((EditText) conversation.getView().findViewById(R.id.txtConversacionEditMensaje)).setText("Hola, ¿hablamos de envases?");
        conversation.getView().findViewById(R.id.btnConversacionEnviarMensaje).performClick();
        // The status label appears once the send has finished, and by then the send button is
        // hidden and the list holds the sent message.
        StandInServer.await(() -> conversation.getView().findViewById(R.id.lblParticipanteConversacionEstado).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, conversation.getView().findViewById(R.id.btnConversacionEnviarMensaje).getVisibility());
        assertEquals(1, ((ListView) conversation.getView().findViewById(R.id.lvConversaciones)).getAdapter().getCount());
        assertTrue(StandInServer.held().contains("Hola, \\u00bfhablamos de envases?"));

        ConversationListFragment threads = (ConversationListFragment) StandInServer.open(activity, "Conversaciones");
        ListView list = threads.getView().findViewById(R.id.lvParticipantes);
        assertEquals(1, list.getAdapter().getCount());
        ParticipanteConversacion thread = (ParticipanteConversacion) list.getAdapter().getItem(0);
        assertEquals("Sara Vidal", thread.Nombre);
        // One message in the thread, and the last one was sent by this user.
        assertEquals(1, thread.NumeroMensajes);
        assertTrue(thread.UltimoEnviasTu);

        list.performItemClick(StandInServer.row(list, 0), 0, 0);
        StandInServer.settle();
        ConversacionFragment open = (ConversacionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Hiding a conversation asks for confirmation first, and the confirmation is the latest
        // dialog shown.
        open.onOptionsItemSelected(StandInServer.menuItem(activity, R.id.BorrarConversacion));
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.settle();
        // The same list object now shows no threads, so hiding the conversation also refreshes the
        // list screen.
        assertEquals(0, list.getAdapter().getCount());

        ConversacionFragment left = ConversacionFragment.newInstance(11);
        // commitNow creates the view at once, so no settle is needed before typing.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, left, "conversacion").commitNow();
        ((EditText) left.getView().findViewById(R.id.txtConversacionEditMensaje)).setText("Nos vemos en el stand");
        left.getView().findViewById(R.id.btnConversacionEnviarMensaje).performClick();
        // The fragment is removed while its send is still running.
        activity.getSupportFragmentManager().beginTransaction().remove(left).commitNow();
        // The send still stores the message row for contact 11 after the screen is gone.
        StandInServer.await(() -> activity.repository.queryColumn(Integer.class, "select idcontacto from conversacion where idcontacto=11").size() > 0);
        assertTrue(StandInServer.held().contains("Nos vemos en el stand"));
    }

    /** J40: exhibitors of my sector and participants of my interests. */
    @Test
    public void newsForMe() throws Exception {
        MainActivity activity = loggedIn();
        NewsFragment news = (NewsFragment) StandInServer.open(activity, "novedades");
        Fragment exhibitors = news.getChildFragmentManager().findFragmentById(R.id.fichaNovedadesExpositoresContainer);
        Fragment people = news.getChildFragmentManager().findFragmentById(R.id.fichaNovedadesParticipantesContainer);
        // Three exhibitors match the user's sector.
        assertEquals(3, ((ExhibitorListFragment) exhibitors).getListAdapter().getCount());
        // The participants list for the user's interests puts Jorge before Ana, unlike the name
        // order of the full participants list.
        assertEquals("[Jorge Martín, Ana López]", names(people.getView().findViewById(R.id.lvParticipantes)).toString());
    }

    /** J41: the profile, a new logo uploaded and served, interests and area saved; the account links; a photo alone, saved as the screen is recreated. */
    @Test
    public void profile() throws Exception {
        MainActivity activity = loggedIn();
        ProfileFragment profile = (ProfileFragment) StandInServer.open(activity, "perfil");
        View view = profile.getView();
        assertEquals("Laura Pérez", ((TextView) view.findViewById(R.id.lblPerfilNombre)).getText().toString());
        view.findViewById(R.id.lblPerfilModificaPAssword).performClick();
        assertEquals("https://portal.example/af2019/en/Account/ChangePassword", shadowOf(activity).getNextStartedActivity().getData().toString());

        // The camera's result carries a small bitmap in the "data" extra, so a 20 by 20 bitmap in
        // that extra acts as a taken picture.
        Intent camera = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        profile.onActivityResult(1, Activity.RESULT_OK, camera);
        ((EditText) view.findViewById(R.id.txtPerfilIntereses)).setText("aceite, vino, queso");
        ((Spinner) view.findViewById(R.id.spPerfilAreasInteres)).setSelection(2);
        view.findViewById(R.id.btnPerfilGuardar).performClick();
        // A save that succeeds closes the profile, so the wait ends once the fragment is removed
        // or detached.
        StandInServer.await(() -> profile.isRemoving() || !profile.isAdded());
        String held = StandInServer.held();
        // Spinner position 2 is sent as Sector "1" with SubSector "Maquinaria", next to the
        // interests typed above.
        assertTrue(held.contains("\"DescripcionIntereses\": \"aceite, vino, queso\", \"Sector\": \"1\", \"SubSector\": \"Maquinaria\""));
        assertTrue(held.contains("\"TieneLogo\": true"));
        Perfil stored = activity.repository.queryWhere(Perfil.class, "", "").get(0);
        assertEquals("aceite, vino, queso", stored.DescripcionIntereses);
        assertTrue(stored.TieneLogo);
        // After the upload, a request for the logo of profile 500 answers with HTTP 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1/APIC/DameLogoUsuario?id=500").openConnection()).getResponseCode());

        // With no subsector and no photo in the stored profile, the reopened screen shows the area
        // spinner again.
        activity.repository.getDb().execSQL("update perfil set subsector=null, tienefoto=0");
        ProfileFragment photoOnly = (ProfileFragment) StandInServer.open(activity, "perfil");
        assertEquals(View.VISIBLE, photoOnly.getView().findViewById(R.id.spPerfilAreasInteres).getVisibility());
        photoOnly.onActivityResult(0, Activity.RESULT_OK, camera);
        photoOnly.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        // The screen is recreated while the photo save is running, and the photo must still be
        // saved.
        StandInServer.recreate();
        StandInServer.await(() -> activity.repository.queryWhere(Perfil.class, "", "").get(0).TieneFoto);
        // Saving a photo alone leaves the stored interests as they were.
        assertEquals("aceite, vino, queso", activity.repository.queryWhere(Perfil.class, "", "").get(0).DescripcionIntereses);
        // openStream throws IOException on an HTTP error status, so this direct request with the
        // plus sign, ampersand and hash URL-encoded must be accepted.
        new java.net.URL("http://127.0.0.1/APIC/ActualizaInteresesPerfil?user=laura%2Bferia@example.com&password=secreta%261%23&intereses=aceite,%20vino&subsector=Alimentacion").openStream().close();
    }
}
