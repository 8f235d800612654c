/*
 * Shows the detail screen for one conference event. onCreateView looks up every view, then
 * onActivityCreated restores the event and title from saved state if present. It then fills the
 * views through bindEvent and wires the agenda check box, the one-time explanation dialog,
 * analytics logging and the child speakers fragment. A star rating is sent on a background
 * AsyncTask; only a successful reply stores it in the local valoracionevento table, which the next
 * bind reads back. The options menu hides the plan, comment and questionnaire items from event
 * flags, and onOptionsItemSelected opens comments and the questionnaire only inside their time
 * windows.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Evento;
import es.rentador.afial.model.EventosContacto;
import es.rentador.afial.model.ValoracionEvento;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConferenceDetailFragment extends Fragment {
    /**
     * Opened in onActivityCreated before bindEvent runs, because bindEvent reads a stored rating
     * from it and every agenda listener writes through it.
     */
    private AppDatabase database;
    /**
     * Set by newInstance or replaced from the saved bundle; onActivityCreated passes this same
     * object to bindEvent, which reads both its parameter and this field.
     */
    private Evento event;
    private CheckBox agendaCheckBox;
    /**
     * Empty means onCreateOptionsMenu falls back to the generic conferences string; newInstance
     * sets it to the event type only when Config.TITULO_CONFERENCIAS_TIPO is true.
     */
    private String title = "";
    private View rootView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView timeView;
    private TextView locationView;
    private TextView typeView;
    private TextView sponsorView;
    private TextView accessLabelView;
    private TextView accessTypeView;
    private LinearLayout speakersLayout;
    private Button joinButton;
    private ImageView logoView;

    private LinearLayout ratingLayout;
    private TextView ratingDateView;
    private RatingBar ratingBar;
    private Button sendRatingButton;

    /**
     * Created in onCreateView, so it exists before bindEvent asks it to load the logo.
     */
    ImageLoader imageLoader;



    /**
     * The event is stored on the instance rather than in fragment arguments; it survives
     * recreation only because onSaveInstanceState serializes it under "event".
     */
    public static ConferenceDetailFragment newInstance(Evento event) {
        ConferenceDetailFragment f = new ConferenceDetailFragment();

        f.event = event;
        if (Config.TITULO_CONFERENCIAS_TIPO) {
            f.title = event.Tipo;
        }
        return f;
    }

    /**
     * Sends one rating to the remote service off the UI thread, then reports on the UI thread. The
     * context is the activity captured when the send button was clicked.
     */
    class SendRatingTask extends AsyncTask<RatingData, Void, RatingData> {

        /**
         * Key under which the device registration id is read from the "GCM" preferences; if there
         * is no entry, the request carries an empty device id.
         */
        private String registrationKey = "registration_id";
        private Context context;

        SendRatingTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected RatingData doInBackground(RatingData... params) {
            // Obtenemos el identificador de registro
            String idRegistro = context.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString(registrationKey, "");
            // The event id, device id and rating are appended as-is as query parameters of a GET
            // request.
            String url = "https://api.example/ivent/EnviaValoracion/YOUR_SERVICE_KEY/?tabla=event&idRegistro=" + params[0].eventId + "&deviceid=" + idRegistro + "&valor=" + params[0].rating;
            String response = HttpClient.fetchJson(url);
            // The reply goes back on the same RatingData, so onPostExecute has the ids and the
            // reply together.
            params[0].response = response;
            return params[0];
        }

        @Override
        protected void onPostExecute(RatingData result) {
            // An empty reply or one starting with "err" counts as failure, and then nothing is
            // stored locally.
            if (result.response.equals("") || result.response.startsWith("err")) {
                Toast.makeText(context, R.string.error_envio, Toast.LENGTH_LONG).show();
            } else {
                // Delete then insert keeps one stored rating per event from this path; bindEvent
                // later presets the bar from the first row for the event.
                database.getWritableDatabase().execSQL("delete from valoracionevento " +
                        " where idevent=" + result.eventId);
                database.getWritableDatabase().execSQL("insert into valoracionevento (idevent,valor) " +
                        " values(" + result.eventId + "," + result.rating + ")");
                Toast.makeText(context, R.string.envio_correcto, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries the request inputs into SendRatingTask and the server reply back out; response is
     * filled in doInBackground.
     */
    class RatingData {
        public int rating;
        public int eventId;
        public String response;
    }


    /**
     * Copies the event into the views and sets up the rating section. It needs the view fields
     * from onCreateView and the database from onActivityCreated to be assigned already.
     */
    public void bindEvent(final Evento evento) {
        String nombre = evento.Nombre;
        String descripcion = evento.Descripcion;
        // The English name and description are used only when Config.idioma is exactly "en"; any
        // other language shows the default fields.
        if (Config.idioma.equals("en")) {
            nombre = evento.NombreEn;
            descripcion = evento.DescripcionEn;
        }

        // An empty URL hides the join button. A non-empty URL that does not start with "http"
        // (case-insensitive) leaves the button in its layout's default visibility.
        if (evento.Url1.equals("")) {
            joinButton.setVisibility(View.GONE);
        } else if (evento.Url1.toString().toLowerCase().startsWith("http")) {
            joinButton.setVisibility(View.VISIBLE);
            joinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Any failure to start a viewer for the URL is caught and ignored, so the
                    // click then does nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(evento.Url1));
                        startActivity(intent);
                    } catch (Exception ex) {

                    }
                }
            });
        }

        titleView.setText(nombre);
        descriptionView.setText(Html.fromHtml(descripcion));
        // Times are formatted in GMT, so stored instants show their raw clock value on any device.
        // For example, a start stored as 09:30 GMT displays 09:30 whatever the device zone is.
        SimpleDateFormat shf = new SimpleDateFormat("HH:mm");
        shf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String horario = shf.format(evento.FechaInicio) + "\n"
                + shf.format(evento.FechaFin);

        // The day and month use the device locale's month abbreviation, still in GMT, so the shown
        // date matches the shown times.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateView.setText(sdf.format(evento.FechaInicio));
        timeView.setText(horario);
        locationView.setText(evento.Ubicacion);
        typeView.setText(evento.Tipo);
        sponsorView.setText(evento.PatrocinadoPor);

        accessTypeView.setText(evento.TipoAcceso);

        // The logo shows only when there is a logo URL and Config.MUESTRA_LOGO_CONFERENCIAS is on;
        // the later check overrides the first. INVISIBLE keeps the logo's layout space.
        if (!event.UrlLogotipo.equals("")) {
            String url = event.UrlLogotipo;
            imageLoader.displayImage(url, logoView);

            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.INVISIBLE);
        }
        if (!Config.MUESTRA_LOGO_CONFERENCIAS) {
            logoView.setVisibility(View.INVISIBLE);
        }
        if (event.TieneValoracion) {
            // Now plus Config.GMT_OFFSET milliseconds is the reference for both rating-window
            // checks below.
            Date ahora = new Date(new Date().getTime() + Config.GMT_OFFSET);
            // Before the window opens, the bar is read-only, the send button is hidden and the
            // label shows the window's start in GMT.
            if (event.ValoracionInicio.after(ahora)) {
                SimpleDateFormat sdfInicio = new SimpleDateFormat("dd MMM HH:mm");
                sdfInicio.setTimeZone(TimeZone.getTimeZone("GMT"));
                ratingDateView.setText(getString(R.string.valoracion_fecha_inicio) + " " + sdfInicio.format(event.ValoracionInicio));
                ratingBar.setIsIndicator(true);
                sendRatingButton.setVisibility(View.GONE);
            }
            // After the window closes, the bar shows the average to one decimal. For example,
            // ValoracionMedia 3.46 gives round(34.6) = 35, then /10 = 3.5, and the 0.1 step lets
            // the bar draw that fraction.
            if (event.ValoracionFin.before(ahora)) {
                ratingDateView.setText(R.string.valoracion_media);
                ratingBar.setStepSize((float) 0.1);
                ratingBar.setRating(Math.round(event.ValoracionMedia * 10.0) / 10.0F);


                ratingBar.setIsIndicator(true);
                sendRatingButton.setVisibility(View.GONE);
            } else {
                // While the window has not closed, a rating saved earlier by SendRatingTask
                // presets the bar; only the first row is used.
                List<ValoracionEvento> valoraciones = database.queryWhere(ValoracionEvento.class, " where idevent=" + event.IdEvent, "");
                if (valoraciones.size() > 0) {
                    ratingBar.setRating(valoraciones.get(0).Valor);
                }
            }
            ratingLayout.setVisibility(View.VISIBLE);
            sendRatingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Connectivity is checked first, so an offline tap shows a toast and no task
                    // is started.
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        RatingData rd = new RatingData();
                        rd.eventId = event.IdEvent;
                        // The bar value is truncated to an int, so 3.5 stars are sent and stored
                        // as 3.
                        rd.rating = (int) ratingBar.getRating();
                        SendRatingTask task = new SendRatingTask(getActivity());
                        // On Honeycomb and later the task runs on the shared thread pool rather
                        // than the serial default executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rd);
                        } else {
                            task.execute(rd);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.internet_requerido, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            ratingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs after onCreateView, so all view fields exist here. A saved bundle replaces the event
     * and title given to newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            event = (Evento) savedInstanceState.getSerializable("event");
            title = savedInstanceState.getString("title");
        }
        // Marca el fragemnt para que participe en el menu de la actividad
        setHasOptionsMenu(true);

        // se activa el botón de uparrow
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opened before bindEvent, which may query it for a stored rating.
        database = new AppDatabase(getActivity());

        getActivity();

        bindEvent(event);

        // For events with comments or a questionnaire, the explanation dialog appears every time
        // until the user ticks the box; that choice is kept in the Config.PACKAGE preferences.
        if (event.TieneComentarios || event.TieneCuestionario) {
            final SharedPreferences prefs = getActivity().getSharedPreferences(Config.PACKAGE, getActivity().MODE_PRIVATE);
            if (!prefs.getBoolean("no_mostrar_explicacion_conferencias", false)) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(R.string.opcion_conferencias);
                dialog.setContentView(R.layout.dialog_explica_conferencias);

                Button btnAceptar = dialog.findViewById(R.id.btnDialogoExplicaConferenciasAceptar);
                final CheckBox chkNoMostrar = dialog.findViewById(R.id.chkExplicaConferenciasNoMostrar);
                btnAceptar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (chkNoMostrar.isChecked()) {
                            // commit writes the flag synchronously, before the dialog closes.
                            prefs.edit().putBoolean("no_mostrar_explicacion_conferencias", true).commit();
                        }
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }

        }
        // When the agenda feature is on, the box starts checked if Miagenda already has a row for
        // this event.
        if (!Config.TIENE_AGENDA) {
            agendaCheckBox.setVisibility(View.GONE);
        } else {
            List<Long> fechasHora = database.queryColumn(Long.class, "select fechahora from Miagenda where idevent=" + event.IdEvent);
            if (fechasHora.size() > 0) {
                agendaCheckBox.setChecked(true);
            }

            // The click has already toggled the box when this runs, so the dialog decides the
            // final state: Aceptar forces it checked, Eliminar forces it unchecked, and cancel
            // flips it back.
            agendaCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getActivity());

                    dialog.setContentView(R.layout.dialog_cita);
                    dialog.setTitle(getString(R.string.guardar_en_mi_agenda));
                    Spinner spnDia = dialog.findViewById(R.id.spnDialogoDias);
                    final TimePicker tpHora = dialog.findViewById(R.id.tpDialogoHora);
                    final CheckBox chkAddCalendar = dialog.findViewById(R.id.chkDialogoAddCalendar);
                    Button btnAceptar = dialog.findViewById(R.id.btnDialogoAceptar);
                    Button btnEliminar = dialog.findViewById(R.id.btnDialogoEliminar);
                    // CalendarContract exists from API 14, so the add-to-calendar option is made
                    // visible only from that level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        chkAddCalendar.setVisibility(View.VISIBLE);
                    }
                    /* Combo días */
                    List<String> listaDias = AppUtils.getEventDatesFormatted("dd MMMM");
                    // The labels and the dates are parallel lists. The spinner position chosen
                    // from the labels indexes listaFechas in the Aceptar handler, so both lists
                    // must have the same length and order.
                    final List<Date> listaFechas =  AppUtils.getEventDates();
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            ((MainActivity) getActivity())
                                    .getSupportActionBar().getThemedContext(), R.layout.simple_dropdown_item_1line, listaDias
                    );
                    spnDia.setAdapter(adapter);
                    tpHora.setIs24HourView(true);

                    Calendar calendario = Calendar.getInstance();
                    calendario.setTime(event.FechaInicio);

                    /* Se resta el desfase horario de la zona local */
                    long milisDesfaseHorario = TimeZone.getDefault().getOffset(calendario.getTimeInMillis());
                    long horasDesfaseHorario = milisDesfaseHorario / 1000 / 60 / 60;
                    tpHora.setCurrentHour((calendario.get(Calendar.HOUR_OF_DAY) - (int) horasDesfaseHorario + 24) % 24);
                    tpHora.setCurrentMinute(calendario.get(Calendar.MINUTE));
                    // Picks the event date that falls on the same day of year as the event start;
                    // position 0 stays if none matches.
                    int posInicial = 0;
                    for (int i = 0; i < listaFechas.size(); i++) {
                        Calendar cDia = Calendar.getInstance();
                        cDia.setTime(listaFechas.get(i));
                        if (calendario.get(Calendar.DAY_OF_YEAR) == cDia.get(Calendar.DAY_OF_YEAR)) {
                            posInicial = i;
                        }
                    }
                    spnDia.setSelection(posInicial);


                    // A saved appointment overrides those defaults. Its hour is read back in the
                    // device zone with no offset adjustment, because Aceptar stored it from
                    // device-zone fields, so the value round-trips.
                    List<Long> fechasHora = database.queryColumn(Long.class, "select fechahora from Miagenda where idevent=" + event.IdEvent);
                    if (fechasHora.size() > 0) {
                        long fechaHora = fechasHora.get(0);
                        Calendar cFechaHora = Calendar.getInstance();
                        cFechaHora.setTime(new Date(fechaHora));
                        for (int i = 0; i < listaFechas.size(); i++) {
                            Calendar cDia = Calendar.getInstance();
                            cDia.setTime(listaFechas.get(i));
                            if (cFechaHora.get(Calendar.DAY_OF_YEAR) == cDia.get(Calendar.DAY_OF_YEAR)) {
                                posInicial = i;
                            }
                        }
                        spnDia.setSelection(posInicial);
                        tpHora.setCurrentHour(cFechaHora.get(Calendar.HOUR_OF_DAY));
                        tpHora.setCurrentMinute(cFechaHora.get(Calendar.MINUTE));
                    }


                    // Se establece el listener del botón Aceptar
                    btnAceptar.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            /* Se almacena la cita */
                            int posicionSeleccionada = spnDia.getSelectedItemPosition();
                            // The picker's hour and minute are applied in the device zone to the
                            // chosen date; seconds and milliseconds come from that date.
                            Date fechaSeleccionada = listaFechas.get(posicionSeleccionada);
                            Calendar cFecha = Calendar.getInstance();
                            cFecha.setTime(fechaSeleccionada);
                            cFecha.set(Calendar.HOUR_OF_DAY, tpHora.getCurrentHour());
                            cFecha.set(Calendar.MINUTE, tpHora.getCurrentMinute());

                            SQLiteDatabase db = database.getDb();
                            // Delete then insert keeps one appointment row per event, stored as
                            // epoch milliseconds.
                            db.execSQL("delete from MiAgenda where idevent=" + Integer.toString(event.IdEvent));
                            db.execSQL("insert into MiAgenda (idevent,FechaHora) values (" + Integer.toString(event.IdEvent) + "," + cFecha.getTime().getTime() + ")");

                            if (chkAddCalendar.isChecked()) {


                                try {
                                    // The calendar entry begins and ends at the same instant, uses
                                    // the default-language name, and takes the app's event-name
                                    // string as its location; if no app takes the intent, a toast
                                    // is shown.
                                    Intent intent = new Intent(Intent.ACTION_INSERT)
                                            .setData(CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cFecha.getTimeInMillis())
                                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cFecha.getTimeInMillis())
                                            .putExtra(CalendarContract.Events.TITLE, event.Nombre)
                                            .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                            // Forces the box checked whatever the click toggled it to.
                            agendaCheckBox.setChecked(true);
                        }
                    });

                    /* Se establece el listener del botón Eliminar de la cita */
                    btnEliminar.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SQLiteDatabase db = database.getDb();
                            db.execSQL("delete from MiAgenda where idevent=" + Integer.toString(event.IdEvent));
                            agendaCheckBox.setChecked(false);
                            dialog.dismiss();
                        }
                    });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Al cancelar se deshace el cambio del check
                            agendaCheckBox.setChecked(!agendaCheckBox.isChecked());

                        }
                    });

                    dialog.show();

                }
            });
        }

        // Logs a select_content event with the conference name each time the fragment's activity
        // is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Conferencia");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event.Nombre);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Speakers are the event's contacts whose idtipo is not 4. The child PonentesFragment is
        // placed only when there is at least one; otherwise the whole section is hidden.
        List<EventosContacto> ponentes = database.queryWhere(EventosContacto.class, " where idtipo<>4 and idevento=" + event.IdEvent, "");
        if (ponentes.size() > 0) {
            speakersLayout.setVisibility(View.VISIBLE);
            Fragment ponentesFragment;
            ponentesFragment = PonentesFragment.newForEvento(event.IdEvent);
            getChildFragmentManager().beginTransaction().replace(R.id.fichaConferenciaPonentesContainer,
                    ponentesFragment).commit();

        } else {
            speakersLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Clears items added by other screens before inflating this one. The title falls back to the
     * generic conferences string when newInstance left it empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.ficha_conferencia, menu);
        // Se añade el texto de la acción y el tipo de menu
        if (title.equals("")) title = getString(R.string.opcion_conferencias);

        ((MainActivity) getActivity()).getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);


        // The plan item needs both a location and Config.TIENE_BOTON_PLANO_CONFERENCIAS.
        if (event.Ubicacion.equals("") || !Config.TIENE_BOTON_PLANO_CONFERENCIAS) {
            menu.findItem(R.id.FichaConferenciaPlano).setVisible(false);
        }

        if (!event.TieneComentarios) {
            menu.findItem(R.id.FichaConferenciaComentario).setVisible(false);
        }

        if (!event.TieneCuestionario) {
            menu.findItem(R.id.FichaConferenciaVotacion).setVisible(false);
        }

    }

    /**
     * Looks up every view that bindEvent and onActivityCreated use later; the access row is shown
     * only when Config.TIENE_CONFERENCIA_TIPO_PASE is on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(
                R.layout.fragment_ficha_conferencia, container, false);
        titleView = rootView.findViewById(R.id.lblFichaConferenciaNombre);
        descriptionView = rootView.findViewById(R.id.lblFichaConferenciaDescripcion);
        dateView = rootView.findViewById(R.id.lblFichaConferenciaFecha);
        timeView = rootView.findViewById(R.id.lblFichaConferenciaHorario);
        locationView = rootView.findViewById(R.id.lblFichaConferenciaUbicacion);
        typeView = rootView.findViewById(R.id.lblFichaConferenciaTipo);
        sponsorView = rootView.findViewById(R.id.lblFichaConferenciaPatrocinado);
        accessLabelView = rootView.findViewById(R.id.lblFichaConferenciaTipoAccesoRotulo);
        accessTypeView = rootView.findViewById(R.id.lblFichaConferenciaTipoAcceso);

        accessLabelView.setVisibility(Config.TIENE_CONFERENCIA_TIPO_PASE ? View.VISIBLE : View.GONE);
        accessTypeView.setVisibility(Config.TIENE_CONFERENCIA_TIPO_PASE ? View.VISIBLE : View.GONE);


        speakersLayout = rootView.findViewById(R.id.llFichaConferenciaPonentes);

        agendaCheckBox = rootView.findViewById(R.id.chkFichaConferenciaAgendado);
        logoView = rootView.findViewById(R.id.imgConferenciaLogoFicha);

        ratingLayout = rootView.findViewById(R.id.llValoracion);
        ratingDateView = rootView.findViewById(R.id.lblValoraConferencia);
        ratingBar = rootView.findViewById(R.id.rtbConferencia);
        sendRatingButton = rootView.findViewById(R.id.btnEnviaValoracionConferencia);
        joinButton = rootView.findViewById(R.id.btnFichaConferenciaUnirse);

        // Built here so it exists before bindEvent loads the logo.
        imageLoader = new ImageLoader(getActivity());

        // onActivityCreated never sets the box visible again, so this hides it even when
        // Config.TIENE_AGENDA is on.
        if (Config.AGENDA_EXPOSITORES) {
            agendaCheckBox.setVisibility(View.GONE);
        }

        return rootView;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Date ahora = new Date(new Date().getTime() + Config.GMT_OFFSET);
        switch (item.getItemId()) {
            case R.id.FichaConferenciaPlano:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Added on top with a back-stack entry, so Back returns to this detail; -1 is
                // passed with the location name.
                Fragment _newContent = PlanoFragment.newInstance(-1, event.Ubicacion);
                fragmentManager.beginTransaction().add(R.id.container, _newContent, "planoconferencia").addToBackStack("planoconferencia").commit();

                return super.onOptionsItemSelected(item);

            case R.id.FichaConferenciaComentario:
                if (event.ComentariosInicio.after(ahora) || event.ComentariosFin.before(ahora)) {
                    Toast.makeText(getActivity(), R.string.comentarios_disponibles_hora, Toast.LENGTH_LONG).show();
                } else {
                    // Opens the comment dialog for this event id only inside the comments window;
                    // outside it a toast explains the hours.
                    final Dialog dialogo = new CommentDialog(getActivity(), event.IdEvent);
                    dialogo.setTitle(R.string.envia_comentario);
                    dialogo.show();
                }
                return super.onOptionsItemSelected(item);


            case R.id.FichaConferenciaVotacion:
                if (event.CuestionarioInicio.after(ahora) || event.CuestionarioFin.before(ahora)) {
                    Toast.makeText(getActivity(), R.string.votaciones_disponibles_hora, Toast.LENGTH_LONG).show();
                } else {
                    WebFragment _votacionfragment;
                    // Opens the questionnaire page from Config.app.URLVotacion with its own
                    // options menu turned off, stacked like the plan.
                    _votacionfragment = WebFragment.newInstanceWithTitle(Config.app.URLVotacion, true, "", getString(R.string.votaciones));
                    _votacionfragment.showOptionsMenu = false;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, _votacionfragment, "votacion").addToBackStack("votacion").commit();

                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the event and title under the keys onActivityCreated reads back; putSerializable
     * requires Evento to be Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outbundle) {
        super.onSaveInstanceState(outbundle);
        outbundle.putString("test", "test");
        outbundle.putSerializable("event", event);
        outbundle.putString("title", title);

    }

}
