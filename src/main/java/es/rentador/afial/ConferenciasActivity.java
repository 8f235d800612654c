/*
 * Shows conference sessions in a ViewPager whose tabs are one per event day, one per conference
 * type or location, or a single in-progress tab. onCreateView reads an optional filtro argument
 * and binds the pager and checkbox. onActivityCreated then builds the day and type label lists and
 * installs the adapter, so the views must exist before it runs. The menu toggle and the checkbox
 * only change byDay or onlyInProgress and call refreshPages, which swaps tabTitles. The adapter
 * reads those same fields to decide how many pages there are and what each page shows.
 */
package es.rentador.afial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ConferenciasActivity extends Fragment {

    private String[] tabTitles;
    private List<Date> dates = new ArrayList<Date>();
    ViewPager viewPager;
    private CheckBox inProgressCheckBox;

    /**
     * Picks tab titles from the current flags, and onlyInProgress takes precedence over byDay.
     * getCount returns tabTitles' length, so the array must be replaced before the adapter is
     * notified.
     */
    public void refreshPages() {

        if (onlyInProgress) {
            tabTitles = new String[1];
            tabTitles[0] = getString(R.string.conferencias_en_curso);

        } else if (byDay) {

            tabTitles = dayLabels.toArray(new String[dayLabels.size()]);

        } else {

            tabTitles = typeLabels.toArray(new String[typeLabels.size()]);
        }

        viewPager.getAdapter().notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        new AppDatabase(getActivity()).getDb();

        if (Config.TIENE_FILTRO_CONFERENCIAS_POR_UBICACION) {

            groupBy = "ubicacion";
        }

        title = this.getTag();
        // Produces one label and one Date per day, from startMillis up to but excluding endMillis,
        // in steps of 86,400,000 ms. For example, a start at midnight on the 1st and an end at
        // midnight on the 3rd give two tabs, for the 1st and the 2nd.
        dayLabels.clear();
        dates.clear();
        for (long i = startMillis; i < endMillis; i += dayMillis) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
            Date d = new Date(i);
            dayLabels.add(sdf.format(d));
            dates.add(new Date(i));
        }

        // Day tabs come first because byDay starts true.
        tabTitles = dayLabels.toArray(new String[dayLabels.size()]);

        database = new AppDatabase(this.getActivity());
        String[] claves = getResources().getStringArray(R.array.tipo_conferencias);
        // A non-empty tipo_conferencias array fixes the type tabs. Only when it is empty are they
        // read as the grouped values of the groupBy column, from rows with eliminado=0 and a
        // non-null, non-zero fkparent. filter is appended right after the closing parenthesis, so
        // it must be empty or begin with a connective such as and.
        if (claves.length > 0) {
            typeLabels = new ArrayList<>(Arrays.asList(claves));
        } else {
            typeLabels = database.queryColumn(String.class, " select " + groupBy + " from evento " +
                    " where eliminado=0 and (fkparent<>0 and  fkparent is not null) " + filter +
                    "  group by " + groupBy + "");
        }

        actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        ConferencesPagerAdapter adapt = new ConferencesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapt);
        // A view made again keeps the chosen day, type or in-progress pages
        refreshPages();

        // The checkbox is hidden unless Config.TIENE_CONFERENCIAS_EN_CURSO is set. When it is
        // shown, each click copies its checked state into onlyInProgress and rebuilds the pages.
        inProgressCheckBox.setVisibility(Config.TIENE_CONFERENCIAS_EN_CURSO ? View.VISIBLE : View.GONE);
        inProgressCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onlyInProgress = inProgressCheckBox.isChecked();
                refreshPages();
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops items left by other fragments. The menu with the day/type toggle is
        // added only when Config.TIENE_FILTRO_CONFERENCIAS is set, and the action bar title
        // becomes this fragment's tag.
        menu.clear();
        if (Config.TIENE_FILTRO_CONFERENCIAS) {
            inflater.inflate(R.menu.conferencias_view_pager, menu);
            menu.findItem(R.id.conferencias_vp_tipo).setTitle(byDay ? R.string.por_dia : R.string.por_tipo);
        }
        ((MainActivity) getActivity()).getSupportActionBar().getNavigationMode();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without a filtro argument, filter stays empty, and no extra condition reaches the type
        // query or the pages.
        if (bundle != null && bundle.containsKey("filtro")) {
            filter = bundle.getString("filtro");
        }

        View rootView = inflater.inflate(R.layout.fragment_conferencias_viewpager, null, false);
        viewPager = rootView.findViewById(R.id.pagerConferencias);
        inProgressCheckBox = rootView.findViewById(R.id.pager_conferencias_en_curso);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();
        // actionBar is only assigned in onActivityCreated, which must have run for this reset of
        // the title to work.
        actionBar.setTitle(getString(R.string.app_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        // Acts only when the fragment currently in R.id.container carries this fragment's tag, so
        // clicks meant for another visible fragment change nothing here.
        if (fragment.getTag().equals(title)) {

            if (item.getItemId() == R.id.conferencias_vp_tipo) {

                // A title of por_dia switches to type tabs and relabels the item por_tipo. Any
                // other title switches back to day tabs and relabels it por_dia.
                if (item.getTitle().equals(getString(R.string.por_dia))) {
                    item.setTitle(getString(R.string.por_tipo));
                    byDay = false;
                } else {
                    item.setTitle(getString(R.string.por_dia));
                    byDay = true;
                }

                refreshPages();

            }
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("test", "test");
        super.onSaveInstanceState(outState);
    }

    /**
     * Works from the outer fragment's fields, so the count and the contents always follow the
     * latest tabTitles, byDay, typeLabels and dates.
     */
    class ConferencesPagerAdapter extends FragmentStatePagerAdapter {

        public ConferencesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Date d = new Date(0);
            String label = "";
            // Day pages get that day's Date and an empty label. Type pages get the epoch Date(0)
            // and the type label. In the single in-progress tab, position 0 selects the first day
            // or the first type.
            if (byDay) {
                label = "";
                d = dates.get(position);
            } else {
                label = typeLabels.get(position);
            }
            return ConferenciasFragment.newWithFilter(d, label, byDay, filter, onlyInProgress);
        }

        // Forces every page to be rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array, and the titles are shown in upper case.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }
    }

    private String title;
    /**
     * One day in milliseconds, 86,400,000, which fits in an int and is added to a long counter in
     * the loop.
     */
    int dayMillis = 24 * 60 * 60 * 1000;
    long startMillis = Config.FECHA_EVENTO.getTime();
    long endMillis = Config.FECHA_EVENTO_FIN.getTime();
    List<String> dayLabels = new ArrayList<String>();
    List<String> typeLabels = new ArrayList<String>();
    private String filter = "";
    /**
     * Column that groups the type tabs: tipo by default, or ubicacion when location filtering is
     * configured.
     */
    private String groupBy = "tipo";
    boolean byDay = true;
    boolean onlyInProgress = false;
    private ActionBar actionBar;
    AppDatabase database;
}
