/*
 * Shows a dialog where the user types a comment about one record and sends it to a remote service
 * in the background. Tapping accept first checks for a network connection and at least 10
 * non-blank characters. It then starts SendCommentTask with the comment text. The task disables
 * the accept button while it runs and builds the request from the record id held by the dialog and
 * a stored device registration value. When it finishes, it either shows an error toast and
 * re-enables the button, or confirms the send and dismisses the dialog.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import es.rentador.afial.model.AppDatabase;

public class CommentDialog extends Dialog implements View.OnClickListener {

	private Button acceptButton;
	private Button cancelButton;
	private EditText commentField;
	private Context context = null;
	/**
	 * Identifier of the record the comment refers to, read by SendCommentTask when it builds the
	 * request query string.
	 */
	private int registroId;
	
	public CommentDialog(Context context, int registroId) {
		super(context);
		this.context = context;
		this.registroId = registroId;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnEnviaComentarioAceptar:
				String mensaje = null;
				// Comprobamos conectividad
				if (!AppUtils.isNetworkAvailable(this.context)) {
					mensaje = this.context.getString(R.string.internet_requerido);
				}
				else {	
					// Comprobamos que haya al menos 10 caracteres
					if (this.commentField.getText().toString().trim().length()<10) {
						mensaje = this.context.getString(R.string.introduzca_n_caracteres, 10);
					} else {
						AsyncTask<String, Void, String> updateTask = new SendCommentTask(this.getContext());
						// From Honeycomb on, executeOnExecutor runs the task on the shared thread
						// pool instead of the default serial queue.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.commentField.getText().toString());
				        } else {
				        	updateTask.execute(this.commentField.getText().toString());
				        }
					}
				}
				// Only the two validation failures set mensaje; a send that was started reports
				// its outcome through the task's own toasts.
				if (mensaje != null) {
					Toast.makeText(this.context, mensaje, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btnEnviaComentarioCancelar:
				this.cancel();
				break;
		}
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_envia_comentario);
        
        this.acceptButton = this.findViewById(R.id.btnEnviaComentarioAceptar);
        this.cancelButton = this.findViewById(R.id.btnEnviaComentarioCancelar);
        this.commentField = this.findViewById(R.id.txtEnviaComentario);
    	    	
    	this.acceptButton.setOnClickListener(this);
    	this.cancelButton.setOnClickListener(this);
    	
    	AppDatabase appDb = new AppDatabase(this.context);
    	appDb.getDb();
    }
    
    class SendCommentTask extends AsyncTask<String, Void, String> 
    {
    	Context context;
    	/**
    	 * Key under which the registration value is read from private preferences; if it is
    	 * absent, the deviceid parameter is sent empty.
    	 */
    	private String registrationKey = "registration_id";
    	SendCommentTask(Context c)
    	{
    		context = c;
    	}
    	
    	@Override
        protected void onPreExecute() {
    		// Disabling accept stops a second send while this one is in flight; onPostExecute
    		// re-enables it only after a failure.
    		acceptButton.setEnabled(false);
        }
    	
    	/*
    	 * Enviamos el comentario al servidor
    	 */
    	@Override
	    protected String doInBackground(String... values)   
	    {
    		SharedPreferences sharedPreferences = this.context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
	    	String deviceId = sharedPreferences.getString(registrationKey, "");
	    	String texto = values[0];
	    	// Uri.encode percent-escapes the comment so spaces, ampersands and similar characters
	    	// cannot break the query string.
	    	texto = Uri.encode(texto);
	    	String url = "http://services.example/ivent/EnviaComentario/YOUR_API_KEY/?tabla=event&idRegistro=" + registroId + "&deviceid=" + deviceId + "&texto=" + texto;
	    	String json = HttpClient.fetchJson(url);
	    	// An empty body and a body starting with error both map to the single error result
	    	// that onPostExecute tests for.
	    	if (json.equals("") || json.startsWith("error")) {
	    		return "error";
	    	}
	    	return "ok";
    	}
    	/*
    	 * Resultado de envío
    	 */
		@Override  
	    protected void onPostExecute(String error)
		{
    		// Devolvemos el resultado
	    	if (error.startsWith("error")) {
	    		Toast.makeText(context, R.string.error_al_enviar, Toast.LENGTH_LONG).show();
	    		acceptButton.setEnabled(true);
	    	}
	    	else {
	    		Toast.makeText(CommentDialog.this.context, R.string.comentario_enviado, Toast.LENGTH_LONG).show();
	    		dismiss();
	    	}
        }
    }
}
