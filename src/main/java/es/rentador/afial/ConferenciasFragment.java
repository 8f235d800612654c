/*
 * Lists sub-events (rows with a nonzero parent that are not marked deleted) from the local
 * database, narrowed by a filter built once in a static factory and optionally by live search
 * text. The factories compose SQL fragments into filterWhere, extraFilter and baseFilter, and
 * keepFilters copies them into the fragment arguments. onActivityCreated reads them back, runs the
 * query and binds ConferenciaAdapter. The search listeners rerun the same query with an extra text
 * clause and replace the adapter, while searchText is shared with the adapter so rows can
 * highlight matches. Tapping a row opens the event detail over the list and locks the drawer until
 * this fragment is destroyed.
 */
package es.rentador.afial;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Evento;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConferenciasFragment extends Fragment {
	private ListView conferenciasList;
	private AppDatabase database;
	private ImageLoader imageLoader;
	/**
	 * The list currently bound to the adapter; it is replaced on each search change or close and
	 * read by the click listener, so a tap maps to the row shown at that position.
	 */
	private List<Evento> eventos;
	/**
	 * Raw search text that the adapter uses for highlighting; empty means no highlighting.
	 */
	private String searchText = "";
	/**
	 * SQL fragments appended in the order baseFilter, filterWhere, extraFilter after the fixed
	 * where clause; each must be empty or start with " and " so the concatenated clause stays
	 * valid.
	 */
	String filterWhere = "", extraFilter = "";
	/**
	 * When true and extraFilter is empty, rows leave out the day line because the list covers a
	 * single day.
	 */
	private boolean filterByDate = true;
	private String baseFilter = "";
	/**
	 * Set by the caller before the fragment is attached; when true, onActivityCreated drops
	 * filterWhere after the arguments are read, leaving only baseFilter and extraFilter.
	 */
	public boolean resetFilter = false;
	/**
	 * Last sort key after start time and orden, and also the column compared with the room name in
	 * newWithFilter; it is "tipo" unless Config.TIENE_FILTRO_CONFERENCIAS_POR_UBICACION switches
	 * it to "ubicacion".
	 */
	private String orderColumn = "tipo";


	/**
	 * Limits the list to events linked to the given contact through eventoscontacto, leaving out
	 * links whose idtipo is 4; an id of zero or less adds no filter, so every sub-event is listed.
	 */
	public static ConferenciasFragment newForContacto(int contactoId)
	{
		ConferenciasFragment fragment = new ConferenciasFragment();
		if (contactoId > 0)
			fragment.extraFilter = " and idevent in (select idevento from eventoscontacto where idtipo<>4"
					+ " and idcontacto="
					+ Integer.toString(contactoId)
					+ ") ";

		return fragment.keepFilters();
	}
	//Creo un fragment que muestra los elementos de una fecha o de una sala determinada
	public static ConferenciasFragment newForDate(Date date, String sala, boolean aFiltrarPorFecha,String extraFilter) {
		return newWithFilter(date,sala,aFiltrarPorFecha,extraFilter,false);
	}
	/**
	 * Builds a list for one day, one room, or a one-hour window around now. With EnEsteMomento
	 * true the window wins and aFiltrarPorFecha only sets the stored flag; otherwise
	 * aFiltrarPorFecha picks day or room. The extraFilter parameter becomes baseFilter, not the
	 * field of the same name.
	 */
	public static ConferenciasFragment newWithFilter(Date date, String sala, boolean aFiltrarPorFecha,String extraFilter,boolean EnEsteMomento) {
  		
		// Truncates to the start of the UTC day: for 1.5 days after the epoch, 129600000 /
		// 86400000 = 1, giving 86400000; hasta is then 86400000 + 86399000, the last whole second
		// of that day.
		long desde = (date.getTime() / 86400000L) * 86400000L;
		long hasta = desde + 86400000L - 1000L;

		ConferenciasFragment fragment = new ConferenciasFragment();
		if (Config.TIENE_FILTRO_CONFERENCIAS_POR_UBICACION)
			fragment.orderColumn="ubicacion";
		fragment.filterByDate = aFiltrarPorFecha;
		fragment.baseFilter = extraFilter;
		if (EnEsteMomento) {
			Date ahora = new Date();
			desde=ahora.getTime() + Config.GMT_OFFSET - 1800000;	//Menos media hora
			hasta=ahora.getTime() + Config.GMT_OFFSET + 1800000;	//Mas media hora
			// An event matches if its start or its end falls in the window, so one that started
			// earlier and ends inside still shows, but one spanning the whole window with neither
			// end inside does not.
			fragment.filterWhere = " and (fechainicio between " + desde + " and " + hasta + " or fechafin between " + desde + " and " + hasta + ")";
		}
			else {
		  	if (aFiltrarPorFecha) {
		  		fragment.filterWhere = " and fechainicio between  " + desde + " and " + hasta + " ";
			} else {
				// Doubling quotes keeps the room name a single SQL literal, so a name with one
				// apostrophe is sent with two in a row. The column compared is orderColumn, so the
				// room is matched against ubicacion or tipo depending on Config.
				fragment.filterWhere = " and " + fragment.orderColumn + "  = '" + sala.replace("'","''") + "'";
			}
		}
		return fragment.keepFilters();
	}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Fragments built by the factories always carry these arguments, and the system passes them
	// again to a recreated fragment, so the filters survive recreation; a fragment made with the
	// bare constructor keeps the field defaults.
	Bundle args = getArguments();
	if (args != null) {
		filterWhere = args.getString("filterWhere");
		extraFilter = args.getString("extraFilter");
		baseFilter = args.getString("baseFilter");
		filterByDate = args.getBoolean("filterByDate");
		orderColumn = args.getString("orderColumn");
	}
	setHasOptionsMenu(true);

	// This has to come after reading the arguments, or they would restore the cleared filter.
	if (resetFilter) // resetea el filtro
		filterWhere = "";

	// database is created in onCreateView, which runs before this callback.
	eventos = database
			.queryWhere(
Evento.class,
" where (fkparent<>0 and  fkparent is not null )" +
" and evento.eliminado<>1 "+
baseFilter+filterWhere + extraFilter
					, " order by FechaInicio,orden, "+ orderColumn);

	ConferenciaAdapter conferenciasAdapter = new ConferenciaAdapter(
			getActivity(), R.layout.row_conferencia, eventos);
	conferenciasList.setAdapter(conferenciasAdapter);

	TextView	emptyTextView = new TextView(getActivity());
	emptyTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	emptyTextView.setGravity(Gravity.CENTER);
	emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	emptyTextView.setTextColor(getResources().getColor(R.color.Principal));
	emptyTextView.setText(getString(R.string.noHayDatos));

	// Starts hidden; setEmptyView shows it in place of the list only when the adapter has no rows,
	// and it is added to the list's parent so it is part of the layout.
	emptyTextView.setVisibility(View.GONE);
	((ViewGroup) conferenciasList.getParent()).addView(emptyTextView);
	conferenciasList.setEmptyView(emptyTextView);

	conferenciasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		// The drawer stays locked while the detail is shown; onDestroy releases it.
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			((MainActivity) getActivity()).lockDrawer();

            // Uses add with a back stack entry rather than replace, so the list stays beneath the
            // detail and Back pops the detail to show it again.
            ConferenceDetailFragment conferenceDetailFragment = ConferenceDetailFragment.newInstance(eventos.get(
					position));
            getActivity().getSupportFragmentManager()
						.beginTransaction()
                    .add(
                            R.id.container, conferenceDetailFragment,
							"fichaconferencia").addToBackStack("fichaconferencia").commit();
		}
	});

}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.conferencias, menu);
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.opcion_be_fine));
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.conferencias_action_search));

		searchView.setOnQueryTextListener(
new androidx.appcompat.widget.SearchView.
OnQueryTextListener() {

		public boolean onQueryTextChange(String newText) {
			// Doubling quotes keeps the text inside the like literals; a row matches when Nombre
			// or descripcion contains it anywhere.
			searchText = newText.replace("'", "''");
			String extra = "  and (Nombre like '%" + searchText + "%'" +
					"  or descripcion like '%" + searchText + "%' " +
					" )";
			searchText = newText; // the rows highlight the text as typed
				// Rebuilds the full query with the text clause appended and swaps in a new adapter
				// instead of changing the old one.
				eventos = database.queryWhere(
						Evento.class,
						" where (fkparent<>0 and  fkparent is not null)" +
" and evento.eliminado<>1 "+baseFilter+filterWhere + extraFilter + extra, " order by fechainicio,orden, "+ orderColumn);
			ConferenciaAdapter PonentesAdapter = new ConferenciaAdapter(
						getActivity(), R.layout.row_conferencia, eventos);
			conferenciasList.setAdapter(PonentesAdapter);
			// true marks the change as handled; submit returns false so the SearchView keeps its
			// default action.
			return true;
		}

		public boolean onQueryTextSubmit(String query) {
			return false;
		}

	});
		searchView.setOnCloseListener(new androidx.appcompat.widget.SearchView.OnCloseListener() {

			public boolean onClose() {
				// Clearing searchText stops highlighting; the query repeats the one in
				// onActivityCreated, including a filterWhere already cleared by resetFilter.
				searchText = "";
				eventos = database.queryWhere(Evento.class, " where (fkparent<>0 and fkparent is not null)" +
							" and evento.eliminado<>1  "+
baseFilter+filterWhere + extraFilter,
						" order by fechainicio,orden, "+ orderColumn);
				ConferenciaAdapter conferenciasAdapter = new ConferenciaAdapter(
						getActivity(), R.layout.row_conferencia, eventos);
				conferenciasList.setAdapter(conferenciasAdapter);
				// false lets the SearchView run its default close behaviour.
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The database and image loader are created here so both exist before onActivityCreated
		// queries and the adapter loads logos.
		View rootView = inflater.inflate(R.layout.fragment_listado_conferencias,
				null);
		conferenciasList = rootView.findViewById(R.id.lvConferencias);
		imageLoader = new ImageLoader(getActivity());
		database = new AppDatabase(getActivity());

		return rootView;
	}
@Override
public void onDestroy() {
	super.onDestroy();
    ((MainActivity) getActivity()).unlockDrawer();
}
/** Keeps the filters in the arguments, which the system hands on to a fragment that it recreates. */
private ConferenciasFragment keepFilters() {
	// The keys must match the ones read in onActivityCreated; a filter stored here has to be read
	// back there too.
	Bundle args = new Bundle();
	args.putString("filterWhere", filterWhere);
	args.putString("extraFilter", extraFilter);
	args.putString("baseFilter", baseFilter);
	args.putBoolean("filterByDate", filterByDate);
	args.putString("orderColumn", orderColumn);
	setArguments(args);
	return this;
}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
/**
* Adaptador de la lista de Conferencias
*
* */
class ConferenciaAdapter extends ArrayAdapter<Evento> {
	/**
	 * Same list the ArrayAdapter holds, used for lookups by position in getView.
	 */
	private List<Evento> eventos;

	public ConferenciaAdapter(Context context, int resource,
                              List<Evento> objects) {
		super(context, resource, objects);
		eventos = objects;

	}

	/**
	 * Looks up each child view once per row and caches it, so recycled rows skip findViewById.
	 */
	class ConferenciaHolder {
		View rowView = null;
		TextView nombreView = null;
		TextView patrocinioView = null;
		ImageView imageView = null;
		TextView horarioView = null;
		TextView ubicacionView = null;

		ConferenciaHolder(View row) {
			this.rowView = row;
		}

		ImageView getImage() {
			if (imageView == null)
				imageView = rowView
						.findViewById(R.id.imgRowConferenciahipgen);

			return imageView;
		}

		TextView getHorario() {
			if (horarioView == null)
				horarioView = rowView
						.findViewById(R.id.lblConferenciaHorario);
			return horarioView;
		}

		TextView getNombre() {
			if (nombreView == null)
				nombreView = rowView
						.findViewById(R.id.lblConferenciaNombre);
			return nombreView;
		}

		TextView getPatrocinio() {
			if (patrocinioView == null)
				patrocinioView = rowView
						.findViewById(R.id.lblConferenciaRowPatrocinio);
			return patrocinioView;
		}
		TextView getUbicacion() {
			if (ubicacionView == null)
				ubicacionView = rowView
						.findViewById(R.id.lblConferenciaRowUbicacion);
			return ubicacionView;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Alternates the time block colours: even positions get white text on the Principal
		// colour, odd ones the reverse; position 3 gives mod 1, so Principal text on white.
		int mod = position % 2;
		boolean blanco = ((mod == 0) ? true : false);

		Evento currentEvento = eventos.get(position);

		ConferenciaHolder viewHolder;
		// Rows handed back for reuse already carry their holder as tag; only new rows get one.
		if (convertView == null) {
			convertView = getActivity().getLayoutInflater().inflate(
					R.layout.row_conferencia, parent, false);
			viewHolder = new ConferenciaHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ConferenciaHolder) convertView.getTag();
		}
		String nombre = currentEvento.Nombre, descripcion = currentEvento.Descripcion;
		// English uses NombreEn; any other language keeps Nombre.
		if (Config.idioma.equals("en")) {
			nombre = currentEvento.NombreEn;
		}
SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");
		// Both formats use GMT so the stored milliseconds print with no local offset, matching the
		// UTC day arithmetic in newWithFilter.
		formatoHora.setTimeZone(TimeZone.getTimeZone("GMT"));
		String HorarioCon = "";
		SimpleDateFormat formatoDia = new SimpleDateFormat("dd MMM", Locale.getDefault());
		formatoDia.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The day is prefixed unless the list is one day with no contact filter; a room list or a
		// contact's list can span several days, so there each row shows "dd MMM" above the start
		// and end times.
		if (!(extraFilter.equals("") && filterByDate))
			HorarioCon += formatoDia.format(currentEvento.FechaInicio)+"\n";
		HorarioCon += formatoHora
				.format(currentEvento.FechaInicio)
				+ "\n" + formatoHora.format(currentEvento.FechaFin);

		viewHolder.getHorario().setText(HorarioCon);
		viewHolder.getPatrocinio().setText(currentEvento.PatrocinadoPor);
		viewHolder.getUbicacion().setText(currentEvento.Ubicacion);
		// Visibility is set in both branches because a recycled row may have been hidden or shown
		// for the previous item.
		if (currentEvento.PatrocinadoPor.equals(""))
			viewHolder.getPatrocinio().setVisibility(View.GONE);
			else
			viewHolder.getPatrocinio().setVisibility(View.VISIBLE);
		if (blanco) {
			viewHolder.getHorario().setTextColor(
					getResources().getColor(R.color.White));
			viewHolder.getHorario().setBackgroundColor(
					getResources().getColor(R.color.Principal));
		} else {
			viewHolder.getHorario().setTextColor(
					getResources().getColor(R.color.Principal));
			viewHolder.getHorario().setBackgroundColor(
					getResources().getColor(R.color.White));
		}

		// Only the name is highlighted; wrapOccurrences marks matches of the raw text with bold
		// blue tags that Html.fromHtml renders.
		if (searchText.equals("")) {
			viewHolder.getNombre().setText(nombre);
		} else {
			viewHolder.getNombre()
					.setText(
							Html.fromHtml(AppUtils.wrapOccurrences(nombre,
									searchText, "<b><font color='blue'>",
									"</font></b>")));
		}

		// The image is hidden when there is no logo so a recycled row does not keep the previous
		// event's logo.
		if (!currentEvento.UrlLogotipo.equals("")) {
			String URLimagen = currentEvento.UrlLogotipo;
			imageLoader.displayImage(URLimagen,
					viewHolder.getImage());
			viewHolder.getImage().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getImage().setVisibility(View.GONE);
		}

		return convertView;
	}
	}
}
