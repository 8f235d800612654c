/*
 * Receives Firebase Cloud Messaging data payloads, turns each into a Cita or a Conversacion
 * depending on which id key is present, saves it through AppDatabase keyed on that id, and posts a
 * notification whose tap opens MainActivity with the id as an extra. onMessageReceived is the
 * entry point. The two show*Notification methods assign the shared notificationManager field and
 * build the PendingIntent, then hand off to showNotification, which applies the user's notify,
 * vibrate and LED preferences. For a conversation, when MainActivity.isActive is set and
 * MainActivity.pendingSelection equals the message's IdContacto, an intent is also sent straight
 * to that activity.
 */
package es.rentador.afial.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.rentador.afial.Config;
import es.rentador.afial.AppUtils;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.networking.Conversacion;

import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned only inside showAppointmentNotification and showConversationNotification, and read
     * by showNotification, so showNotification must be reached through one of those two methods.
     */
    private NotificationManager notificationManager;

    /**
     * A partir del texto indicado, crea y muestra una notificación
     */
    private void showNotification(String text, PendingIntent pendingIntent, int id) {

        // Uses channel id 1001, which on Android 8 and later must already be registered for the
        // notification to be shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "1001");
        mBuilder.setSmallIcon( R.drawable.ic_notifica_custom ).setPriority( Notification.PRIORITY_DEFAULT );
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText( text ) ).setContentText(text);

        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        // AUTO_CANCEL removes the notification when tapped, and ONLY_ALERT_ONCE keeps a re-post
        // under the same id from alerting again.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
        // Clearing defaults drops the system sound, vibration and lights, so vibration comes back
        // only if the preference below adds it.
        notification.defaults = 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        // Each preference defaults to true when its key has never been saved, so a fresh install
        // notifies, vibrates and lights the LED.
        boolean notificar_mensaje = sharedPreferences.getBoolean( "notifications_new_message",true );
        boolean vibrar_mensaje = sharedPreferences.getBoolean("notifications_new_message_vibrate",true);
        boolean led_mensaje = sharedPreferences.getBoolean("notifications_new_message_led",true);
        if (vibrar_mensaje) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (led_mensaje) {
            notification.ledARGB = Color.RED;
            // With 200 ms on and 800 ms off the LED blinks once per second, lit 20% of the time.
            notification.ledOnMS = 200;
            notification.ledOffMS = 800;
        }

        // The notification is always built, but it is posted only when the user allows it. Both
        // callers pass id 2, so a new appointment or message notification replaces whichever one
        // is showing.
        if (notificar_mensaje) notificationManager.notify( id, notification );
    }

    /**
     * Muestra una notificación de cambios en la agenda con un cita determinada
     * @param cita Cita recibida
     */
    private void showAppointmentNotification( Cita cita ) {

        String tituloNotificacion = getString(R.string.hay_cambios_agenda);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(Config.PACKAGE + ".idcita", cita.IdCita);
        // Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take
        // this intent's extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification( tituloNotificacion, pendingIntent, 2 );
    }

    /**
     * Muestra una notificación de mensaje de networking
     * @param conversacion Conversación recibida.
     */
    private void showConversationNotification (Conversacion conversacion ) {

        // The message text becomes the notification body; showNotification always uses the app
        // name as the title.
        String titulo = conversacion.Mensaje;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Static shared flag in Config, cleared here before MainActivity is opened from this
        // notification.
        Config.ABRIR_DRAWER_SIEMPRE = false;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(Config.PACKAGE + ".idconversacion", conversacion.IdContacto);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );

        // Matches on the contact id, not the conversation id, so it triggers when that contact is
        // MainActivity's pending selection.
        if (MainActivity.isActive && MainActivity.pendingSelection == conversacion.IdContacto ) {
            try {
                Intent activeIntent = new Intent(this, MainActivity.class );
                activeIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                activeIntent.putExtra(Config.PACKAGE + ".idconversacionactiva", conversacion.IdContacto );
                // SINGLE_TOP lets a running MainActivity at the top of its task receive the
                // idconversacionactiva extra without a new instance. Any failure is printed and
                // the notification below is still posted.
                PendingIntent.getActivity(this, 0, activeIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT ).send();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }

        showNotification( titulo, pendingIntent, 2 );

    }

    /**
     * Payloads with no data entries do nothing beyond logging. When a payload holds both IdCita
     * and IdConversacion, only the appointment branch runs. A missing or non-numeric value for any
     * parsed key makes parseInt or parseLong throw, which nothing here catches, so the item is not
     * saved and no notification is shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.e( "NEW_MESSAGE", remoteMessage.getData().toString() );

        if ( remoteMessage.getData().size() > 0 ) {
            Map<String, String> dataMap = remoteMessage.getData();

            AppDatabase db = new AppDatabase( this );

            if (dataMap.containsKey("IdCita")) {
                Cita cita = new Cita();

                cita.IdCita = Integer.parseInt(dataMap.get("IdCita"));
                cita.IdContactoOrigen = Integer.parseInt(dataMap.get("IdContactoOrigen"));
                cita.IdContactoDestino = Integer.parseInt(dataMap.get("IdContactoDestino"));
                cita.IdCuentaDestino = Integer.parseInt(dataMap.get("IdCuentaDestino"));
                // Inicio, Fin and Creada arrive as epoch milliseconds; for example "0" gives
                // midnight UTC on 1 January 1970. Cita fields absent from the payload, such as
                // Guid, Lugar or Empresa, keep their null or false defaults.
                cita.Inicio =  new Date( Long.parseLong( dataMap.get("Inicio") ) );
                cita.Fin = new Date( Long.parseLong( dataMap.get("Fin") ) );
                cita.Asunto = dataMap.get("Asunto");
                cita.Creada = new Date( Long.parseLong( dataMap.get("Creada" ) ) );
                cita.Notas = dataMap.get("Notas");
                cita.NotasComunicacion = dataMap.get("NotasComunicacion");
                cita.Estado = Integer.parseInt(dataMap.get("Estado"));

                db.getDb();
                try {
                    // getField finds only public fields. IdCita is public in Cita, so the catch is
                    // reached only if that field is renamed or made non-public, and then the cita
                    // is not saved but the notification is still shown.
                    db.saveByField(cita, Cita.class.getField("IdCita") );
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                showAppointmentNotification( cita );

            } else if ( dataMap.containsKey("IdConversacion")) {

                Conversacion conversacion = new Conversacion();

                conversacion.IdConversacion = Integer.parseInt(dataMap.get("IdConversacion") );
                conversacion.IdContacto = Integer.parseInt(dataMap.get("IdContacto"));
                // Unlike Cita.Creada, this date is read with AppUtils.parseJsonDate rather than
                // Long.parseLong, so the two payload types encode Creada differently.
                conversacion.Creada = new Date( AppUtils.parseJsonDate( dataMap.get("Creada" ) ) );
                // A message arriving here is stored with FechaLeida at epoch zero and EnviasTu
                // false.
                conversacion.FechaLeida = new Date( 0 );
                conversacion.EnviasTu = false;
                conversacion.Estado = Integer.parseInt( dataMap.get("Estado") );
                conversacion.Mensaje = dataMap.get("Mensaje");

                db.getDb();
                try {
                    // Keyed on IdConversacion, while the notification and intent extras use
                    // IdContacto.
                    db.saveByField(conversacion, Conversacion.class.getField("IdConversacion") );
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                showConversationNotification( conversacion );

            }
        }
    }

    /**
     * Only logs that a refresh happened; the new token s is neither logged nor stored here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.e("NEW_TOKEN", "token refreshed");
    }
}
