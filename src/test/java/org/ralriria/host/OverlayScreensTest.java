/*
 * Checks the screens PortActivity draws over the player: the event picker, the support page, the
 * shipped level themes and the generated telegram images. Each test launches a fresh activity
 * through Screens.launch and opens an overlay with a static PortActivity call. It then drives the
 * overlay with move, choose and leave, as a gamepad would. Texts are read from private fields
 * through Screens.field, because the overlays draw their texts and keep no views for them.
 */
package org.ralriria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.ralriria.host.Screens.field;
import static org.ralriria.host.Screens.launch;
import static org.ralriria.host.Screens.only;
import static org.ralriria.host.Screens.overlays;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayScreensTest {
    @Test
    public void runnerReadsTheShippedCatalogAndTheDefaultEvent() {
        launch();
        // The catalog is a run of name:number pairs, each ending in a semicolon. With nothing
        // picked yet, the selected event is the catalog's first name.
        assertEquals("egg_hunt_4.7:4;winter_night_festival:3;summer_picnic:2;", PortActivity.eventCatalog());
        assertEquals("egg_hunt_4.7", PortActivity.selectedEvent());
    }

    @Test
    public void pickedEventIsHandedToTheRunnerOnceAndKept() {
        PortActivity activity = launch();
        PortActivity.openEvents();
        EventScreenView picker = only(activity, EventScreenView.class);
        List<Object> cards = field(picker, "cards");
        // There is one card per catalog entry, and each card must have loaded its art.
        assertEquals(3, cards.size());
        for (Object card : cards) assertNotNull(field(card, "art"));
        picker.move(1, 0); // the first move only focuses the current card
        // The second move steps right from the first card to the second one, which is
        // winter_night_festival in the catalog.
        picker.move(1, 0);
        picker.choose();
        assertTrue(overlays(activity, EventScreenView.class).isEmpty());
        // The pick is handed over once. A second take returns the empty string, so one read
        // consumes it.
        assertEquals("winter_night_festival", PortActivity.takeEvent());
        assertEquals("", PortActivity.takeEvent());
        // A fresh launch still reports the pick as selected, so the choice outlives the activity
        // even though takeEvent has cleared it.
        launch();
        assertEquals("winter_night_festival", PortActivity.selectedEvent());
    }

    @Test
    public void levelThemesAreTheShippedFile() throws IOException {
        launch();
        // The expected text is read from the asset in the source tree, relative to the directory
        // the tests run in.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/host-assets/events/level-themes.txt")),
                StandardCharsets.UTF_8), PortActivity.levelThemes());
    }

    @Test
    public void telegramImagesArePngsOfTheAskedSizeWithSomethingDrawn() {
        launch();
        for (byte[] png : new byte[][] {PortActivity.telegramIcon(40), PortActivity.telegramBadge(40)}) {
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(40, image.getWidth());
            assertEquals(40, image.getHeight());
            boolean drawn = false;
            for (int x = 0; x < 40; x++)
                for (int y = 0; y < 40; y++) drawn |= (image.getPixel(x, y) >>> 24) != 0;
            assertTrue(drawn);
        }
    }

    @Test
    public void supportPageSpeaksTheGameLanguageAndCloses() {
        PortActivity activity = launch();
        // The language is set before the page opens, so the page is built with the German texts.
        PortActivity.gameLanguage("de");
        PortActivity.openSupport();
        SupportScreenView support = only(activity, SupportScreenView.class);
        assertEquals("Inoffizieller Android-Port", field(support, "subtitle"));
        assertEquals("FOLGEN", field(support, "supportLabel"));
        // An unknown language code falls back to the English texts, where index 3 is the Follow
        // label.
        assertEquals("Follow", SupportScreenView.texts("xx")[3]);
        support.leave();
        assertTrue(overlays(activity, SupportScreenView.class).isEmpty());
    }

    @Test
    public void followOpensThePageTheSupportScreenShows() {
        PortActivity activity = launch();
        PortActivity.openSupport();
        SupportScreenView support = only(activity, SupportScreenView.class);
        support.choose(); // the first A only focuses Follow
        support.choose();
        // Robolectric records the started intent instead of opening anything, so the test can
        // check it is a VIEW of SupportScreenView.PAGE.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(SupportScreenView.PAGE, page.getDataString());
        // Moving focus one step right and pressing A there closes the page.
        support.move(1, 0);
        support.choose();
        assertTrue(overlays(activity, SupportScreenView.class).isEmpty());
    }

    @Test
    public void backClosesTheSupportPageAndTheEventPicker() {
        PortActivity activity = launch();
        PortActivity.openSupport();
        activity.onBackPressed();
        assertTrue(overlays(activity, SupportScreenView.class).isEmpty());
        PortActivity.openEvents();
        activity.onBackPressed();
        assertTrue(overlays(activity, EventScreenView.class).isEmpty());
        // Back closes only the overlays and does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
