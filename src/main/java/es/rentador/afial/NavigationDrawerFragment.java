/*
 * Shows Config.opcionesMenu as a list inside a side drawer and passes each tap, as an index into
 * that list, to the hosting activity, which must implement NavigationDrawerListener and extend
 * BaseActivity. The activity calls setUp once the view exists to link the DrawerLayout and its
 * toggle to the action bar. Until then taps still reach the activity, but no drawer closes.
 * Config.cargaOpcionesMenu calls refresh after rebuilding the options.
 */
package es.rentador.afial;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import es.rentador.afial.networking.ParticipantesFragment;

/**
 * Menú lateral con las opciones de Config.opcionesMenu
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerListener {
        void onDrawerItemSelected(int position);
    }

    private DrawerLayout drawerLayout;
    private View containerView;
    private ListView listView;

    /**
     * Reads Config.opcionesMenu directly without a copy, so the drawer shows changes to that list
     * only after refresh notifies it.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return Config.opcionesMenu.size();
        }

        @Override
        public Object getItem(int position) {
            return Config.opcionesMenu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is never reused, so the lock check
            // runs, and a lock icon is recorded, each time a networking row is drawn.
            MenuItem2 option = Config.opcionesMenu.get(position);
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 24, 32, 24);
            TextView text = new TextView(parent.getContext());
            text.setText(option.title);
            text.setTextSize(18);
            text.setTextColor(Color.WHITE);
            // Zero width with weight 1 lets the title fill the space left over, pushing the lock
            // icon to the right edge.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // candado de las opciones de networking mientras no hay usuario
            if (option.targetClass != null && Fragment.class.isAssignableFrom(option.targetClass)
                    && option.targetClass.getPackage() == ParticipantesFragment.class.getPackage()) {
                // A target counts as networking when it is a Fragment subclass in the same package
                // as ParticipantesFragment; its lock shows only while ID_CONTACTO_LOGIN is zero.
                ImageView lock = new ImageView(parent.getContext());
                lock.setImageResource(android.R.drawable.ic_lock_lock);
                lock.setVisibility(Config.ID_CONTACTO_LOGIN == 0 ? View.VISIBLE : View.GONE);
                Config.NETWORKING_LOCKS.add(lock);
                row.addView(lock);
            }
            return row;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(R.color.Principal));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // drawerLayout is null until setUp runs, so an early tap only notifies the
                // activity.
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(containerView);
                ((NavigationDrawerListener) getActivity()).onDrawerItemSelected(position);
            }
        });
        // Registers the fragment for menu callbacks so onOptionsItemSelected receives the home
        // button taps.
        setHasOptionsMenu(true);
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        this.drawerLayout = drawerLayout;
        // containerView is the drawer's own view, found by fragmentId; closing, opening and
        // isDrawerOpen all act on it.
        containerView = activity.findViewById(fragmentId);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_name, R.string.app_name);
        ((BaseActivity) activity).drawerToggle = toggle;
        // BaseActivity keeps the toggle so onOptionsItemSelected can hand it menu taps; syncState
        // then matches the indicator to the drawer's current state.
        drawerLayout.addDrawerListener(toggle);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();
        if (Config.ABRIR_DRAWER_SIEMPRE)
            drawerLayout.openDrawer(containerView);
    }

    public boolean isDrawerOpen() {
        // False before setUp.
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    /**
     * Vuelve a mostrar las opciones tras Config.cargaOpcionesMenu
     */
    public void refresh() {
        // Drops the lock icons of the rows about to be replaced; the redraw that
        // notifyDataSetChanged triggers adds the new ones.
        Config.NETWORKING_LOCKS.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
