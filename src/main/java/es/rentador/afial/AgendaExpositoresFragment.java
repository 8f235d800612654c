/*
 * Shows the logged-in user's appointments (citas) from the local database as a list, filtered
 * either to one day or to one status value, and lets the user act on a chosen appointment.
 * newInstance builds the SQL filter, onCreateView inflates the list and opens the database, and
 * onActivityCreated then runs the queries, groups the MatchMakingCheck rows by appointment id and
 * binds the inner adapter. A row click either opens the exhibitor's detail or records the selected
 * appointment. Menu actions (QR scan, typed code, conversation) need that selection. A scan result
 * or typed code goes to CitaCheckDialog, whose listener adds the new check to both the row text
 * and checksByCita.
 */
package es.rentador.afial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.CitaExtendida;
import es.rentador.afial.model.networking.MatchMakingCheck;
import es.rentador.afial.networking.CitaCheckDialog;
import es.rentador.afial.networking.ConversacionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AgendaExpositoresFragment extends Fragment {

	/**
	 * In day mode the filter covers one whole UTC day. Integer division floors the epoch
	 * milliseconds to midnight, and the end is the last whole second before the next midnight,
	 * because SQL "between" includes both ends. Example: fecha = 1,000,000,000,000 gives
	 * fechaInicio = 999,993,600,000 and fechaFin = 1,000,079,999,000. In status mode the estado
	 * string is placed between single quotes in the filter.
	 */
	public static AgendaExpositoresFragment newInstance(Date fecha, String estado, boolean verPorDias, int idCita) {

		long fechaAux = fecha.getTime();
		// For non-negative times, rounding down to the hour first leaves the day result unchanged,
		// because a day is a whole number of hours.
		fechaAux = (fechaAux / 3600000) * 3600000;
		long fechaInicio = (fechaAux / 86400000) * 86400000;
		long fechaFin = fechaInicio + 86400000l - 1000l;
		AgendaExpositoresFragment f = new AgendaExpositoresFragment();
		f.idCitaResaltada = idCita;
		if (verPorDias){
			f.filtroSql = " and inicio between  " + fechaInicio + " and " + fechaFin + " ";
		}else{
			f.filtroSql = " and Estado='" + estado + "'" ;
		}

        return f;
    }


	private ListView listView;
	private AppDatabase database;
	private List<CitaExtendida> citas;
    /**
     * Maps each appointment id to its check entries. It is built in onActivityCreated, read by
     * getView to fill each row's confirmation text, and added to by confirmacionListener.
     */
    private HashMap<Integer, List<MatchMakingCheck>> checksByCita;
	/**
	 * getView highlights matches of this text in the company name and notes only when it is
	 * non-empty; it starts empty.
	 */
	private String textoBusqueda = "";
	/**
	 * SQL fragment appended after "where 1=1" in onActivityCreated, so it must start with " and ".
	 * It is set by newInstance before the fragment is shown.
	 */
	String filtroSql = "";
	private List<MatchMakingCheck> matchMakingChecks;
	/**
	 * The confirmation layout and text of the row clicked last, captured in onItemClick.
	 * confirmacionListener writes into them only when both are set.
	 */
	private LinearLayout confirmacionLayout;
	private TextView confirmacionText;
	/**
	 * The row clicked last. The menu actions and the scan result all act on it, and most of them
	 * require Estado 1 (accepted).
	 */
	private CitaExtendida citaSeleccionada;
	/**
	 * Id of the appointment whose time cell blinks in getView; 0 means no row is highlighted.
	 */
	private int idCitaResaltada = 0;

	// REGION Listener de confirmación de citas
	private CitaCheckDialog.CheckListener confirmacionListener = new CitaCheckDialog.CheckListener() {
		// A failed check changes neither the row text nor checksByCita.
		@Override
		public void onError () {

        }
		@Override
		public void onSaved (MatchMakingCheck check) {
			// Both views are set only after a row has been clicked, so a check saved before any
			// click updates nothing, not even the map.
			if (confirmacionLayout != null && confirmacionText != null){
				confirmacionLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Appends one "date time->notes" line to the text already shown, so repeated
				// checks pile up below each other.
				String respuesta = confirmacionText.getText().toString() + sdf.format(check.Fecha) + " " + String.format("%02d",check.Fecha.getHours()) + ":" + String.format("%02d",check.Fecha.getMinutes()) + "->" + check.Notas+ "\n";
				confirmacionText.setText(respuesta);
				// Shifts Fecha forward by the device's offset so that getView, which formats in
				// GMT, prints local wall-clock time. Example: in UTC+2 the offset is 7,200,000 ms,
				// and 10:00 UTC becomes 12:00. The shift comes after the line above has been
				// built.
				long offset = java.util.TimeZone.getDefault().getOffset(check.Fecha.getTime());
				check.Fecha = new Date(check.Fecha.getTime() + offset);
				// Appends to the appointment's existing list or starts a new one, so a later
				// getView for that row lists the new check.
				if (checksByCita != null && checksByCita.containsKey(check.IdCita)){
					checksByCita.get(check.IdCita).add(check);
				}else{
					List<MatchMakingCheck> lista = new ArrayList<MatchMakingCheck>();
					lista.add(check);
					checksByCita.put(check.IdCita, lista);
				}
			}
        }
	};
	// ENDREGION




	// REGION Métodos Android
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);


		// Recupero todas las citas que hay que mostrar
		String citaQuery = "Select cita.*,expositor.NombreComercial as Empresa  from cita inner join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 " + filtroSql + " order by inicio ";
        // When checks are enabled, or appointments are not limited to exhibitors, the query drops
        // the join with expositor. Rows with no matching exhibitor are then kept, and the Empresa
        // column is not selected.
        if (Config.TIENE_NETWORKING_CHECK_CITAS || !Config.TIENE_CITA_SOLO_CON_EXPOSITOR){
            citaQuery = "select  cita.*  from cita  where 1=1 " + filtroSql + " order by inicio ";
        }
		// database is set in onCreateView, which runs before this method.
		citas = database.queryAll(citaQuery, CitaExtendida.class);
		checksByCita = new HashMap<Integer, List<MatchMakingCheck>>();
        if (Config.TIENE_NETWORKING_CHECK_CITAS){
			//comprobar citas
            String matchMakingCheckQuery = "select * from MatchMakingCheck where idcita<>0 order by idcita";
            matchMakingChecks = database.queryAll(matchMakingCheckQuery, MatchMakingCheck.class);
            int idcita = 0;
            for (MatchMakingCheck m : matchMakingChecks) {
                // A new list is started whenever the id changes. Example: ids 3, 3, 5 give {3:
                // [first, second], 5: [third]}.
                if (m.IdCita != idcita){
                    List<MatchMakingCheck> lista = new ArrayList<MatchMakingCheck>();
                    checksByCita.put(m.IdCita, lista);
                }
                checksByCita.get(m.IdCita).add(m);
                idcita = m.IdCita;
            }
        }
		// Creo el adapter y me lo bindeo al listView
		CitaExtendidaAdapter citaAdapter = new CitaExtendidaAdapter(getActivity(), R.layout.row_agenda_expositores, citas);
		listView.setAdapter(citaAdapter);

		// Cuando no hay datos...
		TextView empty = new TextView(getActivity());
		// The placeholder is added to the list's parent, because setEmptyView only toggles
		// visibility and does not attach the view. The ListView shows it while the adapter is
		// empty.
		empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		empty.setTextColor(getResources().getColor(R.color.Principal));
		empty.setText(getString(R.string.noHayDatos));
		empty.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(empty);
		listView.setEmptyView(empty);

		
		// Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				((MainActivity)getActivity()).lockDrawer();
                // Uses the same flag test as the query choice, negated. Exhibitor-only agendas
                // open the exhibitor detail on top of this fragment, and the back stack returns
                // here.
                if (!Config.TIENE_NETWORKING_CHECK_CITAS && Config.TIENE_CITA_SOLO_CON_EXPOSITOR){
					ExpositorFragment expositorFragment = ExpositorFragment.newInstance(getActivity(), citas.get(position).IdCuentaDestino);
					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, expositorFragment, "expositor").addToBackStack("expositor").commit();
				}else{
                    // Records the selection and that row's confirmation views for
                    // confirmacionListener. The single-choice mode set in onCreateView keeps the
                    // row highlighted.
                    citaSeleccionada = citas.get(position);
                    confirmacionLayout = view.findViewById(R.id.llAgendaExpositoresConfirmacion);
                    confirmacionText = view.findViewById(R.id.lblAgendaExpositoresConfirmacion);
                }
			}
		});

	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The scanner returns its result in the "codigo" extra. The dialog then checks that code
		// against the selected appointment, while manual entry passes an empty code.
		if (requestCode == Config.SCAN_REQUEST_CODE && data != null){
			String contents = data.getStringExtra("codigo");
            CitaCheckDialog dialog = new CitaCheckDialog(getActivity(), citaSeleccionada, contents);
            dialog.setListener(confirmacionListener);
            dialog.show();
		}
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// Clearing first removes items left by other fragments before this fragment's menu is
		// added.
		menu.clear();
		// Both branches below set the same navigation mode and title; the flag decides only
		// whether the check menu is inflated.
		boolean mensajero = Config.TIENE_NETWORKING_CHECK_CITAS || Config.TIENE_CONVERSACIONES_CITAS;
		if (mensajero){
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda_b2b));
		}else {
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda_b2b));
		}

		if (mensajero){
			inflater.inflate(R.menu.check_citas, menu);
			MenuItem btnScanQr = menu.findItem(R.id.chek_citas_scan_qr);
			MenuItem btnIntroduceCodigo = menu.findItem(R.id.check_citas_introduce_codigo);
			MenuItem btnConversacion = menu.findItem(R.id.chek_citas_conversacion);
			// Scan and typed-code entries depend on the check feature, and conversation depends on
			// its own flag.
			btnScanQr.setVisible(Config.TIENE_NETWORKING_CHECK_CITAS);
			btnIntroduceCodigo.setVisible(Config.TIENE_NETWORKING_CHECK_CITAS);
			btnConversacion.setVisible(Config.TIENE_CONVERSACIONES_CITAS);

		}		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is inflated without a parent; the FragmentManager attaches the returned root.
		View rootView = inflater.inflate(R.layout.fragment_listado_agenda_expositores, null);
		listView = rootView.findViewById(R.id.lvAgendaExpositores);
		

        // Uses the same condition as the query choice in onActivityCreated, so rows are selectable
        // exactly when a click selects instead of opening the exhibitor.
        if (Config.TIENE_NETWORKING_CHECK_CITAS || !Config.TIENE_CITA_SOLO_CON_EXPOSITOR){
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setSelector(R.color.FilaSeleccionada);
        }
		// Database
		database = new AppDatabase(getActivity());

		// devuelvo la vista
		return rootView;


	}

	@Override
	public void onDestroy () {
		super.onDestroy();
		((MainActivity)getActivity()).unlockDrawer();
	}

	@Override
	public void onDestroyView () {

		// Hides this fragment's menu items once its view is gone.
		setMenuVisibility(false);
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		Toast toast;
		switch (item.getItemId()){
		case R.id.chek_citas_scan_qr:
			// Both check actions are blocked before the event date unless date simulation is on.
			if (new Date().getTime()<Config.FECHA_EVENTO.getTime() && !Config.SIMULA_FECHAS){
				toast =Toast.makeText(getActivity(), R.string.opcion_solo_disponible_evento , Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			if (citaSeleccionada==null || citaSeleccionada.Estado!=1){
				toast =Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada  , Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			// The scan result arrives in onActivityResult with Config.SCAN_REQUEST_CODE.
			Intent intent = new Intent(getActivity(), QrScanActivity.class);
			startActivityForResult(intent, Config.SCAN_REQUEST_CODE);
			break;

        case R.id.check_citas_introduce_codigo:
			if (new Date().getTime()<Config.FECHA_EVENTO.getTime() && !Config.SIMULA_FECHAS){
				toast =Toast.makeText(getActivity(), R.string.opcion_solo_disponible_evento , Toast.LENGTH_LONG);
				toast.show();
				break;
			}
            if (citaSeleccionada==null || citaSeleccionada.Estado!=1){
                toast =Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada  , Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            // An empty code makes the dialog the manual entry path, unlike the scanned code in
            // onActivityResult.
            CitaCheckDialog dialog = new CitaCheckDialog(getActivity(), citaSeleccionada, "");
            dialog.setListener(confirmacionListener);
            dialog.show();
			break;


		case R.id.chek_citas_conversacion:
			if (citaSeleccionada==null || citaSeleccionada.Estado!=1){
				toast =Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada, Toast.LENGTH_LONG);
				toast.show();
            }else{
                // Picks the other party. If the logged-in contact is the recipient, the
                // conversation is with the sender; otherwise it is with the recipient.
                int idcontacto = citaSeleccionada.IdContactoDestino;
                if (idcontacto == Config.ID_CONTACTO_LOGIN){
                    idcontacto = citaSeleccionada.IdContactoOrigen;
                }
				// idcontacto is an int, so only a number is put into the statement.
				database.getDb().execSQL("delete from conversacioneliminada where idcontacto=" + idcontacto);

                ConversacionFragment conversacionFragment = ConversacionFragment.newInstance(idcontacto);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, conversacionFragment, "conversacion").addToBackStack("conversacion").commit();
            }
            break;



		// Shows the selection toast when no accepted appointment is chosen; otherwise it takes no
		// action.
		case R.id.chek_citas_video:
			if (citaSeleccionada==null || citaSeleccionada.Estado!=1){
				toast =Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada  , Toast.LENGTH_LONG);
				toast.show();
			}else{
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * Binds each CitaExtendida to a row_agenda_expositores row. It reads the fragment's
	 * idCitaResaltada, textoBusqueda and checksByCita, so rows reflect their values when each row
	 * is drawn.
	 */
	class CitaExtendidaAdapter extends ArrayAdapter<CitaExtendida>{

		private List<CitaExtendida> citas;

		public CitaExtendidaAdapter (Context context, int resource, List<CitaExtendida> citas) {
			super(context, resource, citas);
			this.citas = citas;
		}

		@Override
		public View getView (final int position, View convertView, ViewGroup parent) {

			final CitaExtendida cita = this.citas.get(position);
			final ViewHolder holder;
			final TextView estadoText;
			final TextView horarioText;

			// Rows are recycled, so every visibility, listener and animation set below is also
			// reset in the opposite branch.
			if (convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_agenda_expositores, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Resto de elementos
			String empresaText = cita.Empresa;
			String notasText = cita.Notas;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			// Times are formatted in GMT, so the stored millisecond value is shown as wall-clock
			// time without a device-zone shift.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String horarioCompleto = sdf.format(cita.Inicio) + "\n" + sdf.format(cita.Fin);
			holder.getHorarioText().setText(horarioCompleto);
			// Only the highlighted row blinks; the other rows clear any animation left on their
			// recycled view.
			if (idCitaResaltada != 0){
				if (idCitaResaltada == cita.IdCita){
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(300); //You can manage the blinking time with this parameter
					anim.setStartOffset(20);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setRepeatCount(Animation.INFINITE);
					holder.getHorarioText().startAnimation(anim);
				}else{
					holder.getHorarioText().clearAnimation();
				}
			}

			horarioText = holder.getHorarioText();
			holder.getHorarioText().setTextColor(getResources().getColor(R.color.White));

			// Estado 1 is accepted and 2 is rejected; any other value is shown as pending.
			String estado = getString(R.string.pendiente);
			int color = getResources().getColor(R.color.CitaPendiente);
			if (cita.Estado == 1){
				color = getResources().getColor(R.color.CitaAceptada);
				estado = getString(R.string.aceptada);
			}else if (cita.Estado == 2){
				color = getResources().getColor(R.color.CitaRechazada);
				estado = getString(R.string.rechazada);
			}

			holder.getLugarText().setText(cita.Lugar);
			// An empty or null place hides its label instead of leaving a blank line.
			if (cita.Lugar==null || cita.Lugar.equals("")){
				holder.getLugarText().setVisibility(View.GONE);
			}else{
				holder.getLugarText().setVisibility(View.VISIBLE);
			}
			holder.getEstadoText().setText(estado);

			holder.getHorarioText().setBackgroundColor(color);
			estadoText = holder.getEstadoText();

			// Removes the listener a recycled row may still hold from another appointment before
			// deciding whether to set a new one.
			holder.getAceptarRechazarButton().setOnClickListener(null);
			// The button bar is shown only for pending (0) and accepted (1) appointments.
			if (cita.Estado==1 || cita.Estado==0){
				holder.getBotonesLayout().setVisibility(View.VISIBLE);
			}else{
				holder.getBotonesLayout().setVisibility(View.GONE);	
			}
			
			if (cita.Estado == 1){
				holder.getCalendarButton().setVisibility(View.VISIBLE);
				holder.getCalendarButton().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick (View v) {
					    Calendar beginTime = Calendar.getInstance();
					    Calendar endTime = Calendar.getInstance();  

						// Reverses the GMT display convention: subtracting the device offset turns
						// the stored wall-clock value into a real instant. Example: in UTC+1, a
						// stored 10:00 UTC becomes 09:00 UTC, which is 10:00 local.
						long offset = java.util.TimeZone.getDefault().getOffset(cita.Inicio.getTime());
						Date i = new Date(cita.Inicio.getTime() - offset);
						Date f = new Date(cita.Fin.getTime() - offset);

                        beginTime.setTime(i);
					    endTime.setTime(f);  
					    // startActivity throws when no app handles the insert intent; the catch
					    // shows a toast instead.
					    try {
					    	Intent intent = new Intent(Intent.ACTION_INSERT)  
				              .setData(CalendarContract.Events.CONTENT_URI)
				              .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())  
				              .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())  			              
				              .putExtra(CalendarContract.Events.TITLE, getString(R.string.cita_con) + " " + cita.Empresa)				  
				              .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));  
					    	startActivity(intent);					    	
					    }catch(Exception e){
					    	Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
					    }
						
					}
				});
				
				
			}else{
				holder.getCalendarButton().setVisibility(View.GONE);				
			}
			
			
			// Only a pending appointment addressed to the logged-in contact can be accepted or
			// rejected from the row.
			if (cita.Estado==0 && cita.IdContactoDestino==Config.ID_CONTACTO_LOGIN){
				holder.getAceptarRechazarButton().setVisibility(View.VISIBLE);
				holder.getAceptarRechazarButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick (View v) {
						AppointmentChangeDialog dialog = new AppointmentChangeDialog(getActivity(), cita.IdCita);
						dialog.setTitle(R.string.cita_con_expositor);
						dialog.setListener(new AppointmentChangeDialog.OnAppointmentChangedListener() {

							@Override
							public void onChanged (Boolean aceptada) {
								// Updates the views captured when this row was bound, and sets
								// cita.Estado in memory to 1 or 2, so later getView calls keep the
								// new status.
								int color = getResources().getColor(R.color.CitaPendiente);
								String estado;
								if (aceptada){
									color = getResources().getColor(R.color.CitaAceptada);
									estado = getString(R.string.aceptada);
								}else{
									color = getResources().getColor(R.color.CitaRechazada);
									estado = getString(R.string.rechazada);
									estadoText.setText(estado);
									horarioText.setBackgroundColor(color);
								}
								estadoText.setText(estado);
								horarioText.setBackgroundColor(color);
								cita.Estado = aceptada?1:2;
							}
						});
						dialog.show();
					}
				});
			}else{
				holder.getAceptarRechazarButton().setVisibility(View.GONE);
			}
			

			
			// Resalta las coincidencias de la búsqueda
			if (!textoBusqueda.equals("")){
				holder.getNombreText().setText(Html.fromHtml(AppUtils.wrapOccurrences(empresaText, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
				holder.getNotasText().setText(Html.fromHtml(AppUtils.wrapOccurrences(notasText, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
			}else{
				holder.getNombreText().setText(empresaText);
				holder.getNotasText().setText(notasText);
			}
			holder.getNotasComunicacionText().setText(cita.NotasComunicacion);

			// Builds one "date->notes" line per check for this appointment. Ids with no checks
			// have no map entry, so their confirmation block is hidden.
			String target = "";
			if (checksByCita.containsKey(cita.IdCita)){
				for (MatchMakingCheck s: checksByCita.get(cita.IdCita)){
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					// GMT formatting shows the stored value as-is; checks added by
					// confirmacionListener were already shifted to local time.
					sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
					target = target + sdf2.format(s.Fecha) + "->" + s.Notas + "\n";
				}
				holder.getConfirmacionText().setText(target);
				holder.getConfirmacionLayout().setVisibility(View.VISIBLE);
			}else{
				holder.getConfirmacionLayout().setVisibility(View.GONE);
			}
			
			return convertView;
			
		}

		/**
		 * Caches a row's child views. Each getter calls findViewById only on its first use and
		 * returns the stored view afterwards.
		 */
		class ViewHolder {
			View view;
			TextView nombre = null;
			TextView horario = null;
			TextView notas = null;
			TextView notasComunicacion = null;
			TextView estado = null;
			TextView confirmacion = null;
			TextView lugar = null;
			LinearLayout confirmacionLayout = null;
			LinearLayout botonesLayout = null;
			Button aceptarRechazarButton = null;
			Button calendarButton = null;

			/**
			 * Keeps the row root that each getter searches on its first call.
			 */
			ViewHolder(View view) {
				this.view = view;
			}

			Button getAceptarRechazarButton(){
				if (this.aceptarRechazarButton == null){
					this.aceptarRechazarButton = view.findViewById(R.id.btnCitaAceptarRechazar);
				}
				return this.aceptarRechazarButton;
			}

			Button getCalendarButton(){
				if (this.calendarButton == null){
					this.calendarButton = view.findViewById(R.id.btnCitaAddGoogleCalendar);
				}
				return this.calendarButton;
			}

			TextView getConfirmacionText(){
				if (this.confirmacion == null){
					this.confirmacion = view.findViewById(R.id.lblAgendaExpositoresConfirmacion);
				}
				return this.confirmacion;
			}

			TextView getEstadoText(){
				if (this.estado == null){
					this.estado = view.findViewById(R.id.lblAgendaExpositoresEstado);
				}
				return this.estado;
			}

			TextView getHorarioText(){
				if (this.horario == null){
					this.horario = view.findViewById(R.id.lblAgendaExpositoresHorario);
				}
				return this.horario;
			}

			TextView getLugarText(){
				if (this.lugar == null){
					this.lugar = view.findViewById(R.id.lblAgendaExpositoresLugar);
				}
				return this.lugar;
			}

			TextView getNombreText(){
				if (this.nombre == null){
					this.nombre = view.findViewById(R.id.lblAgendaExpositoresNombreExpositor);
				}
				return this.nombre;
			}

			TextView getNotasText(){
				if (this.notas == null){
					this.notas = view.findViewById(R.id.lblAgendaExpositoresNotas);
				}
				return this.notas;
			}

			TextView getNotasComunicacionText(){
				if (this.notasComunicacion == null){
					this.notasComunicacion = view.findViewById(R.id.lblAgendaExpositoresNotasComunicacion);
				}
				return this.notasComunicacion;
			}

			LinearLayout getBotonesLayout(){
				if (this.botonesLayout == null){
					this.botonesLayout = view.findViewById(R.id.llAgendaCitasBotones);
				}
				return this.botonesLayout;
			}

			LinearLayout getConfirmacionLayout(){
				if (this.confirmacionLayout == null){
					this.confirmacionLayout = view.findViewById(R.id.llAgendaExpositoresConfirmacion);
				}
				return this.confirmacionLayout;
			}
		}
		
	}
}
