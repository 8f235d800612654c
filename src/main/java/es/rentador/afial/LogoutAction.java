/*
 * Ends the session and closes the app, run through ContextAction with a Context that must be an
 * Activity. With no contact logged in, it finishes and exits at once. Otherwise it asks for
 * confirmation, and on yes it empties the local profile, conversation and appointment tables. It
 * then blanks the stored code, contact, credentials and QR, and resets the matching Config fields
 * before exiting.
 */
package es.rentador.afial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import es.rentador.afial.model.AppDatabase;

/**
 * Cierre de sesión del usuario y salida de la aplicación
 */

public class LogoutAction implements ContextAction {

    @Override
    public void execute(final Context context) {
        // Si no hay usuario conectado, salga directamente de la aplicación

        if (Config.ID_CONTACTO_LOGIN == 0) {
            ((Activity) context).finish();
            // Ends the whole process after finishing the activity.
            System.exit(0);
        } else {

            // Si hay usuario conectado, pregunte si quiere salir

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.cerrar_sesion);
            builder.setMessage(R.string.desea_cerrar_sesion);
            // A null listener makes "no" only dismiss the dialog, leaving every table and
            // preference as it was.
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppDatabase database = new AppDatabase(context);
                    database.getDb();

                    // Borrar la b.d. de perfiles, citas y conversaciones

                    database.getWritableDatabase().execSQL("delete from perfil");
                    database.getWritableDatabase().execSQL("delete from conversacion");
                    database.getWritableDatabase().execSQL("delete from cita");

                    SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
                    // Each key is written with its own commit, so each one is saved synchronously
                    // before the next.
                    prefs.edit().putString("RentadorCode", "").commit();
                    prefs.edit().putInt("IdContacto", 0).commit();
                    prefs.edit().putString("NombreContacto", "").commit();
                    prefs.edit().putString("Email", "").commit();
                    prefs.edit().putString("Password", "").commit();
                    prefs.edit().putString("QR", "").commit();

                    // Config holds the same session values in memory, and they are cleared
                    // alongside the stored ones.
                    Config.ID_CONTACTO_LOGIN = 0;
                    Config.email = "";
                    Config.password = "";
                    Config.rentadorCode = "";

                    ((Activity) context).finish();
                    System.exit(0);
                }
            });
            builder.show();
        }
    }
}
