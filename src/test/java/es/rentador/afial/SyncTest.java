/*
 * Checks AppDatabase's sync. Through MainActivity's load, the first sync must fill each table with
 * a known row count and add a web option to the menu, and a second load must bring rows changed or
 * added on the server. A second test calls syncOne directly to check how a table is replaced or
 * left and how an event's date is stored.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Evento;
import es.rentador.afial.model.Expositor;
import es.rentador.afial.model.Sector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Opens a fresh AppDatabase on the application and reads the single count. The table name is
     * pasted into the query, so it must name a real table.
     */
    private int count(String table) {
        return new AppDatabase(org.robolectric.RuntimeEnvironment.getApplication()).queryColumn(Integer.class, "select count(*) from " + table).get(0);
    }

    /** J2: the first sync fills the tables; the next one brings changed and new rows; the menu reloads. */
    @Test
    public void syncFillsTablesThenBringsChanges() throws Exception {
        StandInServer.start();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.await(() -> activity.sponsorsLoaded);
        String[] tables = {"App", "Sector", "Expositor", "Producto", "Noticia", "Actividad", "Modulo", "Evento", "Contacto", "AppSponsor", "Agenda"};
        int[] expected = {1, 3, 6, 3, 3, 2, 6, 5, 2, 2, 1};
        for (int i = 0; i < tables.length; i++)
            assertEquals(tables[i], expected[i], count(tables[i]));
        assertTrue(Config.opcionesMenu.stream().anyMatch(o -> o.name.equals("web1") && o.targetClass == WebFragment.class));

        StandInServer.put("Expositor", "{\"IdExpositor\":1,\"Tipo\":2,\"NombreComercial\":\"Aceites del Norte\",\"Sector\":\"1\"}");
        StandInServer.put("Expositor", "{\"IdExpositor\":7,\"Tipo\":2,\"NombreComercial\":\"Quesos Sierra\",\"Sector\":\"1\"}");
        // Cleared first so the wait below stops at the end of this load, not at once on the flag
        // left by the first one.
        activity.sponsorsLoaded = false;
        activity.startDataLoad();
        StandInServer.await(() -> activity.sponsorsLoaded);
        List<Expositor> changed = activity.repository.queryWhere(Expositor.class, " where idexpositor in (1,7)", " order by idexpositor");
        // There were six rows before; id 7 is new and id 1 only changed, so seven.
        assertEquals(7, count("Expositor"));
        assertEquals("Aceites del Norte", changed.get(0).NombreComercial);
        assertEquals("Quesos Sierra", changed.get(1).NombreComercial);
    }

    /** A reload replaces a table without a modified column, an empty reply leaves it, dates are parsed. */
    @Test
    public void syncRules() throws Exception {
        StandInServer.start();
        AppDatabase database = new AppDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        database.getDb().execSQL("delete from sector");
        database.getDb().execSQL("insert into sector (idsector, codigo) values (99, 'X')");
        database.syncOne(new AppDatabase.SyncTable(new Sector(), "", "http://services.events.example/events/Nada", "", true));
        // Still only the row with id 99, so that reply changed nothing.
        assertEquals(1, database.queryWhere(Sector.class, "", "").size());
        database.syncOne(new AppDatabase.SyncTable(new Sector(), "", "", "", true));
        assertEquals(3, database.queryWhere(Sector.class, " where idsector<>99", "").size());
        // Three rows and none with id 99, so the whole table was replaced rather than merged.
        assertEquals(3, database.queryWhere(Sector.class, "", "").size());
        database.syncOne(AppDatabase.syncTables.stream().filter(t -> t.table instanceof Evento).findFirst().get());
        Evento evento = database.queryWhere(Evento.class, " where idevent=2", "").get(0);
        assertEquals(1804593600000L, evento.FechaInicio.getTime());
    }
}
