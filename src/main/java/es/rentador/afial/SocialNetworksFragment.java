/*
 * Shows a tabbed pager of social network pages, each tab a WebFragment on one URL.
 * onActivityCreated builds the URL list from Config flags, loads the tab titles from the
 * redesSociales array and attaches a SocialPagerAdapter to the pager. getCount follows the titles
 * array while getItem indexes the URL list, so both must list the same enabled networks in the
 * same order. onCreateOptionsMenu sets the action bar title, and onDestroy unlocks the drawer and
 * restores the app name.
 */
package es.rentador.afial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworksFragment extends Fragment {
    ViewPager pager;
    private String screenTitle;
    private ActionBar actionBar;
    private String[] tabTitles;
    /**
     * List position is tab position; entries are appended in a fixed network order.
     */
    private List<String> socialUrls = new ArrayList<>();

    class SocialPagerAdapter extends FragmentStatePagerAdapter {

        public SocialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count comes from the titles array, so it must not exceed the number of URLs
            // added, or getItem runs past the list.
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int i) {
            String url = socialUrls.get(i);
            return WebFragment.newInstance(url,true,"");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the titles array; titles show in upper case.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set is reported
            // changed.
            return PagerAdapter.POSITION_NONE;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Marca el fragemnt para que participe en el menu de la actividad
        setHasOptionsMenu(true);

        new AppDatabase(getActivity()).getDb();



        if (Config.TIENE_TWITTER) socialUrls.add("https://twitter.com/exampleorg");
        if (Config.TIENE_FACEBOOK) socialUrls.add("https://www.facebook.com/exampleorg");
        if (Config.TIENE_LINKEDIN) socialUrls.add("https://www.linkedin.com/company/exampleorg/mycompany/");
        if (Config.TIENE_INSTAGRAM) socialUrls.add("https://www.instagram.com/exampleorg/");
        if (Config.TIENE_YOUTUBE) socialUrls.add("");
        /* Barra superior */
        screenTitle = getString(R.string.opcion_redes_sociales);

        tabTitles = getResources().getStringArray(R.array.redesSociales);
        actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        SocialPagerAdapter adapter = new SocialPagerAdapter(getChildFragmentManager());

        // Found through the activity rather than a stored root view; this works because the
        // fragment's view is already attached when onActivityCreated runs.
        pager = getActivity().findViewById(R.id.pagerRedes);
        pager.setAdapter(adapter);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Limpia el menu para que se pueda recargar entre pantallas
        menu.clear();

        // Se añade el texto de la acción y el tipo de menu
        ((MainActivity) getActivity()).getSupportActionBar()
                .getNavigationMode();

        ((MainActivity) getActivity()).getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(screenTitle);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root.
        View rootView = inflater.inflate(
                R.layout.fragment_redes_viewpager, null, false);
        return rootView;

    }


    @Override
    public void onDestroy() {
        // Undoes this screen's setup: the drawer is unlocked and the action bar gets the app name
        // back.
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();
        actionBar.setTitle(getString(R.string.app_name));
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {

        outBundle.putString("test", "test");
        super.onSaveInstanceState(outBundle);
    }

}
