/*
 * A Robolectric test drives the product catalogue in ProductListFragment2: the search in the
 * toolbar, the type item, which steps through its filters, and taps on rows. brands reads the
 * Marca of each adapter item in order, so each assertion checks both which products are shown and
 * their order. The test shows that the search and the type filter combine, and that each one stays
 * in force when the other changes or the search view closes.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import es.rentador.afial.model.ProductoExpositor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private static List<String> brands(ListView list) {
        List<String> brands = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            brands.add(((ProductoExpositor) list.getAdapter().getItem(i)).Marca);
        return brands;
    }

    /** J21: search, type filter, each kept when the other changes or the search closes; a tap shows the description, a second one opens the exhibitor. */
    @Test
    public void productCatalogue() throws Exception {
        MainActivity activity = StandInServer.startSynced();
        ProductListFragment2 products = (ProductListFragment2) StandInServer.open(activity, "productos");
        ListView list = products.getView().findViewById(R.id.lvProductos);
        assertEquals("[Oro Verde, Envasadora V200, Reserva 2019]", brands(list).toString());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.producto_action_search).getActionView();
        search.setQuery("vino", false);
        assertEquals("[Reserva 2019]", brands(list).toString());
        search.setQuery("", false);

        android.view.MenuItem type = toolbar.getMenu().findItem(R.id.productos_tipo);
        // Each selection of the type item moves on one step: the first shows only organic products
        // and renames the item, the second shows the other products, and the third shows all of
        // them again.
        products.onOptionsItemSelected(type);
        assertEquals("Ecológico", type.getTitle().toString());
        assertEquals("[Oro Verde]", brands(list).toString());
        products.onOptionsItemSelected(type);
        assertEquals("[Envasadora V200, Reserva 2019]", brands(list).toString());
        products.onOptionsItemSelected(type);
        assertEquals(3, list.getAdapter().getCount());

        search.setQuery("vino", false);
        // The search and the type filter apply together: "vino" with the organic type matches
        // nothing, and with the second type it matches Reserva 2019.
        products.onOptionsItemSelected(type);
        assertEquals("[]", brands(list).toString());
        products.onOptionsItemSelected(type);
        assertEquals("[Reserva 2019]", brands(list).toString());
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals("[Envasadora V200, Reserva 2019]", brands(list).toString());
        products.onOptionsItemSelected(type);

        View first = StandInServer.row(list, 0);
        // The first tap on a row shows its description, and a second tap on the same row opens the
        // exhibitor.
        list.performItemClick(first, 0, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.lblProductoDescripcion).getVisibility());
        list.performItemClick(first, 0, 0);
        StandInServer.settle();
        assertEquals(ExpositorFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
