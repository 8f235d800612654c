/*
 * Lists exhibitors, their news or their activities from the local SQLite database inside a
 * ListFragment. onCreateView picks the list type from the fragment tag or a sector filter, reads
 * arguments, builds the empty view and opens the database. onActivityCreated then runs the first
 * empty search, so the database must exist before any query. loadResults builds one SQL query from
 * the search text, the favourite and visited toggles, the sector and an extra filter argument,
 * then refills the list that backs the matching adapter. Each adapter caches child views in a
 * holder, highlights search matches and loads logos. Menu handlers drive searching and filtering,
 * and row clicks open an exhibitor detail fragment or an external link.
 */
package es.rentador.afial;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import es.rentador.afial.model.ActividadExpositor;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.model.NoticiaExpositor;
import es.rentador.afial.model.Sector;
import es.rentador.afial.model.networking.Valores;
import es.rentador.afial.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ExhibitorListFragment extends ListFragment {
    /**
     * Each list is handed to its adapter by reference, so loadResults refills it in place with
     * clear and addAll instead of replacing it.
     */
    List<ExpositorExtendido> exhibitors = new ArrayList<ExpositorExtendido>();
    List<NoticiaExpositor> news = new ArrayList<NoticiaExpositor>();
    List<ActividadExpositor> activities = new ArrayList<ActividadExpositor>();
    AppDatabase database;
    /**
     * Takes "expositor", "noticia" or "actividad". It selects the query in loadResults, the
     * adapter in use and the click handling; onCreateView sets it from the fragment tag.
     */
    public String listType = "expositor";

    ExhibitorAdapter exhibitorAdapter;
    NewsAdapter newsAdapter;
    ActivityAdapter activityAdapter;

    ImageLoader imageLoader;
    ListView listView;
    TextView emptyView;

    MenuItem favoritesItem;
    MenuItem visitedItem;
    /**
     * Extra SQL condition taken from the "filtro" argument and appended as-is to every query, so
     * it has to begin with " and ".
     */
    String filter = "";
    /**
     * loadResults overwrites this with a condition qualified by table name, because the joined
     * tables would make a bare column name ambiguous.
     */
    String baseFilter = " and test=0 ";

    /**
     * The "filtro_sector" argument sets this; it decides whether the action bar uses list
     * navigation for sector selection.
     */
    boolean listNavigation = true;
    /**
     * The "filtro_sector_texto" argument sets this. When true, sector ids index a fixed value list
     * instead of the sector table.
     */
    boolean languageNavigation = false;
    String title;
    boolean officialNews=false;
    boolean officialActivities=false;
    /**
     * Text matched as a substring of the exhibitor's sector column. When it is not empty, the
     * fragment always shows exhibitors and adds no options menu.
     */
    String sectorFilter="";

    /**
     * Sets the field directly rather than through arguments. The value is not saved in a Bundle,
     * so a fragment recreated by the framework starts with an empty filter.
     */
    public static ExhibitorListFragment newInstance(String sectorFilter) {
        ExhibitorListFragment f = new ExhibitorListFragment();
        f.sectorFilter=sectorFilter;
        return f;
    }

    /**
     * Free-text search with no favourite or visited restriction and sector 0, which means no
     * sector condition.
     */
    public void search(String text) {
        loadResults(text, false, false, 0);
    }

    public void loadFiltered(String text, boolean favorites, boolean visited) {
        loadResults(text, favorites, visited, 0);
    }

    /**
     * Builds the SQL for the current listType and loads the rows into its adapter. An empty result
     * leaves the previous rows on screen and only shows a toast. A sectorId of 0 means no sector
     * restriction.
     */
    public void loadResults(String text, boolean favorites, boolean visited, int sectorId) {
        // Doubles single quotes so the text stays inside the quoted LIKE literals. For example,
        // O'Neil becomes O''Neil.
        text = text.replace("'","''");
        // This local hides the field of the same name; the field only provides the default
        // substring condition below.
        String sectorFilter = "";
        String favoritesFilter = "";
        String visitedFilter = "";

        if (favorites) {
            favoritesFilter = " and expositorfavorito.idexpositor is not null ";
        }

        if (visited) {
            visitedFilter = " and expositorvisitado.idexpositor is not null ";
        }

        baseFilter = " and expositor.test=0 ";

        if(!this.sectorFilter.equals(""))
            sectorFilter=" and expositor.sector like '%"+this.sectorFilter+"%' ";

        // A non-zero sectorId replaces the default substring condition in both branches.
        if (languageNavigation) {
            if (sectorId != 0)
                sectorFilter = " and expositor.sector like '%" + Valores.LISTA_VALORES_SECTOR_ESP.get(sectorId) + "%' ";
        } else {
            if (sectorId != 0) {
                // Takes the first row for the id, so the sector must exist in the table.
                Sector sector = database.queryWhere(Sector.class, " where idsector=" + sectorId, " ").get(0);
                // An exhibitor matches in three cases: it has a product whose sector code starts
                // with the sector's code, it is featured in this sector, or its comma list
                // contains the id. Commas are added to both sides so that sector 12 matches
                // ",3,12,7," but sector 1 does not.
                sectorFilter = " and (expositor.idexpositor  in (select idexpositor from producto where codigosector  like '" + sector.Codigo + "%')" +
                        " or expositordestacado.idexpositordestacado is not null  or ',' || expositor.sector || ',' like  '%," + sectorId + ",%'   ) ";
            }
        }


        if (listType.equals("expositor")) {
            // The CASE columns turn left-join hits into 0/1 flags. TieneDestacados is 1 when the
            // exhibitor has any featured row with a positive sector. The join on
            // expositordestacado only matches the requested sector, so a featured exhibitor sorts
            // first only in that sector. Remaining rows sort by orden and then by name under the
            // localized collation. Text matches name, description, stand, or a product's
            // description or brand.
            String query = "select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, " +
                " case when expositorVisitado.idexpositor is null then 0 else 1 end as EsVisitado, " +
                " case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, " +
                " (select case when sum(expositordestacado.idsector)>0 then 1 else 0 end " +
                " from expositordestacado where idexpositordestacado=expositor.idexpositor) as TieneDestacados " +
                " from expositor " +
                " left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor " +
                " left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor " +
                " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and " +
                " expositordestacado.idsector= "+Integer.toString(sectorId) +
                " where expositor.tipo<>4 " +
                " and ( expositor.NombreComercial like '%" + text + "%' or" +
                " expositor.descripcion like '%" + text + "%' or" +
                " expositor.stand like '%" + text + "%'  " +
                " or expositor.idexpositor in (select idexpositor from producto where producto.descripcion like  '%" + text + "%' or producto.marca like '%" + text + "%')  )" +
                favoritesFilter + visitedFilter + sectorFilter + filter + baseFilter+
                " order by  case when expositordestacado.idexpositordestacado is null then 0 else 1 end desc  ,orden,nombrecomercial collate localized ";

            List result = database.queryAll(query, ExpositorExtendido.class);
            if (result.size() > 0) {

                exhibitors.clear();
                exhibitors.addAll(result);
                // The adapter is created on the first non-empty result. Later calls update its
                // search text and notify it, and its notifyDataSetChanged override rebuilds the
                // letter index.
                if (exhibitorAdapter == null) {
                    exhibitorAdapter = new ExhibitorAdapter(getActivity(), R.layout.row_expositor, exhibitors, text);
                    setListAdapter(exhibitorAdapter);
                } else {
                    exhibitorAdapter.searchText = text;
                    exhibitorAdapter.notifyDataSetChanged();
                }
                boolean isTablet = ((BaseActivity) getActivity()).esTablet;
            } else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoExpositores), Toast.LENGTH_LONG).show();
            }
        }
        if (listType.equals("noticia")) {
            // Only validated news from exhibitors of tipo 2 are listed, newest id first. The
            // search text matches the title or the exhibitor name.
            String query = "select noticia.*,expositor.nombrecomercial as NombreExpositor  from noticia " +
                    "inner join expositor on noticia.idexpositor=expositor.idexpositor and expositor.tipo=2 " +
                    " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and " +
                    " expositordestacado.idsector= "+Integer.toString(sectorId) +
                    " where noticia.validada=1 "+
                    " and (noticia.titulo like '%" + text + "%' " +
                    " or expositor.nombrecomercial like '%" + text + "%') " +
                    sectorFilter + filter +
                    " order by idnoticia desc ";

            // Official news come only from the agenda id in Config and carry an empty exhibitor
            // name. They match on title or description instead of exhibitor name.
            if(officialNews){
                query = "select noticia.*,'' as NombreExpositor  from noticia " +
                        " where noticia.validada=1 " +
                        " and noticia.idexpositor="+Integer.toString(Config.app.IdAgendaOficial)+" and (noticia.titulo like '%" + text + "%'" +
                        " or noticia.descripcion like '%" + text + "%') " +
                        sectorFilter + filter +
                        " order by idnoticia desc ";
            }
            List result = database.queryAll(query, NoticiaExpositor.class);
            if (result.size() > 0) {
                news.clear();
                news.addAll(result);

                if (newsAdapter == null) {
                    newsAdapter = new NewsAdapter(getActivity(), R.layout.row_noticia, news, text);
                    setListAdapter(newsAdapter);
                } else {
                    newsAdapter.searchText = text;
                    newsAdapter.notifyDataSetChanged();
                }
                boolean isTablet = ((BaseActivity) getActivity()).esTablet;
            } else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoNoticias), Toast.LENGTH_LONG).show();
            }
        }
        if (listType.equals("actividad")) {
            // Only validated activities from exhibitors of tipo 2 are listed, ordered by schedule.
            // Text matches title, description or exhibitor name.
            String query = "select actividad.*,expositor.nombrecomercial as NombreExpositor from actividad " +
                    " inner join expositor on actividad.idexpositor=expositor.idexpositor and expositor.tipo=2 " +
                    " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and " +
                    " expositordestacado.idsector= "+Integer.toString(sectorId) +
                    " where actividad.validada=1 " +
                    " and (actividad.titulo like '%" + text + "%' or actividad.descripcion like '%" + text + "%' or expositor.nombrecomercial like '%" + text + "%') " +
                    sectorFilter + filter +
                    " order by horario  ";

            // The official query has no expositor join, so the sector condition is left out here,
            // since it refers to expositor columns.
            if(officialActivities)
                query = "select actividad.*,'' as NombreExpositor  from actividad " +
                        " where actividad.validada=1 " +
                        " and (actividad.titulo like '%" + text + "%' or actividad.descripcion like '%" + text + "%') " +
                        filter +
                        " order by horario ";

            List result = database.queryAll(query, ActividadExpositor.class);
            if (result.size() > 0) {
                activities.clear();
                activities.addAll(result);

                if (activityAdapter == null) {
                    activityAdapter = new ActivityAdapter(getActivity(), R.layout.row_actividad, activities, text);
                    setListAdapter(activityAdapter);
                } else {
                    activityAdapter.searchText = text;
                    activityAdapter.notifyDataSetChanged();
                }
                boolean isTablet = ((BaseActivity) getActivity()).esTablet;
            } else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoActividades), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fragments opened with a sector filter keep the host's menu untouched.
        if(sectorFilter.equals(""))
            setHasOptionsMenu(true);
        listView = getListView();
        // emptyView was created in onCreateView, which runs before this callback.
        listView.setEmptyView(emptyView);
        listView.setFastScrollEnabled(true);

        // setFastScrollAlwaysVisible only exists from Honeycomb onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.setFastScrollAlwaysVisible(true);
        // The first load runs here, after onCreateView has opened the database.
        search("");

        BaseActivity main = (BaseActivity) getActivity();
        //si estamos en tablet selecionamos el primer registro
        if (main.esTablet) {
            // On tablets the list keeps a single checked row, and the first row is marked at
            // start.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(0, true);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result extras hold the child index of the clicked row and its new favourite state.
        if (resultCode == 0) {
            int index = data.getExtras().getInt(Config.PACKAGE + ".idChild");
            Boolean favorite = data.getExtras().getBoolean(Config.PACKAGE + ".favorito");

            // getChildAt counts only views currently on screen, so a row scrolled away returns
            // null and only the model is updated.
            View v = listView.getChildAt(index);
            if (v != null) {
                CheckBox chk = v.findViewById(R.id.chkExpositorFavorito);
                chk.setChecked(favorite);
            }
            // Turns the visible child index into a list position. For example, child 2 with first
            // visible position 10 and no headers gives exhibitor 12.
            int i = index + listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
            exhibitors.get(i).EsFavorito = favorite;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from a previous fragment or an earlier inflation from showing
        // twice.
        menu.clear();
        inflater.inflate(R.menu.listado, menu);

        if (listNavigation) {
            ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        if (languageNavigation) {
            Context context = ((MainActivity) getActivity()).getSupportActionBar().getThemedContext();
            // The host activity must implement ActionBar.OnNavigationListener, because it is cast
            // to one to receive the dropdown selections.
            ArrayAdapter list = new ArrayAdapter<>(context,
                    R.layout.simple_dropdown_item_1line,
                    Valores.LISTA_VALORES_SECTOR_IDIOMA);
            ((MainActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(list, (ActionBar.OnNavigationListener) getActivity());
        } else {
            // In normal list navigation the host activity fills the dropdown with sectors itself.
            if (listNavigation)
                ((MainActivity) getActivity()).loadSectors();
        }
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(this.title);


        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.expo_action_search));
        this.favoritesItem = menu.findItem(R.id.lisexpo_favoritas);
        this.visitedItem = menu.findItem(R.id.lisexpo_visitados);

        //setup for exhibitors list
        if (!this.listType.equals("expositor")) {
            this.favoritesItem.setVisible(false);
            this.visitedItem.setVisible(false);
        }

        // configure the SearchView ActionBar component
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Every keystroke runs a full query, which also clears any favourite or visited
            // filter.
            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }

            // Returning false lets the SearchView do its default submit handling; results are
            // already shown from text changes.
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            // Reloads the unfiltered list. Returning false lets the view collapse as usual.
            @Override
            public boolean onClose() {
                search("");
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private SearchView searchView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is lower-cased and matched by prefix, so a tag such as "Agenda2" still maps to
        // activities. An untagged fragment shows exhibitors.
        String tag="expositor";
        if(getTag()!=null)
            tag = getTag().toLowerCase();
        if(!sectorFilter.equals(""))
            tag = "expositor";

        title = getString(R.string.opcion_expositores);
        if (tag.startsWith("expositor")) {
            this.listType = "expositor";
            this.title = getString(R.string.opcion_expositores);
        }
        // Each later prefix check overrides an earlier one, and "agenda" tags share the activity
        // list.
        if (tag.startsWith("actividad") || tag.startsWith("agenda")) {
            this.listType = "actividad";
            this.title = getString(R.string.opcion_actividades);
        }
        if (tag.startsWith("noticia")) {
            this.listType = "noticia";
            this.title = getString(R.string.opcion_noticias);
        }


        Bundle extras = getArguments();
        if (extras != null) {
            if(extras.containsKey("filtro"))
                filter = extras.getString("filtro");

            if(extras.containsKey("filtro_sector"))
                listNavigation = extras.getBoolean("filtro_sector");
            if(extras.containsKey("filtro_sector_texto"))
                languageNavigation = extras.getBoolean("filtro_sector_texto");
            if(extras.containsKey("noticias_oficial"))
                officialNews = extras.getBoolean("noticias_oficial");
            if(extras.containsKey("actividades_oficial"))
                officialActivities = extras.getBoolean("actividades_oficial");

            // A "titulo" argument overrides the title chosen from the tag.
            if(extras.containsKey("titulo"))
                this.title = extras.getString("titulo");

        }

        View view = inflater.inflate(R.layout.listado_expositor, null);

        // The empty-state label is built in code and added to the inflated root, which must
        // therefore be a ViewGroup. It starts hidden; ListView shows it once it is registered as
        // the empty view.
        emptyView = new TextView(getActivity());
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(params2);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        emptyView.setTextColor(getResources().getColor(R.color.Principal));
        emptyView.setText(getString(R.string.noHayDatos));
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) view).addView(emptyView);

        imageLoader = new ImageLoader(getActivity());

        // Opened here so that onActivityCreated and later menu callbacks can query it.
        database = new AppDatabase(getActivity());
        database.getDb();
        return view;
    }

    @Override
    public void onDestroy() {
        // Puts the shared action bar back to standard navigation with its title, because this
        // fragment may have switched it to list mode.
        super.onDestroy();

        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Holds the id of the exhibitor behind the clicked row for whichever list type is showing.
        int idSubitem = 0;

        if (listType.equals("expositor"))
            idSubitem = exhibitors.get(position).IdExpositor;
        if (listType.equals("noticia")){
            idSubitem = news.get(position).IdExpositor;
            // Official news have no exhibitor detail. A non-empty AmpliarNoticia opens in an
            // external viewer, and any failure to start it, such as no app handling the URL, is
            // ignored.
            if(officialNews){
                if(!news.get(position).AmpliarNoticia.equals("")){
                    String url=news.get(position).AmpliarNoticia;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }

        if (listType.equals("actividad")){
            idSubitem = activities.get(position).IdExpositor;
            // Official activities have no exhibitor to open, so the click does nothing.
            if(officialActivities)
                return;
        }

        if (((BaseActivity) getActivity()).esTablet) {

            AppDatabase db = new AppDatabase(getActivity());
            db.getDb();
            ExpositorExtendido expositor;
            if (listType.equals("expositor")) {
                expositor = exhibitors.get(position);
            } else {
                // For news and activities the exhibitor is read by id with its favourite flag, and
                // the featured flags are fixed at 0.
                expositor = db.queryObjects("select expositor.*," +
                                " case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, " +
                                " 0 as EsDestacado, 0 as TieneDestacados " +
                                " from expositor left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor " +
                                " where expositor.idexpositor=" + idSubitem
                        , ExpositorExtendido.class, "", "").get(0);
            }
        } else {
            ExpositorFragment fragment;
            if (listType.equals("expositor")) {
                ExpositorExtendido expositor = exhibitors.get(position);
                // The exhibitor detail receives the row's two checkboxes together with the record.
                CheckBox favorito = v.findViewById(R.id.chkExpositorFavorito);
                CheckBox visitado = v.findViewById(R.id.chkExpositorVisitado);
                fragment = ExpositorFragment.createWithCheckBoxes(getActivity(), expositor, favorito, visitado);
            } else {
                fragment = ExpositorFragment.newInstance(getActivity(), idSubitem);
            }

            // Activities with a room name do not open an exhibitor detail.
            if(listType.equals("actividad") && !activities.get(position).NombreSala.equals("")){
                //no hacemos nada
            }else{
                // Adds the detail over the container and puts it on the back stack, so back
                // returns to this list.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .add(R.id.container, fragment, "expositor")
                        .addToBackStack("expositor")
                        .commit();
            }
        }
    }

    /**
     * Looks up each child view on first use and then returns the cached one, so recycled rows skip
     * repeated findViewById calls.
     */
    class NewsViewHolder {
        View rowView;
        ImageView logoView = null;
        TextView titleView = null;
        TextView daescriptionView = null;
        TextView exhibitorNameView = null;

        NewsViewHolder(View r) {
            rowView = r;
        }

        ImageView logo() {
            if (logoView == null) {
                logoView = rowView.findViewById(R.id.imgNoticiaLogo);
            }

            return logoView;
        }

        TextView description() {
            if (daescriptionView == null) {
                daescriptionView = rowView.findViewById(R.id.lblNoticiaDescripcion);
            }

            return daescriptionView;
        }

        TextView exhibitorName() {
            if (exhibitorNameView == null) {
                exhibitorNameView = rowView.findViewById(R.id.lblNoticiaNombreExpositor);
            }

            return exhibitorNameView;
        }

        TextView title() {
            if (titleView == null) {
                titleView = rowView.findViewById(R.id.lblNoticiaTitulo);
            }

            return titleView;
        }
    }

    class NewsAdapter extends ArrayAdapter<NoticiaExpositor> {
        private List<NoticiaExpositor> news;
        public String searchText = "";

        public NewsAdapter(Context context, int resource, List<NoticiaExpositor> news, String searchText) {
            super(context, resource, news);
            this.news = news;
            this.searchText = searchText;
        }

        /**
         * Reuses convertView and its tagged holder when the list recycles a row; otherwise it
         * inflates a new row and tags it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            NoticiaExpositor ex = news.get(position);
            NewsViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_noticia, parent, false);
                holder = new NewsViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (NewsViewHolder) row.getTag();
            }


        String description=ex.Descripcion;
            String title=ex.Titulo;
            // With English as the app language, the English title and description are shown
            // instead of the default ones.
            if(Config.idioma.equals("en")){
                description=ex.DescripcionEn;
                title=ex.TituloEn;
            }
            // With no search text, values are shown plainly except the description, which is
            // always rendered as HTML. With search text, every occurrence is wrapped in bold blue
            // font tags and the result is rendered through Html.fromHtml.
            if (searchText.equals("")) {
                holder.title().setText(title);
                holder.description().setText(Html.fromHtml(description));

                holder.exhibitorName().setText(ex.NombreExpositor.toString());
            } else {

                holder.title().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(title, searchText, "<b><font color='blue'>", "</font></b>")
                        )

                );

                holder.description().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(description, searchText, "<b><font color='blue'>", "</font></b>")
                        )

                );;

                holder.exhibitorName().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(ex.NombreExpositor.toString(), searchText, "<b><font color='blue'>", "</font></b>")
                        )
                );
            }

            holder.exhibitorName().setVisibility(View.VISIBLE);


            // The else branch resets the placeholder so a recycled row never keeps the previous
            // item's logo.
            if (ex.TieneImagen1) {

                String url = "http://services.example/ivent/DameLogoNoticia/YOUR_SERVICE_CODE/" + Integer.toString(ex.IdNoticia);
                imageLoader.displayImage(url, holder.logo());
            } else {
                holder.logo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }

            return row;
        }


    }

    /**
     * Same lazy caching as the news holder, with an extra schedule label.
     */
    class ActivityViewHolder {
        View rowView;
        ImageView logoView = null;
        TextView titleView = null;
        TextView daescriptionView = null;
        TextView exhibitorNameView = null;
        TextView scheduleView = null;

        ActivityViewHolder(View r) {
            rowView = r;
        }

        ImageView logo() {
            if (logoView == null) {
                logoView = rowView.findViewById(R.id.imgActividadLogo);
            }

            return logoView;
        }

        TextView description() {
            if (daescriptionView == null) {
                daescriptionView = rowView.findViewById(R.id.lblActividadDescripcion);
            }

            return daescriptionView;
        }

        TextView schedule() {
            if (scheduleView == null) {
                scheduleView = rowView.findViewById(R.id.lblActividadHorario);
            }

            return scheduleView;
        }

        TextView exhibitorName() {
            if (exhibitorNameView == null) {
                exhibitorNameView = rowView.findViewById(R.id.lblActividadNombreExpositor);
            }

            return exhibitorNameView;
        }

        TextView title() {
            if (titleView == null) {
                titleView = rowView.findViewById(R.id.lblActividadTitulo);
            }
            return titleView;
        }
    }

    class ActivityAdapter extends ArrayAdapter<ActividadExpositor> {
        private List<ActividadExpositor> activities;
        public String searchText = "";

        public ActivityAdapter(Context context, int resource, List<ActividadExpositor> news, String searchText) {
            super(context, resource, news);
            this.activities = news;
            this.searchText = searchText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ActividadExpositor ex = activities.get(position);
            ActivityViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_actividad, parent, false);
                holder = new ActivityViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ActivityViewHolder) row.getTag();
            }


            String description=ex.Descripcion;
            String title=ex.Titulo;
            if(Config.idioma.equals("en")){
                description=ex.DescripcionEn;
                title=ex.TituloEn;
            }
            if (searchText.equals("")) {
                holder.title().setText(title);
                holder.description().setText(Html.fromHtml(description));

                holder.exhibitorName().setText(ex.NombreExpositor.toString());
            } else {

                holder.title().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(title, searchText, "<b><font color='blue'>", "</font></b>")
                        )

                );

                holder.description().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(description, searchText, "<b><font color='blue'>", "</font></b>")
                        )

                );;

                holder.exhibitorName().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(ex.NombreExpositor.toString(), searchText, "<b><font color='blue'>", "</font></b>")
                        )
                );
            }

            holder.exhibitorName().setVisibility(View.VISIBLE);
            // The schedule is passed as text to AppUtils for display formatting.
            holder.schedule().setText(AppUtils.formatEventDateTime(ex.Horario.toString()));


            if (ex.TieneImagen1) {

                String url = "http://services.example/ivent/DameLogoActividad/YOUR_SERVICE_CODE/" + Integer.toString(ex.IdActividad);
                imageLoader.displayImage(url, holder.logo());
            } else {
                holder.logo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }

            return row;
        }


    }

    /**
     * Caches the row's child views on first use. The pavilion and stand getters also apply the
     * Config visibility flags when they first look up their view.
     */
    class ExhibitorViewHolder {
        View rowView;
        TextView nameView = null;
        TextView pavilionView = null;
        TextView standView = null;
        ImageView logoView = null;
        TextView letterView = null;
        CheckBox favoriteBox = null;
        CheckBox visitedBox = null;
        LinearLayout rowLayout = null;

        ExhibitorViewHolder(View r) {
            rowView = r;
        }

        CheckBox favoriteCheckBox() {
            if (favoriteBox == null) {
                favoriteBox = rowView.findViewById(R.id.chkExpositorFavorito);
            }
            return favoriteBox;
        }

        CheckBox visitedCheckBox() {
            if (visitedBox == null) {
                visitedBox = rowView.findViewById(R.id.chkExpositorVisitado);
            }
            return visitedBox;
        }

        ImageView logo() {
            if (logoView == null) {
                logoView = rowView.findViewById(R.id.imgExpositorLogo);
            }

            return logoView;
        }

        TextView letter() {
            if (letterView == null) {
                letterView = rowView.findViewById(R.id.lblLetraExpositor);
            }
            return letterView;
        }

        TextView name() {
            if (nameView == null) {
                nameView = rowView.findViewById(R.id.lblExpositorRowNombre);
            }
            return nameView;
        }

        TextView pavilion() {
            if (pavilionView == null) {
                pavilionView = rowView.findViewById(R.id.lblExpositorRowPabellon);
                // The pavilion label is removed from the layout when pavilions are disabled.
                if (!Config.MOSTRAR_PABELLON) {
                    pavilionView.setVisibility(View.GONE);
                }
            }
            return pavilionView;
        }

        TextView stand() {
            if (standView == null) {
                standView = rowView.findViewById(R.id.lblExpositorRowStand);
                if (!Config.MOSTRAR_STAND) {
                    // The stand uses INVISIBLE rather than GONE, so it still keeps its space in
                    // the row.
                    standView.setVisibility(View.INVISIBLE);
                }
            }
            return standView;
        }

        LinearLayout rowLayout() {
            if (rowLayout == null) {
                rowLayout = rowView.findViewById(R.id.llRowExpositor);
            }
            return rowLayout;
        }
    }

    /**
     * Backs the exhibitor list and gives fast scroll a letter index of first name letters, mapping
     * each letter to its first row. The index is rebuilt whenever the data changes.
     */
    class ExhibitorAdapter extends ArrayAdapter<ExpositorExtendido> implements SectionIndexer {
        private List<ExpositorExtendido> exhibitors;
        public String searchText = "";

        private HashMap<String, Integer> sectionIndex;
        // lista que almacena todas las cabecereas (para el fast scroll)
        // ( A, B, C, D. etc)
        private String[] sections;
        /**
         * Kept to read the letter colour array when a row has no logo.
         */
        private Context context;

        public ExhibitorAdapter(Context context, int resource, List<ExpositorExtendido> exhibitors, String searchText) {
            super(context, resource, exhibitors);
            this.exhibitors = exhibitors;
            this.context = context;
            this.searchText = searchText;
            buildSectionIndex();
        }


        /**
         * In this method we build an array of headers to be used in the fast scroll
         */
        private void buildSectionIndex() {


            // Maps each accent-stripped, upper-cased first letter to the position of the first
            // exhibitor using it. For example, "Ábaco", "Alfa", "Beta" give A→0 and B→2, since Á
            // folds into A. A blank name gives an empty key, which sorts before every letter.
            sectionIndex = new HashMap<String, Integer>();

            // Loop through all selected records
            int sz = exhibitors.size();
            for (int x = 0; x < sz; x++) {
                Expositor p = exhibitors.get(x);
                // Primera letra en mayuscula
                String ch = "";
                if (p.NombreComercial.length() > 0) {
                    ch = p.NombreComercial.substring(0, 1);
                }
                ch = AppUtils.removeAccents(ch).toUpperCase();

                // Put it in the hashtable
                if (!sectionIndex.containsKey(ch)) {

                    sectionIndex.put(ch, x);

                }

            }
            // Initiate section info for this adapter

            // ordenamos alfabéticamente las cabeceras
            Set<String> secs = sectionIndex.keySet();
            // Sorting the keys gives the alphabetical order fast scroll shows. The lookup map
            // keeps the row positions.
            ArrayList<String> sectionList = new ArrayList<String>(secs);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {

            // Any index past the last section scrolls to the top.
            if (sectionIndex < sections.length) {
                return this.sectionIndex.get(sections[sectionIndex]);
            } else
                return 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ExpositorExtendido ex = exhibitors.get(position);
            ExhibitorViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_expositor, parent, false);
                holder = new ExhibitorViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ExhibitorViewHolder) row.getTag();
            }


            if (searchText.equals("")) {
                holder.name().setText(ex.NombreComercial.toString());
                holder.stand().setText(getString(R.string.textoStand) + ex.Stand.toString());
                holder.pavilion().setText(getString(R.string.textoPabellon) + ex.Pabellon.toString());
            } else {

                holder.name().setText(
                        Html.fromHtml(
                                AppUtils.wrapOccurrences(ex.NombreComercial, searchText, "<b><font color='blue'>", "</font></b>")
                        )

                );

                holder.stand().setText(TextUtils.concat(getString(R.string.textoStand) +
                        " ", Html.fromHtml(
                        AppUtils.wrapOccurrences(ex.Stand, searchText, "<b><font color='blue'>", "</font></b>")
                ))

                );


                holder.pavilion().setText(getString(R.string.textoPabellon) +
                        " " +
                        ex.Pabellon
                );
            }

            // A blank stand is hidden. Otherwise it becomes visible again only when stands are
            // enabled, which undoes the hiding on recycled rows.
            if (ex.Stand.trim().equals("")) {
                holder.stand().setVisibility(View.INVISIBLE);
            } else {
                if (Config.MOSTRAR_STAND)
                    holder.stand().setVisibility(View.VISIBLE);
            }


            // Exhibitors without a logo show their first letter on a coloured background. The
            // colour cycles by row: with 5 colours, row 7 uses colour 2.
            if(ex.TieneLogo) {

                holder.logo().setVisibility(View.VISIBLE);
                holder.letter().setVisibility(View.GONE);

                String url = "http://services.example/ivent/DameLogoExpositor/YOUR_SERVICE_CODE/" + Integer.toString(ex.IdExpositor);
                imageLoader.displayImage(url, holder.logo());
            } else {
                holder.logo().setVisibility(View.GONE);
                holder.letter().setVisibility(View.VISIBLE);

                if (ex.NombreComercial.length() > 0) {
                    holder.letter().setText(ex.NombreComercial.substring(0, 1));
                }

                int[] colores = context.getResources().getIntArray(R.array.colorLetras);
                int necolor = colores[position % colores.length];
                holder.letter().getBackground().setColorFilter(necolor, PorterDuff.Mode.SRC_ATOP);
            }

            // The listener is set again on every bind so a recycled row writes to its current
            // exhibitor. Deleting before inserting keeps at most one favourite row per exhibitor.
            holder.favoriteCheckBox().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckBox chk = (CheckBox) v;
                    ex.EsFavorito = chk.isChecked();

                    SQLiteDatabase db = database.getDb();
                    db.execSQL("delete from expositorfavorito where idexpositor=" + Integer.toString(ex.IdExpositor));
                    if (chk.isChecked()) {
                        db.execSQL("insert into expositorfavorito (idexpositor) values (" + Integer.toString(ex.IdExpositor) + ")");
                    }
                    database.close();
                }
            });

            // setChecked comes after the listener and does not trigger OnClickListener, so
            // restoring state on a recycled row never writes to the database.
            holder.favoriteCheckBox().setChecked(ex.EsFavorito);

            // Works like the favourite box, but on the visited table.
            holder.visitedCheckBox().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckBox chk = (CheckBox) v;
                    ex.EsVisitado = chk.isChecked();

                    SQLiteDatabase db = database.getDb();
                    db.execSQL("delete from expositorvisitado where idexpositor=" + Integer.toString(ex.IdExpositor));
                    if (chk.isChecked()) {
                        db.execSQL("insert into expositorvisitado (idexpositor) values (" + Integer.toString(ex.IdExpositor) + ")");
                    }
                    database.close();
                }
            });

            holder.visitedCheckBox().setChecked(ex.EsVisitado);


            // Exhibitors that are featured, or have any featured sector, get the highlight colour
            // and a bold name. The else branch resets both for recycled rows.
            if (ex.EsDestacado||ex.TieneDestacados) {
                holder.rowLayout().setBackgroundColor(getResources().getColor(R.color.ExpositorDestacado));
                holder.name().setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.rowLayout().setBackgroundColor(getResources().getColor(android.R.color.transparent));
                holder.name().setTypeface(Typeface.DEFAULT);
            }
            return row;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds the letter index after each refill so fast scroll positions match the new
            // rows.
            super.notifyDataSetChanged();
            buildSectionIndex();

        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test", "test");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the fragment currently in the container reacts. Any other instance returns false so
        // the item passes on.
        if (!equals(getFragmentManager().findFragmentById(R.id.container))) {
            // If current fragment is not active, we don't do anythings :)
            return false;
        }
        switch (item.getItemId()) {
            case R.id.expo_action_search:
                return super.onOptionsItemSelected(item);
            case R.id.lisexpo_favoritas:

                // Toggle state lives in the menu item titles: "marcado"/"desmarcado" for
                // favourites and "Visitados"/"No visitados" for visited. Each toggle reads the
                // other item's title so both filters combine. For example, tapping favourites
                // while visited reads "Visitados" calls loadFiltered("", true, true).
                boolean loadVisited = this.visitedItem.getTitle().toString().equals("Visitados");
                if (this.listType.equals("expositor")) {

                    this.favoritesItem = item;
                    if (item.getTitle().toString().equals("desmarcado")) {
                        item.setIcon(R.drawable.btn_on_favoritas);
                        item.setTitle("marcado");
                        // Filter toggles reload with empty text and sector 0, so the typed search
                        // and sector choice are not kept.
                        this.loadFiltered("", true, loadVisited);
                    } else {
                        item.setIcon(R.drawable.btn_off_favoritas_white);
                        item.setTitle("desmarcado");
                        this.loadFiltered("", false, loadVisited);
                    }
                }
                return super.onOptionsItemSelected(item);

            case R.id.lisexpo_visitados:

                // Reads the favourites title to keep that filter while the visited one changes.
                boolean loadFavorites = this.favoritesItem.getTitle().toString().equals("marcado");
                if (this.listType.equals("expositor")) {

                    this.visitedItem = item;
                    if (item.getTitle().toString().equals("No visitados")) {

                        item.setIcon(R.drawable.btn_check_buttonless_on);
                        item.setTitle("Visitados");
                        this.loadFiltered("", loadFavorites, true);
                    } else {

                        item.setIcon(R.drawable.btn_check_buttonless_off_white);
                        item.setTitle("No visitados");
                        this.loadFiltered("", loadFavorites, false);
                    }
                }
                return super.onOptionsItemSelected(item);
            // If not implemented item, we do the default action
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
