package es.rentador.afial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SponsorTest {

    /** J4: the sponsors' images load and rotate every 4 s; a tap opens the sponsor's link. */
    @Test
    public void sponsorsRotateAndOpenTheirLink() throws Exception {
        StandInServer.start();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.await(() -> activity.sponsorsLoaded && activity.sponsorImage.getDrawable() != null);
        assertEquals(2, activity.sponsors.size());
        assertNotNull(activity.sponsorImage.getDrawable());
        StandInServer.await(() -> activity.currentSponsorIndex == 1);
        assertEquals(1, activity.currentSponsorIndex);
        activity.sponsorImage.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/2", opened.getData().toString());
    }
}
