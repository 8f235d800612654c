/*
 * Lets the user link an accreditation by entering an email and a code. The associate button starts
 * ValidateCodeTask, which calls the validation service off the main thread, clears and may refill
 * the local appointment table, then passes the parsed contact back to the UI thread. On success
 * the task stores the contact details in shared preferences and Config, keeps the contact, code
 * and email in the dialog's fields, and enables the accept button. Accept persists the code and
 * email and calls the confirm listener, so setConfirmListener must be called before the dialog is
 * shown. Cancel dismisses the dialog and notifies the cancel listener if one is set.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.UserContact;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccreditationDialog extends Dialog implements View.OnClickListener {
    private CancelListener cancelListener;
    private ConfirmListener confirmListener;

    private EditText emailInput;
    private EditText codeInput;

    /**
     * Code and email from the last successful validation; accept writes them to preferences, and
     * they stay null or empty until a validation succeeds.
     */
    private String rentadorCode;
    private String email = "";

    private ProgressBar progressBar;
    private Button associateButton;
    private Button acceptButton;
    private Button cancelButton;

    private TextView urlLabel;

    /**
     * Contact from the last successful validation; accept reads its id, name and QR.
     */
    private UserContact contact;

    private Context context;

    public AccreditationDialog(Context context, String text) {
        super(context);
        // The context is kept for preferences access and for creating each validation task.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDialogoAsociaAcreditacionCancelar:
                this.dismiss();
                if (cancelListener != null)
                    cancelListener.onCancel();
                break;
            case R.id.btnDialogoAsociaAcreditacionAceptar:
                // Accept is only enabled after onPostExecute has set contact, rentadorCode and
                // email, so these fields are populated here; each value is committed through its
                // own editor.
                SharedPreferences preferences = context.getSharedPreferences(Config.PACKAGE, 0);

                preferences.edit().putString("RentadorCode", rentadorCode).commit();
                preferences.edit().putInt("IdContacto", contact.ContactId).commit();
                preferences.edit().putString("NombreContacto", contact.Nombre).commit();
                preferences.edit().putString("Email", email).commit();
                preferences.edit().putString("QR", contact.QR).commit();

                // Config holds the same code and email in memory alongside the stored copies.
                Config.rentadorCode = rentadorCode;
                Config.email = email;

                confirmListener.onConfirm();
                this.dismiss();
                break;
            case R.id.btnDialogoAsociaAcreditacionAsociar:
                // These locals shadow the fields, which change only once the server accepts the
                // pair; the code is uppercased before sending, so "ab12" is sent as "AB12".
                String email = emailInput.getText().toString();
                String rentadorCode = codeInput.getText().toString().toUpperCase();

                // Both inputs must be non-empty, otherwise the click does nothing and shows no
                // message.
                if (!email.equals("") && !rentadorCode.equals("")) {
                    ValidateCodeTask task = new ValidateCodeTask(context);
                    AccreditationQuery query = new AccreditationQuery();

                    query.rentadorCode = rentadorCode;
                    query.email = email;

                    task.execute(query);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_asocia_acreditacion);
        associateButton = findViewById(R.id.btnDialogoAsociaAcreditacionAsociar);
        acceptButton = findViewById(R.id.btnDialogoAsociaAcreditacionAceptar);
        cancelButton = findViewById(R.id.btnDialogoAsociaAcreditacionCancelar);

        // Accept stays disabled until a validation succeeds, which ensures contact is non-null
        // when accept runs.
        acceptButton.setEnabled(false);

        urlLabel = findViewById(R.id.lblDialogoAsociaAcreditacionURL);
        emailInput = findViewById(R.id.txtDialogoAsociaAcreditacionEmail);
        codeInput = findViewById(R.id.txtDialogoAsociaAcreditacionLocalizador);
        progressBar = findViewById(R.id.pbDialogoAsociaAcreditacion);

        associateButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        urlLabel.setText(Config.inscripcionURL);
        // Linkify turns the registration address text into a tappable link.
        Linkify.addLinks(urlLabel, Linkify.ALL);
    }

    protected void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    /**
     * Encodes a query parameter value as UTF-8; UTF-8 is always supported by Java, so the checked
     * exception is only rethrown unchecked.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public interface CancelListener {
        public void onCancel();
    }

    public interface ConfirmListener {
        public void onConfirm();
    }

    class ValidateCodeTask extends AsyncTask<AccreditationQuery, Void, UserContact> {
        /**
         * The push registration id is read under this key from the "GCM" preferences; an empty
         * string is sent if none is stored.
         */
        private String pushIdKey = "registration_id";

        private Context context;

        ValidateCodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserContact doInBackground(AccreditationQuery... params) {
            SharedPreferences pushPreferences = context.getSharedPreferences("GCM", 0);

            String pushId = pushPreferences.getString(pushIdKey, "");

            String response = HttpClient.fetchJson("https://services.eventapp.example/ivent/ValidaCodigo/YOUR_API_KEY/?email=" + urlEncode(params[0].email) + "&xeriacode=" + urlEncode(params[0].rentadorCode) + "&pushid=" + urlEncode(pushId));
            AppDatabase database = new AppDatabase(context);
            UserContact contact = null;
            boolean contactHasAppointments = false;

            // An empty response, or one starting with "error", leaves contact null, so
            // onPostExecute shows the failure message.
            if (!response.equals("") && !response.startsWith("error")) {
                JSONObject json = null;

                try {
                    json = new JSONObject(response);
                    // If the JSON parses but "TieneCitas" is missing, json is already set, so the
                    // contact is still read while contactHasAppointments stays false and no
                    // appointments are fetched.
                    contactHasAppointments = json.getBoolean("TieneCitas");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A response that is not valid JSON returns null, which onPostExecute reports as a
                // failure.
                if (json == null) return null;

                contact = AppDatabase.fromJson(UserContact.class, json);

                // Stored appointments are deleted on every successful validation, before any new
                // ones are fetched, so appointments from an earlier account are not kept.
                database.getDb().execSQL("delete from cita");
            }

            // contactHasAppointments is only set after the JSON parsed, so contact is non-null
            // here.
            if (contactHasAppointments) {
                Config.ID_TIPO_CONTACTO_LOGIN = contact.IdTipo;

                // Contact types in the sub-event set switch the appointment endpoints before the
                // fetch below uses WS_CITA; onPostExecute repeats this switch on the UI thread.
                if (Config.TIPOS_AGENDA_USA_CLAVE_SUBEVENTO.contains(Config.ID_TIPO_CONTACTO_LOGIN)) {
                    Config.TIENE_NETWORKING_CHECK_CITAS = false;
                    Config.WS_CITA = "https://services.eventapp.example/ivent/DameCitas/sub___";
                    Config.WS_PIDE_CITA = "https://services.eventapp.example/ivent/PideCita/sub___";
                }

                String soloAceptadas = "";

                if (Config.TIENE_SOLO_CITAS_ACEPTADAS)
                    soloAceptadas = "&soloaceptadas=1";

                // Fills the cita table with this contact's appointments, adding the soloaceptadas
                // flag only when Config limits the agenda to accepted appointments.
                database.syncOne(new AppDatabase.SyncTable(new Cita(), "", Config.WS_CITA + "?xeriacode=" + urlEncode(params[0].rentadorCode) + "&email=" + urlEncode(params[0].email) + soloAceptadas, "", true));
            }

            return contact;
        }

        @Override
        protected void onPostExecute(UserContact contact) {
            progressBar.setVisibility(View.GONE);
            int textId = R.string.error_asociando_acreditacion;

            if (contact != null) {
                SharedPreferences preferences = context.getSharedPreferences(Config.PACKAGE, 0);

                preferences.edit().putInt("IdContacto", contact.ContactId).commit();
                preferences.edit().putInt("IdTipo", contact.IdTipo).commit();
                preferences.edit().putString("NombreContacto", contact.Nombre).commit();
                preferences.edit().putString("Email", emailInput.getText().toString()).commit();
                preferences.edit().putString("QR", contact.QR).commit();

                Config.ID_CONTACTO_LOGIN = contact.ContactId;
                Config.ID_TIPO_CONTACTO_LOGIN = contact.IdTipo;

                if (Config.TIPOS_AGENDA_USA_CLAVE_SUBEVENTO.contains(Config.ID_TIPO_CONTACTO_LOGIN)) {
                    Config.TIENE_NETWORKING_CHECK_CITAS = false;
                    Config.WS_CITA = "https://services.eventapp.example/ivent/DameCitas/sub___";
                    Config.WS_PIDE_CITA = "https://services.eventapp.example/ivent/PideCita/sub___";
                }

                AccreditationDialog.this.contact = contact;
                // The inputs are read again here rather than taken from the query, so any edits
                // made while the task ran are what accept saves.
                rentadorCode = codeInput.getText().toString().toUpperCase();
                email = emailInput.getText().toString().trim().toLowerCase();

                acceptButton.setEnabled(true);
                acceptButton.setBackgroundColor(AccreditationDialog.this.context.getResources().getColor(R.color.LightGreen));

                textId = R.string.asociar_acreditacion_correcta;
            }

            // A single toast reports either outcome: textId starts as the error message and
            // changes only when a contact was returned.
            Toast.makeText(context, context.getString(textId), Toast.LENGTH_LONG).show();
        }
    }
}
