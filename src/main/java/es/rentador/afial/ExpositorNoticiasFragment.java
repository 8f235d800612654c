/*
 * Lists the news items of one exhibitor in a ListFragment. newInstance stores the exhibitor in a
 * field, and onSaveInstanceState serializes it so that onActivityCreated can restore it after
 * recreation. onActivityCreated then builds a NoticiaAdapter over the exhibitor's Noticias list
 * and a centered placeholder that is shown when that list is empty. The adapter picks Spanish or
 * English text from Config.idioma and loads each item's image through the fragment's shared
 * ImageLoader.
 */
package es.rentador.afial;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import es.rentador.afial.util.ImageLoader;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.Noticia;

import java.util.List;

public class ExpositorNoticiasFragment extends ListFragment {

    /**
     * Set by newInstance rather than passed as fragment arguments, so after recreation it comes
     * only from the saved bundle.
     */
    private Expositor expositor;
    ImageLoader imageLoader;

    public static ExpositorNoticiasFragment newInstance(Expositor pExpositor) {
        ExpositorNoticiasFragment fragment = new ExpositorNoticiasFragment();

        fragment.expositor = pExpositor;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no saved state, the value given to newInstance is kept.
        if (savedInstanceState != null)
            expositor = (Expositor) savedInstanceState.getSerializable("expositor");

        // Created before the adapter because getView uses it for every row that has an image.
        imageLoader = new ImageLoader(getActivity());

        NoticiaAdapter nAdapter = new NoticiaAdapter(getActivity(), R.layout.row_noticia, expositor.Noticias);
        TextView tvEmpty = new TextView(getActivity());
        tvEmpty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tvEmpty.setTextColor(getResources().getColor(R.color.Principal));
        tvEmpty.setText(getString(R.string.noHayDatos));
        // Starts hidden; the ListView makes it visible only while the adapter has no items.
        tvEmpty.setVisibility(View.GONE);
        ((ViewGroup) getListView().getParent()).addView(tvEmpty);
        getListView().setEmptyView(tvEmpty);

        setListAdapter(nAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("test", "test");
        // Requires the exhibitor to be serializable; this entry is what onActivityCreated reads
        // back after recreation.
        savedInstanceState.putSerializable("expositor", expositor);
    }

    class NoticiaAdapter extends ArrayAdapter<Noticia> {

        /**
         * The same list handed to ArrayAdapter, read directly by position in getView.
         */
        private List<Noticia> noticias;

        public NoticiaAdapter(Context context, int textViewResourceId, List<Noticia> objects) {
            super(context, textViewResourceId, objects);
            noticias = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Noticia n = noticias.get(position);

            NoticiaViewHolder holder;
            View row = convertView;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder stored as the tag; otherwise the cached holder is reused.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_noticia, parent, false);
                holder = new NoticiaViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (NoticiaViewHolder) row.getTag();
            }

            String descripcion = n.Descripcion;
            String titulo = n.Titulo;
            // Only the exact code "en" switches both title and description to the English fields;
            // any other language keeps the Spanish ones.
            if (Config.idioma.equals("en")) {
                descripcion = n.DescripcionEn;
                titulo = n.TituloEn;
            }

            // The description is parsed as HTML so its markup is rendered rather than shown as
            // text.
            holder.getDescripcionView().setText(Html.fromHtml(descripcion));
            holder.getTituloView().setText(titulo);

            // Both branches set the image, so a recycled row never keeps the previous item's
            // picture.
            if (n.TieneImagen1) {
                // Appends the news id to the logo service address.
                String url = "http://services.events.example/ivent/DameLogoNoticia/YOUR_API_KEY/" + Integer.toString(n.IdNoticia);
                imageLoader.displayImage(url, holder.getImageView());
            } else
                holder.getImageView().setImageResource(Config.ID_ICONO_NO_IMAGE);

            return row;
        }

        /**
         * Caches the row's child views, looking each one up with findViewById only on first
         * access.
         */
        class NoticiaViewHolder {
            private View view = null;

            private TextView descripcionView = null;
            private TextView tituloView = null;
            private ImageView imageView = null;

            NoticiaViewHolder(View pView) {
                this.view = pView;
            }

            ImageView getImageView() {
                if (imageView == null)
                    imageView = view.findViewById(R.id.imgNoticiaLogo);

                return imageView;
            }

            TextView getDescripcionView() {
                if (descripcionView == null)
                    descripcionView = view.findViewById(R.id.lblNoticiaDescripcion);

                return descripcionView;
            }

            TextView getTituloView() {
                if (tituloView == null)
                    tituloView = view.findViewById(R.id.lblNoticiaTitulo);

                return tituloView;
            }
        }
    }
}
