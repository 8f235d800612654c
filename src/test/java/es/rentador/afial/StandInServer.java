package es.rentador.afial;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stand-in event server (stubs/server/start.sh) once, unless one already answers. */
public final class StandInServer {
    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (answers())
            return;
        final Process server = new ProcessBuilder("bash", "stubs/server/start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/standin-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !answers(); i++)
            Thread.sleep(200);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the server and the app, and waits for the first sync. The database handle is static,
     * so it is let go first: each test opens its own application's database.
     */
    public static MainActivity startSynced() throws Exception {
        start();
        es.rentador.afial.model.AppDatabase.db = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        await(() -> activity.sponsorsLoaded);
        return activity;
    }

    private static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Recreates the started activity as a rotation does, its screens restored by the system; answers the new one. */
    public static MainActivity recreate() throws InterruptedException {
        final MainActivity activity = controller.recreate().get();
        await(() -> activity.sponsorsLoaded);
        return activity;
    }

    /** Opens the drawer option of that name; answers the screen then shown. */
    public static Fragment open(MainActivity activity, String name) throws InterruptedException {
        for (int i = 0; i < Config.opcionesMenu.size(); i++)
            if (Config.opcionesMenu.get(i).name.equals(name))
                activity.onDrawerItemSelected(i);
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Logs in through LoginActivity, as the user does, and syncs what the login brings. */
    public static es.rentador.afial.networking.LoginActivity logIn(String email, String password) throws Exception {
        final es.rentador.afial.networking.LoginActivity login =
                Robolectric.buildActivity(es.rentador.afial.networking.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.login_email)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(login::isFinishing);
        return login;
    }

    /** The item of the action bar's menu with that id. */
    public static android.view.MenuItem menuItem(MainActivity activity, int id) {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Lays the list out as a screen would and answers the row shown at that position. */
    public static android.view.View row(android.widget.ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets background tasks and the main looper run for about a second. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** What the server holds (GET /standin). */
    public static String held() throws IOException {
        try (InputStream in = new URL("http://127.0.0.1/standin").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Adds or changes a row of a table on the server's side, stamped as modified now. */
    public static void put(String table, String row) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/standin?table=" + table).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(row.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
