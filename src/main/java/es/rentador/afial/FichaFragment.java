/*
 * Builds an information page from text rows in the local database. Each matching AppString row
 * becomes a large heading followed by a smaller body with clickable links. The "filtro" and
 * "titulo" arguments can replace the default condition (grupo equal to 'ficha') and the action bar
 * title. The content is rebuilt in onStart, so it reloads each time the fragment starts.
 */
package es.rentador.afial;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.AppString;

import java.util.List;

public class FichaFragment extends Fragment
{
    private AppDatabase database;
    private LinearLayout container;

    /**
     * Appended after the language condition, so any replacement passed as "filtro" must begin with
     * a connective such as "and", or be empty.
     */
    String filter="and lower(grupo)='ficha' ";
    String title;

	@Override
	public void onActivityCreated(Bundle savedState)
	{
        super.onActivityCreated(savedState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes every menu item and shows only the standard action bar with this page's title.
		menu.clear();

		((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_ficha, null);
		this.container=root.findViewById(R.id.llFichaEvento);
        this.title=getString(R.string.opcion_ficha);
        
        Bundle bundle=this.getArguments();
        if (bundle!=null)
        {
            if (bundle.containsKey("filtro"))
                filter=bundle.getString("filtro");
            if (bundle.containsKey("titulo"))
               title=bundle.getString("titulo") ;
        }
		return root;
	}

    @Override
    public void onStart()
    {
        super.onStart();
        
        String idioma=AppUtils.getAppLanguage(getActivity());
        this.database=new AppDatabase(getActivity());
        database.getDb();
        
        // Clearing the container first stops repeated onStart calls from adding the sections
        // twice.
        container.removeAllViews();
    
            // Keeps rows in the app language that also match the filter, sorted by orden. For
            // example, with idioma "es" the condition is " where idioma='es' and
            // lower(grupo)='ficha' ".
            List<AppString> ficha = database.queryWhere(AppString.class, " where idioma=\'" + idioma + "\' "+ filter, " order by orden ");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
            for (AppString a : ficha)
            {
                /* El titulo de la seccion */
                TextView te = new TextView(getActivity());
                te.setText(Html.fromHtml(a.Texto));
                // One params object is reused and its margins are overwritten for each view, so
                // every view gets its own copy. Headings get a 10dp top margin, and bodies 5dp
                // above and below.
                layoutParams.setMargins(0, AppUtils.dpToPx(getActivity(), 10), 0, 0);
                te.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
                te.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);

                te.setTextColor(getResources().getColor(R.color.RotulosFicha));
                container.addView(te);
    
                /* El cuerpo de la seccion */
                TextView tb = new TextView(getActivity());
                tb.setText(Html.fromHtml(a.Descripcion));
                layoutParams.setMargins(0, AppUtils.dpToPx(getActivity(), 5), 0, AppUtils.dpToPx(getActivity(), 5));
                tb.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
                tb.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);

                tb.setTextColor(Color.BLACK);
    
                // A body with an explicit anchor gets LinkMovementMethod so its HTML links respond
                // to taps. Other bodies rely on Linkify to find web addresses, emails and phone
                // numbers in plain text.
                if (a.Descripcion.contains("<a href"))
                    tb.setMovementMethod(LinkMovementMethod.getInstance());
                else
                    Linkify.addLinks(tb, Linkify.ALL);
    
                container.addView(tb);
    
            }
    }    
}
