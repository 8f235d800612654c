/*
 * Shows the fair floor plan in a PlanoView, marks stands by state and opens an exhibitor from a
 * touched stand. onCreateView loads modules and drawing elements, builds the view and gives it the
 * stands of favorite and visited exhibitors, plus featured ones when there is no product filter.
 * onActivityCreated wires stand taps to a lookup by stand name. One match shows a button; several
 * show a spinner; both open ExpositorFragment. filterBySector recolors stands for a sector, and
 * onCreateOptionsMenu sets up the action bar and may lock the drawer, which onDestroy unlocks when
 * the drawer indicator was enabled.
 */
package es.rentador.afial;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.ElementoDibujo;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.model.Modulo;
import es.rentador.afial.model.Sector;

import java.util.ArrayList;
import java.util.List;

public class PlanoFragment extends Fragment {
    /** Expositores different states */
    List<String> expositoresFavoritos;
    List<String> expositoresVisitados;
    List<String> expositoresDestacados;

    /**
     * Created in onCreateView; onActivityCreated and filterBySector both use it, so they rely on
     * onCreateView having run first.
     */
    PlanoView plano;
    private LinearLayout contenedor;
    private List<Modulo> modulos;
    private List<ElementoDibujo> elementos;
    private AppDatabase repository;
    /** El expositor que se esta seleccionando al tocar en el mapa */
    Expositor expositorSeleccionado;
    /** Expositor perteneciente al modulo seleccionado; al pulsar el boton se abre el ExpositorFragment */
    private Button btnExpositor;
    /** Lista de expositores del modulo seleccionado */
    private Spinner spnExpositores;

    /**
     * Product filter from newInstance, passed to PlanoView and used as its selectedCode; empty
     * means no filter.
     */
    private String filtro = "";

    /** Id of sector filter */
    int sectorId = -1;
    /**
     * Recorded in onCreateOptionsMenu before the drawer may be locked; onDestroy unlocks only when
     * it is true.
     */
    Boolean indicadorDrawerActivo = false;
    private String titulo = "";


    /**
     * The values live only in fields, not in the arguments bundle; a sectorId of -1 means no
     * sector.
     */
    public static PlanoFragment newInstance(int sectorId, String filtroProducto) {
        PlanoFragment fragment = new PlanoFragment();

        fragment.filtro = filtroProducto;
        fragment.sectorId = sectorId;

        return fragment;
    }


    /**
     * Clears earlier marks first, so an early return leaves the plan with only the product filter
     * applied.
     */
    public void filterBySector(int sectorId) {
        /** Clear previous filter */
        plano.selectedCode = filtro;
        plano.greenNames = null;
        plano.redNames = null;

        plano.invalidate();

        // 0 and -1 both mean no sector, and only featured stands are marked red; that list is null
        // when a product filter was given, because onCreateView skips it.
        if (sectorId == 0 || sectorId == -1) {
            /** Without sector, only destacados are marked */
            plano.selectedCode = filtro;
            plano.greenNames = null;
            plano.redNames = expositoresDestacados;
            plano.invalidate();
            return;
        }

        //Obtenemos el sector del filtro
        List<Sector> sectorList = repository.queryWhere(Sector.class, " where idsector=" + sectorId, " ");

        // Takes the first sector with this id, so the sector must exist. An exhibitor matches if a
        // product's codigosector starts with the sector Codigo, if it is featured for this sector,
        // or if its comma-separated sector column holds the id. Wrapping both sides in commas
        // makes ",3," match ",1,3,5," but not ",13,". EsDestacado is 1 only when the left join
        // found a featured row for this sector.
        String expositorQuery =
                "select expositor.*,0 as EsFavorito, "
                        + " case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, "
                        + " 0 as TieneDestacados, "
                        + " 0 as EsVisitado "
                        + " from expositor left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado "
                        + "and "+" expositordestacado.idsector=" + sectorId
                        + " where idexpositor in (select idexpositor from producto where codigosector like " + DatabaseUtils.sqlEscapeString(sectorList.get(0).Codigo) + " || '%')" //Filtro por codigo
                        + " or idexpositor in (select idexpositordestacado from expositordestacado where idsector="+sectorId+")"
                        + " or ',' || sector || ',' like '%," + sectorId + ",%'";

        List<ExpositorExtendido> expositoresBySector = repository.queryObjects(expositorQuery, ExpositorExtendido.class, "", "");
        List<String> expositoresBySectorStands = new ArrayList<>();
        List<String> expositoresBySectorWorthy = new ArrayList<>();

        // Stands are stored in upper case and blank ones are skipped; featured exhibitors also go
        // to the red list. With no matching exhibitors the plan keeps the reset state.
        if (expositoresBySector.size() > 0) {
            for (ExpositorExtendido e : expositoresBySector) {
                if (!e.Stand.equals("")) {
                    expositoresBySectorStands.add(e.Stand.toUpperCase());
                    if (e.EsDestacado) expositoresBySectorWorthy.add(e.Stand.toUpperCase());
                }
            }
        } else {
            return;
        }
        // If no matching exhibitor has a stand, the marks stay as reset.
        if (expositoresBySectorStands.size() > 0) {
            plano.selectedCode = filtro;
            plano.greenNames = expositoresBySectorStands;
            plano.redNames = expositoresBySectorWorthy;
            plano.invalidate();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);

        plano.setOnStandSeleccionadoListener(new PlanoView.OnStandSelectedListener() {
            @Override
            public void onStandSeleccionado(Modulo m) {
                // The name is escaped with sqlEscapeString. A module name with a hyphen matches
                // any stand containing its first part, for example "A12-B" searches for "A12".
                String where = " where stand=" + DatabaseUtils.sqlEscapeString(m.Nombre) + " ";
                /* Los modulos con guion buscan por la primera parte del stand */
                if (m.Nombre.contains("-"))
                    where = " where stand like '%' || " + DatabaseUtils.sqlEscapeString(m.Nombre.split("-")[0]) + " || '%'";

                final List<Expositor> expositoresAll = repository.queryWhere(
                        Expositor.class,
                        where,
                        "");

                // Exactly one exhibitor shows the button, several show the spinner, and none hides
                // both.
                if(expositoresAll.size()==1) {
                    expositorSeleccionado = expositoresAll.get(0);
                    btnExpositor.setText(expositorSeleccionado.NombreComercial);
                    btnExpositor.setVisibility(View.VISIBLE);
                    spnExpositores.setVisibility(View.GONE);
                }
                else if (expositoresAll.size() > 1) {

                    expositorSeleccionado = null;

                    btnExpositor.setText("");
                    btnExpositor.setVisibility(View.GONE);
                    spnExpositores.setVisibility(View.VISIBLE);

                    // Position 0 holds the prompt, so spinner position p maps to
                    // expositoresAll.get(p - 1), and choosing the prompt opens nothing.
                    String[] spinnerArray = new String[expositoresAll.size() + 1];
                    int i = 1;

                    spinnerArray[0] = getString(R.string.seleccione_expositor);

                    for (Expositor exp : expositoresAll) {
                        spinnerArray[i++] = exp.NombreComercial;
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                            getActivity(),
                            R.layout.simple_dropdown_item_1line, spinnerArray);

                    spnExpositores.setAdapter(arrayAdapter);
                    spnExpositores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                                   int position, long id) {
                            if (position!=0) {
                                expositorSeleccionado = expositoresAll.get(position-1);

                                // Adds the exhibitor on top of the container with a tag and
                                // back-stack name built from its id, so back returns to the plan.
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                ExpositorFragment dialogFragment = ExpositorFragment.create(getActivity(), expositorSeleccionado.IdExpositor, true);
                                fm.beginTransaction()
                                        .add(R.id.container, dialogFragment, "expositor"+expositorSeleccionado.IdExpositor)
                                        .addToBackStack("expositor"+expositorSeleccionado.IdExpositor)
                                        .commit();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });
                }
                /* Modulo sin expositor en el */
                else {
                    expositorSeleccionado = null;

                    btnExpositor.setText("");
                    btnExpositor.setVisibility(View.GONE);
                    spnExpositores.setVisibility(View.GONE);
                }
            }
        });

        btnExpositor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is null after a tap that found none or several exhibitors.
                if (expositorSeleccionado != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ExpositorFragment dialogFragment = ExpositorFragment.create(getActivity(), expositorSeleccionado.IdExpositor, true);
                    fm.beginTransaction()
                            .add(R.id.container, dialogFragment, "expositor"+expositorSeleccionado.IdExpositor)
                            .addToBackStack("expositor"+expositorSeleccionado.IdExpositor)
                            .commit();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so items from other screens do not pile up.
        menu.clear();

        inflater.inflate(R.menu.plano, menu);
        titulo = getString(R.string.opcion_plano);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(titulo);

        // List navigation is used only on the plan with neither a product filter nor a sector; the
        // next check switches it back when Config.TIENE_FILTRO_SECTOR_EXPOSITORES is false.
        if (filtro.equals("") && sectorId == -1) {
            ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if(!Config.TIENE_FILTRO_SECTOR_EXPOSITORES){
            ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Read before any lock so onDestroy knows whether to unlock.
        indicadorDrawerActivo = ((BaseActivity) getActivity()).drawerToggle.isDrawerIndicatorEnabled();

        // != binds tighter than ^, so this is true when exactly one of the product filter or the
        // sector is set; then the drawer is locked and the up arrow shown.
        if(!filtro.equals("")^sectorId!=-1){
            ((MainActivity) getActivity()).lockDrawer();
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if(sectorId!=-1)
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSaved) {
        View view = pInflater.inflate(R.layout.fragment_plano, null);

        repository = new AppDatabase(getActivity());
        repository.getDb();
        contenedor = view.findViewById(R.id.llPlano);

        modulos = repository.queryWhere(Modulo.class, "", "");
        elementos = repository.queryWhere(ElementoDibujo.class, "", "");

        plano = new PlanoView(getActivity(), modulos, elementos,filtro);
        btnExpositor = view.findViewById(R.id.btnPlanoExpo);
        spnExpositores = view.findViewById(R.id.spnPlanoExpositores);

        // The favorite and visited lists are given to the plan only when non-empty; otherwise its
        // own values stay.
        expositoresFavoritos = repository.queryColumn(String.class, "Select stand from expositor where idexpositor in (select idexpositor from Expositorfavorito)");

        if (expositoresFavoritos.size() > 0) {
            plano.favoritoNames = expositoresFavoritos;
        }

        expositoresVisitados = repository.queryColumn(String.class, "Select stand from expositor where idexpositor in (select idexpositor from ExpositorVisitado)");

        if (expositoresVisitados.size() > 0) {
            plano.checkNames = expositoresVisitados;
        }
        //Los destacados solo se marcan cuando no hay filtro
        if (filtro.equals("")) {

            // expositoresDestacados stays null when a filter is set, and filterBySector then
            // passes that null as the red list.
            String expositoresDestacadosQuery = "select stand from expositor where idexpositor in (select idexpositordestacado from expositordestacado) ";

            expositoresDestacados = repository.queryColumn(String.class, expositoresDestacadosQuery);

            if (expositoresDestacados.size() > 0) {
                plano.redNames = expositoresDestacados;
            }

        }

        contenedor.addView(plano);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unlocks only if the drawer indicator was enabled when the menu was built.
        if (indicadorDrawerActivo)
            ((MainActivity) getActivity()).unlockDrawer();
    }


}
