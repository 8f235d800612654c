/*
 * Records a check-in for one Cita and uploads it. The constructor builds a single MatchMakingCheck
 * from the appointment and the given code. onCreate inflates the layout, makes the code field
 * read-only when a code was supplied, and opens the local AppDatabase. The accept button starts
 * CheckSaveTask, which fills in notes and the manual code on the UI thread, then posts the check
 * as a one-element JSON array. It stores the resulting checks locally, reports through the
 * CheckListener, and closes the dialog on success.
 */
package es.rentador.afial.networking;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.rentador.afial.Config;
import es.rentador.afial.HttpClient;
import es.rentador.afial.AppUtils;
import es.rentador.afial.R;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.networking.MatchMakingCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Diálogo para confirma una cita (hacer check)
 */
public class CitaCheckDialog extends Dialog implements View.OnClickListener {

    private Context context = null;
    private ProgressBar progressBar;
    private EditText notesEditText;
    private EditText codeEditText;
    private Button acceptButton;
    private Button cancelButton;
    private AppDatabase store;
    private MatchMakingCheck check;
    /**
     * Empty when no code was supplied; the user then types it into the code field instead.
     */
    private String code = "";
    /**
     * Decides whether onPreExecute reads the typed text from the code field into CodigoManual.
     */
    private Boolean manualCode = false;
    private CheckListener listener;

    /**
     * code must not be null, since trim() is called on it; a blank code such as "  " is treated as
     * manual entry.
     */
    public CitaCheckDialog(Context context, Cita cita, String code) {
        super(context);

        this.context = context;
        this.code = code;

        if(code.trim().equals("")){
            manualCode = true;
        }

        check = new MatchMakingCheck();
        check.Codigo = code;
        check.CodigoManual = "";
        // Here CodigoManual only gets the blank code; onPreExecute later overwrites it with the
        // typed text.
        if(manualCode){
            check.CodigoManual = code;
        }
        check.Fecha = new Date();
        check.IdCita = cita.IdCita;
        // The other party is whichever side of the cita is not the logged-in contact: with origin
        // 5, destination 9 and login 5, IdContactoCita becomes 9; with login 9 it stays 5.
        int idcontacto = cita.IdContactoOrigen;
        if(cita.IdContactoOrigen == Config.ID_CONTACTO_LOGIN){
            idcontacto = cita.IdContactoDestino;
        }
        check.IdContacto = Config.ID_CONTACTO_LOGIN;
        check.IdContactoCita = idcontacto;
    }

    public void setListener(CheckListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnDialogoCheckCitaAceptar:
                // When there is no network, no task is started and the dialog stays open with a
                // toast.
                if(AppUtils.isNetworkAvailable(context) ) {
                    new CheckSaveTask().execute();
                }else{
                    Toast.makeText(context, context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnDialogoCheckCitaCancelar:
                cancel();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_cita);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        acceptButton = findViewById(R.id.btnDialogoCheckCitaAceptar);
        cancelButton = findViewById(R.id.btnDialogoCheckCitaCancelar);
        progressBar = findViewById(R.id.pbDialogoCheckCita);
        notesEditText = findViewById(R.id.txtDialogoCheckCitaNotas);
        codeEditText = findViewById(R.id.txtDialogoCheckCitaCodigo);
        // A supplied code is shown and locked; an empty one leaves the field editable for manual
        // entry.
        if(!code.equals("")) {
            codeEditText.setText(code);
            codeEditText.setEnabled(false);
        }
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The store is needed by CheckSaveTask.onPreExecute to serialise the check; it exists
        // before any click because the buttons are only wired here.
        store = new AppDatabase(context);
        store.getDb();
    }

    class CheckSaveTask extends AsyncTask<Void, Void, String> {
        String requestBody;
        String email;
        String password;
        String notes;
        String manualCodeValue = "";

        /**
         * Reads the views on the UI thread before the background work starts, and disables accept
         * so a second tap cannot launch another upload while this one runs.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            acceptButton.setEnabled(false);

            password = Config.password;
            email = Config.email;
            List<MatchMakingCheck> checks = new ArrayList<MatchMakingCheck>();

            notes = notesEditText.getText().toString();

            if(manualCode) {
                manualCodeValue = codeEditText.getText().toString();
            }
            // When the code was not manual, manualCodeValue stays "" and CodigoManual is cleared.
            check.CodigoManual = manualCodeValue;
            check.Notas = notes;
            checks.add(check);
            // The body is a JSON array even though it holds only this one check.
            requestBody = store.toJsonArray(checks).toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The credentials travel URL-encoded in the query string, and the JSON array is sent
            // as the POST body.
            String result = HttpClient.postJson("https://services.example/ivent/SubeMatchMakingCheck/YOUR_API_KEY?email=" + Uri.encode(email) + "&passext=" + Uri.encode(password), requestBody);
            // The worker thread opens its own AppDatabase instead of using the dialog's store
            // field.
            AppDatabase store = new AppDatabase(context);
            store.getDb();
            List<MatchMakingCheck> checks = null;
            // A non-empty reply not starting with "error" is parsed as an array of checks and each
            // is inserted; unparsable JSON or a failing insert returns "error". An empty or
            // "error" reply instead stores the local check, and the task still returns "ok".
            if(!result.equals("") && !result.startsWith("error")){
                JSONArray jArray = null;
                try {
                    jArray = new JSONArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }

                checks = AppDatabase.fromJsonArray(MatchMakingCheck.class, jArray);

                try {
                    for(MatchMakingCheck check : checks){
                        store.insertRecord(check);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    return "error";
                }
            }else{
                //Guardamos el nuevo
                store.insertRecord(check);
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // On error the accept button is re-enabled and the dialog stays open, so the user can
            // retry.
            if(result.startsWith("error")){
                Toast.makeText(context, context.getString(R.string.error_de_conexion), Toast.LENGTH_LONG).show();
                acceptButton.setEnabled(true);
                if (listener!=null){
                    listener.onError();
                }
            }else{
                Toast.makeText(context, context.getString(R.string.datos_guardados), Toast.LENGTH_LONG).show();
                if (listener!=null){
                    // The listener receives the local check object, not the checks returned by the
                    // server.
                    listener.onSaved(check);
                }
                dismiss();
            }
        }
    }

    /**
     * Both callbacks are invoked from onPostExecute, so they run on the UI thread.
     */
    public interface CheckListener{
        void onSaved(MatchMakingCheck check);
        void onError();
    }

}
