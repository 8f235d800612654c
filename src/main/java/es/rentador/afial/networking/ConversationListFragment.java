/*
 * Shows the signed-in user's conversations as a list with one row per contact, ordered by the date
 * of each contact's latest message. onCreateView inflates the layout and creates the list view,
 * image loader and database helper. onActivityCreated then either sends a user who is not signed
 * in to the login screen, or adds an empty-state label and a tap handler that opens a single
 * conversation. loadConversations re-runs the query and rebinds a fresh adapter; both onResume and
 * onCreateOptionsMenu call it. The filter and source fields are never reassigned here, so they
 * stay empty: names show as plain text, the options menu is enabled and the drawer is unlocked on
 * destroy.
 */
package es.rentador.afial.networking;

import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import es.rentador.afial.AppUtils;
import es.rentador.afial.Config;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.ParticipanteConversacion;
import es.rentador.afial.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class ConversationListFragment extends Fragment {
    private ImageLoader imageLoader;
	private AppDatabase repository;
	/**
	 * Pattern is day, abbreviated month name in the default locale, four-digit year and 24-hour
	 * time; the adapter uses it to format each row's UltimaFecha.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	ParticipantAdapter adapter;
	private List<ParticipanteConversacion> participants;
	private ListView listView;

	/**
	 * A non-empty filter makes the adapter highlight matches in the name and company. An empty
	 * source enables the options menu and the drawer unlock in onDestroy.
	 */
	private String filter = "",  source = "";

	public void loadConversations() {
		// The inner joins keep only participants with at least one conversation. Each row gets
		// that contact's message count plus the date, state and EnviasTu flag of its conversation
		// with the highest idconversacion. Contacts listed in conversacioneliminada are dropped,
		// and rows are sorted newest first.
		participants =repository.queryObjects(" select ParticipanteConversacion.*, NumeroMensajes,UltimaFecha,UltimoEstado,UltimoEnviasTu  " +
				"from participante  ParticipanteConversacion " +
				"inner join  " +
				"(Select count(0) as NumeroMensajes,idcontacto from conversacion group by idcontacto)  totalmensajes  " +
				"on participanteConversacion.idparticipante=totalmensajes.idcontacto  " +
				"inner join  (select Creada as UltimaFecha,estado as UltimoEstado,EnviasTu as UltimoEnviasTu ,idcontacto  " +
				"from conversacion " +
				"where idconversacion in " +
				"(select max(idconversacion) from conversacion group by idcontacto )  " +
				"and idcontacto not in (select idcontacto from conversacioneliminada)) ultimaconversacion  " + 
				"on ultimaconversacion.idcontacto=  ParticipanteConversacion.idparticipante " , ParticipanteConversacion.class," ", " order by UltimaFecha desc ");
		// The click handler indexes the participants field by position, so the adapter must be
		// built on that same list.
		adapter = new ParticipantAdapter(getActivity(), R.layout.row_participante_conversacion, participants);
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Access needs a non-zero profile id when the check-citas mode is off, or a non-zero
		// contact login id when it is on. For example, with the mode off and ID_PERFIL_NETWORKING
		// equal to 0, the user gets the toast and is sent to LoginActivity.
		if ((Config.ID_PERFIL_NETWORKING==0&&!Config.TIENE_NETWORKING_CHECK_CITAS) || (Config.TIENE_NETWORKING_CHECK_CITAS &&Config.ID_CONTACTO_LOGIN==0)) {
			Toast.makeText(getActivity(),getString(R.string.need_login),Toast.LENGTH_LONG).show();
			// Removes this fragment and returns early, so the list gets no empty view or click
			// handler.
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		} else {
			// With the options menu enabled, onCreateOptionsMenu loads the list and sets the
			// action bar title.
			if (source.equals("")) setHasOptionsMenu(true);
			TextView lblNoHayDatos=new TextView(getActivity());
			lblNoHayDatos.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			lblNoHayDatos.setGravity(Gravity.CENTER);
			lblNoHayDatos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			lblNoHayDatos.setTextColor(getResources().getColor(R.color.Principal));
			lblNoHayDatos.setText(getString(R.string.noHayDatos));
			lblNoHayDatos.setVisibility(View.GONE);
			((ViewGroup)listView.getParent()).addView(lblNoHayDatos);
			listView.setEmptyView(lblNoHayDatos);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					((MainActivity)getActivity()).lockDrawer();
					ConversacionFragment newFragment = ConversacionFragment.newInstance(participants.get(position).IdParticipante);
			        FragmentTransaction transaction = (getActivity()).getSupportFragmentManager().beginTransaction();
			        // Using add rather than replace keeps this list underneath, and the back stack
			        // entry lets Back remove the conversation.
			        transaction.add(R.id.container, newFragment,"conversacion");
			        transaction.addToBackStack("conversacion");
			        transaction.commit();
				}
			});
		}
	}

	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other fragments before the action bar is set to a plain titled
		// mode.
		menu.clear();

		loadConversations();

		((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_conversaciones));

		super.onCreateOptionsMenu(menu, inflater);
	}
    
    /**
     * Binds each ParticipanteConversacion to a row through a cached ViewHolder. items is the same
     * list given to the superclass.
     */
    class ParticipantAdapter extends ArrayAdapter<ParticipanteConversacion> {
        private List<ParticipanteConversacion> items;

        public ParticipantAdapter(Context context, int textViewResourceId,List<ParticipanteConversacion> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }
        
        @Override
		public View getView(int position, View row, ViewGroup parent) {
	    	ViewHolder holder;
	    	ParticipanteConversacion item = items.get(position);
	    	// Only new rows are inflated and tagged with a holder. Recycled rows reuse theirs, so
	    	// every field below must be reset on each call.
	    	if (row == null) {
	    		row = getActivity().getLayoutInflater().inflate(R.layout.row_participante_conversacion, parent, false);	        
	    		holder = new ViewHolder(row);
	    		row.setTag(holder);
	    	} else {
	    		holder = (ViewHolder)row.getTag();
	    	}
	    	String nombre = item.Nombre;
	    	CharSequence empresa = item.Empresa;
			// For example, with NumeroMensajes 3 the first line ends in " 3", and the second line
			// holds UltimaFecha formatted with dateFormat.
			String infoMensajes = getString(R.string.mensajes) + " " + item.NumeroMensajes  + "\n"
					+ getString(R.string.fecha_ultimo_mensaje) + " " + dateFormat.format(item.UltimaFecha);
			holder.getInfoMensajes().setText(infoMensajes);
			// The else branch clears the text, so a recycled row does not keep the
			// waiting-for-reply label.
			if (item.UltimoEnviasTu) {
				holder.getEstado().setText(R.string.esperando_respuesta);
			} else {
				holder.getEstado().setText("");
			}
	    	if (filter.equals("")) {
		    	holder.getNombre().setText(nombre);
		    	holder.getEmpresa().setText(empresa);
	    	} else {
		    	// wrapOccurrences wraps each match of the filter in bold blue font tags, which
		    	// Html.fromHtml then renders as styled text.
		    	holder.getNombre().setText(Html.fromHtml(AppUtils.wrapOccurrences(item.Nombre, filter, "<b><font color='blue'>", "</font></b>")));
		    	holder.getEmpresa().setText(Html.fromHtml(AppUtils.wrapOccurrences(item.Empresa, filter, "<b><font color='blue'>", "</font></b>")));
	    	}
	    	// Visibility is set in both branches because of row recycling. The image request uses
	    	// the participant's IdPerfil and the configured image size.
	    	if (item.TieneFoto) {
	    		holder.getFoto().setVisibility(View.VISIBLE);
	            String url = "https://api.example/APIC/DameFotoUsuario?clave=API_KEY_PLACEHOLDER&id="+Integer.toString(item.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
	            imageLoader.displayImage(url, holder.getFoto());
	    	} else holder.getFoto().setVisibility(View.GONE);
			if (item.TieneLogo) {
				holder.getLogo().setVisibility(View.VISIBLE);
				String url = "https://api.example/APIC/DameLogoUsuario?clave=API_KEY_PLACEHOLDER&id="+Integer.toString(item.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
				imageLoader.displayImage(url, holder.getLogo());
			} else holder.getLogo().setVisibility(View.GONE);
	        return row;
		}
        
        /**
         * Looks up each child view at most once per row on first access, then returns the cached
         * reference.
         */
        class ViewHolder {
        	View row;
        	ViewHolder(View row) { this.row = row; }
        	TextView nombre = null;
        	TextView empresa = null;
        	TextView infoMensajes = null;
        	TextView estado = null;
        	ImageView logo = null;
        	ImageView foto = null;
        	ImageView getFoto() {
        		if (foto == null) foto = row.findViewById(R.id.imgParticipanteConersacionFoto);
        		return foto;
        	}
        	ImageView getLogo() {
        		if (logo == null) logo = row.findViewById(R.id.imgParticipanteConversacionLogo);
        		return logo;
        	}
        	TextView getEmpresa() {
        		if (empresa == null) empresa = row.findViewById(R.id.lblParticipanteConversacionEmpresa);
        		return empresa;
        	}
        	TextView getEstado() {
        		if (estado == null) estado = row.findViewById(R.id.lblParticipanteConversacionEstado);
        		return estado;
        	}
        	TextView getInfoMensajes() {
        		if (infoMensajes == null) infoMensajes = row.findViewById(R.id.lblParticipanteConversacionInfoMensajes);
        		return infoMensajes;
        	}
			TextView getNombre() {
        		if (nombre == null) nombre = row.findViewById(R.id.lblParticipanteConversacionNombre);
        		return nombre;
        	}
        }
    }
    
    
    @Override
    public void onResume() {
    	// The list is re-read on every resume.
    	loadConversations();
    	super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	    
    	View rootView = inflater.inflate(R.layout.fragment_listado_conversaciones, null);
    	listView = rootView.findViewById(R.id.lvParticipantes);
        // The image loader and database helper are created here, so loadConversations only works
        // after onCreateView has run.
        imageLoader =new ImageLoader(getActivity());   
        repository=new AppDatabase(getActivity());
	    return rootView;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the lock applied when a row was tapped, but only in the default empty-source
		// mode.
		if (source.equals("")) ((MainActivity)getActivity()).unlockDrawer();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu items are handled here. Every selection goes to the base class.
		return super.onOptionsItemSelected(item);
		
	}
}
