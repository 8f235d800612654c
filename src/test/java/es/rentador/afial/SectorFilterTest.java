/*
 * Checks the sector filter in the action bar. After the first sync, the toolbar's spinner lists
 * the sectors, and choosing one narrows the exhibitor list to a single entry. The product screen
 * reached through the navigation callback then shows only products of sector 1.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import android.view.ViewGroup;
import android.widget.Spinner;

import es.rentador.afial.model.ExpositorExtendido;
import es.rentador.afial.model.ProductoExpositor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectorFilterTest {

    /** J5: the action-bar list holds the synced sectors; a sector filters the exhibitors and the products. */
    @Test
    public void sectorListFiltersExhibitorsAndProducts() throws Exception {
        StandInServer.start();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // sponsorsLoaded serves as the sign that the first sync has finished, so the sector rows
        // exist before the screen opens.
        StandInServer.await(() -> activity.sponsorsLoaded);
        activity.onDrawerItemSelected(0);
        StandInServer.settle();
        Spinner sectors = sectorSpinner(activity);
        // This is four entries, against the three Sector rows that SyncTest expects after a sync;
        // position 3 is the last one.
        assertEquals(4, sectors.getAdapter().getCount());
        assertEquals("Maquinaria", sectors.getAdapter().getItem(3));
        sectors.setSelection(3);
        StandInServer.settle();
        ListAdapter exhibitors = ((ExhibitorListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter();
        assertEquals(1, exhibitors.getCount());
        assertEquals("Maquinaria Industrial Vega", ((ExpositorExtendido) exhibitors.getItem(0)).NombreComercial);

        activity.onDrawerItemSelected(5);
        StandInServer.settle();
        activity.onNavigationItemSelected(1, 1);
        ProductListFragment2 products = (ProductListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListAdapter shown = ((android.widget.ListView) products.getView().findViewById(R.id.lvProductos)).getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals(1, ((ProductoExpositor) shown.getItem(0)).IdSector);
    }

    /**
     * Looks only at the toolbar's direct children and returns the first Spinner. When there is
     * none it returns null, and the test then fails with a NullPointerException.
     */
    private static Spinner sectorSpinner(MainActivity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof Spinner)
                return (Spinner) toolbar.getChildAt(i);
        return null;
    }
}
