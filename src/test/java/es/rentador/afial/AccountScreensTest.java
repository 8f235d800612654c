/*
 * Robolectric tests that drive the account screens through a started, synced MainActivity, opening
 * drawer options by name and waiting for background work with await or settle before asserting.
 * They check that logout wipes the session and that the accreditation dialog rejects a wrong code
 * and accepts a correct one. They also check that web, social and promo screens survive
 * recreation, and that the documents screen filters, downloads and unregisters its receiver. A
 * test that changes a Config static restores it in finally, since those statics outlive a single
 * test.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.Cita;
import es.rentador.afial.model.Doc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /** J8: after the confirmation the profile, conversations, appointments and stored login are gone. */
    @Test
    @SuppressWarnings("removal")
    public void logout() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        StandInServer.logIn("laura@example.com", "secreta1");
        activity.startDataLoad();
        // Waits until appointments have been stored, so the later count of zero shows logout
        // really deleted rows.
        StandInServer.await(() -> activity.repository.queryColumn(Integer.class, "select count(*) from cita").get(0) > 0);
        StandInServer.open(activity, "logout");
        SecurityManager previous = System.getSecurityManager();
        // Confirming logout may end the process; this manager turns System.exit into a
        // SecurityException and allows every other permission check, so the test keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted to the main looper so logout completes before the assertions.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        } catch (SecurityException exit) {
            // Reached only if exit was called; either way the test goes on to check the data.
            assertEquals("exit", exit.getMessage());
        } finally {
            // Restored even on failure so other tests run without this manager.
            System.setSecurityManager(previous);
        }
        assertEquals(0, activity.repository.queryColumn(Integer.class, "select count(*) from perfil").get(0).intValue());
        assertEquals(0, activity.repository.queryColumn(Integer.class, "select count(*) from cita").get(0).intValue());
        // The default -1 separates a missing key from a stored zero, so this passes only if logout
        // writes IdContacto as 0.
        assertEquals(0, activity.getSharedPreferences(Config.PACKAGE, 0).getInt("IdContacto", -1));
        assertEquals("", Config.email);
        assertTrue(activity.isFinishing());
    }

    /** J9: without a code the dialog validates email and code, stores the contact and its appointments; then the accreditation shows. */
    @Test
    public void accreditation() throws Exception {
        // Networking is switched off for this test and switched back in finally, since Config
        // statics stay set for later tests.
        Config.TIENE_NETWORKING = false;
        try {
            accreditationWithoutNetworking();
        } finally {
            Config.TIENE_NETWORKING = true;
        }
    }

    private void accreditationWithoutNetworking() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        AcreditacionFragment screen = (AcreditacionFragment) StandInServer.open(activity, "acreditacion");
        AccreditationDialog dialog = (AccreditationDialog) ShadowDialog.getLatestDialog();
        View associate = dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAsociar);
        // Pressing associate with both fields empty must show no toast and leave the accept button
        // disabled.
        associate.performClick();
        StandInServer.settle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(false, dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAceptar).isEnabled());
        ((EditText) dialog.findViewById(R.id.txtDialogoAsociaAcreditacionEmail)).setText("laura@example.com");
        ((EditText) dialog.findViewById(R.id.txtDialogoAsociaAcreditacionLocalizador)).setText("AF2027XX");
        associate.performClick();
        // The check runs in the background, so the test waits for the error toast.
        StandInServer.await(() -> "El email o el localizador no son correctos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("El email o el localizador no son correctos", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.txtDialogoAsociaAcreditacionLocalizador)).setText("af2027lp");
        associate.performClick();
        StandInServer.await(() -> dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAceptar).isEnabled());
        // Association stores the contact's two appointments locally.
        assertEquals(2, activity.repository.queryWhere(Cita.class, "", "").size());
        dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAceptar).performClick();
        StandInServer.settle();
        assertEquals("Laura Pérez", ((TextView) screen.getView().findViewById(R.id.lblAcreditacionNombre)).getText().toString());
        assertEquals("AF2027LP", ((TextView) screen.getView().findViewById(R.id.lblAcreditacionLocalizador)).getText().toString());
        // The QR image is produced after the screen shows, hence the wait.
        StandInServer.await(() -> ((ImageView) screen.getView().findViewById(R.id.imgAcreditacionQR)).getDrawable() != null);
        assertNotNull(((ImageView) screen.getView().findViewById(R.id.imgAcreditacionQR)).getDrawable());
    }

    /** J10 to J12: social network tabs, web options (page or HTML), the promo image and its in-app link, all as the system recreates them. */
    @Test
    public void webScreensAndPromo() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        SocialNetworksFragment social = (SocialNetworksFragment) StandInServer.open(activity, "redes");
        ViewPager pager = activity.findViewById(R.id.pagerRedes);
        // Config enables four social networks, with TIENE_YOUTUBE false, and the pager shows four
        // pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("TWITTER", pager.getAdapter().getPageTitle(0));
        WebFragment first = (WebFragment) social.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebFragment).findFirst().get();
        assertEquals("https://twitter.com/exampleorg", shadowOf((android.webkit.WebView) first.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        WebFragment web = (WebFragment) StandInServer.open(activity, "web1");
        assertEquals("http://portal.example/afial/como-llegar", shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // web2 holds HTML rather than an address, so the check looks at the loaded data instead of
        // a loaded URL.
        WebFragment html = (WebFragment) StandInServer.open(activity, "web2");
        assertTrue(shadowOf((android.webkit.WebView) html.getView().findViewById(R.id.webView)).getLastLoadData().data.contains("<h1>Horario</h1>"));

        // imagen1 is the menu option built from the image whose IdAppImage is 1.
        ImageDetailFragment promo = (ImageDetailFragment) StandInServer.open(activity, "imagen1");
        ImageView image = promo.getView().findViewById(R.id.imageView);
        StandInServer.await(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());

        // Recreation rebuilds the activity as the system would; fragments are found again by tag,
        // which is the option name, and must restore their content themselves.
        MainActivity again = StandInServer.recreate();
        WebFragment restored = (WebFragment) again.getSupportFragmentManager().findFragmentByTag("web2");
        assertTrue(shadowOf((android.webkit.WebView) restored.getView().findViewById(R.id.webView)).getLastLoadData().data.contains("<h1>Horario</h1>"));
        Fragment page = ((SocialNetworksFragment) again.getSupportFragmentManager().findFragmentByTag("redes")).getChildFragmentManager().getFragments().get(0);
        assertEquals("https://twitter.com/exampleorg", shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // Tapping the restored promo image follows its in-app link, which must end on a conference
        // detail in the container.
        again.getSupportFragmentManager().findFragmentByTag("imagen1").getView().findViewById(R.id.imageView).performClick();
        StandInServer.settle();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConferenceDetailFragment);
    }

    /** J13: documents newest first, search with highlighting, the first of two downloads opened when complete (Documents opened twice); its receiver goes with the screen. */
    @Test
    public void documents() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        StandInServer.open(activity, "documentos");
        StandInServer.open(activity, "noticias");
        // Opening documents, leaving, and opening again checks that the first instance leaves no
        // receiver behind.
        DocsActivity docs = (DocsActivity) StandInServer.open(activity, "documentos");
        ListView list = docs.getView().findViewById(R.id.lvDocs);
        assertEquals("Programa de conferencias", ((Doc) list.getAdapter().getItem(0)).Titulo);
        SearchView search = (SearchView) StandInServer.menuItem(activity, R.id.docs_action_search).getActionView();
        // Passing false filters as the query changes without submitting it.
        search.setQuery("plano", false);
        assertEquals(1, list.getAdapter().getCount());
        View row = StandInServer.row(list, 0);
        // A Spanned title means the matching text carries highlight spans.
        assertTrue(((TextView) row.findViewById(R.id.lblDocTitulo)).getText() instanceof android.text.Spanned);

        // Two taps on the same row must give two download requests.
        list.performItemClick(row, 0, 0);
        list.performItemClick(row, 0, 0);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(2, downloads.getRequestCount());
        // No starting download id is assumed; the loop takes the lowest recorded one, the first
        // tap's request.
        long id = 0;
        while (downloads.getRequest(id) == null)
            id++;
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("http://portal.example/docs/plano.pdf", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marks that download successful and sends the system's completion broadcast for it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        StandInServer.settle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Leaving the screen must unregister the completion receiver, as the count of zero below
        // checks.
        activity.onBackPressed();
        StandInServer.settle();
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }
}
