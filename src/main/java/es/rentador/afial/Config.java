/*
 * Holds the app's settings and session state as mutable statics shared by every screen, and builds
 * two shared lists from them. cargaEntidades empties AppDatabase.syncTables and registers the
 * tables synchronised for every user. When ID_CONTACTO_LOGIN is non-zero it goes on to
 * actualizaEntidadesConLogin, which adds or updates the Participante and Cita tables with URLs
 * built from email and password, so those fields must be set first. cargaOpcionesMenu rebuilds
 * opcionesMenu from the fixed options, the web URLs of app and the AppImage rows in the local
 * database. It then asks the drawer fragment, if the context hosts one, to redraw.
 */
package es.rentador.afial;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import es.rentador.afial.model.Actividad;
import es.rentador.afial.model.Agenda;
import es.rentador.afial.model.App;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.AppImage;
import es.rentador.afial.model.AppSponsor;
import es.rentador.afial.model.AppString;
import es.rentador.afial.model.Cita;
import es.rentador.afial.model.Contacto;
import es.rentador.afial.model.ContactoExpositor;
import es.rentador.afial.model.Doc;
import es.rentador.afial.model.ElementoDibujo;
import es.rentador.afial.model.Evento;
import es.rentador.afial.model.EventosContacto;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.ExpositorDestacado;
import es.rentador.afial.model.Modulo;
import es.rentador.afial.model.Noticia;
import es.rentador.afial.model.Notificacion;
import es.rentador.afial.model.Producto;
import es.rentador.afial.model.Sector;
import es.rentador.afial.model.Tabla;
import es.rentador.afial.model.networking.Participante;
import es.rentador.afial.networking.ConversationListFragment;
import es.rentador.afial.networking.LoginActivity;
import es.rentador.afial.networking.NewsFragment;
import es.rentador.afial.networking.ParticipantesFragment;
import es.rentador.afial.networking.ProfileFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Configuración del evento: fechas, opciones de la app, servicios web y estado de la sesión.
 */
public class Config {
    /**
     * Also names the shared preferences file where the login is kept; the tests read the
     * IdContacto key from it.
     */
    public static final String PACKAGE = "es.rentador.afial";

    // Fechas del evento (el fin no se incluye) y desfase horario del lugar del evento
    public static Date FECHA_EVENTO = new GregorianCalendar(2027, 2, 9).getTime();
    /**
     * GregorianCalendar counts months from zero, so the month argument 2 means the third month;
     * both dates are computed once when the class loads, at midnight in the device's default time
     * zone.
     */
    public static Date FECHA_EVENTO_FIN = new GregorianCalendar(2027, 2, 12).getTime();
    public static long GMT_OFFSET = 3600000;
    public static boolean SIMULA_FECHAS = false;

    // Servicios web de las tablas sincronizadas
    public static final String WS = "http://services.events.example/events/";
    /**
     * Each endpoint is concatenated from WS when the class loads; the fields are not final, so
     * code can point a single table at another address at run time.
     */
    public static String WS_EXPOSITOR = WS + "DameExpositores";
    public static String WS_PRODUCTO = WS + "DameProductos";
    public static String WS_SECTOR = WS + "DameSectores";
    public static String WS_MODULO = WS + "DameModulos";
    public static String WS_ELEMENTODIBUJO = WS + "DameElementosDibujo";
    public static String WS_EVENTO = WS + "DameEventos";
    public static String WS_CONTACTO = WS + "DameContactos";
    public static String WS_EVENTOSCONTACTO = WS + "DameEventosContacto";
    public static String WS_CONTACTOEXPOSITOR = WS + "DameContactosExpositor";
    public static String WS_EXPOSITORDESTACADO = WS + "DameExpositoresDestacados";
    public static String WS_NOTICIA = WS + "DameNoticias";
    public static String WS_ACTIVIDAD = WS + "DameActividades";
    public static String WS_NOTIFICACION = WS + "DameNotificaciones";
    public static String WS_DOC = WS + "DameDocs";
    public static String WS_APP = WS + "DameApp";
    public static String WS_APPSTRING = WS + "DameAppStrings";
    public static String WS_APPIMAGE = WS + "DameAppImages";
    public static String WS_APPSPONSOR = WS + "DameAppSponsors";
    public static String WS_AGENDA = WS + "DameAgenda";
    /**
     * The appointment, request and participant endpoints are full addresses of their own, not
     * built from WS; WS_PARTICIPANTE already carries a query string, which is why
     * actualizaEntidadesConLogin joins its parameters with '&' while WS_CITA gets '?'.
     */
    public static String WS_CITA = "https://services.events.example/events/DameCitas";
    public static String WS_PIDE_CITA = "https://services.events.example/events/PideCita";
    public static String WS_PARTICIPANTE = "https://servicespanel.example/APIC/DameParticipantes?clave=YOUR_API_KEY";

    // Opciones de la app
    public static boolean ACTUALIZA_ON_RESUME = false;
    public static boolean ABRIR_DRAWER_SIEMPRE = true;
    public static boolean TIENE_AGENDA = true;
    public static boolean AGENDA_EXPOSITORES = true;
    public static boolean OCULTA_AGENDA = false;
    public static boolean MOSTRAR_AYUDA_AGENDA = true;
    /**
     * Arrays.asList returns fixed-size lists: an element can be replaced, but adding or removing
     * throws UnsupportedOperationException, so assign a new list to change the set of types.
     */
    public static List<Integer> TIPOS_AGENDA = Arrays.asList(1, 2);
    public static List<Integer> TIPOS_AGENDA_USA_CLAVE_SUBEVENTO = Arrays.asList(9);
    public static boolean TIENE_CITA_SOLO_CON_EXPOSITOR = true;
    public static boolean TIENE_SOLO_CITAS_ACEPTADAS = false;
    public static boolean TIENE_NETWORKING = true;
    public static boolean TIENE_NETWORKING_CHECK_CITAS = true;
    public static boolean TIENE_NETWORKING_MULTIROLE = true;
    public static boolean TIENE_CONVERSACIONES_CITAS = true;
    public static boolean TIENE_LOGIN_CON_PASSWORD = false;
    public static boolean VERSION_OBLIGATORIA = false;
    public static String VERSION_REQUERIDA = "";
    public static String URL_DESCARGA_APP = "https://portal.example/app/android";
    public static boolean MOSTRAR_STAND = true;
    public static boolean MOSTRAR_PABELLON = true;
    public static boolean MOSTRAS_DATOS_DIRECCION_EXPOSITOR = true;
    public static boolean MOSTRAS_DATOS_REDES_EXPOSITOR = true;
    public static boolean TIENE_BOTON_COMPARTIR_EXPO = true;
    public static boolean TIENE_BOTON_PLANO_EXPO = true;
    public static boolean TIENE_BOTON_PLANO_CONFERENCIAS = true;
    public static boolean TIENE_FILTRO_SECTOR_EXPOSITORES = true;
    public static boolean TIENE_FILTRO_SECTOR_TEXTO = false;
    public static boolean TIENE_FILTRO_TIPO_PRODUCTO = true;
    public static boolean TIENE_FILTRO_CONFERENCIAS = true;
    public static boolean TIENE_FILTRO_CONFERENCIAS_POR_UBICACION = false;
    public static boolean TIENE_CONFERENCIAS_EN_CURSO = true;
    public static boolean TIENE_CONFERENCIA_TIPO_PASE = true;
    public static boolean TITULO_CONFERENCIAS_TIPO = true;
    public static boolean MUESTRA_LOGO_CONFERENCIAS = true;
    public static boolean TIENE_FILTRO_PARTICIPANTES = true;
    public static boolean TIENE_FILTRO_PARTICIPANTES_TIPO = true;
    public static boolean TIENE_IMAGEN_FONDO_PLANO = true;
    public static boolean TIENE_GEOFENCING = false;
    public static boolean TIENE_TWITTER = true;
    public static boolean TIENE_FACEBOOK = true;
    public static boolean TIENE_LINKEDIN = true;
    public static boolean TIENE_INSTAGRAM = true;
    public static boolean TIENE_YOUTUBE = false;
    public static int ID_PONENTES = 3;
    public static int SIZE_IMAGENES = 200;
    public static int ID_ICONO_NO_IMAGE = R.mipmap.ic_launcher_custom;
    public static int FACTOR_ESCALA_PLANO = 4;
    public static int FACTOR_FUENTE_PLANO = 1;
    public static int ANCHO_IMAGEN_PLANO_DESARROLLO = 1280;
    public static int SCAN_REQUEST_CODE = 49374;

    // Estado de la app y de la sesión
    public static boolean primeraEjecucion = true;
    public static boolean hayPlayServices = false;
    public static boolean agendaActiva = false;
    public static boolean notificacionPorSector = false;
    public static boolean pideSectores = false;
    public static boolean GEOFENCE_ALCANZADO = false;
    public static boolean multiRole = false;
    /**
     * While this is null, cargaOpcionesMenu builds no web options.
     */
    public static App app;
    /**
     * Only the exact value "en" makes cargaOpcionesMenu use each image's LinkEN; every other value
     * uses Link.
     */
    public static String idioma = "es";
    public static String inscripcionURL = "";
    public static String roles = "";
    public static String rentadorCode = "";
    /**
     * email and password go into the login table URLs through Uri.encode; the logout test expects
     * email to be reset to the empty string.
     */
    public static String email = "";
    public static String password = "";
    public static String NOMBRE_CONTACTO_LOGIN = "";
    public static String QR_CONTACTO = "";
    /**
     * Zero means nobody is logged in: cargaEntidades then registers no login tables and the drawer
     * shows the lock on networking rows.
     */
    public static int ID_CONTACTO_LOGIN = 0;
    public static int ID_TIPO_CONTACTO_LOGIN = 0;
    public static int ID_PERFIL_NETWORKING = 0;
    /**
     * Filled by the drawer each time it draws a networking row and emptied by
     * NavigationDrawerFragment.refresh before the rows are redrawn.
     */
    public static List<ImageView> NETWORKING_LOCKS = new ArrayList<>();
    /**
     * The drawer shows this list as is and reports taps by index into it, so the order here is the
     * menu order and indexes shift whenever an option is added or skipped.
     */
    public static List<MenuItem2> opcionesMenu = new ArrayList<>();

    /**
     * Registra las tablas que se sincronizan con el servidor del evento
     */
    public static void cargaEntidades(Context context) {
        // Clearing makes the method repeatable: each call rebuilds the same list instead of
        // appending duplicates. It also drops the Participante and Cita entries, which are
        // restored below only when a contact is logged in.
        AppDatabase.syncTables.clear();
        // The entries differ only in the entity and the second argument, a field name such as
        // FechaModificacion, Modificado or Modificada, or empty; Evento alone also passes
        // "IdEvent".
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new App(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Sector(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Expositor(), "FechaModificacion", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new ExpositorDestacado(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new ContactoExpositor(), "FechaModificacion", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Producto(), "Modificado", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Noticia(), "Modificada", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Actividad(), "Modificada", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Modulo(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new ElementoDibujo(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Evento(), "Modificado", "", "", true, "IdEvent"));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Contacto(), "FechaModificacion", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new EventosContacto(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Notificacion(), "FechaModificacion", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Doc(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new AppString(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new AppImage(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new AppSponsor(), "", "", "", true));
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(new Agenda(), "", "", "", true));
        // Without this call, a reload while logged in would leave the user's participants and
        // appointments out of the next sync, since the clear above removed them.
        if (ID_CONTACTO_LOGIN != 0)
            actualizaEntidadesConLogin(context);
    }

    /**
     * Tras el login registra las tablas que necesitan las credenciales del usuario; se sincronizan
     * con las demás al cargar los datos
     */
    public static void actualizaEntidadesConLogin(Context context) {
        // Uri.encode escapes characters such as '@', '&' or spaces, so an email or password
        // containing them stays one parameter value instead of splitting the query.
        tablaConLogin(new Participante(), WS_PARTICIPANTE + "&user=" + Uri.encode(email) + "&password=" + Uri.encode(password));
        // The soloaceptadas parameter is added only when TIENE_SOLO_CITAS_ACEPTADAS is true; with
        // the default false the URL ends with the email parameter.
        tablaConLogin(new Cita(), WS_CITA + "?passext=" + Uri.encode(password) + "&email=" + Uri.encode(email)
                + (TIENE_SOLO_CITAS_ACEPTADAS ? "&soloaceptadas=1" : ""));
    }

    /**
     * Matches by exact runtime class, so a second call, for example after logging in with other
     * credentials, replaces the url of the existing entry instead of registering the table twice;
     * a subclass would count as a different table.
     */
    private static void tablaConLogin(Tabla table, String url) {
        for (AppDatabase.SyncTable t : AppDatabase.syncTables)
            if (t.table.getClass() == table.getClass()) {
                t.url = url;
                return;
            }
        // A table not yet registered is appended after every table cargaEntidades added, so it
        // comes last in the list.
        AppDatabase.syncTables.add(new AppDatabase.SyncTable(table, "", url, "", true));
    }

    /**
     * (Re)construye las opciones del menú lateral
     */
    public static void cargaOpcionesMenu(Context context) {
        // Cleared first so each call yields one copy of every option.
        opcionesMenu.clear();
        // The first argument is the option's name, by which the tests open an option; several
        // names share ExhibitorListFragment and differ only in name, title and arguments.
        add(context, "expositores", R.string.opcion_expositores, ExhibitorListFragment.class, null);
        add(context, "noticias", R.string.opcion_noticias, ExhibitorListFragment.class, null);
        // flag gives this entry and the official activities entry a Bundle holding one true
        // boolean, the only argument that sets them apart from the plain news and activities
        // entries.
        add(context, "noticias_oficiales", R.string.opcion_noticias_oficiales, ExhibitorListFragment.class, flag("noticias_oficial"));
        add(context, "actividades", R.string.opcion_actividades, ExhibitorListFragment.class, null);
        add(context, "agenda_oficial", R.string.opcion_actividades_oficiales, ExhibitorListFragment.class, flag("actividades_oficial"));
        add(context, "productos", R.string.opcion_productos, ProductListFragment2.class, null);
        add(context, "plano", R.string.opcion_plano, PlanoFragment.class, null);
        // Added directly because it is the one fixed option with a filter, a text that reads like
        // an SQL condition on the grupo column.
        opcionesMenu.add(new MenuItem2("ficha", context.getString(R.string.opcion_ficha), FichaFragment.class, null, null, " and grupo='ficha' "));
        // The translated title doubles as the name, so unlike the others this option's name
        // changes with the app's language.
        opcionesMenu.add(new MenuItem2(context.getString(R.string.opcion_conferencias), context.getString(R.string.opcion_conferencias), ConferenciasActivity.class, null, null, ""));
        add(context, "ponentes", R.string.opcion_ponentes, PonentesFragment.class, null);
        add(context, "miagenda", R.string.opcion_mi_agenda, AgendaFragment2.class, null);
        add(context, "citas", R.string.opcion_mi_agenda_b2b, AgendaFragment.class, null);
        add(context, "notificaciones", R.string.opcion_mensajes, NotificacionesFragment.class, null);
        add(context, "documentos", R.string.opcion_docs, DocsActivity.class, null);
        add(context, "redes", R.string.opcion_redes_sociales, SocialNetworksFragment.class, null);
        add(context, "acreditacion", R.string.opcion_acreditacion, AcreditacionFragment.class, null);
        add(context, "participantes", R.string.opcion_participantes, ParticipantesFragment.class, null);
        add(context, "Conversaciones", R.string.opcion_conversaciones, ConversationListFragment.class, null);
        add(context, "novedades", R.string.opcion_novedades, NewsFragment.class, null);
        add(context, "perfil", R.string.opcion_perfil, ProfileFragment.class, null);
        add(context, "login", R.string.opcion_login, LoginActivity.class, null);
        add(context, "logout", R.string.cerrar_sesion, LogoutAction.class, null);
        // Blank or null URLs are skipped, but the loop index still counts them, so each web option
        // keeps its slot number: with URLMenu1 empty and URLMenu2 set, the only web option is
        // named web2 and titled with 2.
        if (app != null) {
            String[] urls = {app.URLMenu1, app.URLMenu2, app.URLMenu3, app.URLMenu4, app.URLMenu5};
            for (int i = 0; i < urls.length; i++)
                if (urls[i] != null && !urls[i].trim().equals(""))
                    opcionesMenu.add(new MenuItem2("web" + (i + 1), context.getString(R.string.opcion_web, i + 1), WebFragment.class, urls[i], null, ""));
        }
        // A new AppDatabase is opened from the context and getDb is called before the query. The
        // images come sorted by their orden column, and each becomes an option named imagen plus
        // its id, so the image with IdAppImage 1 is opened as imagen1.
        AppDatabase database = new AppDatabase(context);
        database.getDb();
        for (AppImage image : database.queryWhere(AppImage.class, "", " order by orden ")) {
            Bundle args = new Bundle();
            args.putString("imagen", image.URL);
            args.putString("link", idioma.equals("en") ? image.LinkEN : image.Link);
            opcionesMenu.add(new MenuItem2("imagen" + image.IdAppImage, image.Titulo, ImageDetailFragment.class, null, args, ""));
        }
        // Only a FragmentActivity can host the drawer; with another kind of Context the list is
        // rebuilt but nothing here redraws it.
        if (context instanceof FragmentActivity) {
            Fragment drawer = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // The fragment at navigation_drawer is null when the activity has no drawer, and is
            // cast to NavigationDrawerFragment otherwise.
            if (drawer != null)
                ((NavigationDrawerFragment) drawer).refresh();
        }
    }

    private static void add(Context context, String name, int title, Class<?> targetClass, Bundle args) {
        opcionesMenu.add(new MenuItem2(name, context.getString(title), targetClass, null, args, ""));
    }

    private static Bundle flag(String key) {
        Bundle args = new Bundle();
        args.putBoolean(key, true);
        return args;
    }
}
