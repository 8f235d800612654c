/*
 * Shows the logged-in user's B2B agenda as a ViewPager with one page per event day, each page an
 * AgendaExpositoresFragment for that date. onActivityCreated sends the user to login when no
 * contact is logged in. Otherwise it builds the day labels and dates from the event's start and
 * end, attaches the adapter, and jumps to the day of an appointment passed to newInstance. It then
 * shows an explanatory dialog unless the user opted out or Config turns the help off. The adapter
 * reads dayTitles, dates and useDates, so these must be filled before setAdapter.
 */
package es.rentador.afial;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Cita;
import es.rentador.afial.networking.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgendaFragment extends Fragment {
    private ActionBar actionBar;

    /**
     * Milliseconds in one day, 86,400,000, which fits in an int; it is the step between
     * consecutive pages.
     */
    int millisPerDay = 24 * 3600 * 1000;

    /**
     * Read from Config when the fragment is constructed, so an existing instance does not see
     * later changes to the event dates.
     */
    long inicio = Config.FECHA_EVENTO.getTime();
    long fin = Config.FECHA_EVENTO_FIN.getTime();

    ViewPager viewPager;

    List<String> dayLabels = new ArrayList<>();
    List<String> tabTitles = new ArrayList<>();

    private String title;
    private String[] dayTitles;

    AppDatabase database;

    private int citaId = 0;

    /**
     * When true each page gets a date and an empty title, otherwise a title from tabTitles and the
     * epoch date.
     */
    boolean useDates = true;
    private List<Date> dates = new ArrayList<>();

    public static AgendaFragment newInstance(Context context, int citaToLoad) {
        AgendaFragment f = new AgendaFragment();
        // A value of 0 means no appointment to focus; any other id selects the page of that
        // appointment's day.
        f.citaId = citaToLoad;

        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the activity's menu items so that only the agenda title is shown in the bar.
        menu.clear();

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agenda_expositores_viewpager, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // An id of 0 means nobody is logged in: the fragment removes itself, opens LoginActivity
        // and returns before actionBar is assigned.
        if (Config.ID_CONTACTO_LOGIN == 0) {
            Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        AppDatabase db = new AppDatabase(getActivity());
        db.getDb();

        title = getString(R.string.opcion_mi_agenda_b2b);

        // One page per day from start inclusive to end exclusive: with start at midnight on day 1
        // and end at midnight on day 4 the loop gives 3 pages, and an end equal to the start gives
        // none.
        for (long i = inicio; i < fin; i += millisPerDay) {
            dayLabels.add(new SimpleDateFormat("dd MMM").format(new Date(i)));
            dates.add(new Date(i));
        }

        dayTitles = dayLabels.toArray(new String[dayLabels.size()]);

        database = new AppDatabase(getActivity());

        tabTitles.add(getActivity().getString(R.string.pendientes));
        tabTitles.add(getActivity().getString(R.string.aceptadas));
        tabTitles.add(getActivity().getString(R.string.rechazadas));

        this.actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        AgendaPagerAdapter adapterViewPager = new AgendaPagerAdapter(getChildFragmentManager());
        viewPager = getView().findViewById(R.id.pagerAgendaConExpositores);

        viewPager.setAdapter(adapterViewPager);

        if (citaId != 0) {
            List<Cita> citas = database.queryWhere(Cita.class, " where idcita=" + citaId, "");

            if (citas.size() > 0) {
                Cita cita = citas.get(0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
                String day = dateFormat.format(cita.Inicio);

                // Matching is by the formatted "dd MMM" label; an appointment outside the event
                // days leaves the pager on its first page.
                if (dayLabels.indexOf(day) != -1)
                    viewPager.setCurrentItem(dayLabels.indexOf(day));
            }
        }

        final SharedPreferences preferences = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
        boolean noMostrarDialogo = preferences.getBoolean("no_mostrar_mensaje_citas", false);

        // Either the stored opt-out or Config turning off the agenda help suppresses the dialog.
        noMostrarDialogo |= !Config.MOSTRAR_AYUDA_AGENDA;

        // si no hemos marcado el "no mostrar más" y la ayuda de agenda está activada se muestra el mensaje explicativo
        if (!noMostrarDialogo) {
            final Dialog dialog = new Dialog(getActivity());

            dialog.setTitle(R.string.opcion_agenda);

            // The matchmaking-check layout is used when that feature is on, and it also shows the
            // chat explanation when appointment conversations are enabled.
            if (Config.TIENE_NETWORKING_CHECK_CITAS) {
                dialog.setContentView(R.layout.dialog_explica_matchmakingcheck);

                if (Config.TIENE_CONVERSACIONES_CITAS) {
                    TextView lblExplicaChat = dialog.findViewById(R.id.lblexplica_matchmaking_check_chat);
                    ImageView imgExplicaChat = dialog.findViewById(R.id.imgexplica_matchmaking_check_chat);
                    lblExplicaChat.setVisibility(View.VISIBLE);
                    imgExplicaChat.setVisibility(View.VISIBLE);
                }
            } else
                dialog.setContentView(R.layout.dialog_explica_citas);

            Button btnAceptar = dialog.findViewById(R.id.btnDialogoExplicaAgendaAceptar);
            final CheckBox chkNoMostrarAviso = dialog.findViewById(R.id.chkExplicaCitasNoMostrar);

            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The opt-out is saved only if the checkbox is ticked when accept is pressed;
                    // closing the dialog any other way shows it again next time.
                    if (chkNoMostrarAviso.isChecked())
                        preferences.edit().putBoolean("no_mostrar_mensaje_citas", true).commit();

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((MainActivity) this.getActivity()).unlockDrawer();

        // sin login la barra no llega a asignarse
        if (actionBar != null)
            actionBar.setTitle(getString(R.string.app_name));
    }

    @Override
    public void onDestroyView() {
        // Hides this fragment's menu items as its view is torn down.
        setMenuVisibility(false);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("test", "test");
        super.onSaveInstanceState(outState);
    }

    class AgendaPagerAdapter extends FragmentStatePagerAdapter {

        public AgendaPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return dayTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The epoch date and an empty title are the defaults passed for whichever of the two
            // useDates leaves unused.
            Date date = new Date(0);
            String title = "";

            if (useDates)
                date = dates.get(position);
            else
                title = tabTitles.get(position);

            return AgendaExpositoresFragment.newInstance(date, title, useDates, citaId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is already below getCount, so the modulo returns the same index; a label
            // like "05 mar" is shown as "05 MAR".
            return dayTitles[position % dayTitles.length].toUpperCase();
        }
    }
}
