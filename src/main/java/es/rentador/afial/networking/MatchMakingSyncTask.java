/*
 * Uploads locally stored matchmaking checks that still have no appointment id, then writes the ids
 * returned by the server back into the local MatchMakingCheck table. onPreExecute runs before the
 * background step and builds the JSON request body from the pending rows. doInBackground posts
 * that body, parses the reply as a JSON array and updates each local row whose fecha matches.
 * requestBody is the only state passed between the two steps, so the task has to be started
 * through execute for the body to be filled before the post.
 */
package es.rentador.afial.networking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import es.rentador.afial.Config;
import es.rentador.afial.HttpClient;
import es.rentador.afial.AppUtils;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.MatchMakingCheck;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tarea asíncrona que sube las comprobaciones de matchmaking pendientes y actualiza su idcita en local
 */
public class MatchMakingSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Filled in onPreExecute and read in doInBackground; before onPreExecute runs it is null.
     */
    private String requestBody;
    private AppDatabase database;

    public MatchMakingSyncTask(Context context, AppDatabase database) {
        this.context = context;
        this.database = database;

    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Without a network nothing is sent and no row changes, so the pending checks stay at
        // idcita=0 and are selected again on the next run.
        if (AppUtils.isNetworkAvailable(context)) {

            String response = HttpClient.postJson("https://sync.example/ivent/SubeMatchMakingCheck/YOUR_API_KEY?email=" + Uri.encode(Config.email) + "&passext=" + Uri.encode(Config.password) , requestBody);

            // An empty reply, or one starting with "error", counts as failure and leaves the local
            // rows pending.
            if (!response.equals("") && !(response.startsWith("error"))) {
                // Transformamos la respuesta en lista y actualizamos la información en local
                JSONArray jsonArray = null;
                // A reply that is not a JSON array leaves jsonArray null, which skips the update
                // loop below.
                try {
                    jsonArray = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonArray!=null) {
                    List<MatchMakingCheck> checks = AppDatabase.fromJsonArray(MatchMakingCheck.class, jsonArray);
                    try {
                        for (int i=0; i < checks.size(); i++) {

                            // Each returned check is matched to its local row by fecha in epoch
                            // milliseconds; a check whose Fecha is 1000 ms produces "where
                            // fecha=1000". Because one try wraps the whole loop, an exception
                            // stops the remaining updates while the rows already updated keep
                            // their new idcita.
                            database.getWritableDatabase().execSQL("update MatchMakingCheck set idcita=" + checks.get(i).IdCita + " where fecha=" + Long.toString(checks.get(i).Fecha.getTime()));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    @Override
    protected void onPreExecute() {
        // Comprobaciones pendientes de subir
        List<MatchMakingCheck> checks = database.queryAll("Select * from matchmakingcheck where idcita=0 and fecha>0 ", MatchMakingCheck.class);
        // Only rows with idcita=0 (no appointment yet) and fecha>0 are sent, because fecha is the
        // key used to match the server's reply back to local rows.
        requestBody = database.toJsonArray(checks).toString();


        super.onPreExecute();
    }
}
