/*
 * Shows one speaker's profile: name, company, role, notes, address, web and social links, photo,
 * and an embedded list of the speaker's sessions. The contact comes from newInstance or, after
 * recreation, from the saved state. onCreateView finds the views. onActivityCreated then creates
 * the image loader and database, binds the contact, logs an analytics event and queries the
 * sessions. bindContacto depends on both steps, so it cannot run before onActivityCreated.
 */
package es.rentador.afial;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Contacto;
import es.rentador.afial.model.EventosContacto;

import java.util.List;

public class PonenteFragment extends Fragment {


    private TextView nombreView;
    private TextView cargoView;
    private TextView direccionView;
    private TextView empresaView;
    private TextView notasView;
    private ImageView fotoView;
    private TextView webView;
    private LinearLayout conferenciasContainer;
    private TextView twitterView;
    private TextView twitterLabelView;
    private TextView linkedinView;
    private TextView linkedinLabelView;

    private AppDatabase databaseHelper;

    private View rootView;
    private Contacto contacto;
    ImageLoader photoLoader;

    /**
     * The contact is kept in a plain field rather than in the arguments, so only
     * onSaveInstanceState carries it across recreation.
     */
    public static PonenteFragment newInstance(Contacto contacto) {
        PonenteFragment fragment = new PonenteFragment();
        fragment.contacto=contacto;
        return fragment;
    }

    /**
     * Fills every view from the contact; the notes switch to the English text when Config.idioma
     * is en.
     */
    public void bindContacto(Contacto contacto) {
        nombreView.setText(contacto.NombreCompleto);
        empresaView.setText(contacto.Empresa2);
        cargoView.setText(contacto.Cargo);
        String notas = contacto.Notas;
        if (Config.idioma.equals("en"))
            notas = contacto.NotasEn;
        notasView.setText(notas);
        direccionView.setText(contacto.Direccion);
        webView.setText(contacto.Web);
        Linkify.addLinks(webView, Linkify.ALL);


        if (contacto.Twitter.equals("")) {
            twitterLabelView.setVisibility(View.GONE);
            twitterView.setVisibility(View.GONE);

        }
        // A bare handle, one that does not start with http or the service name in any case, gets
        // the profile URL base prepended. The contact's own field is changed, so the saved contact
        // and later binds keep the full link and are not prefixed again.
        if (!contacto.Twitter.toLowerCase().startsWith("http") && !contacto.Twitter.toLowerCase().startsWith("twitter")) {
            contacto.Twitter = "https://twitter.com/" + contacto.Twitter;

        }
        twitterView.setText(contacto.Twitter);
        Linkify.addLinks(twitterView, Linkify.ALL);

        if (contacto.LinkedIn.equals("")) {
            linkedinLabelView.setVisibility(View.GONE);
            linkedinView.setVisibility(View.GONE);

        }
        // The LinkedIn link follows the same rule, with its own URL base.
        if (!contacto.LinkedIn.toLowerCase().startsWith("http")&& !contacto.LinkedIn.toLowerCase().startsWith("linkedin")) {
            contacto.LinkedIn = "https://es.linkedin.com/in/" + contacto.LinkedIn;

        }
        linkedinView.setText(contacto.LinkedIn);
        Linkify.addLinks(linkedinView, Linkify.ALL);




        // With a photo, the image is requested by contact id and Config.SIZE_IMAGENES through the
        // loader; otherwise the placeholder icon is shown.
        if (contacto.TieneFoto) {
            String url = "http://services.example/app/DameFotoContacto/API_KEY/?idc=" + Integer.toString(contacto.IdContacto) + "&l=" + Config.SIZE_IMAGENES;
            photoLoader.displayImage(url, fotoView);
        } else {
            fotoView.setImageResource(Config.ID_ICONO_NO_IMAGE);
        }
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the field set by newInstance is gone, so the contact is read back from
        // the state saved in onSaveInstanceState.
        if (savedInstanceState != null)
            contacto = (Contacto) savedInstanceState.getSerializable("contacto");

        this.setHasOptionsMenu(true);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created here, before bindContacto, which uses the loader for the photo.
        photoLoader = new ImageLoader(getActivity());
        this.databaseHelper = new AppDatabase(getActivity());

        getActivity();


        // Refrescar
            bindContacto(contacto);


        //Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Logs a select-content event with a fixed category, the speaker's name and a content
        // type.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,  "Ponente");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,  contacto.NombreCompleto);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,  "acceso");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
//Fin firebase analytics
        String filtros = " where idtipo<>4" + " and idcontacto=" + contacto.IdContacto;
        List<EventosContacto> conferencias = this.databaseHelper.queryWhere(EventosContacto.class, filtros, "");
        // The sessions container is shown and filled with a child ConferenciasFragment only when
        // at least one row matches; replace keeps at most one such child in the container.
        if (conferencias.size() > 0) {
            // set conferences in container
            conferenciasContainer.setVisibility(View.VISIBLE);
            ConferenciasFragment fragment = ConferenciasFragment.newForContacto(contacto.IdContacto);
            this.getChildFragmentManager().beginTransaction().replace(R.id.fichaPonenteConferenciasContainer, fragment).commit();
        } else {
            conferenciasContainer.setVisibility(View.GONE);

        }

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears menu items left by other screens, then resets the action bar to standard mode
        // with the speakers title; the host must be a MainActivity for these casts.
        menu.clear();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(this.getString(R.string.opcion_ponentes));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ponente, container, false);
        nombreView = rootView.findViewById(R.id.lblFichaPonenteNombre);
        cargoView = rootView.findViewById(R.id.lblFichaPonenteCargo);
        direccionView = rootView.findViewById(R.id.lblFichaPonenteDireccion);
        webView = rootView.findViewById(R.id.lblFichaPonenteWeb);
        empresaView = rootView.findViewById(R.id.lblFichaPonenteEmpresa);
        notasView = rootView.findViewById(R.id.lblFichaPonenteDescripcion);
        conferenciasContainer = rootView.findViewById(R.id.llFichaPonenteConferencias);
        twitterView = rootView.findViewById(R.id.lblFichaPonenteTwitter);
        twitterLabelView = rootView.findViewById(R.id.lblFichaPonenteTwitterRotulo);
        linkedinLabelView = rootView.findViewById(R.id.lblFichaPonenteLinkedinRotulo);
        linkedinView = rootView.findViewById(R.id.lblFichaPonenteLinkedin);

        fotoView = rootView.findViewById(R.id.imgFichaPonenteFoto);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test", "test");
        // The contact is stored as Serializable and read back in onActivityCreated.
        outState.putSerializable("contacto", contacto);
    }


}
