/*
 * Shows notifications that have already been launched, newest first, each with its exhibitor's
 * name and logo or else the app's name and icon. onCreateView binds the list and creates the image
 * loader and database. onActivityCreated then uses them to run the query, fill a
 * NotificacionAdapter and set the click handler, so that order is required. Tapping a notification
 * linked to an exhibitor adds that exhibitor's fragment to the back stack, and destroying this
 * fragment unlocks the host's drawer.
 */
package es.rentador.afial;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.NotificacionExtendida;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificacionesFragment extends Fragment {

    private ListView listView;
    private NotificacionAdapter adapter;
    /**
     * The same list the adapter shows, so the positions passed to the click listener index it
     * directly.
     */
    private List<NotificacionExtendida> notificaciones;
    private AppDatabase database;
    private ImageLoader imageLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The left join keeps notifications with no matching exhibitor and gives them a null
        // NombreExpositor. Only rows whose launch time is earlier than now, in epoch milliseconds,
        // are read, so a notification scheduled for later stays hidden until the fragment is
        // created after that time.
        String sql = "select notificacion.*,expositor.nombrecomercial as NombreExpositor,expositor.TieneLogo " +
                " from notificacion left join expositor on notificacion.idexpositor=expositor.idexpositor " +
                " where FechaLanzamiento< " + new Date().getTime() + " order by FechaLanzamiento desc";

        notificaciones = database.queryObjects(sql, NotificacionExtendida.class, "", "");
        adapter = new NotificacionAdapter(getActivity(), R.layout.row_notificacion, notificaciones);
        listView.setAdapter(adapter);

        TextView tvEmpty = new TextView(getActivity());
        tvEmpty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tvEmpty.setTextColor(getResources().getColor(R.color.Principal));
        // Blank text, so an empty list just shows an empty area.
        tvEmpty.setText("");
        tvEmpty.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(tvEmpty);
        listView.setEmptyView(tvEmpty);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    View view, final int position, long id) {

                // Id 0 means the notification has no exhibitor, and the tap does nothing.
                if (notificaciones.get(position).IdExpositor != 0) {
                    ExpositorFragment expositorFragment = ExpositorFragment.newInstance(getActivity(), notificaciones.get(position).IdExpositor);

                    // Added over the current content and placed on the back stack, so Back returns
                    // to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, expositorFragment, "expositor").addToBackStack("expositor").commit();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar()
                .setDisplayShowTitleEnabled(true);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mensajes));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_notificaciones, null);

        listView = view.findViewById(R.id.lvNotificaciones);

        imageLoader = new ImageLoader(getActivity());
        // Created here because onActivityCreated queries it right after this method returns.
        database = new AppDatabase(getActivity());

        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the host's navigation drawer when this screen is destroyed; the cast requires
        // the host to be MainActivity.
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adds no menu handling of its own.
        return super.onOptionsItemSelected(item);
    }

    class NotificacionAdapter extends ArrayAdapter<NotificacionExtendida> {

        private List<NotificacionExtendida> notificaciones;

        public NotificacionAdapter(Context context, int textViewResourceId, List<NotificacionExtendida> objects) {
            super(context, textViewResourceId, objects);
            notificaciones = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NotificacionExtendida n = notificaciones.get(position);

            NotificacionViewHolder holder;
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_notificacion, parent, false);
                holder = new NotificacionViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (NotificacionViewHolder) row.getTag();
            }

            holder.getTextoView().setText(n.Texto.toString());

            // Day, abbreviated month and 24-hour time, e.g. 14:30 on 5 March prints as 05-Mar
            // 14:30 with an English default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM HH:mm");
            holder.getFechaView().setText(sdf.format(n.FechaLanzamiento));

            // Reset to the launcher icon on every bind so a recycled row does not keep another
            // exhibitor's logo; it is replaced below only when a logo exists.
            holder.getLogoView().setImageResource(R.mipmap.ic_launcher_custom);

            // A missing exhibitor id, or no joined exhibitor row, falls back to the app name and
            // the launcher icon.
            if (n.IdExpositor == 0 || n.NombreExpositor == null) {
                holder.getNombreExpositorView().setText(getString(R.string.app_name));
            } else {

                if (n.TieneLogo) {
                    // Appends the exhibitor id to the logo service address.
                    String url = "http://services.events.example/ivent/DameLogoExpositor/YOUR_API_KEY/" + Integer.toString(n.IdExpositor);
                    imageLoader.displayImage(url, holder.getLogoView());
                }

                holder.getNombreExpositorView().setText(n.NombreExpositor);
            }

            return row;
        }

        /**
         * Lazily caches the row's child views, looking each one up only on first use.
         */
        class NotificacionViewHolder {
            private View view = null;

            private TextView textoView = null;
            private TextView fechaView = null;
            private TextView nombreExpositorView = null;
            private ImageView logoView = null;

            NotificacionViewHolder(View pView) {
                this.view = pView;
            }

            ImageView getLogoView() {
                if (logoView == null)
                    logoView = view.findViewById(R.id.rowNotiImgExpo);

                return logoView;
            }

            TextView getNombreExpositorView() {
                if (nombreExpositorView == null)
                    nombreExpositorView = view.findViewById(R.id.lblrowNotiNombreExpo);

                return nombreExpositorView;
            }

            TextView getFechaView() {
                if (fechaView == null)
                    fechaView = view.findViewById(R.id.lblrowNotiFecha);

                return fechaView;
            }

            TextView getTextoView() {
                if (textoView == null)
                    textoView = view.findViewById(R.id.lblrowNotiTexto);

                return textoView;
            }
        }
    }
}
