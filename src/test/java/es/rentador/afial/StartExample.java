/*
 * Starts the app against the server on a 720 by 960 dp screen with native graphics, so drawing the
 * window produces real pixels. It prints the drawer's menu titles, saves the decor view as a PNG
 * under target, and prints the sponsor image and the sponsor count. It asserts nothing.
 */
package es.rentador.afial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: the app against the stand-in server, its menu and a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w720dp-h960dp")
public class StartExample {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.await(() -> activity.sponsorsLoaded);
        // The extra second and the settle give background image loads time to post to the main
        // looper before the screen is drawn.
        Thread.sleep(1000);
        StandInServer.settle();
        for (MenuItem2 option : Config.opcionesMenu)
            System.out.println("menu: " + option.title);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png " + activity.sponsorImage.getDrawable() + " " + activity.sponsors.size());
    }
}
