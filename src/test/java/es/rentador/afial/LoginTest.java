/*
 * Robolectric tests drive LoginActivity through its form, its network check and its hand-off to
 * MainActivity. Each call to fill builds a new activity, types an email and a password and clicks
 * the login button, and error reads back one field's error text. The checks done on the form are
 * read right after the click, while the server's answer, the activity finishing or a button
 * appearing are read only once StandInServer.await sees them. The tests share static state in
 * Config and AppDatabase.db, so they reset what the later checks depend on, and the test that sets
 * two Config flags restores them in a finally block.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.Perfil;
import es.rentador.afial.networking.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A new activity per call keeps errors from an earlier attempt off the fields being checked;
     * the activity is returned so a caller can wait on it later.
     */
    private static LoginActivity fill(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private static CharSequence error(LoginActivity login, int field) {
        return ((EditText) login.findViewById(field)).getError();
    }

    /** The form's validations, the network check and a wrong password. */
    @Test
    public void loginRules() throws Exception {
        StandInServer.start();
        // The checks run in order: an empty email fails first, then a value that is not an email
        // address, then a password of four characters, so the minimum length is above four.
        assertEquals("Campo obligatorio", error(fill("", ""), R.id.login_email));
        assertEquals("Email no válido", error(fill("laura", ""), R.id.login_email));
        assertEquals("Contraseña demasiado corta", error(fill("laura@example.com", "abcd"), R.id.login_password));
        // This pair passes every check on the form, so only the server's answer can set the
        // password error, and it arrives after the click.
        LoginActivity wrong = fill("laura@example.com", "equivocada");
        StandInServer.await(() -> error(wrong, R.id.login_password) != null);
        assertEquals("Contraseña incorrecta", error(wrong, R.id.login_password));
        // A rejected password leaves the activity open so the user can try again.
        assertFalse(wrong.isFinishing());

        // With no active network info, the activity reports the missing connection in a toast, not
        // as a field error.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill("laura@example.com", "secreta1");
        assertEquals("Se necesita conexión a Internet", ShadowToast.getTextOfLatestToast());
    }

    /** J37: a right login stores the profile and the session, hides the locks and opens MainActivity, remembered or not. */
    @Test
    public void login() throws Exception {
        StandInServer.start();
        AppDatabase.db = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.lblLoginOlvidoPassword).performClick();
        assertEquals("https://panel.example/event/en/Account/forgotpassword", shadowOf(login).getNextStartedActivity().getData().toString());
        android.widget.ImageView lock = new android.widget.ImageView(login);
        Config.NETWORKING_LOCKS.add(lock);

        login = StandInServer.logIn("laura@example.com", "secreta1");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(500, Config.ID_PERFIL_NETWORKING);
        assertEquals("secreta1", Config.password);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals("Laura Pérez", new AppDatabase(login).queryWhere(Perfil.class, "", "").get(0).Nombre);
        SharedPreferences prefs = login.getSharedPreferences(Config.PACKAGE, 0);
        assertEquals(500, prefs.getInt("IdContacto", 0));
        // Without the remember box, the password is kept in Config.password but not in the
        // preferences.
        assertEquals("", prefs.getString("Password", ""));

        // The second login has the remember box checked, so it must write both the password and
        // the RecordarUsuario flag.
        LoginActivity remembered = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) remembered.findViewById(R.id.login_recordar_password)).setChecked(true);
        ((EditText) remembered.findViewById(R.id.login_email)).setText("laura@example.com");
        ((EditText) remembered.findViewById(R.id.login_password)).setText("secreta1");
        remembered.findViewById(R.id.login_button).performClick();
        // The activity finishes only after the login succeeds, so the preferences are read after
        // that point.
        StandInServer.await(remembered::isFinishing);
        assertEquals("secreta1", prefs.getString("Password", ""));
        assertTrue(prefs.getBoolean("RecordarUsuario", false));
    }

    /** With TIENE_LOGIN_CON_PASSWORD: the contact, its appointments and check-ins; the forced-update gate. */
    @Test
    public void loginWithPassword() throws Exception {
        StandInServer.start();
        AppDatabase.db = null;
        // These static flags change how every later login behaves, hence the finally block that
        // sets both back to false.
        Config.TIENE_LOGIN_CON_PASSWORD = true;
        Config.VERSION_OBLIGATORIA = true;
        try {
            // With VERSION_OBLIGATORIA set, this login shows the download button and keeps the
            // activity open instead of going on.
            LoginActivity gate = fill("jorge@example.com", "secreta2");
            StandInServer.await(() -> gate.findViewById(R.id.btnLoginBtnDescargaUltimaVersion).getVisibility() == View.VISIBLE);
            assertFalse(gate.isFinishing());
            gate.findViewById(R.id.btnLoginBtnDescargaUltimaVersion).performClick();
            assertEquals(Config.URL_DESCARGA_APP, shadowOf(gate).getNextStartedActivity().getData().toString());

            // The plus sign in the email and the ampersand and hash in the password must reach the
            // server intact for this login to succeed.
            LoginActivity login = StandInServer.logIn("laura+feria@example.com", "secreta&1#");
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            // With TIENE_LOGIN_CON_PASSWORD, the logged-in id lands in ID_CONTACTO_LOGIN, and the
            // contact's two appointments are stored in the cita table.
            assertEquals(500, Config.ID_CONTACTO_LOGIN);
            assertEquals(2, new AppDatabase(login).queryColumn(Integer.class, "select idcita from cita").size());
        } finally {
            Config.TIENE_LOGIN_CON_PASSWORD = false;
            Config.VERSION_OBLIGATORIA = false;
        }
    }
}
