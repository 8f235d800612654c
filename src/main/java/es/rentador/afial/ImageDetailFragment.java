/*
 * Shows one image and, when a link comes with it, makes the image tappable. newInstance sets the
 * image and link fields directly. onSaveInstanceState writes both fields into the bundle and
 * onCreate reads them back, so they survive recreation. onCreateView loads the image through
 * ImageLoader and then picks a click action from the lower-cased link. An http link opens in an
 * external viewer, a recognised "app:" link adds an in-app fragment to the back stack, and any
 * other link gets a listener that does nothing.
 */
package es.rentador.afial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Evento;
import es.rentador.afial.networking.ParticipantesFragment;
import es.rentador.afial.util.ImageLoader;

import java.util.List;

public class ImageDetailFragment extends Fragment {
    private String imageUrl;

    private ImageView imageView;
    private ImageLoader imageLoader;
    private String linkUrl;

    static ImageDetailFragment newInstance(String imageUrl, String linkUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();
        // A null link becomes empty, so onCreateView can call toLowerCase safely and treat the
        // link as absent.
        if (linkUrl==null)
            linkUrl = "";

        f.imageUrl = imageUrl;

        f.linkUrl = linkUrl;
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are restored only when saved state exists; on first creation the values set
        // by newInstance are kept.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("imageUrl");
            linkUrl = savedInstanceState.getString("linkUrl");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", imageUrl);
        outState.putString("linkUrl", linkUrl);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_image_detail, container, false);
        imageView = v.findViewById(R.id.imageView);
        imageLoader = new ImageLoader(getActivity());
        imageLoader.displayImage(imageUrl, imageView);
        // the link keeps its case for opening; its kind is read in lower case
        String linkUrl = this.linkUrl.toLowerCase();
        // An empty link leaves the image with no click listener at all.
        if (!linkUrl.equals("")) {
            // Any link starting with "http", https included, opens with ACTION_VIEW; the field
            // with its original case is parsed so the URL is not altered.
            if (linkUrl.startsWith("http")) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent viewIntent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(ImageDetailFragment.this.linkUrl));
                        startActivity(viewIntent);
                    }
                });

            } else {
                // "app:" links open the matching in-app section when the image is tapped
                Fragment fragment = null;
                String title="";
                if (linkUrl.startsWith("app:congreso")) {
                    if (linkUrl.contains("id:")) {
                        String[] parts = linkUrl.split("id:");
                        // For example, "app:congreso[id:42]" splits on "id:" into "app:congreso["
                        // and "42]", and removing "]" leaves "42".
                        String idEvento = parts.length > 1 ? parts[1].replace("]", "") : "";
                        // only numeric ids are passed into the query
                        if (idEvento.matches("\\d+")) {
                            AppDatabase db = new AppDatabase(getActivity());
                            // Only the first matching event is used; if none is found, fragment
                            // stays null and a tap does nothing.
                            List<Evento> evento = db.queryWhere(Evento.class, " where idevent= " + idEvento, "");
                            if (evento.size() > 0)
                                fragment = ConferenceDetailFragment.newInstance(evento.get(0));
                        }
                    } else {
                        // Without an id, the whole programme listing opens instead of a single
                        // event.
                        fragment = new ConferenciasActivity();

                    }
                    title = "Programa";
                } else if (linkUrl.startsWith("app:ponentes")) {
                    fragment = new PonentesFragment();
                    title = "Ponentes";
                } else if (linkUrl.startsWith("app:participantes")) {

                    fragment = new ParticipantesFragment();
                    title = "Participantes";
                } else if (linkUrl.startsWith("app:actividades")) {

                    fragment = new ExhibitorListFragment();
                    title = "actividades";
                }else if (linkUrl.startsWith("app:expositores")) {

                    // Both "actividades" and "expositores" open the same list fragment and differ
                    // only in the tag and back-stack name.
                    fragment = new ExhibitorListFragment();
                    title = "expositores";
                }
                // The values are copied into final locals so the anonymous listener can capture
                // them; the target is built once per view, so repeated taps reuse the same
                // instance.
                final Fragment target = fragment;
                final String titleCopy = title;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target is null when no prefix matched or the event was not found,
                        // and then the tap is ignored.
                        if (target != null) {
                            // The fragment is added over the current content of R.id.container,
                            // and the back-stack entry lets Back remove it again.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, target, titleCopy)
                                    .addToBackStack(titleCopy)
                                    .commit();
                        }
                    }
                });
            }


        }

        return v;
    }
}
