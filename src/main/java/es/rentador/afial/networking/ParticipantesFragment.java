/*
 * Lists event participants from the local database in a ListView and rebuilds one SQL query each
 * time reloadList runs, from the name search text, the participant type, the group, the interest
 * area, the favorites toggle and an optional caller-supplied condition. onCreateView looks up the
 * list and legend labels and creates the image loader and database, and reloadList needs all of
 * them, so it can only run after that. onActivityCreated either sends a user with no networking
 * profile to login or loads the unfiltered list. The search box, the menu items and the legend
 * labels all feed reloadList, which swaps in a new adapter that binds rows, builds a first-letter
 * index for fast scroll and writes favorites straight to the database.
 */
package es.rentador.afial.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import es.rentador.afial.AppUtils;
import es.rentador.afial.Config;
import es.rentador.afial.ExpositorFragment;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.ParticipanteExtendido;
import es.rentador.afial.model.networking.Valores;
import es.rentador.afial.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ParticipantesFragment extends Fragment {

	private ListView listView;
	
	private ImageLoader imageLoader;
    private AppDatabase database;

    /**
     * Raw name search text, kept unescaped; getView highlights it in name, company, title and
     * interests, and an empty value means rows show plain text.
     */
    private String searchQuery = "";
    /**
     * SQL fragment appended right after "where 1=1". While it is empty, the options menu is
     * enabled (together with an empty extraCondition), rows look up a linked exhibitor and
     * onDestroy unlocks the drawer.
     */
    private String baseFilter = "";
    /**
     * Boolean SQL expression given to newInstance; when non-empty it is ANDed in parentheses and
     * the sort puts idperfil descending first with a 10000-row limit.
     */
    private String extraCondition = "";
    /**
     * Position in the interest area value list; 0 means no area filter, and legend clicks reuse
     * the last value.
     */
    private int areaIndex = 0;
    /**
     * Substring matched against the grupos column; reloadList overwrites it only when given a
     * non-null group, so passing null keeps the current one.
     */
    private String groupFilter = "";
    ParticipantesAdapter adapter;
    private String participantTypeFilter = "todos";
    
    /**
     * The condition is written into the field directly and must be valid SQL over the columns of
     * the participant and favorite join.
     */
    public static ParticipantesFragment newInstance(String pExtraFilter) {
    	ParticipantesFragment f = new ParticipantesFragment();
    	f.extraCondition = pExtraFilter;
        return f;
    }
    
    /**
     * Builds the where clause step by step. Because the clause starts as " where 1=1 ", every
     * later ternary picks " and ". Example: type "profesional", group "FORO", area 0, no
     * favorites, name "O'Neil" gives " where 1=1  and participante.idtipo=1  and grupos like
     * '%FORO%'", then an OR over Nombre, empresa, cargo and intereses with "O''Neil". The name
     * argument must not be null, or replace throws.
     */
    public void reloadList(int pAreaInteresIndex, String pGrupo, boolean solofavoritos, String pFiltroNombre) {

        String condicion, condicion2, condicion3, ordenColumna, ordenTorF;

        if (pGrupo != null) {
        	this.groupFilter = pGrupo;
        }
        this.areaIndex = pAreaInteresIndex;

        condicion2 = participantTypeFilter.equals("profesional") ? " and participante.idtipo=1 " : "";
        condicion2 += participantTypeFilter.equals("expositor") ? " and participante.idtipo=2 " : "";
       
        condicion="";
        condicion3 = "";
       
        condicion = " where 1=1 " + baseFilter + condicion2;
        
        if (!extraCondition.trim().equals(""))
        	condicion += " and (" +  extraCondition + ")";
        
	    
        if (!this.groupFilter.equals("")) {
        	condicion += " and grupos like '%" + this.groupFilter + "%'";	        	
        }
	    
	    
		if (pAreaInteresIndex != 0) {			
			// The area's text from the Spanish value list is matched as a substring of
			// areasinteres; index 0 skips this filter.
			String area = Valores.LISTA_VALORES_AREAS_INTERES_ESP.get(pAreaInteresIndex);
			condicion += (condicion.equals("") ? " where " : " and ") + "  areasinteres like '%" + area + "%' ";
		}
	    

        // The left join leaves participantefavorito.idparticipante null for non-favorites, so this
        // test keeps only rows marked as favorite.
        if (solofavoritos) {
        	condicion += (condicion.equals("") ? " where " : " and ") + " participantefavorito.idparticipante is not null ";
        }

        // The unescaped text is kept for highlighting before single quotes are doubled for the SQL
        // literal.
        searchQuery = pFiltroNombre;
        pFiltroNombre = pFiltroNombre.replace("'", "''");

        // EsFavorito is computed from the left join as 1 when a favorite row exists and 0
        // otherwise.
        String tabla = "select participante.*, case when participantefavorito.idparticipante is null then 0 else 1 end as EsFavorito " +
        " from participante " +
        " left join participantefavorito on participante.idparticipante=participantefavorito.idparticipante ";
        
        if (!pFiltroNombre.equals("")) {
        	condicion += (!condicion.equals("") ? " and " : " where ") +
        			"  (Nombre like '%" + pFiltroNombre + "%'" +
        			" or empresa like '%" + pFiltroNombre + "%'" +
        			" or cargo like '%" + pFiltroNombre + "%'" +
        			" or intereses like '%" + pFiltroNombre + "%' )";
        }
        
        // With an extra condition the order text becomes " order by  idperfil desc, nombre collate
        // localized LIMIT 10000 "; without one it is " order by  nombre collate localized ".
        ordenTorF = "";
        ordenColumna = "";
        if (!extraCondition.equals("")) {
        	ordenTorF += "LIMIT 10000 ";
        	ordenColumna += " idperfil desc,";
        }
        
        
        List<ParticipanteExtendido> lParticipantes;
        lParticipantes = database.queryObjects(tabla + condicion + " ", ParticipanteExtendido.class, "", " order by " + ordenColumna + " nombre collate localized " + ordenTorF  );
        		
		// A fresh adapter is created on every reload, so the section index is rebuilt from the new
		// result list.
		adapter = new ParticipantesAdapter(this.getActivity(), R.layout.row_participante, lParticipantes);
        listView.setAdapter(adapter);	        
       
    }
	
    /**
     * Fills the action bar's list navigation with interest area names and hands the selection
     * callback to MainActivity.
     */
    void setupLanguageNavigation() {
        Context context = ((MainActivity)getActivity()).getSupportActionBar().getThemedContext();

        ArrayAdapter<String> list = new ArrayAdapter<>(context,
                R.layout.simple_dropdown_item_1line, Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA);

        ((MainActivity)getActivity()).getSupportActionBar().setListNavigationCallbacks(list, (MainActivity)getActivity());
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The menu with search, type and favorites only appears when no base or extra condition
        // narrows the listing.
        if (baseFilter.equals("") && extraCondition.equals("")) {
        	setHasOptionsMenu(true);
        }

        listView.setFastScrollEnabled(true);
        // setFastScrollAlwaysVisible exists only from API level 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	listView.setFastScrollAlwaysVisible(true);
		}

        // A profile id of 0 means the user is not logged in: a toast is shown, this fragment is
        // removed and login starts, and no list is loaded in this branch.
        if (Config.ID_PERFIL_NETWORKING == 0) {
        	Toast.makeText(getActivity(), getString(R.string.need_login),
					Toast.LENGTH_LONG).show();
        	getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			startActivity(new Intent(this.getActivity(), LoginActivity.class));
		} else {
        	// Roles are upper-cased so the contains checks ignore case; each legend label shows
        	// only when its token is among the user's roles, and the "APP" token drives the hip
        	// label.
        	final String rolesMayusculas = Config.roles.toUpperCase();
        	cimLabel.setVisibility(rolesMayusculas.contains("CIM") ? View.VISIBLE : View.GONE);
        	foroLabel.setVisibility(rolesMayusculas.contains("FORO") ? View.VISIBLE : View.GONE);
        	inmonextLabel.setVisibility(rolesMayusculas.contains("INMONEXT") ? View.VISIBLE : View.GONE);
        	hipLabel.setVisibility(rolesMayusculas.contains("APP") ? View.VISIBLE : View.GONE);

			reloadList(0, "", false, "");
			// The empty-state text is added to the list's parent so ListView can show it in place
			// of the rows when the adapter is empty; it starts GONE and ListView toggles it.
			TextView emptyView = new TextView(getActivity());
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			emptyView.setTextColor(getResources().getColor(R.color.Principal));
			emptyView.setText(getString(R.string.noHayDatos));
			emptyView.setVisibility(View.GONE);
			((ViewGroup)listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView,
						View rowView, int position, long id) {
                LinearLayout llMasInfo = rowView.findViewById(R.id.llParticipanteMasDatos);
                Button btnIrExpo = rowView.findViewById(R.id.btnParticipanteIRaExpositor);
                // rows with nothing more to show open the conversation directly
                if (((TextView)rowView.findViewById(R.id.lblParticipanteAreasInteres)).getText().toString().trim().equals("") && btnIrExpo.getVisibility() != View.VISIBLE) {
                	rowView.findViewById(R.id.btnParticipanteIRaConversacion).performClick();
                } else {
                	// Otherwise the row's detail panel toggles; getView collapses it on every
                	// bind, so the open state does not survive recycling or a reload.
                	llMasInfo.setVisibility(llMasInfo.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
                
				}
			});
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
    	// Clearing first stops the participant items from being duplicated alongside items already
    	// in the menu.
    	menu.clear();
    	inflater.inflate(R.menu.participantes, menu);

    	// The config flag decides whether the action bar shows the interest area dropdown or plain
    	// standard navigation.
    	if (Config.TIENE_FILTRO_PARTICIPANTES) {
    		((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    		setupLanguageNavigation();
    	} else {

    		((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	}
    	((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    	((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_participantes));

		
        final SearchView searchView =  (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.participantes_action_search));

    	MenuItem itemTipos = menu.findItem(R.id.participantes_tipo);
    	// The type cycle item is shown only when the type filter is enabled in Config.
    	itemTipos.setVisible(Config.TIENE_FILTRO_PARTICIPANTES_TIPO);
    	
    	// Each change in the text reloads the whole list. Because it passes area 0, an empty group
    	// and no favorites, typing clears those filters but keeps the participant type.
    	searchView.setOnQueryTextListener(
        	       new SearchView.OnQueryTextListener() {

        	           @Override
        	           public boolean onQueryTextSubmit(String query) {
        	               // Returning false leaves the submit to SearchView's default handling,
        	               // since filtering already happens while typing.
        	               return false;
        	           }

        	           @Override
        	           public boolean onQueryTextChange(String newText) {
	        	        	String filtro = newText;	    	
	        	        	searchQuery = filtro;
	        	    		reloadList(0, "", false, filtro);
        	               return true;
        	           }
        	       }
        	    );
    	
    	searchView.setOnCloseListener(
	            new SearchView.OnCloseListener() {

	                @Override
	                public boolean onClose() {
	                	// Closing clears the highlight text and reloads with no name filter;
	                	// returning false lets SearchView carry on with its normal close.
	                	searchQuery = "";
	            		reloadList(0, "", false, "");
	                	return false;
	                }
	            }
	         );	    

    	super.onCreateOptionsMenu(menu, inflater);  // AFTER your code
    }
    
    TextView cimLabel, foroLabel, inmonextLabel, hipLabel, todosLabel;
    /**
     * A label's text color acts as its selected state. Tapping the highlighted label turns it
     * white and reloads with an empty group, which clears the group filter. Tapping any other
     * label turns all five white, highlights it, and uses its view tag text as the grupos filter.
     * Both paths keep areaIndex but clear search and favorites.
     */
    OnClickListener legendClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			TextView lbl;
			lbl = ((TextView)v);
			if (lbl.getCurrentTextColor() == getResources().getColor(R.color.Principal)) {

				lbl.setTextColor(getResources().getColor(R.color.White));
				reloadList(areaIndex, "", false, "");
				
			} else {
				
				cimLabel.setTextColor(getResources().getColor(R.color.White));
				foroLabel.setTextColor(getResources().getColor(R.color.White));
				inmonextLabel.setTextColor(getResources().getColor(R.color.White));
				hipLabel.setTextColor(getResources().getColor(R.color.White));
				todosLabel.setTextColor(getResources().getColor(R.color.White));
				
				String textoTag = v.getTag().toString();
				lbl.setTextColor(getResources().getColor(R.color.Principal));
				reloadList(areaIndex, textoTag, false, "");
			}

		}
	};
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflated with no parent, so the root's layout parameters from XML are not applied.
    	View v = inflater.inflate(R.layout.fragment_listado_participantes, null);

    	listView = v.findViewById(R.id.lvParticipantes);

    	horizontalScrollView = v.findViewById(R.id.hsvLeyenda);
    	cimLabel = v.findViewById(R.id.lblCIM);
    	foroLabel = v.findViewById(R.id.lblFORO);
    	inmonextLabel = v.findViewById(R.id.lblINMONEXT);
    	hipLabel = v.findViewById(R.id.lblhip);
    	todosLabel = v.findViewById(R.id.lblTODOS);
    	cimLabel.setOnClickListener(legendClickListener);
    	foroLabel.setOnClickListener(legendClickListener);
    	inmonextLabel.setOnClickListener(legendClickListener);
    	hipLabel.setOnClickListener(legendClickListener);
    	todosLabel.setOnClickListener(legendClickListener);
    	// The legend strip is shown only when Config.multiRole is set.
    	horizontalScrollView.setVisibility(Config.multiRole ? View.VISIBLE : View.GONE);
    	
    	imageLoader = new ImageLoader(getActivity());
    	
    	// The database is created here, so reloadList and the menu callbacks depend on
    	// onCreateView having run first.
    	database = new AppDatabase(getActivity());

    	return v;
    }
    
    private HorizontalScrollView horizontalScrollView;
    
	@Override
    public void onDestroy() {
		super.onDestroy();
		
        // Unlocks the drawer that the conversation button locks, but only for the main listing.
        if (baseFilter.equals("")) {
        	((MainActivity)getActivity()).unlockDrawer();
        }
    }
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The item's title holds the state and cycles all, professional, exhibitor, then back to
        // all. The reload resets area, group, favorites and search.
        case R.id.participantes_tipo:
        	String tipo = "todos";
        	
        	if (item.getTitle().equals(getString(R.string.todos))) {
        		item.setTitle(getString(R.string.prof));
        		tipo = "profesional";        		  
        	} else if (item.getTitle().equals(getString(R.string.prof))) {
        		item.setTitle(getString(R.string.expo));
        		tipo = "expositor";
        	} else {
        		item.setTitle(getString(R.string.todos));
        		tipo = "todos";
        	}    
        	
        	participantTypeFilter = tipo;
        	
            reloadList(0, "", false, "");
        	break;
        // The title text "desmarcado" or "marcado" holds the toggle state, and the icon is
        // switched to match it.
        case R.id.lisParticipantes_favoritas:

        	if (item.getTitle().toString().equals("desmarcado")) {
        		item.setIcon(R.drawable.btn_on_favoritas);
        		item.setTitle("marcado");
        		reloadList(0, "", true, "");
        	} else {
        		item.setIcon(R.drawable.btn_off_favoritas_white);
        		item.setTitle("desmarcado");
        		reloadList(0, "", false, "");
        	}
        	break;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * The adapter binds participant rows and implements SectionIndexer so fast scroll can jump by
	 * first letter.
	 */
	class ParticipantesAdapter extends ArrayAdapter<ParticipanteExtendido>  implements SectionIndexer {
	    
		private List<ParticipanteExtendido> items;
		/**
		 * Maps each first letter to the position of the first item that starts with it.
		 */
		private HashMap<String, Integer> alphaIndexer;
		/**
		 * The sorted keys of alphaIndexer, which are returned as the fast-scroll section labels.
		 */
		private String[] sections;
  
		
		/**
		 * Caches each child view of a row the first time it is looked up, so recycled rows skip
		 * repeated findViewById calls.
		 */
		class ViewHolder {
			
			TextView nombreView = null;
			TextView empresaView = null;
			TextView cargoView = null;
			TextView interesesView = null;
			TextView tipoContactoView = null;
			TextView areasInteresView = null;
			ImageView logoView = null;
			ImageView fotoView = null;
			FrameLayout colorConferenciaView = null;
			FrameLayout colorForoView = null;
			FrameLayout colorInmonextView = null;
			FrameLayout colorHipView = null;
			LinearLayout masDatosLayout = null;
			Button irAConversacionButton = null;
			Button irAExpositorButton = null;
			LinearLayout gruposLayout = null;
			CheckBox favoritoCheckBox = null;
			
			View itemView = null; 
			
			ViewHolder(View v) {
				itemView = v; 
			}
			TextView getAreasInteresView() {
				if (areasInteresView == null) {
					areasInteresView = itemView.findViewById(R.id.lblParticipanteAreasInteres);
				}
				return areasInteresView;
			}
			TextView getCargoView() {
				if (cargoView == null) {
					cargoView = itemView.findViewById(R.id.lblParticipanteCargo);
				}
				return cargoView;
			}
			TextView getEmpresaView() {
				if (empresaView == null) {
					empresaView = itemView.findViewById(R.id.lblParticipanteEmpresa);
				}
				return empresaView;
			}
			TextView getInteresesView() {
				if (interesesView == null) {
					interesesView = itemView.findViewById(R.id.lblParticipanteIntereses);
				}
				return interesesView;
			}
			TextView getNombreView() {
				if (nombreView == null) {
					nombreView = itemView.findViewById(R.id.lblParticipanteNombre);
				}
				return nombreView;
			}
			TextView getTipoContactoView() {
				if (tipoContactoView == null) {
					tipoContactoView = itemView.findViewById(R.id.lblParticipanteTipoContacto);
				}
				return tipoContactoView;
			}
			LinearLayout getGruposLayout() {
				if (gruposLayout == null) {
					gruposLayout = itemView.findViewById(R.id.llRowParticipanteGrupos);
				}
				return gruposLayout;
			}
			LinearLayout getMasDatosLayout() {
				if (masDatosLayout == null) {
					masDatosLayout = itemView.findViewById(R.id.llParticipanteMasDatos);
				}
				return masDatosLayout;
			}
			Button getIrAConversacionButton() {
				if (irAConversacionButton == null) {
					irAConversacionButton = itemView.findViewById(R.id.btnParticipanteIRaConversacion);
				}
				return irAConversacionButton;				
			}
			Button getIrAExpositorButton() {
				if (irAExpositorButton == null) {
					irAExpositorButton = itemView.findViewById(R.id.btnParticipanteIRaExpositor);
				}
				return irAExpositorButton;				
			}
			CheckBox getFavoritoCheckBox() {
				if (favoritoCheckBox == null) {
					favoritoCheckBox = itemView.findViewById(R.id.chkParticipanteFavorito);
				}
				return favoritoCheckBox;				
			}
			FrameLayout getColorConferencia() {
				if (colorConferenciaView == null) {
					colorConferenciaView = itemView.findViewById(R.id.flColorConferencia);
				}
				return colorConferenciaView;
			}
			FrameLayout getColorForo() {
				if (colorForoView == null) {
					colorForoView = itemView.findViewById(R.id.flColorForo);
				}
				return colorForoView;
			}
			FrameLayout getColorInmonext() {
				if (colorInmonextView == null) {
					colorInmonextView = itemView.findViewById(R.id.flColorInmonext);
				}
				return colorInmonextView;
			}
			FrameLayout getColorHip() {
				if (colorHipView == null) {
					colorHipView = itemView.findViewById(R.id.flColorhip);
				}
				return colorHipView;
			}
			ImageView getFotoView() {
				if (fotoView == null) {
					fotoView = itemView.findViewById(R.id.imgParticipanteFoto);
				}
				return fotoView;
			}
			ImageView getLogoView() {
				if (logoView == null) {
					logoView = itemView.findViewById(R.id.imgParticipanteLogo);
				}
				return logoView;
			}
			
			
			
		}
		
	    public ParticipantesAdapter(Context context, int textViewResourceId, List<ParticipanteExtendido> items) {
	            super(context, textViewResourceId, items);

	            this.items = items;
	            
				buildSectionIndex();
	    }
	    
	    /**
	     * Takes the first character of each Nombre, removes its accents and upper-cases it, then
	     * records the first index at which it appears. Example: "Ángel", "Ana", "Beatriz" give A→0
	     * and B→2, so the sections are ["A","B"]. An empty name adds the key "", which sorts
	     * first, and a null name throws.
	     */
	    private void buildSectionIndex() {
            alphaIndexer = new HashMap<>();
            alphaIndexer.clear();
            ParticipanteExtendido e;
            int count = items.size();
            for(int x = 0; x < count; x++) {
                    e = items.get(x);
                    String ch = (e.Nombre.length() > 0 ? e.Nombre.substring(0, 1) : "");
                    ch = AppUtils.removeAccents(ch).toUpperCase();
                    
                    if(!(alphaIndexer.containsKey(ch)))
                    	alphaIndexer.put(ch, x);
            }

            ArrayList<String> sectionList = new ArrayList<>(alphaIndexer.keySet());
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);	
	    }
	    
		@Override
		public int getPositionForSection(int section) {
			// An out-of-range section index falls back to position 0.
			if(section < sections.length) {
				return alphaIndexer.get(sections[section]);
			} else {
				return 0;
			}
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		} 
	   
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	    	// The item comes from the list given to the constructor, the same list the section
	    	// index is built from.
	    	final ParticipanteExtendido i = items.get(position);
	    	
	    	ParticipantesAdapter.ViewHolder holder;
	    	if (convertView == null) {
	    		convertView = getActivity().getLayoutInflater().inflate(R.layout.row_participante, parent, false);
	    		holder = new ViewHolder(convertView);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ParticipantesAdapter.ViewHolder) convertView.getTag();
	    	}
	    	
	    	String nombre = i.Nombre, empresa = i.Empresa, cargo = i.Cargo, intereses = i.Intereses, areasInteres = i.AreasInteres; 
			// Collapsed on every bind so a recycled row never shows another participant's open
			// details.
			holder.getMasDatosLayout().setVisibility(View.GONE);
			// Upper-cased so the group checks below ignore case; a null Grupos would throw.
			String grupos = i.Grupos.toUpperCase();
    		
			final int participantId = i.IdParticipante;
    		// The listener is replaced on every bind so a recycled row opens the conversation for
    		// its current participant.
    		holder.getIrAConversacionButton().setOnClickListener(
    				new OnClickListener() {

						@Override
						public void onClick(View v) {

		                	((MainActivity)getActivity()).lockDrawer();


							// Removes any deleted-conversation record for this contact, then adds
							// the conversation fragment over the list with a back stack entry so
							// Back returns here.
							database.getDb().execSQL("delete from conversacioneliminada where idcontacto=" + participantId);

			                ConversacionFragment conversacionFragment = ConversacionFragment.newInstance(participantId);
			                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			                transaction.add(R.id.container, conversacionFragment, "conversacion").addToBackStack("conversacion").commit();
						}
					}
					);


    		// INVISIBLE rather than GONE keeps the space of each color marker, so the markers stay
    		// aligned across rows.
    		holder.getGruposLayout().setVisibility(Config.multiRole ? View.VISIBLE : View.INVISIBLE);
    		holder.getColorConferencia().setVisibility(grupos.contains("CIM") ? View.VISIBLE : View.INVISIBLE);
    		holder.getColorForo().setVisibility(grupos.contains("FORO") ? View.VISIBLE : View.INVISIBLE);
    		holder.getColorInmonext().setVisibility(grupos.contains("INMONEXT") ? View.VISIBLE : View.INVISIBLE);
    		holder.getColorHip().setVisibility(grupos.contains("APP") ? View.VISIBLE : View.INVISIBLE);
    		holder.getAreasInteresView().setText(areasInteres);

        	// Reset on every bind because a recycled row may still show an exhibitor button from a
        	// previous item.
        	holder.getIrAExpositorButton().setVisibility(View.GONE);
        	holder.getIrAExpositorButton().setOnClickListener(null);

			if (i.IdTipo == 1) {
				holder.getTipoContactoView().setText(R.string.visitante_profesional);
			} else if (i.IdTipo == 2) {
				holder.getTipoContactoView().setText(R.string.tipo_expositor);
				// Only exhibitor rows in the main listing run this lookup, a database query per
				// bind; the button appears only when an expositor row with this IdCuenta exists.
				if (baseFilter.equals("")) {
					List<Integer> lId;
					lId = database.queryColumn(Integer.class, "select idexpositor from expositor where idexpositor=" + i.IdCuenta);
					if (lId.size() > 0) {
						final int expositorId = i.IdCuenta;
						holder.getIrAExpositorButton().setVisibility(View.VISIBLE);
						holder.getIrAExpositorButton().setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {

										ExpositorFragment expositorFragment = ExpositorFragment.newInstance(getActivity(), expositorId);
										FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
										transaction.add(R.id.container, expositorFragment, "expositor").addToBackStack("expositor").commit();
									}
								}
								);
					}
				}
			} else {
				holder.getTipoContactoView().setText("");
			}

			holder.getTipoContactoView().setVisibility(Config.TIENE_FILTRO_PARTICIPANTES_TIPO ? View.VISIBLE : View.GONE);


			// With a search active, wrapOccurrences is given bold blue font tags to place around
			// the matches, and Html.fromHtml renders that markup into the text views.
			if (searchQuery.equals("")) {
    			holder.getNombreView().setText(nombre);	    		
    			holder.getEmpresaView().setText(empresa);
    			holder.getCargoView().setText(cargo);
    			holder.getInteresesView().setText(intereses);
    		} else {
    			holder.getNombreView().setText(
    					Html.fromHtml(AppUtils.wrapOccurrences(nombre, searchQuery, "<b><font color='blue'>", "</font></b>")
    							));
    			holder.getEmpresaView().setText(
    					Html.fromHtml(AppUtils.wrapOccurrences(empresa, searchQuery, "<b><font color='blue'>", "</font></b>")
    							));
    			holder.getCargoView().setText(
    					Html.fromHtml(AppUtils.wrapOccurrences(cargo, searchQuery, "<b><font color='blue'>", "</font></b>")
    							));
    			holder.getInteresesView().setText(
    					Html.fromHtml(AppUtils.wrapOccurrences(intereses, searchQuery, "<b><font color='blue'>", "</font></b>")
    							));
				
    		}
    		
    		String imageUrl;
    		// The photo URL is built from IdPerfil and Config.SIZE_IMAGENES, and the view is
    		// hidden when the participant has no photo.
    		if (i.TieneFoto) {
    			holder.getFotoView().setVisibility(View.VISIBLE);
        		imageUrl = "https://api.example/APIC/DameFotoUsuario?clave=API_KEY_PLACEHOLDER&id=" + Integer.toString(i.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES; 
				imageLoader.displayImage(imageUrl, holder.getFotoView());
    		} else {
    			holder.getFotoView().setVisibility(View.GONE);
    		}
    		
    		if (i.TieneLogo) {
    			holder.getLogoView().setVisibility(View.VISIBLE);
        		imageUrl = "https://api.example/APIC/DameLogoUsuario?clave=API_KEY_PLACEHOLDER&id=" + Integer.toString(i.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES; 
				imageLoader.displayImage(imageUrl, holder.getLogoView());
    		} else {
    			holder.getLogoView().setVisibility(View.GONE);
    		}
    		
    		// The click listener is set before setChecked, and setChecked does not fire click
    		// listeners, so binding never writes to the database.
    		holder.getFavoritoCheckBox().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					CheckBox favoritoCheckBox = (CheckBox)v;
					i.EsFavorito = favoritoCheckBox.isChecked();
					// Delete then optional insert leaves at most one favorite row per participant,
					// and updating i.EsFavorito makes later rebinds show the new state without a
					// reload.
					database.getWritableDatabase().execSQL("delete from participantefavorito where idparticipante=" + Integer.toString(i.IdParticipante));
					if (favoritoCheckBox.isChecked()) {
						database.getWritableDatabase().execSQL("insert into participantefavorito (idparticipante) values (" + Integer.toString(i.IdParticipante) + ")");
					}
					
				}});
    		holder.getFavoritoCheckBox().setChecked(i.EsFavorito);
    		
	        return convertView;
	    }

	    /**
	     * Rebuilds the section index so the fast-scroll letters follow any change to the list.
	     */
	    @Override
	    public void notifyDataSetChanged() {
	            super.notifyDataSetChanged();
	            buildSectionIndex();
	    }
	}    
}
