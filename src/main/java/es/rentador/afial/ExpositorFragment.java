/*
 * Shows one exhibitor's record as a tabbed ViewPager inside the main activity. Factory methods
 * load the exhibitor and its products, activities, news and contacts from the local database,
 * attach them to the model, lock the navigation drawer and store everything in fields. The
 * fragment must be built through one of these factories, because the lifecycle methods and the
 * pager tabs read those fields; the saved state carries them over when the system recreates it. onCreateView supplies the pager, onActivityCreated loads map data
 * into the host and sets the adapter, the options menu offers plan, map and share actions, and
 * onDestroy unlocks the drawer again.
 */
package es.rentador.afial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.Actividad;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.ContactoExpositor;
import es.rentador.afial.model.ElementoDibujo;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.model.Modulo;
import es.rentador.afial.model.Noticia;
import es.rentador.afial.model.Producto;

import java.util.List;

public class ExpositorFragment extends Fragment {    
	ViewPager viewPager;
	private String[] tabTitles;
	private ActionBar actionBar;
	ShareActionProvider shareActionProvider;
	Expositor expositor;
	/**
	 * Checkbox references given by createWithCheckBoxes and passed on to the first tab; they stay
	 * null when the fragment is built through create.
	 */
	CheckBox visitedCheckBox;
	CheckBox favoriteCheckBox;
	/**
	 * Allows the plan menu item for this instance; onCreateOptionsMenu also requires a Config flag
	 * before showing it.
	 */
	Boolean showPlanButton = true;
	
	static public ExpositorFragment newInstance(Context context, int IdExpositor) 
	{	
		return ExpositorFragment.create(context, IdExpositor, true);
	}
	
	/**
	 * Runs every query synchronously on the calling thread and casts context to MainActivity, so
	 * it must be called with that activity.
	 */
	static public ExpositorFragment create(Context context, int IdExpositor, Boolean showPlanButton) 
	{			
		AppDatabase appDb = new AppDatabase(context);
		appDb.getDb();
		
		// Expositor
		String query = "select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, ";
		// The left joins turn the presence of a row in the favourite and visited tables into 0 or
		// 1 flags, while both highlight flags are fixed at 0.
		query += " case when expositorvisitado.idexpositor is null then 0 else 1 end as EsVisitado, ";
		query += " 0 as EsDestacado,0 as TieneDestacados ";
		query += " from expositor ";
		query += " left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor ";
		query += " left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor ";
		query += " left join MiAgenda on expositor.idexpositor=MiAgenda.idexpositor ";
		query += " where expositor.IdExpositor=" + IdExpositor;
		// Filtering by one id means at most one row comes back; the get(0) below throws if no
		// exhibitor has this id.
		List<ExpositorExtendido> expositorList = appDb.queryObjects(query,ExpositorExtendido.class ,"","");
		// Productos
		List<Producto> productoList = appDb.queryWhere(Producto.class, " where eliminada<>1 and IdExpositor=" + IdExpositor, "");
		// Actividades
		List<Actividad> actividadesList = appDb.queryWhere(Actividad.class, " where validada=1 and IdExpositor=" + IdExpositor, "");
		// Noticias
		List<Noticia> noticiasList = appDb.queryWhere(Noticia.class, " where validada=1 and IdExpositor=" + IdExpositor, "");
		// Contactos
		List<ContactoExpositor> contactosList = appDb.queryWhere(ContactoExpositor.class, " where eliminado<>1 and IdExpositor=" + IdExpositor,  " order by ordenpresentacion ");
		// cerramos la bd
		appDb.close();
		// Establecemos los relacionados de forma genérica en el objeto Expositor
		Expositor expositor = expositorList.get(0);
		// The related lists are attached to the model so each tab fragment receives them through
		// the single object passed to it.
		expositor.Productos = productoList;
		expositor.Actividades = actividadesList;
		expositor.Noticias = noticiasList;
		expositor.Contactos = contactosList;
		
		
		// Deshabilitamos el slider
		((MainActivity)context).lockDrawer();
		// State is handed over through fields, not a Bundle of arguments; onSaveInstanceState keeps
		// it for a recreated instance.
		ExpositorFragment f = new ExpositorFragment();
		f.expositor = expositor;
		f.showPlanButton = showPlanButton;
		return f;
	}
		
	/**
	 * Cargamos la ficha pasándole un objeto de tipo expositor extendido y recojiendo los checkbox de marcado
	 * @param context
	 * @param expositor
	 * @param favorito
	 * @param visitado
	 * @return
	 */
	static public ExpositorFragment createWithCheckBoxes(Context context, ExpositorExtendido expositor,CheckBox favorito, CheckBox visitado) 
	{	
		// The caller supplies an exhibitor that is already loaded, so only the related lists are
		// queried, and that same object is changed in place.
		AppDatabase appDb = new AppDatabase(context);
		appDb.getDb();
		
		int IdExpositor = expositor.IdExpositor;
		
		// Productos
		List<Producto> productoList = appDb.queryWhere(Producto.class, " where  eliminada<>1 and IdExpositor=" + IdExpositor, "");
		// Actividades
		List<Actividad> actividadesList = appDb.queryWhere(Actividad.class, " where validada=1 and IdExpositor=" + IdExpositor, "");
		// Noticias
		List<Noticia> noticiasList = appDb.queryWhere(Noticia.class, " where validada=1 and IdExpositor=" + IdExpositor, "");
		// Contactos
		List<ContactoExpositor> contactosList = appDb.queryWhere(ContactoExpositor.class, " where eliminado<>1 and IdExpositor=" + IdExpositor,  " order by ordenpresentacion ");
		// cerramos la bd
		appDb.close();
		
		// Establecemos los relacionados de forma genérica en el objeto Expositor
		expositor.Productos = productoList;
		expositor.Actividades = actividadesList;
		expositor.Noticias = noticiasList;
		expositor.Contactos = contactosList;
		
		// Deshabilitamos el slider
		((MainActivity)context).lockDrawer();
		ExpositorFragment f = new ExpositorFragment();
		f.expositor = expositor;
		// The plan button is always allowed here; the caller's checkboxes go to the first tab
		// through the adapter.
		f.showPlanButton = true;
		f.favoriteCheckBox = favorito;
		f.visitedCheckBox = visitado;
		return f;
	}
	
	/**
	 * Construye el intent para un texto plano, de cara al botón compartir
	 */
	public Intent buildShareIntent() 
	{
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    // The subject joins event name, dates and location with semicolons; the body below gives
	    // trade name, stand, web, email and phone, one per line.
	    String subject = getString(R.string.evento_nombre) + "; " + getString(R.string.TextoFechasEvento) + "; " + getString(R.string.TextoUbicacionEvento);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    String text= expositor.NombreComercial + "\n" + getString(R.string.textoStand) + expositor.Stand + "\n" + expositor.Web + "\n" + expositor.Email + "\n" + expositor.Telefono;
	    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			expositor = (Expositor) savedInstanceState.getSerializable("expositor");
			showPlanButton = savedInstanceState.getBoolean("showPlanButton");
		}
		setHasOptionsMenu(true);
		// Obtenemos los módulos y los elementos de dibujo
		// Los guardamos en el padre
		AppDatabase appDb = new AppDatabase(this.getActivity());
		appDb.getDb();
		((BaseActivity)this.getActivity()).modulos = appDb.queryWhere(Modulo.class, "","");
		((BaseActivity)this.getActivity()).elementos = appDb.queryWhere(ElementoDibujo.class, "","");
		appDb.close();
		
		// The cast requires the host to be a BaseActivity; the action bar is kept in a field so
		// onDestroy can restore its title.
		actionBar = ((BaseActivity) this.getActivity()).getSupportActionBar();	
		tabTitles = this.getResources().getStringArray(R.array.opcionesExpositor);
		// Mostramos la flecha de volver en la barra
		actionBar.setDisplayHomeAsUpEnabled(true);	
		// Mostramos el título en la barra de acciones
		actionBar.setTitle(expositor.NombreComercial);	
		// Cargamo el viewpager
		ExpositorPagerAdapter eAdapter = new ExpositorPagerAdapter(getChildFragmentManager());
		// viewPager was assigned in onCreateView, which runs before onActivityCreated.
		viewPager.setAdapter(eAdapter);
	}	
		
	/**
	 * Construimos el menu
	 */	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{		
		// Clearing first drops items contributed by the activity or earlier screens, so only this
		// screen's menu shows.
		menu.clear();
		inflater.inflate(R.menu.ficha_expo, menu);
		// Para ocultarla
		((MainActivity)this.getActivity()).getSupportActionBar().getNavigationMode();
		((MainActivity)this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Si no quiere botón de plano o no tiene
		if (!showPlanButton || !Config.TIENE_BOTON_PLANO_EXPO) {
			// The plan item is hidden when this instance disallows it or when the app config has
			// no plan button.
			menu.findItem(R.id.FichaExpoPlano).setVisible(false);
		}
		// Si no quiere botón de mapa
		if (!Config.MOSTRAS_DATOS_DIRECCION_EXPOSITOR || expositor.Direccion.trim().equals("")) {
			// The map item needs address display enabled in Config and a non-blank Direccion.
			menu.findItem(R.id.FichaExpoMapa).setVisible(false);
		}
		// Si no quiere botón de compartir
		if (!Config.TIENE_BOTON_COMPARTIR_EXPO) {
			menu.findItem(R.id.expo_share_action_provider).setVisible(false);
		}

		if (this.expositor!=null) {
			// Compartir
	        MenuItem menuItem = menu.findItem(R.id.expo_share_action_provider);
	        // The share provider is taken from the menu item inflated above, so this must run
	        // after inflate.
	        shareActionProvider = (ShareActionProvider)  MenuItemCompat.getActionProvider(menuItem);
	        // Set history different from the default before getting the action
	        // view since a call to MenuItemCompat.getActionView() calls
	        // onCreateActionView() which uses the backing file name. Omit this
	        // line if using the default share history file is desired.	        
	        shareActionProvider.setShareHistoryFileName("share_history.xml");
	        // The share intent is built once, when the menu is created, from the exhibitor's field
	        // values at that moment.
	        shareActionProvider.setShareIntent(this.buildShareIntent());
	        // Establecemos el título con el nombre del expositor
	        ((MainActivity)this.getActivity()).getSupportActionBar().setTitle(expositor.NombreComercial);
		}
	}
	
	/**
	 * Gestionamos las opciones del menú
	 */
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			case R.id.FichaExpoPlano:
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();                    		            				            
	            // add rather than replace keeps this fragment underneath, and the back stack entry
	            // lets Back return to it.
	            Fragment nuevoFragmento = PlanoFragment.newInstance(this.expositor.IdExpositor, this.expositor.Stand);
	            fragmentManager.beginTransaction().add(R.id.container, nuevoFragmento,"planoexpositor").addToBackStack("planoexpositor").commit();        
				break;
			case R.id.FichaExpoMapa:
				// get address 
				String geoUri = "geo:0,0?q=" + Uri.encode(this.expositor.Direccion + " " + this.expositor.Poblacion + " " + this.expositor.Pais);
				try {
					// Any failure to start the activity, such as no app handling geo URIs, is
					// swallowed; the item counts as handled either way.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri)));	
				} 
				catch (Exception e) {
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Hacemos el inflate de la vista, que es un viewpager
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_expositor_viewpager, container, false);
		viewPager = v.findViewById(R.id.pager);
		return v;
	}
		    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();				
		// Rehabilitamos el slider
		((MainActivity)this.getActivity()).unlockDrawer();
		actionBar.setTitle(getString(R.string.app_name));	
	}
	
	class ExpositorPagerAdapter extends FragmentStatePagerAdapter 
	{				
		public ExpositorPagerAdapter(FragmentManager fm) {
			super(fm);		
		}

		@Override
		public int getCount() {
			// There is one page per entry in the opcionesExpositor array; getItem handles
			// positions 0 to 3 and gives the record tab for any further entry.
			return tabTitles.length;
		}		
			
		@Override
		public Fragment getItem(int position) 
		{				
			switch (position) {
				case 0:
					return ExpositorFichaFragment.newInstance(expositor, favoriteCheckBox, visitedCheckBox);	
				case 1:	
					return ProductListFragment.newInstance(expositor);
				case 2:
					return ExpositorNoticiasFragment.newInstance(expositor);
				case 3:
					return ActividadesFragment.newInstance(expositor);
				default:
					return ExpositorFichaFragment.newInstance(expositor, favoriteCheckBox, visitedCheckBox);
			}
		}		
				
	    @Override
	    public int getItemPosition(Object object){
	        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
	        // reusing cached ones.
	        return PagerAdapter.POSITION_NONE;
	    }
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array, and titles are upper-cased in the
			// default locale.
			return tabTitles[position % tabTitles.length].toUpperCase();
		}
	}	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("test", "test");		 // test for bundle value
		outState.putSerializable("expositor", expositor);
		outState.putBoolean("showPlanButton", showPlanButton);
	    super.onSaveInstanceState(outState);
	}
}
