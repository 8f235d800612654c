package es.rentador.afial;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesUtil;

import es.rentador.afial.model.Agenda;
import es.rentador.afial.model.App;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.AppString;
import es.rentador.afial.model.SectorFavorito;
import es.rentador.afial.model.networking.Perfil;
import es.rentador.afial.model.networking.Valores;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Clase de aplicación: inicializa la configuración y la base de datos al arrancar.
 */

public class MiApp extends Application {
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != 0) {
            GooglePlayServicesUtil.isUserRecoverableError(resultCode);
            return false;
        }
        Config.hayPlayServices = true;
        return true;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Crea el canal para notificaciones de Android 8 en adelante
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            String channelId = "1001";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            // Registra el canal con el sistema; ya no es posible cambiar la importancia ni otras notificaciones
            // comportamiento después de esto
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * El metodo onCreate es el que se ejecuta al iniciar la aplicación.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
        Config.rentadorCode = prefs.getString("RentadorCode", "");
        Config.email = prefs.getString("Email", "");
        Config.password = prefs.getString("Password", "");
        Config.ID_CONTACTO_LOGIN = prefs.getInt("IdContacto", 0);
        Config.ID_TIPO_CONTACTO_LOGIN = prefs.getInt("IdTipo", 0);
        Config.NOMBRE_CONTACTO_LOGIN = prefs.getString("NombreContacto", "");
        Config.QR_CONTACTO = prefs.getString("QR", "");
        if (Config.TIPOS_AGENDA_USA_CLAVE_SUBEVENTO.contains(Config.ID_TIPO_CONTACTO_LOGIN)) {
            Config.TIENE_NETWORKING_CHECK_CITAS = false; // no comprobará las citas de matchmaking
            Config.WS_CITA = "https://services.events.example/events/DameCitas/sub___";
            Config.WS_PIDE_CITA = "https://services.events.example/events/PideCita/sub___";
        }
        Config.GEOFENCE_ALCANZADO = prefs.getBoolean("geofence_alcanzado", false);

        Config.cargaEntidades(this);
        checkPlayServices();
        // se crea la base de datos
        AppDatabase db = new AppDatabase(this);
        AppDatabase.created = true;
        createNotificationChannel();

        if (Config.primeraEjecucion) {
            try {
                db.initDatabase();
            } catch (IOException ioe) {
                throw new Error("No se puede crear la base de datos");
            }
        }
        db.close();
        db.getDb();

        // obtenemos los datos de la App local y se rellena la variable App asociada
        List<App> apps = db.queryWhere(App.class, "", "");
        if (apps.size() > 0) {
            Config.app = apps.get(0);
            if (apps.get(0).NotificacionPorSector) {
                Config.notificacionPorSector = true;
                if (db.queryWhere(SectorFavorito.class, "", "").size() == 0)
                    // si no está definida alguna preferencia de sector pedimos los sectores
                    Config.pideSectores = true;
            }
        } else Config.TIENE_GEOFENCING = false;

        Config.cargaOpcionesMenu(this);

        // obtiene los datos de la agenda para conocer la fecha de activación y desactivación del acceso a la agenda
        List<Agenda> myList = db.queryWhere(Agenda.class, "", "");

        if (myList.size() > 0) {
            Agenda agenda = myList.get(0);
            Date now = new Date();
            Long timeNow = now.getTime();
            Long start = agenda.AgendaActivacion.getTime();
            Long end = agenda.AgendaDesactivacion.getTime();
            if (timeNow >= start && timeNow <= end)
                Config.agendaActiva = true;
        }

        Config.idioma = AppUtils.getAppLanguage(this);
        List<AppString> texts = db.queryWhere(AppString.class,
                " where idioma='" + Config.idioma + "' and lower(codigo)='url_acreditacion' ", " order by orden ");
        if (texts.size() > 0)
            Config.inscripcionURL = texts.get(0).Descripcion;

        if (Config.TIENE_NETWORKING) {
            Config.multiRole = false;
            // carga el perfil de seguridad del contacto
            List<Perfil> perfil = db.queryWhere(Perfil.class, " ", "");

            if (perfil.size() > 0) {
                Config.roles = perfil.get(0).Roles;
                Config.ID_PERFIL_NETWORKING = perfil.get(0).IdPerfil;
                String[] roles = Config.roles.split("\\|");

                if (roles.length > 1)
                    Config.multiRole = true;
            }
        }

        // para inicializar con los idiomas disponibles se cogen los recursos y se asignan en esta clase
        Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA = Arrays.asList(
                getResources().getStringArray(R.array.areas));
        Valores.LISTA_VALORES_AREAS_INTERES_ESP = Arrays.asList(
                getResources().getStringArray(R.array.areas_busqueda));
        Valores.LISTA_VALORES_SECTOR_IDIOMA = Arrays.asList(
                getResources().getStringArray(R.array.sector_actividad));
        Valores.LISTA_VALORES_SECTOR_ESP = Arrays.asList(
                getResources().getStringArray(R.array.sector_actividad_busqueda));
    }//on create
}//end class
