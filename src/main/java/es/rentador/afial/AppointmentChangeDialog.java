/*
 * Shows a dialog where the user accepts or rejects an appointment, sends that choice and optional
 * notes to a remote service in the background, saves the returned appointment locally and reports
 * the outcome to a listener. onCreate wires both buttons to onClick, which checks connectivity and
 * starts UpdateAppointmentTask with true for accept or false for reject. On the UI thread, the
 * task disables the buttons and reads the settings and notes. It then calls the service and saves
 * off the UI thread. Finally, it either re-enables the buttons after an error or dismisses the
 * dialog and notifies the listener.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentChangeDialog extends Dialog implements View.OnClickListener {

	private Context context = null;
	private int appointmentId = 0;

	private Button acceptButton;
	private Button rejectButton;
	private ProgressBar progressBar;
	private EditText notesField;

	/**
	 * onPostExecute calls this on every successful update, so it must be set before a task can
	 * succeed.
	 */
	private OnAppointmentChangedListener listener;

	public interface OnAppointmentChangedListener {
		void onChanged(Boolean newState);
	}

	public void setListener(OnAppointmentChangedListener listener) {
		this.listener = listener;
	}

	public AppointmentChangeDialog(Context context, int appointmentId) {
		super(context);
		this.context = context;
		this.appointmentId = appointmentId;
	}

	/**
	 * The Boolean argument is true for accept and false for reject. The String result is either
	 * the state code sent to the service or "error".
	 */
	class UpdateAppointmentTask extends AsyncTask<Boolean, Void, String> {

		String rentadorCode;
		String email;
		String password = "";
		String notes;

		@Override
		protected String doInBackground(Boolean... args) {

			// Reject maps to "2" and accept to "1". For example, execute(false) sends estado=2 and
			// returns "2".
			String newState = "2";
			if (args[0]) {
				newState = "1";
			}

			// The notes were already URL-encoded in onPreExecute, so they go in as they are. Email
			// and password are encoded here.
			String url = String.format(
					"https://api.eventservice.example/ivent/CambiaCita/YOUR_API_KEY?email=%s&xeriacode=%s&idcita=%s&estado=%s&notas=%s&passext=%s",
					Uri.encode(email), rentadorCode, appointmentId, newState, notes,
					Uri.encode(password));

			String json = HttpClient.fetchJson(url);
			// An empty body and a body starting with "error" both end the task as "error".
			if (json.equals("")) {
				return "error";
			} else {
				if (json.startsWith("error")) {
					return "error";
				}
			}

			AppDatabase appDatabase = new AppDatabase(context);
			appDatabase.getDb();

			JSONObject jObj;
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				return "error";
			}

			// The response becomes a Cita and is saved keyed on its public IdCita field. If
			// getField cannot find that field, the task ends as "error".
			Cita cita = AppDatabase.fromJson(Cita.class, jObj);

			try {
				appDatabase.saveByField(cita, Cita.class.getField("IdCita"));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return "error";
			}

			return newState;
		}

		@Override
		protected void onPostExecute(String result) {

			progressBar.setVisibility(View.GONE);
			// After an error the buttons are re-enabled so the user can retry. On success the
			// listener gets true only for state "1".
			if (result.startsWith("error")) {
				Toast.makeText(context,
						context.getString(R.string.error_peticion_cita),
						Toast.LENGTH_LONG).show();
				acceptButton.setEnabled(true);
				rejectButton.setEnabled(true);
			} else {
				Toast.makeText(context,
						context.getString(R.string.ok_cambio_cita),
						Toast.LENGTH_LONG).show();
				dismiss();
				listener.onChanged(result.equals("1"));
			}
		}

		@Override
		protected void onPreExecute() {
			// These view and settings reads happen here because onPreExecute runs on the UI thread
			// before doInBackground starts.
			progressBar.setVisibility(View.VISIBLE);
			acceptButton.setEnabled(false);
			rejectButton.setEnabled(false);
			rentadorCode = Config.rentadorCode;
			email = Config.email;
			password = Config.password;
			notes = Uri.encode(notesField.getText().toString());
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnDialogoCambiaCitaAgendaAceptar:

			if (AppUtils.isNetworkAvailable(context)) {
				new UpdateAppointmentTask().execute(true);
			} else
				Toast.makeText(context,
						context.getString(R.string.internet_requerido),
						Toast.LENGTH_LONG).show();
			break;

		case R.id.btnDialogoCambiaCitaAgendaRechazar:

			if (AppUtils.isNetworkAvailable(context)) {
				new UpdateAppointmentTask().execute(false);
			} else
				Toast.makeText(context,
						context.getString(R.string.internet_requerido),
						Toast.LENGTH_LONG).show();

			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_cambia_cita_agenda);

		acceptButton = findViewById(R.id.btnDialogoCambiaCitaAgendaAceptar);
		rejectButton = findViewById(R.id.btnDialogoCambiaCitaAgendaRechazar);
		progressBar = findViewById(R.id.pbDialogoCambiaCitaAgenda);
		notesField = findViewById(R.id.txtDialogoCambiaCitaNotas);

		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);

		AppDatabase appDatabase = new AppDatabase(context);
		appDatabase.getDb();

	}

}
