/*
 * Lists contacts whose idtipo equals Config.ID_PONENTES, either all of them or only those linked
 * to one event, and filters them by live search text. newForEvento chooses the SQL select and
 * order; onActivityCreated runs the query, binds PonenteAdapter and restores that query after
 * recreation from values saved in onSaveInstanceState. Search listeners rerun the query with a
 * text clause and share searchText with the adapter for highlighting. When eventoId is zero the
 * fragment owns the action bar menu and unlocks the drawer on destroy; when it is nonzero it does
 * neither.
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
import es.rentador.afial.model.ContactoExtendido;

import java.util.List;

public class PonentesFragment extends Fragment {
	private ListView listView;
	private ImageLoader imageLoader;
	private AppDatabase database;
	private List<ContactoExtendido> ponentes;
	private String searchText = "";
	private String extraFilter = "";
	/**
	 * Select that supplies the Tipo column ContactoExtendido needs; it is empty here and taken
	 * from EventosContacto when an event is given.
	 */
	private String baseQuery = " select contacto.*,'' as Tipo from contacto ";
	/**
	 * Zero means the full list; a positive id ties the list to one event and skips the menu and
	 * drawer handling.
	 */
	private int eventoId = 0;
	/**
	 * Column matched as the company by the search clause; the adapter shows and highlights
	 * Empresa2.
	 */
	String companyColumn = "Empresa2";
	/**
	 * collate localized sorts by surname under the device locale's rules, then by full name.
	 */
	private String orderBy = " order by apellidos collate localized,nombrecompleto collate localized ";
	/**
	 * For evId above zero, joins EventosContacto on that event so only its contacts appear, with
	 * Tipo from the link and the link's orden as first sort key; otherwise every contact is
	 * listed. The choice lives only in fields and is carried across recreation by
	 * onSaveInstanceState.
	 */
	public static PonentesFragment newForEvento(int evId)
	{
		PonentesFragment fragment = new PonentesFragment();
		fragment.eventoId = evId;
		if (evId > 0) {
			fragment.baseQuery = " select contacto.*,EventosContacto.Tipo as Tipo from contacto " +
					"inner join  EventosContacto on contacto.idcontacto=eventoscontacto.idcontacto and eventoscontacto.idevento= " + evId;
			fragment.orderBy = " order by eventoscontacto.orden, apellidos collate localized,nombrecompleto collate localized ";
		} else {
			fragment.baseQuery = " select contacto.*,'' as Tipo from contacto ";
			fragment.orderBy = " order by  apellidos collate localized,nombrecompleto collate localized ";
		}
		return fragment;
	}
@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// A recreated fragment starts from field defaults, so the saved query is put back here;
	// extraFilter and companyColumn are not saved and keep their defaults.
	if (savedInstanceState != null) {
		eventoId = savedInstanceState.getInt("eventoId");
		baseQuery = savedInstanceState.getString("baseQuery");
		orderBy = savedInstanceState.getString("orderBy");
	}
	if (eventoId == 0)	//Solo me permito hacer lo del menu, si soy un fragment normal y no acoplado en una conferencia
		setHasOptionsMenu(true);
	// database is created in onCreateView, which runs before this callback.
	ponentes = database
			.queryObjects( baseQuery,ContactoExtendido.class, " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES)
							, orderBy);

	PonenteAdapter ponentesAdapter = new PonenteAdapter(getActivity(), R.layout.row_ponente,
						ponentes);
	listView.setAdapter(ponentesAdapter);
	TextView	emptyTextView = new TextView(getActivity());
	emptyTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	emptyTextView.setGravity(Gravity.CENTER);
	emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	emptyTextView.setTextColor(getResources().getColor(R.color.Principal));
	emptyTextView.setText(getString(R.string.noHayDatos));

	// Starts hidden; setEmptyView shows it instead of the list only when there are no rows.
	emptyTextView.setVisibility(View.GONE);
	((ViewGroup) listView.getParent()).addView(emptyTextView);
	listView.setEmptyView(emptyTextView);

	listView	.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view,
													int position, long id) {
								((MainActivity) getActivity()).lockDrawer();

								

								// Added over the list with a back stack entry so Back returns to
								// it; the drawer lock taken above is released in onDestroy.
								PonenteFragment ponenteFragment = PonenteFragment.newInstance(
													ponentes.get(position));
								getActivity().getSupportFragmentManager()
													.beginTransaction()
												.add(R.id.container, ponenteFragment,
								"fichaponente").addToBackStack("fichaponente").commit();

							}
						});
	}
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Removes items already in the menu so only the speakers menu is shown.
	menu.clear();
	inflater.inflate(R.menu.ponentes, menu);
	((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
			ActionBar.NAVIGATION_MODE_STANDARD);
	((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(
			true);
	((MainActivity) getActivity()).getSupportActionBar().setTitle(
			getString(R.string.opcion_ponentes));
			    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.ponentes_action_search));

		searchView.setOnQueryTextListener(
new androidx.appcompat.widget.SearchView.
OnQueryTextListener() {

		public boolean onQueryTextChange(String newText) {

			// Doubling quotes keeps the text inside the like literals; a row matches when the full
			// name, company, notes or cargo contain it.
			searchText = newText.replace("'", "''");
			String extra = " and (NombreCompleto like '%" + searchText + "%' " +
					" or "+companyColumn+" like '%" + searchText + "%' "+

					" or Notas like '%" + searchText + "%'"

					+ " or cargo like '%" + searchText + "%'"
					+ ")";
			searchText = newText; // the rows highlight the text as typed
			// extraFilter and the text clause are appended after the type condition, and each
			// starts with " and" so the where clause stays valid.
			ponentes = database.queryObjects(baseQuery,ContactoExtendido.class, " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES)
							+ " "+extraFilter+ extra, orderBy);
			PonenteAdapter ponentesAdapter = new PonenteAdapter(getActivity(), R.layout.row_ponente,
					ponentes);
			listView.setAdapter(ponentesAdapter);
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
				// Clearing searchText ends highlighting, and the query runs again without the text
				// clause.
				searchText = "";
				ponentes = database.queryObjects(baseQuery,ContactoExtendido.class, " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES)
						+ " "+extraFilter, orderBy);
				PonenteAdapter ponentesAdapter = new PonenteAdapter(getActivity(), R.layout.row_ponente,
						ponentes);
				listView.setAdapter(ponentesAdapter);
				// false lets the SearchView close as usual.
				return false;
			}
		});

	super.onCreateOptionsMenu(menu, inflater);
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	return super.onOptionsItemSelected(item);
}
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// The database and image loader are created here so both exist before onActivityCreated and
	// getView use them.
	View rootView = inflater.inflate(R.layout.fragment_listado_ponentes,	null);
	listView = rootView.findViewById(R.id.lvPonentes);
	imageLoader = new ImageLoader(getActivity());
	database = new AppDatabase(getActivity());
	return rootView;
	}
/**
* Adaptador de la lista de Ponentes
*
* */
class PonenteAdapter extends ArrayAdapter<ContactoExtendido> {
	/**
	 * Same list the ArrayAdapter holds, used for lookups by position.
	 */
	private List<ContactoExtendido> ponentes;
	public PonenteAdapter(Context context, int resource, List<ContactoExtendido> objects) {
		super(context, resource, objects);
		ponentes = objects;
		}
	/**
	 * Looks up each child view once per row and caches it, so recycled rows skip findViewById.
	 */
	class PonenteHolder {
		View rowView = null;
		TextView nombreView = null;
		TextView empresaView = null;
		TextView cargoView = null;
		TextView descripcionView = null;
		TextView tipoView = null;
		ImageView fotoView = null;
		PonenteHolder(View row) {
			this.rowView = row;
			}
		ImageView getFoto() {
			if (fotoView == null)
				fotoView = rowView.findViewById(R.id.imgPonenteFoto);
			return fotoView;
		}
		TextView getCargo() {
			if (cargoView == null)
				cargoView = rowView.findViewById(R.id.lblPonenteCargo);
			return cargoView;
		}
		TextView getDescripcion() {
			if (descripcionView == null)
				descripcionView = rowView.findViewById(R.id.lblPonenteDescripcion);
			return descripcionView;
		}
		TextView getEmpresa() {
			if (empresaView == null)
				empresaView = rowView.findViewById(R.id.lblPonenteEmpresa);
			return empresaView;
		}
		TextView getNombre() {
			if (nombreView == null)
				nombreView = rowView.findViewById(R.id.lblPonenteNombre);
			return nombreView;
		}
		TextView getTipo() {
			if (tipoView == null)
				tipoView = rowView.findViewById(R.id.lblPonenteTipo);
			return tipoView;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
					ContactoExtendido currentPonente = ponentes.get(position);
					PonenteHolder viewHolder;
					// Reused rows already carry their PonenteHolder as tag; only new rows get one.
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
								R.layout.row_ponente, parent, false);
				viewHolder = new PonenteHolder(convertView);
		convertView.setTag(viewHolder);
		} else {
		viewHolder = (PonenteHolder) convertView.getTag();
		}
					String nombre = currentPonente.NombreCompleto;
					String empresa = currentPonente.Empresa2;
					String cargo = currentPonente.Cargo;
					String descripcion = currentPonente.Notas;
		viewHolder.getTipo().setText(currentPonente.Tipo);
		// Tipo and company are hidden when empty and set on every call because rows are recycled;
		// in the full list Tipo is always empty since baseQuery selects '' for it.
		viewHolder.getTipo().setVisibility((currentPonente.Tipo.equals("") ? View.GONE : View.VISIBLE));
		viewHolder.getEmpresa().setVisibility((currentPonente.Empresa2.equals("") ? View.GONE : View.VISIBLE));
					// Without search text all four fields get plain text; otherwise each wraps
					// matches of the raw text in bold blue tags that Html.fromHtml renders.
					if (searchText.equals("")) {
		viewHolder.getNombre().setText(nombre);
			viewHolder.getEmpresa().setText(empresa);
			viewHolder.getCargo().setText(cargo);
			viewHolder.getDescripcion().setText(descripcion);

			} else {
		viewHolder.getNombre().setText(Html.fromHtml(AppUtils.wrapOccurrences(nombre, searchText, "<b><font color='blue'>", "</font></b>")));
		viewHolder.getEmpresa().setText(Html.fromHtml(AppUtils.wrapOccurrences(empresa, searchText, "<b><font color='blue'>", "</font></b>")));
		viewHolder.getCargo().setText(Html.fromHtml(AppUtils.wrapOccurrences(cargo, searchText, "<b><font color='blue'>", "</font></b>")));
		viewHolder.getDescripcion().setText(Html.fromHtml(AppUtils.wrapOccurrences(descripcion, searchText, "<b><font color='blue'>", "</font></b>")));
					}
		// The photo URL is built from the contact id and Config.SIZE_IMAGENES; without a photo the
		// placeholder is set explicitly so a recycled row does not keep another contact's picture.
		if (currentPonente.TieneFoto) {
			String URLimagen = "http://services.eventapp.example/ivent/DameFotoContacto/YOUR_API_KEY/?idc="
					+ Integer.toString(currentPonente.IdContacto) + "&l="
					+ Config.SIZE_IMAGENES;
			imageLoader.displayImage(URLimagen,
							viewHolder.getFoto());

		} else {
						viewHolder.getFoto().setImageResource(Config.ID_ICONO_NO_IMAGE);
		}
					return convertView;
					}
	}

@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The keys must match the ones read in onActivityCreated.
	outState.putInt("eventoId", eventoId);
	outState.putString("baseQuery", baseQuery);
	outState.putString("orderBy", orderBy);
}
public void onDestroy() {
	super.onDestroy();
	// Only the standalone list unlocks the drawer, matching the eventoId rule for the menu in
	// onActivityCreated.
	if (eventoId == 0)	//Solo si soy un fragment normal y no acoplado en una conferencia
		((MainActivity) getActivity()).unlockDrawer();
	};
}
