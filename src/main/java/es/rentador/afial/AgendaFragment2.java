/*
 * Shows one date-ordered agenda list that merges the user's saved agenda entries (exhibitors or
 * events) with appointments, and opens the matching exhibitor or event detail on tap. onCreateView
 * inflates the layout and creates the list view, image loader and database, and onActivityCreated
 * depends on all three. It runs one union query, binds the result to AgendaAdapter, installs an
 * empty-list message and registers the click handler, which reads the same agenda list by
 * position. Each row is treated as an exhibitor when IdExpositor > 0, otherwise as an event when
 * IdEvent > 0, both when drawing and when tapped.
 */
package es.rentador.afial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Evento;
import es.rentador.afial.model.MiAgendaExtendida;
import es.rentador.afial.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class AgendaFragment2 extends Fragment {
	private ListView listView=null;
	private ImageLoader imageLoader;
	private AppDatabase database;
	/**
	 * Filled once in onActivityCreated and shared by the adapter and the click handler, so list
	 * positions and indexes into this list always match.
	 */
	private List<MiAgendaExtendida> agenda;
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
      
        //calling this adds your options menu to the activity. If this is not called, the options 
        //menu will not be created.
    	setHasOptionsMenu(true);
    	
        // The second union branch turns each appointment into a row with IdMiAgenda 0, IdEvent 0
        // and empty event text, so it always takes the exhibitor path. Its inner join drops
        // appointments with no matching exhibitor, while the left joins keep agenda rows whose
        // exhibitor or event is absent. The final order by sorts the whole union, and plain union
        // also removes duplicate rows.
        String query="Select miagenda._id as _id,IdMiAgenda,"
       				 + "miagenda.IdExpositor as IdExpositor,"
        			 + "miagenda.IdEvent as IdEvent,"
        			 + "FechaHora ,"
        			 + "expositor.Nombrecomercial as NombreExpositor,"
        			 + "expositor.stand as UbicacionExpositor, "
        			 + " evento.nombre as NombreEvento, evento.ubicacion as UbicacionEvento, evento.Tipo as TipoEvento "
        			 + " from miagenda "
        			 + " left join expositor on miagenda.idexpositor=expositor.idexpositor "
        			 + " left join evento on miagenda.idevent=evento.idevent "
        			 + " union "
        			 + " select 0 as _id,0 as idMiagenda, IdCuentaDestino as IdExpositor,0 as IdEvent, cita.Inicio as FechaHora, "
        			 + " expositor.Nombrecomercial as NombreExpositor,expositor.stand as UbicacionExpositor, "
        			 + " '' as NombreEvento, '' as UbicacionEvento, '' as TipoEvento "
        			 + " from cita "
        			 + " inner join expositor on cita.IdCuentaDestino=expositor.idExpositor "
        			 + " order by fechahora ";
        agenda=database.queryAll(query, MiAgendaExtendida.class);
        AgendaAdapter adapter=new AgendaAdapter(getActivity(),R.layout.row_mi_agenda, agenda);
		
		listView.setAdapter(adapter);		

        //Creamos un msg para cuando la lista este vacia
        View emptyMessage=getActivity().getLayoutInflater().inflate(R.layout.view_no_datos_mi_agenda, null);
        emptyMessage.setVisibility(View.GONE);
        emptyMessage.setOnClickListener(null);
        ((ViewGroup) listView.getParent()).addView(emptyMessage);
        listView.setEmptyView(emptyMessage);
        
        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            	// Example: an appointment row with IdExpositor 12 opens ExpositorFragment for 12.
            	// An event row is looked up again by id and opens nothing if the event table has
            	// no match.
            	MiAgendaExtendida miagenda=agenda.get(position);
				if (miagenda.IdExpositor>0){
					FragmentManager fragmentManager =getActivity().getSupportFragmentManager();
					Fragment nuevoFragment = ExpositorFragment.newInstance(getActivity(),miagenda.IdExpositor);
					// add plus addToBackStack keeps this fragment under the new one, so Back
					// returns to the agenda.
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.container,nuevoFragment,"expositor");
					transaction.addToBackStack("expositor");
					transaction.commit();
				}else if (miagenda.IdEvent>0){
					List<Evento> eventos=database.queryWhere(Evento.class, " where idevent="+ miagenda.IdEvent, "");
					if (eventos.size()>0){
						FragmentManager fragmentManager =getActivity().getSupportFragmentManager();
						Fragment nuevoFragment = ConferenceDetailFragment.newInstance(eventos.get(0));
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.add(R.id.container,nuevoFragment,"conferencia");
						transaction.addToBackStack("conferencia");
						transaction.commit();
					}
					
				}
            }
       });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //remove the menu items that will be pre added
    	menu.clear();
    	((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);    	
    	((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda));
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.fragment_mi_agenda, null);
		
		listView=rootView.findViewById(R.id.lvMiAgenda);
		this.imageLoader=new ImageLoader(getActivity());
		this.database=new AppDatabase(getActivity());
		
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).unlockDrawer();
    }
	
	class AgendaAdapter extends ArrayAdapter<MiAgendaExtendida>{
		private List<MiAgendaExtendida> agenda;
		
		/**
		 * Looks up each child view on first use only and caches it; the holder is stored as the
		 * row's tag so that recycled rows skip findViewById.
		 */
		class AgendaViewHolder{
			View row=null;
			TextView titulo=null;
			TextView horario=null;
			TextView ubicacion=null;
			ImageView logo=null;
			ImageView icono=null;
			AgendaViewHolder(View v){
				row=v;
			}
			ImageView getIcono(){
				if (icono==null){
					icono=row.findViewById(R.id.imgMiAgendaIcono);
				}
				return icono;
			}
			ImageView getLogo(){
				if (logo==null){
					logo=row.findViewById(R.id.imgMiAgendaLogo);
				}
				return logo;
			}			
			TextView getHorario(){
				if (horario==null){
					horario=row.findViewById(R.id.lblMiAgendaHorario);
				}
				return horario;
			}
			TextView getTitulo(){
				if (titulo==null){
					titulo=row.findViewById(R.id.lblMiAgendaTitulo);
				}
				return titulo;
			}
			TextView getUbicacion(){
				if (ubicacion==null){
					ubicacion=row.findViewById(R.id.lblMiAgendaUbicacion);
				}
				return ubicacion;
			}					
		}
		
		public AgendaAdapter(Context context, int layoutResourceId, List<MiAgendaExtendida> items){
			super(context, layoutResourceId, items);
			agenda=items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			MiAgendaExtendida item=agenda.get(position);
			AgendaViewHolder viewHolder;
			if (convertView==null) {
				LayoutInflater inflater=getActivity().getLayoutInflater();
				convertView=inflater.inflate(R.layout.row_mi_agenda, parent,false);
				viewHolder=new AgendaViewHolder(convertView);		
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(AgendaViewHolder)convertView.getTag();
			}

			String titulo="";
			String ubicacion="";
			if (item.IdExpositor>0){
				titulo=item.NombreExpositor;
				ubicacion=item.UbicacionExpositor;
				String logoUrl="http://services.example/ivent/DameLogoExpositor/YOUR_API_KEY/" + Integer.toString(item.IdExpositor);
				imageLoader.displayImage(logoUrl, viewHolder.getLogo());
				viewHolder.getIcono().setImageResource(R.drawable.ic_expositor);
			}else if (item.IdEvent>0){
				titulo=item.NombreEvento;
				ubicacion=item.UbicacionEvento;				
				viewHolder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
				if (item.TipoEvento.toLowerCase().equals("taller")){
					viewHolder.getIcono().setImageResource(R.drawable.ic_talleres);
				}else{
					viewHolder.getIcono().setImageResource(R.drawable.ic_conferencias);
				}
			}
			viewHolder.getTitulo().setText(titulo);
			viewHolder.getUbicacion().setText(ubicacion);
			// Example: 5 March at 14:30 becomes "05 Mar 14:30", with the month abbreviation taken
			// from the default locale.
			SimpleDateFormat formateador = new SimpleDateFormat("dd MMM HH:mm");
			String horario = formateador.format(item.FechaHora);
			viewHolder.getHorario().setText(horario);
			
			return convertView;
		}
	}

}
