/*
 * Login screen that validates the form, then runs one of two background logins picked by
 * Config.TIENE_LOGIN_CON_PASSWORD: ValidateLoginTask, which also rebuilds local appointments and
 * matchmaking checks, or PanelLoginTask, which stores the returned Perfil. The two task fields
 * guard against overlapping attempts and are cleared in each task's onPostExecute or onCancelled.
 * On success both copy the login into SharedPreferences and static Config fields and optionally
 * remember the credentials; they then open MainActivity unless ValidateLoginTask meets a required
 * version other than 2.1. onResume fetches the Firebase token, stores it under GCM/registration_id
 * for both logins to send as pushid, and registers it through PushRegistrationTask.
 */
package es.rentador.afial.networking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import es.rentador.afial.Config;
import es.rentador.afial.HttpClient;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.AppUtils;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.UserContact;
import es.rentador.afial.model.networking.MatchMakingCheck;
import es.rentador.afial.model.networking.Perfil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null while a ValidateLoginTask runs; attemptLogin returns early while this or
     * panelLoginTask is set.
     */
    private ValidateLoginTask validateLoginTask = null;

    /**
     * Same in-flight guard for the panel path; attemptLogin sets only one of the two per attempt.
     */
    private PanelLoginTask panelLoginTask = null;
    // UI references.
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private View formView;
    private View progressView;
    /**
     * Read again in each task's onPostExecute, so the box state at completion decides whether
     * credentials are saved.
     */
    private CheckBox rememberCheckBox;
    /**
     * Wired up only when ValidateLoginTask meets a required version other than 2.1.
     */
    private Button downloadButton;
    private TextView forgotPasswordLink;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailField = findViewById(R.id.login_email);
        forgotPasswordLink = findViewById(R.id.lblLoginOlvidoPassword);
        forgotPasswordLink.setVisibility(View.VISIBLE);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure to open the browser, such as no app handling ACTION_VIEW, is
                // swallowed and the tap does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://panel.example/event/en/Account/forgotpassword"));
                    startActivity(intent);
                }catch(Exception ex )
                {

                }
            }
        });
        rememberCheckBox=findViewById(R.id.login_recordar_password);

        passwordField =  findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Logs in on the custom IME action R.id.login or on IME_NULL, as sent for a
                // hardware Enter key; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Mode 0 is MODE_PRIVATE; saved credentials are restored only when RecordarUsuario was set
        // by an earlier successful login with the box ticked, and missing keys fall back to empty
        // strings.
        SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, 0);
        if( prefs.getBoolean("RecordarUsuario", false))
        {
            passwordField.setText(prefs.getString("Password",""));
            emailField.setText(prefs.getString("Email",""));
            rememberCheckBox.setChecked(true);
        }

        Button mEmailSignInButton =  findViewById(R.id.login_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        downloadButton =  findViewById(R.id.btnLoginBtnDescargaUltimaVersion);

        // showProgress swaps these two views while a task runs.
        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume; the listener is bound to this activity, so it is dropped if the
        // activity stops before the token arrives.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();

                // Enviamos el identificador de registro al servidor.
                PushRegistrationTask task = new PushRegistrationTask();
                // Registers the raw token with empty sectors, so PushRegistrationTask takes its
                // non-alternate branch.
                task.alternateId = "";
                task.sectors = "";
                task.useAlternateId = false;
                task.execute(newToken);

                Log.e("newToken", newToken);
                // Both login tasks read this key as pushid, and commit writes synchronously; a
                // login started before this callback sends an empty pushid.
                getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putString("registration_id", newToken).commit();


            }
        });

    }
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Unticking clears stored credentials on every attempt, even one that then fails
        // validation or is dropped by the guard below.
        if( !rememberCheckBox.isChecked() )
        {
            SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, 0);
            prefs.edit().putBoolean("RecordarUsuario", false).commit();
            prefs.edit().putString("Email", "").commit();
            prefs.edit().putString("Password","").commit();

        }
        // Ignores taps while a login is in flight; the guard fields are cleared only in
        // onPostExecute or onCancelled.
        if (panelLoginTask != null || validateLoginTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            if(AppUtils.isNetworkAvailable(this)) {
                // The spinner appears only after the network check passes; with no network only
                // the toast shows and no task starts.
                showProgress(true);
                // Chooses the endpoint: the code-validation API yielding UserContact, or the panel
                // API yielding Perfil.
                if (Config.TIENE_LOGIN_CON_PASSWORD) {
                    validateLoginTask = new ValidateLoginTask(this, email, password);
                    validateLoginTask.execute();
                } else {
                    panelLoginTask = new PanelLoginTask(this, email, password);
                    panelLoginTask.execute((Void) null);

                }
            }
            else
            {
                Toast.makeText( this, getString(R.string.internet_requerido),Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Accepts any text containing '@'; "a@" passes.
     */
    private boolean isValidEmail(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@");
    }

    /**
     * Requires at least five characters.
     */
    private boolean isValidPassword(String password) {
        //TODO: Replace this with your own logic
        return password.length() > 4;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is applied at once and reapplied in onAnimationEnd, and the alpha target
            // mirrors it (0 hidden, 1 shown), so the end state matches show whatever the animation
            // does.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Logs in against the code-validation endpoint and, when the reply reports appointments,
     * resyncs them and the matchmaking checks on the background thread; onPostExecute then stores
     * the contact and routes by required app version.
     */
    public class ValidateLoginTask extends AsyncTask<Void, Void, UserContact> {

        private final String email;
        private final String password;
        /**
         * Key in the GCM preferences file where onResume saves the Firebase token.
         */
        private String pushIdKey = "registration_id";
        private Context context;



        ValidateLoginTask(Context context, String email, String password) {
            this.email = email;
            this.password = password;
            this.context = context;

        }

        @Override
        protected UserContact doInBackground(Void... params) {
            // Becomes true only when the reply parses and TieneCitas is true; a missing key leaves
            // it false and skips both syncs below.
            boolean tieneCitas=false;

            SharedPreferences gcmPrefs = context.getSharedPreferences("GCM", 0);

            String pushId = gcmPrefs.getString(pushIdKey, "");
            // Encoded before insertion; an empty token gives "pushid=" with no value.
            pushId = Uri.encode(pushId);

            String url = "https://api.example/app/ValidaCodigo/API_KEY/?email="+Uri.encode(email)+"&passext="+ Uri.encode(password)+"&pushid="+pushId;

            String result = HttpClient.fetchJson(url);


            UserContact userContact = null;
            AppDatabase appDatabase = new AppDatabase(context);
            // An empty body or one starting with "error" counts as failure: nothing is deleted,
            // tieneCitas stays false and null is returned.
            if (!result.equals("") && !result.startsWith("error")) {

                JSONObject o = null;
                try {
                    o = new JSONObject(result);
                    tieneCitas = o.getBoolean("TieneCitas");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unparseable JSON returns null before the appointment table is touched.
                if (o == null) return null;
                userContact = AppDatabase.fromJson(UserContact.class, o);

                // IMPORTANTE: MATAMOS TODAS LAS CITAS ANTES DE COSECHAR LAS NUEVAS
                appDatabase.getDb().execSQL("delete from cita");
            }


            String soloAceptadas = "";

            // Only the appointment URL gets soloaceptadas=1; the matchmaking URL never does.
            if (Config.TIENE_SOLO_CITAS_ACEPTADAS ) {
                soloAceptadas = "&soloaceptadas=1";
            }

            if(tieneCitas) {

                // Set here as well as in onPostExecute because the subevent check below needs the
                // login type before the appointment URL is built.
                Config.ID_TIPO_CONTACTO_LOGIN = userContact.IdTipo;
                // Login types in TIPOS_AGENDA_USA_CLAVE_SUBEVENTO switch the static appointment
                // endpoints for the rest of the process; nothing here switches them back.
                if(Config.TIPOS_AGENDA_USA_CLAVE_SUBEVENTO.contains( Config.ID_TIPO_CONTACTO_LOGIN ))
                {
                    Config.WS_CITA =    "https://api.example/app/DameCitas/sub___";
                    Config.WS_PIDE_CITA = "https://api.example/app/PideCita/sub___";
                }
                Cita citas = new Cita();
                String citasUrl = Config.WS_CITA+"?passext="+Uri.encode(password)+"&email="+Uri.encode(email) + soloAceptadas;
                // Runs on this background thread after the delete above, so the old appointment
                // rows are gone before the new fetch.
                appDatabase.syncOne(new AppDatabase.SyncTable(citas, "", citasUrl, "", true ));


                // Uses the same credentials, but sends the password as pwd instead of passext.
                MatchMakingCheck matchMakingCheck = new MatchMakingCheck();
                String matchmakingCheckUrl = "https://api.example/app/DameMatchMakingCheck/API_KEY?pwd="+Uri.encode(password)+"&email="+Uri.encode(email);
                appDatabase.syncOne(new AppDatabase.SyncTable(matchMakingCheck, "", matchmakingCheckUrl, "", true ));

            }

            return userContact;
        }

        @Override
        protected void onPostExecute(final UserContact userContact) {
            // Cleared first so a new attempt can start, for example after a wrong password.
            validateLoginTask = null;
            showProgress(false);

            //Refrescamos
            if (userContact != null) {
                SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, 0);

                prefs.edit().putInt("IdContacto", userContact.ContactId).commit();
                prefs.edit().putInt("IdTipo", userContact.IdTipo).commit();
                prefs.edit().putString("NombreContacto", userContact.Nombre).commit();
                prefs.edit().putString("Email" , email).commit();
                prefs.edit().putString("QR", userContact.QR).commit();
                prefs.edit().putString("RentadorCode", userContact.RentadorCode).commit();


                // Static login state is set here and set again after the remember block below.
                Config.ID_CONTACTO_LOGIN = userContact.ContactId;
                Config.ID_TIPO_CONTACTO_LOGIN = userContact.IdTipo;
                Config.rentadorCode = userContact.RentadorCode;

                // Iconos de cuando las pantallas de compañeros estaban bloqueadas
                for(ImageView img : Config.NETWORKING_LOCKS)
                {
                    img.setVisibility(View.GONE);
                }

                // Repeats the endpoint switch so it also applies when TieneCitas was false and
                // doInBackground skipped it.
                if(Config.TIPOS_AGENDA_USA_CLAVE_SUBEVENTO.contains( Config.ID_TIPO_CONTACTO_LOGIN ))
                {
                    Config.WS_CITA =    "https://api.example/app/DameCitas/sub___";
                    Config.WS_PIDE_CITA = "https://api.example/app/PideCita/sub___";
                }
                Config.email = email;
                Config.password = password;

                // Saves credentials only when the box is still ticked; an unticked box already
                // wiped them in attemptLogin.
                if( rememberCheckBox.isChecked() ) {
                    prefs.edit().putBoolean("RecordarUsuario", true).commit();
                    prefs.edit().putString("Email", email).commit();
                    prefs.edit().putString("Password", password).commit();
                }
                    Config.email = email;
                    Config.password = password;
                    Config.VERSION_REQUERIDA = userContact.AndroidVersion;
                    Config.ID_CONTACTO_LOGIN = userContact.ContactId;
                    Config.ID_TIPO_CONTACTO_LOGIN = userContact.IdTipo;

                    // With VERSION_OBLIGATORIA and a non-empty required version, only the exact
                    // string "2.1" proceeds; "2.2" or "2.10" shows the download button instead.
                    if( Config.VERSION_OBLIGATORIA && !Config.VERSION_REQUERIDA.equals("") ) {
                        if(  "2.1".equals( userContact.AndroidVersion ) )
                        {
                            // Entities are refreshed before this activity finishes and
                            // MainActivity starts; the branch without a version check does the
                            // same.
                            Config.actualizaEntidadesConLogin(context);

                            finish();
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);

                        }
                        else
                        // Versión distinta: mostramos el botón de descarga
                        {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(Config.URL_DESCARGA_APP));

                                    startActivity(intent);
                                }
                            });
                            // Returns with the form visible and the spinner hidden; preferences
                            // and Config already hold this login, but MainActivity is not opened.
                            return;
                        }

                    }
                    else {
                        Config.actualizaEntidadesConLogin(context);

                        finish();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);

                    }


            } else {
                // Every failure, whether no network reply, server error text or bad JSON, lands
                // here as an incorrect-password error.
                passwordField.setError(getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors onPostExecute's reset so the guard never stays set after cancellation.
            validateLoginTask = null;
            showProgress(false);
        }
    }
    /**
     * Logs in against the panel API, replaces the stored profile row with the returned Perfil, and
     * on success sets roles and ids in Config, clears cached chat data when the email changed,
     * then opens MainActivity.
     */
    public class PanelLoginTask extends AsyncTask<Void, Void, Perfil> {

        private final String email;
        private final String password;
        private String pushIdKey = "registration_id";
        private Context context;



        PanelLoginTask(Context context, String email, String password) {
            this.email = email;
            this.password = password;
            this.context = context;
        }

        @Override
        protected Perfil doInBackground(Void... params) {
            SharedPreferences gcmPrefs = context.getSharedPreferences("GCM", 0);

            // Unlike ValidateLoginTask, the token is encoded inline while building the URL.
            String pushId = gcmPrefs.getString(pushIdKey, "");

            String url = "https://panel.example/APIC/login?clave=API_KEY&user="+Uri.encode(email)+"&password="+ Uri.encode(password)+"&pushid="+Uri.encode(pushId)+"&tipo=Android";


            String result = HttpClient.fetchJson(url);


            Perfil userPerfil = null;
            AppDatabase appDatabase = new AppDatabase(context);
            // Same failure rule as ValidateLoginTask: empty or "error"-prefixed bodies return
            // null.
            if (!result.equals("") && !result.startsWith("error")) {

                JSONObject o = null;
                try {
                    o = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (o == null) return null;
                userPerfil = AppDatabase.fromJson(Perfil.class, o);
                try {
                    // borrar al usuario para refrescarlo
                    appDatabase.getDb().execSQL("delete from perfil");
                    // getField sees only public fields, so if IdPerfil were renamed or made
                    // non-public the NoSuchFieldException is logged and the profile table stays
                    // empty after the delete.
                    appDatabase.saveByField(userPerfil, Perfil.class.getField("IdPerfil"));

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

            }

            return userPerfil;
        }

        @Override
        protected void onPostExecute(final Perfil userPerfil) {
            panelLoginTask = null;
            showProgress(false);

            //Refrescamos
            if (userPerfil != null) {
                // Guardar Roles
                Config.roles = userPerfil.Roles;
                Config.ID_PERFIL_NETWORKING = userPerfil.IdPerfil;
                Config.ID_CONTACTO_LOGIN = userPerfil.IdUsuario;

                // Iconos de cuando las pantallas de compañeros estaban bloqueadas
                for(ImageView img : Config.NETWORKING_LOCKS)
                {
                    img.setVisibility(View.GONE);
                }
                // Roles is '|'-separated: "a|b" splits into two parts and sets multiRole; "a" and
                // "a|" both give one, since split drops trailing empty strings.
                if( userPerfil.Roles.split("\\|").length > 1 ) {
                    Config.multiRole=true;
                }
                else
                {
                    Config.multiRole=false;
                }


                // Config.email still holds the previous login's address here, so a different
                // email, ignoring case and surrounding spaces, clears cached conversations, and
                // participants too when TIENE_NETWORKING_MULTIROLE is set.
                if(  !Config.email.toLowerCase().trim().equals( email.toLowerCase().trim() )   ) {
                    // BORRA TODOS LOS Compañeros
                    AppDatabase app = new AppDatabase(context);
                    SQLiteDatabase db = app.getDb();
                    if( Config.TIENE_NETWORKING_MULTIROLE ) {
                        db.execSQL("delete from participante");

                    }
                    db.execSQL("delete from conversacion");


                }

                SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, 0);


                prefs.edit().putString("RentadorCode", userPerfil.RentadorCode).commit();
                prefs.edit().putInt("IdContacto", userPerfil.IdUsuario).commit();
                prefs.edit().putString("NombreContacto", userPerfil.Nombre).commit();
                prefs.edit().putString("Email" , email).commit();
                prefs.edit().putString("QR", userPerfil.QR).commit();


                if( rememberCheckBox.isChecked() ) {
                    prefs.edit().putBoolean("RecordarUsuario", true).commit();
                    prefs.edit().putString("Email", email).commit();
                    prefs.edit().putString("Password", password).commit();
                }
                    // Assigned only after the email comparison above, so that check sees the prior
                    // address.
                    Config.email = email;
                    Config.password = password;
                    Config.actualizaEntidadesConLogin(context);

                finish();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);

            }
             else {
                passwordField.setError(getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            panelLoginTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends a push token to the registration endpoint and returns true only when the body is
     * exactly "ok"; onResume ignores the result.
     */
    public class PushRegistrationTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Must be assigned before execute and go into the URL unencoded; onResume sets them to
         * empty strings and false.
         */
        public String alternateId;
        public String sectors;
        public boolean useAlternateId;

        @Override
        protected Boolean doInBackground(String... params) {

            String result = "";
            // The token is expected as the first execute argument.
            String deviceId = params[0];
            String url="";

            if( !useAlternateId ) {
                url = "http://api.example/app/PushRegistraid/API_KEY/?tipo=Android&deviceid=" + deviceId + "&sectores=" + sectors ;
            }
            else
            {
                // Sends alternateId instead of the token and adds b=1.
                url = "http://api.example/app/PushRegistraid/API_KEY/?tipo=Android&deviceid=" + alternateId + "&b=1&sectores=" + sectors;
            }

            result = HttpClient.fetchJson(url);

            // Any other reply, including "ok" with surrounding whitespace, returns false.
            if( result.equals("ok")) {
                return true;
            }
            else
            {
                return false;
            }

        }


    }
}
