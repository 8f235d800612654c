/*
 * Shows one exhibitor's activities as a list, each row with a title, an HTML description, a
 * formatted schedule and a logo. newInstance puts the exhibitor in a plain field, and
 * onSaveInstanceState writes it to the bundle under "expositor". onActivityCreated reads it back
 * from there before it builds the adapter. The adapter reuses row views through a holder that
 * finds each child view lazily. It loads remote logos through one shared ImageLoader, or shows a
 * fixed icon when an activity has no image.
 */
package es.rentador.afial;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import es.rentador.afial.model.Actividad;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.util.ImageLoader;

import java.util.List;

public class ActividadesFragment extends ListFragment {
	private Expositor expositor;
    ImageLoader imageLoader;
	
	public ActividadesFragment() {
		super();
	} 
	
	/**
	 * The exhibitor is kept only in a field, not in the fragment arguments, so after the fragment
	 * is recreated it comes back only from the bundle written in onSaveInstanceState.
	 */
	public static ActividadesFragment newInstance(Expositor expositor) {
		ActividadesFragment fragment = new ActividadesFragment(); 
		
		fragment.expositor = expositor;
		
		return fragment;
	}

	@Override 
	public void onActivityCreated(Bundle savedInstance) {

		super.onActivityCreated(savedInstance);
		// On first creation the bundle is null and the field set by newInstance is used; a
		// recreated instance starts with an empty field and reads it back here.
		if (savedInstance != null)
			expositor = (Expositor) savedInstance.getSerializable("expositor");

        // Must exist before setListAdapter, because getView calls it for every row that has an
        // image.
        imageLoader = new ImageLoader(getActivity());

        ActividadAdapter actividadAdapter =	new ActividadAdapter(getActivity(), R.layout.row_actividad, expositor.Actividades);

        // The empty view is built in code and added to the list's parent so it has a place in the
        // layout; setEmptyView then shows it instead of the list when Actividades is empty.
        TextView mEmpty = new TextView(getActivity());
		
		mEmpty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mEmpty.setGravity(Gravity.CENTER);
		mEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mEmpty.setTextColor(getResources().getColor(R.color.Principal));
		mEmpty.setText(getString(R.string.noHayDatos));
		mEmpty.setVisibility(View.GONE);
		
		((ViewGroup)getListView().getParent()).addView(mEmpty); 
		
		getListView().setEmptyView(mEmpty);

		setListAdapter(actividadAdapter);
     }	
	
	
	class ActividadAdapter extends ArrayAdapter<Actividad> {
		private List<Actividad> actividades;
		
		public ActividadAdapter(Context context, int layout, List<Actividad> actividades) {
			super(context, layout, actividades);
			
			this.actividades = actividades;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Actividad actividad = actividades.get(position);
			ActividadViewHolder holder;			
			
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				
				convertView = inflater.inflate(R.layout.row_actividad, parent, false);
				
				holder = new ActividadViewHolder(convertView);
				
				convertView.setTag(holder);
			}
			else
				holder = (ActividadViewHolder)convertView.getTag();
			
			String descripcion = actividad.Descripcion;
			String titulo = actividad.Titulo;
			
			// The English texts replace the Spanish ones only when the language is exactly "en";
			// any other value keeps Spanish.
			if (Config.idioma.equals("en")) {
				descripcion = actividad.DescripcionEn;
				titulo = actividad.TituloEn;
			}
			
			holder.getDescripcion().setText(Html.fromHtml(descripcion));
			holder.getTitulo().setText(titulo);
			holder.getHorario().setText(AppUtils.formatEventDateTime(actividad.Horario.toString()));
	    
			// Rows are recycled, so both branches set the logo; otherwise a reused row could keep
			// the image of an earlier activity.
			if (actividad.TieneImagen1) {
				String imgURL = "http://services.example/ivent/DameLogoActividad/YOUR_APP_ID/" + Integer.toString(actividad.IdActividad);
                imageLoader.displayImage(imgURL, holder.getLogo());
			}
			else {
                holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}
			
			return convertView;
		}
		
		/**
		 * Each getter calls findViewById only while its field is still null, so each child view is
		 * looked up at most once per row view.
		 */
		class ActividadViewHolder {
			View v;
			
			ImageView logo = null;
			TextView descripcion = null;
			TextView titulo = null;
			TextView horario = null;
			
			ActividadViewHolder(View v) {
				super();
				
				this.v = v;
			}
			
			ImageView getLogo() {
				if (logo == null) logo = v.findViewById(R.id.imgActividadLogo);
				
				return logo;
			}
			
			TextView getDescripcion() {
				if (descripcion == null) descripcion = v.findViewById(R.id.lblActividadDescripcion);
				
				return descripcion;
			}
			
			TextView getHorario() {
				if (horario == null) horario = v.findViewById(R.id.lblActividadHorario);
				
				return horario;
			}
			
			TextView getTitulo() {
				if (titulo == null) titulo = v.findViewById(R.id.lblActividadTitulo);
				
				return titulo;
			}
		}
	}
	
	@Override 
	public void onSaveInstanceState(Bundle pSaved) {
		super.onSaveInstanceState(pSaved);
		
		pSaved.putString("test", "test");
		// This key is the one onActivityCreated reads to restore the exhibitor.
		pSaved.putSerializable("expositor", expositor);
	}	
}
