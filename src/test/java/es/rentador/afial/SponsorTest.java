/*
 * Drives the sponsor strip of MainActivity through its life. An extra sponsor with an empty Link
 * is put on the server before start, so three sponsors load. The index is then followed to
 * positions 1 and 2, where a tap starts a view intent only when the sponsor has a link. After the
 * activity is destroyed, the index must stop moving.
 */
package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SponsorTest {

    /** J4: the sponsors' images load and rotate every 4 s; a tap opens the sponsor's link, if it has one; the rotation ends with the screen. */
    @Test
    public void sponsorsRotateAndOpenTheirLink() throws Exception {
        StandInServer.start();
        StandInServer.put("AppSponsor", "{\"IdAppSponsor\":3,\"Imagen\":\"http://services.events.example/events/DameLogoExpositor/YOUR_APP_KEY/3\",\"Link\":\"\",\"Nombre\":\"Cárnicas Montes\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        StandInServer.await(() -> activity.sponsorsLoaded && activity.sponsorImage.getDrawable() != null);
        assertEquals(3, activity.sponsors.size());
        assertNotNull(activity.sponsorImage.getDrawable());
        // await returns after its last idle even if the index never reaches 1; the assertion below
        // is what fails in that case.
        StandInServer.await(() -> activity.currentSponsorIndex == 1);
        assertEquals(1, activity.currentSponsorIndex);
        activity.sponsorImage.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/2", opened.getData().toString());

        StandInServer.await(() -> activity.currentSponsorIndex == 2);
        activity.sponsorImage.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().stop().destroy();
        // Five settles of about a second each outlast one rotation period, so a rotation still
        // running would move the index past 2.
        for (int i = 0; i < 5; i++)
            StandInServer.settle();
        assertEquals(2, activity.currentSponsorIndex);
    }
}
