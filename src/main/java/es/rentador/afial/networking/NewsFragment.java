/*
 * Shows a news screen for the logged-in networking user, made of exhibitors in the profile's
 * sector and participants whose interest areas match any of the profile's subsectors. Each list
 * appears in its own child fragment. onCreateView inflates the layout and keeps the two container
 * layouts, which onActivityCreated then uses after it logs an analytics event, reads the stored
 * profile and runs two LIKE queries. The result of each query decides whether its container is
 * shown. When Config.ID_PERFIL_NETWORKING is 0, the fragment instead removes itself and opens
 * LoginActivity.
 */
package es.rentador.afial.networking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.Config;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.BaseActivity;
import es.rentador.afial.ExhibitorListFragment;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.networking.Participante;
import es.rentador.afial.model.networking.Perfil;

import java.util.List;

public class NewsFragment extends Fragment {
    private View rootView;
    private AppDatabase database;
    private LinearLayout exhibitorsLayout;
    private LinearLayout participantsLayout;
    /**
     * Used as the action bar title in onCreateOptionsMenu; nothing in this class assigns it, so
     * the title stays empty.
     */
    private String title = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database = new AppDatabase(getActivity());

        // No networking profile id means the user is not logged in. The fragment removes itself
        // and opens the login screen, and the return skips the profile query below, which needs a
        // stored profile.
        if (Config.ID_PERFIL_NETWORKING==0) {
            Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        // Registramos toque
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Novedades");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Novedades");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Takes the first profile row; get(0) requires at least one row in the perfil table.
        Perfil perfil = database.queryAll("select * from perfil LIMIT 1", Perfil.class).get(0);

        // Buscamos si hay algún expositor de su sector

        String sector = perfil.Sector;

        // Single quotes are doubled so a sector such as O'Neil becomes O''Neil inside the SQL
        // string literal. Rows with tipo 4 are left out. Only whether the list is empty matters
        // here; the child fragment receives just the sector string.
        List<Expositor> expositores = database.queryWhere(Expositor.class, " where tipo<>4 and sector like '%" + sector.replace("'", "''") + "%'" , " order by idexpositor desc LIMIT 10000");

        if (expositores.size()>0) {
            // exhibitorsLayout was found in onCreateView, which runs before onActivityCreated, so
            // it is already set here.
            exhibitorsLayout.setVisibility(View.VISIBLE);

            // Si los hay, visualizamos el fragmento con la lista de expositores del sector

            ExhibitorListFragment exhibitorListFragment = ExhibitorListFragment.newInstance(sector);

            // replace rather than add, so running this again swaps the list instead of stacking a
            // second one in the container.
            getChildFragmentManager().beginTransaction().replace(R.id.fichaNovedadesExpositoresContainer, exhibitorListFragment).commit();

        } else {
            exhibitorsLayout.setVisibility(View.GONE);
        }

        // Buscamos si hay algún participante de su subsector

        String[] intereses = perfil.SubSector.split(",");

        String subsectores = "";

        for (int i=0;i<intereses.length;i++) {
            // Builds one LIKE clause per comma-separated interest, joined with or. For SubSector
            // "A,B" the result is " areasinteres like '%A%' or  areasinteres like '%B%'".
            subsectores += (subsectores.equals("")?"":" or ") + " areasinteres like '%" + intereses[i].replace("'", "''") + "%'";
        }

        if (subsectores.equals("")) {
            subsectores = "1=1";
        }

        // The or-chain is wrapped in parentheses so it is evaluated as one condition next to "1=1
        // and".
        List<Participante> participantes = database.queryWhere(Participante.class, " where  1=1 and  (" + subsectores + ")", " order by idperfil desc LIMIT 10000 ");

        if (participantes.size()>0) {
            participantsLayout.setVisibility(View.VISIBLE);

            // Si los hay, visualizamos el fragmento con la lista de participantes con esos intereses

            ParticipantesFragment participantesFragment = ParticipantesFragment.newInstance(subsectores);

            // The child fragment receives the same condition string that was used for this query.
            getChildFragmentManager().beginTransaction().replace(R.id.fichaNovedadesParticipantesContainer, participantesFragment).commit();

        } else {
            participantsLayout.setVisibility(View.GONE);
        }

    }
    /**
     * Removes the menu items contributed by the activity and sets standard navigation with a
     * visible title; the cast requires the host to be MainActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Borramos el contenido del menu
        menu.clear();
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_novedades, container, false);

        exhibitorsLayout = rootView.findViewById(R.id.llNovedadesExpositores);
        participantsLayout = rootView.findViewById(R.id.llNovedadesParticipantes);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test", "test");
    }


}
