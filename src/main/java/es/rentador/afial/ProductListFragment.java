/*
 * Lists an exhibitor's products, one row per product. Each row shows the description and web text,
 * switching to their English variants when Config.idioma is "en". A logo is fetched from a remote
 * service when the product has one, and badges mark new or ecological products. newInstance stores
 * the exhibitor in a field. onSaveInstanceState serializes it, and onActivityCreated restores it
 * on recreation before building the adapter, an empty-state text and a click handler.
 * ProductAdapter reuses row views through a ProductViewHolder kept in each row's tag, which finds
 * each child view on first use and caches it.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.Producto;
import es.rentador.afial.util.ImageLoader;

import java.util.List;

public class ProductListFragment extends ListFragment {

	/**
	 * The exhibitor is kept only in a field, so it survives recreation solely through
	 * onSaveInstanceState.
	 */
	public static ProductListFragment newInstance(Expositor ex) {
		ProductListFragment newFragment = new ProductListFragment();
		newFragment.exhibitor = ex;
		return newFragment;
	}

	private Expositor exhibitor;
	ImageLoader imageLoader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On recreation the exhibitor comes from the saved bundle, otherwise from newInstance. It
		// must not be null, because its Productos list feeds the adapter.
		if (savedInstanceState != null)
			exhibitor = (Expositor) savedInstanceState.getSerializable("exhibitor");

		imageLoader = new ImageLoader(getActivity());

		ArrayAdapter<Producto> adapter = new ProductAdapter(getActivity(),
				R.layout.row_producto, exhibitor.Productos);

		// This hidden text view is added next to the list. setEmptyView then makes the ListView
		// show it whenever the adapter has no products.
		TextView tvNoData = new TextView(getActivity());
		tvNoData.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		tvNoData.setGravity(Gravity.CENTER);
		tvNoData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		tvNoData.setTextColor(getResources().getColor(R.color.Principal));
		tvNoData.setText(getString(R.string.noHayDatos));
		tvNoData.setVisibility(View.GONE);
		((ViewGroup) getListView().getParent()).addView(tvNoData);
		getListView().setEmptyView(tvNoData);

		setListAdapter(adapter);

		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MainActivity) getActivity()).lockDrawer();

				TextView tvDesc = view
						.findViewById(R.id.lblProductoDescripcion);
				if (tvDesc.getVisibility() == View.GONE) {
					tvDesc.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("test", "test");
		outState.putSerializable("exhibitor", exhibitor);
	}

	/**
	 * Each getter runs findViewById once per row and returns the cached view on later calls, so
	 * recycled rows skip repeated lookups.
	 */
	class ProductViewHolder {
		View rowView;
		TextView descriptionView = null;
		TextView brandView = null;
		ImageView logoView = null;
		LinearLayout newLayout = null;
		LinearLayout ecoLayout = null;
		TextView textWebView = null;

		ProductViewHolder(View rowView) {
			this.rowView = rowView;
		}

		ImageView getLogo() {
			if (logoView == null)
				logoView = rowView
						.findViewById(R.id.imgProductoLogo);
			return logoView;
		}

		TextView getDescription() {
			if (descriptionView == null)
				descriptionView = rowView
						.findViewById(R.id.lblProductoDescripcion);
			return descriptionView;
		}

		TextView getBrand() {
			if (brandView == null)
				brandView = rowView
						.findViewById(R.id.lblProductoMarca);
			return brandView;
		}

		TextView getTextWeb() {
			if (textWebView == null)
				textWebView = rowView
						.findViewById(R.id.lblProductoTextoWeb);
			return textWebView;
		}

		LinearLayout getEcoLayout() {
			if (ecoLayout == null)
				ecoLayout = rowView
						.findViewById(R.id.llProductoEcologico);
			return ecoLayout;
		}

		LinearLayout getNewLayout() {
			if (newLayout == null)
				newLayout = rowView
						.findViewById(R.id.llProductoNuevo);
			return newLayout;
		}
	}

	class ProductAdapter extends ArrayAdapter<Producto> {

		private List<Producto> products;

		public ProductAdapter(Context context, int resId, List<Producto> objects) {
			super(context, resId, objects);
			// This is the same list given to super, so get(position) here and the adapter's item
			// count refer to one list.
			products = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Producto p = products.get(position);
			View rowView = convertView;
			ProductViewHolder viewHolder;
			// A new row is inflated and tagged with a fresh holder, while a recycled convertView
			// brings its holder back through the tag.
			if (rowView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				rowView = inflater.inflate(R.layout.row_producto, parent, false);
				viewHolder = new ProductViewHolder(rowView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ProductViewHolder) rowView.getTag();
			}

			String sDescripcion = p.Descripcion;
			String sTextoWeb = p.TextoWeb;
			// Any language value other than "en" keeps the Spanish fields.
			if (Config.idioma.equals("en")) {
				sDescripcion = p.DescripcionEn;
				sTextoWeb = p.TextoWebEn;
			}
			viewHolder.getDescription().setText(sDescripcion);
			viewHolder.getBrand().setText(p.Marca.toString());
			// The web text is parsed as HTML, so its markup is rendered rather than shown as raw
			// tags.
			viewHolder.getTextWeb().setText(Html.fromHtml(sTextoWeb));

			// With no logo the placeholder icon is set explicitly, so a recycled row does not keep
			// the previous product's image.
			if (p.TieneLogo) {
				String url = "http://api.eventservice.example/ivent/DameLogoProducto/YOUR_API_KEY/"
						+ Integer.toString(p.IdProducto);
				imageLoader.displayImage(url, viewHolder.getLogo());
			} else {
				viewHolder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}

			// Both branches set visibility, because a recycled row would otherwise keep the badges
			// of whichever product it showed before.
			if (p.EsNuevo) {
				viewHolder.getNewLayout().setVisibility(View.VISIBLE);
			} else {
				viewHolder.getNewLayout().setVisibility(View.GONE);
			}
			if (p.EsEcologico) {
				viewHolder.getEcoLayout().setVisibility(View.VISIBLE);
			} else {
				viewHolder.getEcoLayout().setVisibility(View.GONE);
			}

			return rowView;
		}
	}

}
