/*
 * Lists up to 1000 exhibitor products together with each exhibitor's trade name, narrowed by an
 * optional SQL fragment passed as the "filtro" argument, a three-state type filter (all, eco, new)
 * and live search text typed into the action-bar SearchView. Every reload builds a query string,
 * reads rows through AppDatabase into productos and installs a new ProductAdapter over them.
 * textoBusqueda is shared between the search callbacks, the type toggle (which reruns the current
 * search) and the rows (which highlight matches). The first tap on a row reveals its description;
 * a second tap opens the exhibitor's sheet.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.ProductoExpositor;
import es.rentador.afial.util.ImageLoader;

import java.util.List;

public class ProductListFragment2 extends Fragment {
	private ListView listView=null;
	private ImageLoader imageLoader;
	private AppDatabase database;
	/**
	 * Replaced on every reload; the click handler indexes it by position, so it must always be the
	 * list the current adapter shows.
	 */
	private List<ProductoExpositor> productos;
	/**
	 * Appended directly after the base where clause, so it must be empty or a fragment that
	 * continues it, such as one starting with " and ".
	 */
	private String filtro="";
	/**
	 * Empty means no active search. Otherwise it holds the text exactly as typed, which drives
	 * highlighting and reruns on a type change.
	 */
	private String textoBusqueda="";
	String tipoFiltro="todos";
	/**
	 * Kept so onOptionsItemSelected can rerun the current search after the type filter changes.
	 */
	SearchView.OnQueryTextListener searchListener;
	
	/**
	 * Every query hides exhibitors with tipo 4 and products flagged eliminada, then adds filtro,
	 * the type clause and, when idSector is non-zero, a sector clause. Example: tipoFiltro "eco"
	 * and idSector 3 append " and esecologico=1 " and " and idsector=3 ". Rows are ordered by the
	 * description column in the app language and capped at 1000.
	 */
	void loadProducts(int idSector){
		String filtroEcologico="";
		String filtroNuevo="";
		String filtroSector="";
		String orderBy="";
		if (tipoFiltro.equals("eco")){
			filtroEcologico=" and esecologico=1 ";
		}
		if (tipoFiltro.equals("nuevo")){
			filtroNuevo=" and esnuevo=1 ";
		}		
		if (idSector!=0){
			filtroSector=" and idsector=" + idSector + " ";
		}
		if (Config.idioma.equals("en")){
			orderBy="producto.descripcionen";
		}else{
			orderBy="producto.descripcion";
		}
		String query="select " 
				+ " producto.*,"
				+ "Expositor.NombreComercial as NombreExpositor " 
				+ " from producto inner join expositor on producto.idexpositor=expositor.idexpositor " 
				+ " where expositor.tipo<>4 and producto.eliminada<>1 "
				+ filtro
				+ filtroEcologico
				+ filtroNuevo
				+ filtroSector
				+ " order by " 
				+ orderBy
				+ " limit 1000 ";
		productos=database.queryObjects(query, ProductoExpositor.class, " ", " ");
		ProductAdapter adapter=new ProductAdapter(getActivity(),R.layout.row_producto, productos);
		
		// A fresh adapter is set on each reload rather than updating the old one.
		listView.setAdapter(adapter);		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
      
        //calling this adds your options menu to the activity. If this is not called, the options 
        //menu will not be created.
    	setHasOptionsMenu(true);
    	// Arguments are optional; filtro stays empty unless the "filtro" key is present.
    	Bundle args=getArguments();
    	if (args!=null){
			if (args.containsKey("filtro")==true){
				filtro=args.getString("filtro");
			}
    	}
    	
    	// Runs before the menu and SearchView exist, so the first load has no search text and no
    	// sector.
    	loadProducts(0);
        
        //Creamos un msg para cuando la lista este vacia
        TextView emptyMessage=new TextView(getActivity());
        emptyMessage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyMessage.setGravity(Gravity.CENTER);
        emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        emptyMessage.setTextColor(getResources().getColor(R.color.Principal));
        emptyMessage.setText(this.getString(R.string.noHayDatos));
        emptyMessage.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(emptyMessage);
        listView.setEmptyView(emptyMessage);
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //remove the menu items that will be pre added
    	menu.clear();
    	//add your custom menu items
    	inflater.inflate(R.menu.productos, menu);
    	
    	//set your title
    	((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    	((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_productos));

    	// The type item is shown only when Config.TIENE_FILTRO_TIPO_PRODUCTO is set.
    	MenuItem searchItem = menu.findItem(R.id.producto_action_search);
       
    	MenuItem itemTipoProducto=menu.findItem(R.id.productos_tipo);
    	
    	itemTipoProducto.setVisible(Config.TIENE_FILTRO_TIPO_PRODUCTO);
    	
    	SearchView searchView=(SearchView) MenuItemCompat.getActionView(searchItem);
    	
    	// On close, the search is cleared and the list reloads with the same filtro and type
    	// filter but no sector clause. Returning false lets SearchView carry out its default close
    	// behavior.
    	searchView.setOnCloseListener(new SearchView.OnCloseListener(){
			@Override
			public boolean onClose() {
				ProductListFragment2.this.textoBusqueda="";
				String orderBy="";
				if (Config.idioma.equals("en")){
					orderBy="producto.descripcionen";
				}else{
					orderBy="producto.descripcion";
				}
				String query="select " 
						+ "producto.*,"
						+ "Expositor.NombreComercial as NombreExpositor " 
						+ " from producto inner join expositor on producto.idexpositor=expositor.idexpositor " 
						+ " where expositor.tipo<>4 and producto.eliminada<>1 " 
						+ filtro
						+ (tipoFiltro.equals("eco") ? " and esecologico=1 " : "")
						+ (tipoFiltro.equals("nuevo") ? " and esnuevo=1 " : "")
						+ " order by " 
						+ orderBy
						+ " limit 1000 ";
				productos=database.queryObjects(query, ProductoExpositor.class, " ", " ");
				ProductAdapter adapter=new ProductAdapter(getActivity(),R.layout.row_producto, productos);
				listView.setAdapter(adapter);		
				return false;
			}    		
    	});
    	
        // The listener is stored in searchListener in the same expression that registers it.
        searchView.setOnQueryTextListener(searchListener = new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does nothing extra because filtering already happens on every keystroke.
                return false;
            }

            @Override
			public boolean onQueryTextChange(String newText) {
				// Single quotes are doubled so the text fits inside the SQL string literals below,
				// for example O'Neil becomes O''Neil. A row matches when the exhibitor name,
				// description or web text (English columns when idioma is "en") contains the text
				// anywhere.
				ProductListFragment2.this.textoBusqueda=newText.replace("'","''");
				
				String filtroTipoEco="";
				String filtroTipoNuevo="";
				if (tipoFiltro.equals("eco")){
					filtroTipoEco=" and esecologico=1 ";
				}
				if (tipoFiltro.equals("nuevo")){
					filtroTipoNuevo=" and esnuevo=1 ";
				}				
				String orderBy="";
				String fields1="";
				String fields2="";
				if (Config.idioma.equals("en")){
					orderBy="producto.descripcionEN";
					fields1="producto.DescripcionEn";
					fields2="producto.TextoWebEn";
				}else{
					orderBy="producto.descripcion";
					fields1="producto.Descripcion";
					fields2="producto.TextoWeb";
				}
				String query="select " 
						+ "producto.*,"
						+ "Expositor.NombreComercial as NombreExpositor " 
						+ " from producto inner join expositor on producto.idexpositor=expositor.idexpositor " 
						+ " where expositor.tipo<>4 and producto.eliminada<>1 " 
						+ filtro
						+ filtroTipoEco
						+ filtroTipoNuevo
						+ " and (Expositor.NombreComercial like '%"+ textoBusqueda +"%' "
						+  " or " + fields1 + " like '%"+ textoBusqueda + "%' " 
						+  " or " + fields2 + " like '%"+ textoBusqueda + "%') " 
						+ " order by " 
						+ orderBy
						+ " limit 1000 ";
				// Reset to the unescaped text after the query is built, so rows highlight exactly
				// what was typed.
				ProductListFragment2.this.textoBusqueda=newText; // the rows highlight the text as typed
				productos=database.queryObjects(query, ProductoExpositor.class, " ", " ");
				ProductAdapter adapter=new ProductAdapter(getActivity(),R.layout.row_producto, productos);
				
				listView.setAdapter(adapter);
				return true;
			}
        });
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.fragment_listado_productos, null);
		
		listView=rootView.findViewById(R.id.lvProductos);
		this.imageLoader=new ImageLoader(getActivity());
		database=new AppDatabase(getActivity());
				
		
		// The listener reads productos at click time, so it always sees the latest reload. The
		// first tap on a collapsed row only makes its description visible; a later tap opens the
		// exhibitor.
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg1) {
				TextView descripcion=view.findViewById(R.id.lblProductoDescripcion);
				if (descripcion.getVisibility()==View.GONE){
					descripcion.setVisibility(View.VISIBLE);
				}else{
					Fragment fragmentExpositor=ProductListFragment2.this.getParentFragment();
					// Only open the exhibitor sheet when not already inside one
					if (fragmentExpositor==null || (fragmentExpositor!=null && !fragmentExpositor.getClass().isAssignableFrom(ExpositorFragment.class)))
					{
						((MainActivity) ProductListFragment2.this.getActivity()).lockDrawer();
						ExpositorFragment fragment= ExpositorFragment.newInstance(getActivity(),productos.get(position).IdExpositor);
						getActivity().getSupportFragmentManager()	
						.beginTransaction().add(R.id.container,fragment,"expositor")
						.addToBackStack("expositor")
						.commit();
					}
				}
			}
		});
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
				case R.id.productos_tipo:
					if (item.getTitle().equals(getString(R.string.todos))){
						item.setTitle(getString(R.string.ecologico));
						tipoFiltro="eco";					
					}else if (item.getTitle().equals(getString(R.string.ecologico))){
						item.setTitle(getString(R.string.nuevo));
						tipoFiltro="nuevo";	
					}else{
						item.setTitle(getString(R.string.todos));
						tipoFiltro="todos";	
					}
					// Without search text the full list reloads. Otherwise the stored listener
					// reruns the search with the raw text, which it escapes again. The menu exists
					// by this point, so searchListener is already set.
					if (textoBusqueda.equals("")) loadProducts(0); else searchListener.onQueryTextChange(textoBusqueda);
					break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	class ProductAdapter extends ArrayAdapter<ProductoExpositor>{
		private List<ProductoExpositor> products;
		
		/**
		 * Same lazy, tag-cached view lookup used by the agenda rows.
		 */
		class ProductViewHolder{
			View row=null;
			TextView descripcion=null;
			TextView marca=null;
			TextView expositor=null;
			ImageView logo=null;
			LinearLayout layoutNuevo=null;
			LinearLayout layoutEcologico=null;
			TextView textoWeb=null;
			ProductViewHolder(View v){
				row=v;
			}
			ImageView getLogo(){
				if (logo==null){
					logo=row.findViewById(R.id.imgProductoLogo);
				}
				return logo;
			}			
			TextView getDescripcion(){
				if (descripcion==null){
					descripcion=row.findViewById(R.id.lblProductoDescripcion);
				}
				return descripcion;
			}
			TextView getExpositor(){
				if (expositor==null){
					expositor=row.findViewById(R.id.lblProductoExpositor);
				}
				return expositor;
			}			
			TextView getMarca(){
				if (marca==null){
					marca=row.findViewById(R.id.lblProductoMarca);
				}
				return marca;
			}
			TextView getTextoWeb(){
				if (textoWeb==null){
					textoWeb=row.findViewById(R.id.lblProductoTextoWeb);
				}
				return textoWeb;
			}		
			LinearLayout getLayoutEcologico(){
				if (layoutEcologico==null){
					layoutEcologico=row.findViewById(R.id.llProductoEcologico);
				}
				return layoutEcologico;
			}				
			LinearLayout getLayoutNuevo(){
				if (layoutNuevo==null){
					layoutNuevo=row.findViewById(R.id.llProductoNuevo);
				}
				return layoutNuevo;
			}			
		}
		
		public ProductAdapter(Context context, int layoutResourceId, List<ProductoExpositor> items){
			super(context, layoutResourceId, items);
			products=items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ProductoExpositor producto=products.get(position);
			ProductViewHolder viewHolder;
			String descripcion="";
			String masInfo="";
			if (convertView==null) {
				LayoutInflater inflater=getActivity().getLayoutInflater();
				convertView=inflater.inflate(R.layout.row_producto, parent,false);
				viewHolder=new ProductViewHolder(convertView);		
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ProductViewHolder)convertView.getTag();
			}

			descripcion=producto.Descripcion;
			masInfo=producto.TextoWeb;
			if (Config.idioma.equals("en")){
				descripcion=producto.DescripcionEn;
				masInfo=producto.TextoWebEn;
			}
			
			viewHolder.getExpositor().setVisibility(View.VISIBLE);
			viewHolder.getTextoWeb().setText(Html.fromHtml(masInfo));
			if (textoBusqueda.equals("")){
				viewHolder.getDescripcion().setText(descripcion);
				viewHolder.getMarca().setText(producto.Marca.toString());
				viewHolder.getExpositor().setText(producto.NombreExpositor);
			}else{
				viewHolder.getDescripcion().setText(Html.fromHtml(AppUtils.wrapOccurrences(descripcion, textoBusqueda, "<b><font color='blue'>","</font></b>")));
				viewHolder.getMarca().setText(Html.fromHtml(AppUtils.wrapOccurrences(producto.Marca, textoBusqueda, "<b><font color='blue'>","</font></b>")));
				viewHolder.getExpositor().setText(Html.fromHtml(AppUtils.wrapOccurrences(producto.NombreExpositor, textoBusqueda, "<b><font color='blue'>","</font></b>")));
			}
			
			// Every branch sets the logo and both badge layouts explicitly, because a recycled row
			// would otherwise keep the previous product's image and badges.
			if (producto.TieneLogo){
				String logoUrl="http://services.example/ivent/DameLogoProducto/YOUR_API_KEY/" + Integer.toString(producto.IdProducto);
				imageLoader.displayImage(logoUrl, viewHolder.getLogo());
			}else{
				viewHolder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}		
			
			if (producto.EsNuevo){
				viewHolder.getLayoutNuevo().setVisibility(View.VISIBLE);
			}else{
				viewHolder.getLayoutNuevo().setVisibility(View.GONE);
			}
			if (producto.EsEcologico){
				viewHolder.getLayoutEcologico().setVisibility(View.VISIBLE);
			}else{
				viewHolder.getLayoutEcologico().setVisibility(View.GONE);
			}
			return convertView;
		}
	}

}
