/*
 * Lets the user ask for an appointment with one account: they pick an event day and a time slot
 * and write notes. The request goes to a web service, and the appointment it returns is stored in
 * the local database. onCreate reads the first Agenda row and, for each event date, the stored
 * appointments of that day, then fills the day spinner and builds the slots for the first day.
 * Choosing another day rebuilds the slot list in place. onClick checks the network, the time and
 * the notes, then starts GuardarCitaTask, which reads the selection on the UI thread, calls the
 * service in the background and reports back, dismissing and notifying the listener on success.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.afial.model.Agenda;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CitaAgendaDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private Button btnAceptar;
    private Button btnCancelar;
    private ProgressBar pbProgreso;
    private Spinner spnDias;
    private Spinner spnHoras;
    private EditText txtNotas;
    private Agenda agenda;
    private List<Date> fechas;
    private CitaGuardadaListener guardadoListener;
    private int idCuenta;     //Cuenta a la que se pide la cita

    /**
     * One entry of the hour spinner: its "HH:mm" label and the color that marks whether that time
     * is free, pending or rejected.
     */
    class HorarioItem {
        public String hora;
        public int color;

        HorarioItem(String hora, int color) {
            super();

            this.hora = hora;
            this.color = color;
        }
    }

    class HorarioAdapter extends ArrayAdapter<HorarioItem> {
        /**
         * This is the same list object onCreate passes in, so clearing and refilling that list and
         * then calling notifyDataSetChanged updates the spinner without a new adapter.
         */
        private List<HorarioItem> horarios;
        private int layoutId;

        HorarioAdapter(Context context, int layoutId, List<HorarioItem> horarios) {
            super(context, layoutId, horarios);

            this.layoutId = layoutId;
            this.horarios = horarios;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return buildView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildView(position, convertView, parent);
        }

        /**
         * Inflates a new layout on every call instead of reusing convertView, and colors text1
         * with the item color; the closed spinner and the drop-down both use it, so the state
         * color shows in both.
         */
        public View buildView(int position, View convertView, ViewGroup parent) {
            TextView v = getLayoutInflater().inflate(layoutId, parent, false).findViewById(android.R.id.text1);
            HorarioItem item = horarios.get(position);

            v.setText(item.hora);
            v.setTextColor(item.color);

            return v;
        }
    }

    public CitaAgendaDialog(Context context, int idCuenta) {
        super(context);
        this.context = context;
        this.idCuenta = idCuenta;
    }

    //Acotamos las citas entre los limites horarios de la agenda
    List<HorarioItem> buildTimeSlots(Date date, List<Cita> citas, Date agendaDesde, Date agendaHasta, int intervalo) {
        // Slots start at the agenda start time on the given day and advance by intervalo minutes,
        // up to but excluding the end time; for example, start 10:00, end 12:00 and intervalo 30
        // give 10:00, 10:30, 11:00 and 11:30. Each slot defaults to the accepted color.
        List<HorarioItem> items = new ArrayList<>();
        Calendar horaDesde = Calendar.getInstance();
        Calendar horaHasta = Calendar.getInstance();
        Calendar itemActual = Calendar.getInstance();
        Calendar itemFin = Calendar.getInstance();
        long itemMillis;
        // Converts minutes to milliseconds, for example 30 gives 1,800,000; intervalo must be
        // positive for the loop below to end.
        long intervaloMillis = intervalo * 60 * 1000;

        itemActual.setTime(date);
        horaDesde.setTime(agendaDesde);
        // Only the hour and minute come from agendaDesde; the day comes from the date parameter.
        itemActual.set(Calendar.HOUR_OF_DAY, horaDesde.get(Calendar.HOUR_OF_DAY));
        itemActual.set(Calendar.MINUTE, horaDesde.get(Calendar.MINUTE));
        itemActual.set(Calendar.SECOND, 0);
        itemActual.set(Calendar.MILLISECOND, 0);

        //Hora hasta
        horaHasta.setTime(agendaHasta);
        // Only the day of year is compared; when the agenda end falls on this slot's day, the end
        // is capped at the earlier of the agenda end and Config.FECHA_EVENTO_FIN.
        if (horaHasta.get(Calendar.DAY_OF_YEAR) == itemActual.get(Calendar.DAY_OF_YEAR)) {
            //Limitamos con la fecha fin del evento
            horaHasta.setTimeInMillis(Math.min(agendaHasta.getTime(), Config.FECHA_EVENTO_FIN.getTime()));
        }

        //Ajustamos el día
        itemFin.setTime(date);
        // Only the hour and minute of the possibly capped end are moved onto the requested day, so
        // an end earlier than the start yields no slots.
        itemFin.set(Calendar.HOUR_OF_DAY, horaHasta.get(Calendar.HOUR_OF_DAY));
        itemFin.set(Calendar.MINUTE, horaHasta.get(Calendar.MINUTE));
        itemFin.set(Calendar.SECOND, 0);
        itemFin.set(Calendar.MILLISECOND, 0);

        itemMillis = itemActual.getTimeInMillis();
        while (itemMillis < itemFin.getTimeInMillis()) {
            // Slot labels and appointment starts are both formatted in GMT, so they are compared
            // as GMT wall-clock times.
            SimpleDateFormat formato = new SimpleDateFormat("HH:mm");
            formato.setTimeZone(TimeZone.getTimeZone("GMT"));
            String hora = formato.format(new Date(itemMillis));
            int color = context.getResources().getColor(R.color.CitaAceptada);

            for (Cita cita : citas) {
                // Matching compares only the "HH:mm" text, not the date, so the list must already
                // hold one day's appointments, as onCreate prepares. Estado 1 gives the rejected
                // color and 0 the pending color; any other state keeps the default, and the last
                // match wins.
                if (formato.format(cita.Inicio).equals(hora)) {
                    if (cita.Estado == 1)
                        color = context.getResources().getColor(R.color.CitaRechazada);
                    else if (cita.Estado == 0)
                        color = context.getResources().getColor(R.color.CitaPendiente);
                }
            }
            items.add(new HorarioItem(hora, color));
            itemMillis += intervaloMillis;
        }
        return items;
    }

    /**
     * onPostExecute calls this listener without a null check after a successful save, so it has to
     * be set before then.
     */
    public void setGuardadoListener(CitaGuardadaListener listener) {
        guardadoListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnDialogoAgendaAceptar:
                Calendar seleccionado;
                Toast errorToast;

                // The network check runs first; break leaves the dialog open so the user can
                // retry.
                if (!AppUtils.isNetworkAvailable(context)) {
                    errorToast = Toast.makeText(
                            context,
                            context.getString(R.string.internet_requerido),
                            Toast.LENGTH_LONG);
                    errorToast.show();
                    break;
                }

                // ArrayAdapter item ids equal positions, so the day spinner's selected id indexes
                // fechas directly; this assumes the formatted labels and fechas come in the same
                // order.
                seleccionado = Calendar.getInstance();
                seleccionado.setTimeZone(TimeZone.getTimeZone("GMT"));
                seleccionado.setTime(fechas.get((int) spnDias.getSelectedItemId()));
                String horaAsStr = ((HorarioItem) spnHoras.getSelectedItem()).hora;
                // Splits the slot label, for example "09:30" gives hour 9 and minute 30.
                int hora = Integer.parseInt(horaAsStr.split(":")[0]);
                int min = Integer.parseInt(horaAsStr.split(":")[1]);

                seleccionado.set(Calendar.HOUR_OF_DAY, hora);
                seleccionado.set(Calendar.MINUTE, min);
                seleccionado.set(Calendar.SECOND, 0);
                seleccionado.set(Calendar.MILLISECOND, 0);

                // The time is rebuilt in GMT from the label, the same way onPreExecute does, and
                // must not be earlier than AppUtils.getLocalTimeMillis().
                if (seleccionado.getTimeInMillis() < AppUtils.getLocalTimeMillis()) {
                    errorToast = Toast.makeText(
                            context,
                            context.getString(R.string.fecha_menor_ahora),
                            Toast.LENGTH_LONG);
                    errorToast.show();
                }
                else if (txtNotas.getText().toString().trim().length() < 10) {
                    errorToast = Toast.makeText(
                            context,
                            context.getString(R.string.introduzca_n_caracteres,10),
                            Toast.LENGTH_LONG);
                    errorToast.show();
                }
                else new GuardarCitaTask().execute();
                break;
            case R.id.btnDialogoAgendaCancelar:
                cancel();
                break;
        }
    }

    public interface CitaGuardadaListener {
        void onGuardado();
    }


    @Override
    protected void onCreate(Bundle savedInc) {
        super.onCreate(savedInc);

        setContentView(R.layout.dialog_cita_agenda);

        btnAceptar = findViewById(R.id.btnDialogoAgendaAceptar);
        btnCancelar = findViewById(R.id.btnDialogoAgendaCancelar);
        pbProgreso = findViewById(R.id.pbDialogoAgenda);
        txtNotas = findViewById(R.id.txtDialogoAgendaNotas);

        btnAceptar.setOnClickListener(CitaAgendaDialog.this);
        btnCancelar.setOnClickListener(CitaAgendaDialog.this);

        spnDias = findViewById(R.id.spnDialogoAgendaDias);
        spnHoras = findViewById(R.id.spnDialogoAgendaHora);
        // getDb is called before any query, as elsewhere in this code.
        AppDatabase db = new AppDatabase(context);

        db.getDb();

        List<Agenda> agendas = db.queryWhere(Agenda.class, "", "");

        // Without an agenda row there are no hours to offer, so the dialog closes before the
        // spinners are filled.
        if (agendas.size() == 0) {
            Toast toast = Toast.makeText(context, context.getString(R.string.error_configuracion_agenda), Toast.LENGTH_LONG);

            toast.show();
            dismiss();
            return;
        }

        // Only the first agenda row is used; its start, end and interval shape every slot.
        agenda = agendas.get(0);

        List<String> diasAsStr = AppUtils.getEventDatesFormatted("dd MMMM");
        // Filled in the same order as fechas, so a day spinner position indexes both lists.
        final List<List<Cita>> citasPorDia = new ArrayList<>();
        long diaDesde;

        //Cargamos todas las citas por día
        fechas = AppUtils.getEventDates();

        // Each day's range runs from midnight in the default time zone for 86,400,000 ms; SQL
        // between includes both ends.
        for (Date fecha : fechas) {
            Calendar c = Calendar.getInstance();

            c.setTime(fecha);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            diaDesde = c.getTimeInMillis();
            citasPorDia.add(db.queryWhere(
                    Cita.class,
                    " where inicio between " + diaDesde + " and " + (diaDesde + 24 * 60 * 60 * 1000),
                    " order by inicio "));
        }

        // Builds the first day's slots to match the day spinner's initial selection; this assumes
        // at least one event date.
        List<HorarioItem> horarios = buildTimeSlots(fechas.get(0), citasPorDia.get(0), agenda.AgendaDesde, agenda.AgendaHasta, agenda.Intervalo);
        // The context must be a MainActivity; the adapters use its action bar's themed context for
        // their styling.
        Context mainActionBarContext = ((MainActivity)context).getSupportActionBar().getThemedContext();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mainActionBarContext, R.layout.simple_dropdown_item_1line, diasAsStr);
        HorarioAdapter horarioAdapter = new HorarioAdapter(mainActionBarContext, R.layout.simple_dropdown_item_1line, horarios);

        spnDias.setAdapter(arrayAdapter);
        spnHoras.setAdapter(horarioAdapter);

        spnDias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // Rebuilds the slots for the chosen day in the same list the hour adapter holds.
                horarios.clear();
                horarios.addAll(buildTimeSlots(fechas.get(position), citasPorDia.get(position), agenda.AgendaDesde, agenda.AgendaHasta, agenda.Intervalo));
                horarioAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * onPreExecute runs on the UI thread and copies every input into these fields, so
     * doInBackground reads only fields and never touches the views.
     */
    class GuardarCitaTask extends AsyncTask<Void, Void, String> {
        String rentadorCode;
        String email;
        String password = "";
        long horaInicio;
        int duracion;
        String notas;

        @Override
        protected String doInBackground(Void... params) {
            // Email and password are encoded here; notas is already encoded in onPreExecute; the
            // numeric values are appended as they are.
            String url = Config.WS_PIDE_CITA +
                    "?email=" + Uri.encode(email) +
                    "&xeriacode=" + rentadorCode +
                    "&idcuenta=" + idCuenta +
                    "&horainicio=" + horaInicio +
                    "&duracion=" + duracion +
                    "&notas=" + notas +
                    "&passext=" + Uri.encode(password);
            String jsonString = HttpClient.fetchJson(url);
            JSONObject jsonData;

            // An empty reply or one starting with "error" counts as failure. Otherwise the JSON is
            // mapped to a Cita and saved with IdCita as the key field.
            if (jsonString.equals("") || jsonString.startsWith("error")) {
                return "error";
            } else {
                AppDatabase db = new AppDatabase(context);

                db.getDb();

                try {
                    jsonData = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }

                Cita cita = AppDatabase.fromJson(Cita.class, jsonData);
                try {
                    // getField looks up the public field IdCita by reflection; if it is missing
                    // the task reports an error.
                    db.saveByField(cita, Cita.class.getField("IdCita"));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return "error";
                }
            }

            return "ok";
        }

        protected void onPostExecute(String resultado) {
            pbProgreso.setVisibility(View.GONE);
            // On failure the accept button is enabled again so the user can retry; on success the
            // dialog closes and then the listener runs.
            if (resultado.startsWith("error")) {
                Toast.makeText(context, context.getString(R.string.error_peticion_cita), Toast.LENGTH_LONG).show();

                btnAceptar.setEnabled(true);
            }
            else {
                Toast toast;

                toast = Toast.makeText(context, context.getString(R.string.ok_peticion_cita), Toast.LENGTH_LONG);
                toast.show();

                dismiss();
                CitaAgendaDialog.this.guardadoListener.onGuardado();
            }
        }

        protected void onPreExecute() {
            pbProgreso.setVisibility(View.VISIBLE);
            // Disables accept while the request runs, so the same appointment cannot be sent
            // twice.
            btnAceptar.setEnabled(false);
            rentadorCode = Config.rentadorCode;
            email = Config.email;
            password = Config.password;
            // The duration sent is one agenda interval, the length of a single slot.
            duracion = agenda.Intervalo;
            notas = Uri.encode(CitaAgendaDialog.this.txtNotas.getText().toString());

            // Repeats onClick's calculation so the time sent matches the one that was checked; for
            // example, "10:30" on the chosen day gives that day's 10:30 GMT in milliseconds.
            Calendar seleccionado = Calendar.getInstance();
            seleccionado.setTimeZone(TimeZone.getTimeZone("GMT"));
            seleccionado.setTime(fechas.get((int) CitaAgendaDialog.this.spnDias.getSelectedItemId()));
            String horaAsStr = ((HorarioItem) CitaAgendaDialog.this.spnHoras.getSelectedItem()).hora;
            int hora = Integer.parseInt(horaAsStr.split(":")[0]);
            int minuto = Integer.parseInt(horaAsStr.split(":")[1]);
            seleccionado.set(Calendar.HOUR_OF_DAY, hora);
            seleccionado.set(Calendar.MINUTE, minuto);
            seleccionado.set(Calendar.SECOND, 0);
            seleccionado.set(Calendar.MILLISECOND, 0);
            horaInicio = seleccionado.getTimeInMillis();
        }
    }
}
