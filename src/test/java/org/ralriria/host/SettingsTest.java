/*
 * Checks the settings overlay PortActivity shows while the runner reports its settings screen. It
 * covers the three buttons, the frame-rate choice built from the display modes on offer,
 * per-profile unlock and the move of old flag files, and gamepad and stick navigation. Display
 * modes are faked with ShadowDisplayManager before launch. Files in the app's files folder carry
 * choices from one launch to the next within a test.
 */
package org.ralriria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ralriria.host.Screens.answer;
import static org.ralriria.host.Screens.button;
import static org.ralriria.host.Screens.field;
import static org.ralriria.host.Screens.labels;
import static org.ralriria.host.Screens.launch;
import static org.ralriria.host.Screens.only;
import static org.ralriria.host.Screens.overlays;
import static org.ralriria.host.Screens.tap;
import static org.ralriria.host.Screens.title;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Offers these rates at the current size; the first keeps the current mode's id. */
    private static int[] offerRates(float... rates) {
        // The ids count up from the current mode's id. For example, current id 1 with rates 60,
        // 90, 120 gives ids 1, 2, 3, so the current mode stays on offer.
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        Display.Mode[] modes = new Display.Mode[rates.length];
        int[] ids = new int[rates.length];
        for (int i = 0; i < rates.length; i++) {
            ids[i] = current.getModeId() + i;
            modes[i] = new Display.Mode(ids[i], current.getPhysicalWidth(), current.getPhysicalHeight(), rates[i]);
        }
        // This replaces the display's supported modes, so a launch after it sees only these rates.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return ids;
    }

    private static File appFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void settingsScreenShowsItsButtonsOnceAndRemovesThem() {
        PortActivity activity = launch();
        PortActivity.settingsChanged(true);
        // Reporting the screen open twice still leaves a single set of buttons.
        PortActivity.settingsChanged(true);
        assertEquals(List.of("UNLOCK ALL", "EXPORT SAVES", "IMPORT SAVES"), labels(activity));
        assertTrue(overlays(activity, GameChoiceView.class).isEmpty()); // the display offers 60 alone
        // Reporting it closed removes every button.
        PortActivity.settingsChanged(false);
        assertTrue(labels(activity).isEmpty());
    }

    @Test
    public void higherRateAsksFirstAndIsKeptWhileSixtyAppliesAtOnce() {
        int[] modes = offerRates(60, 90, 120);
        PortActivity activity = launch();
        PortActivity.settingsChanged(true);
        // Index 2 is the third offered rate, 120 here. A rate above 60 asks before applying.
        only(activity, GameChoiceView.class).press(2);
        assertEquals("TURN ON 120 FPS?", title(activity));
        // Cancelling leaves the rate at 60.
        answer(activity, false);
        assertEquals(60, PortActivity.targetFrameRate());
        only(activity, GameChoiceView.class).press(2);
        answer(activity, true);
        assertEquals(120, PortActivity.targetFrameRate());
        // Confirming also points the window at the mode id that offerRates gave the 120 rate.
        assertEquals(modes[2], activity.getWindow().getAttributes().preferredDisplayModeId);

        // A new launch reads the stored choice back.
        PortActivity next = launch();
        assertEquals(120, PortActivity.targetFrameRate());
        PortActivity.settingsChanged(true);
        // Choosing 60 applies at once, with no dialog.
        only(next, GameChoiceView.class).press(0);
        assertNull(title(next));
        assertEquals(60, PortActivity.targetFrameRate());
    }

    @Test
    public void rateFallsToTheBestOfferedAndTheOldSwitchReadsAs120() throws IOException {
        offerRates(60, 90);
        // The stored 120 is not offered, so the rate falls to 90, the highest rate on offer.
        Files.write(appFile("frame-rate").toPath(), "120".getBytes());
        launch();
        assertEquals(90, PortActivity.targetFrameRate());

        offerRates(60, 90, 120);
        appFile("frame-rate").delete();
        // With no frame-rate file, the old switch file alone reads as 120.
        File old = appFile("high-frame-rate.enabled");
        old.createNewFile();
        PortActivity activity = launch();
        assertEquals(120, PortActivity.targetFrameRate());
        PortActivity.settingsChanged(true);
        // Index 1 is 90 here. Once the new choice is stored, the old switch file is removed.
        only(activity, GameChoiceView.class).press(1);
        answer(activity, true);
        assertEquals(90, PortActivity.targetFrameRate());
        assertFalse(old.exists());
    }

    @Test
    public void unlockAllIsKeptForThatProfileAlone() {
        PortActivity activity = launch();
        // The runner names the current profile, and unlock starts off for it.
        PortActivity.profileSelected("Ann");
        assertFalse(PortActivity.unlockEnabled());
        PortActivity.settingsChanged(true);
        tap(button(activity, "UNLOCK ALL"));
        assertEquals("UNLOCK ALL CONTENT?", title(activity));
        answer(activity, true); // the clock is not moved on, so the delayed exit never runs

        PortActivity next = launch(); // same process, and the runner names Ann again
        PortActivity.profileSelected("Ann");
        assertTrue(PortActivity.unlockEnabled());
        // Unlock is kept per name, so Bob is not unlocked.
        PortActivity.profileSelected("Bob");
        assertFalse(PortActivity.unlockEnabled());
        PortActivity.profileSelected("Ann");
        PortActivity.settingsChanged(true);
        // For an unlocked profile the button reads UNLOCK: ON, and tapping it asks to turn unlock
        // off.
        tap(button(next, "UNLOCK: ON"));
        assertEquals("TURN UNLOCK OFF?", title(next));
    }

    @Test
    public void oldUnlockFlagMovesToTheFirstNamedProfile() throws IOException {
        // The old global flag file moves to the first profile named after launch and is deleted,
        // so a later profile such as Dee stays locked.
        File legacy = appFile("content-unlock.enabled");
        legacy.createNewFile();
        launch();
        PortActivity.profileSelected("Cid");
        assertTrue(PortActivity.unlockEnabled());
        assertFalse(legacy.exists());
        PortActivity.profileSelected("Dee");
        assertFalse(PortActivity.unlockEnabled());
    }

    /**
     * A full key press is a down event followed by an up event.
     */
    private static void key(PortActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static int selected(PortActivity activity) {
        // This is the index of the highlighted settings button, or -1 when none is highlighted.
        return field(activity, "settingSelected");
    }

    @Test
    public void gamepadWalksTheSettingsAndAnswersDialogsFirst() {
        PortActivity activity = launch();
        // Registering an external gamepad makes the buttons show their badges.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        PortActivity.settingsChanged(true);
        assertEquals("Y", field(button(activity, "UNLOCK ALL"), "badge"));
        // Y enters button selection at the first button and highlights it.
        key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(0, selected(activity));
        assertTrue(field(button(activity, "UNLOCK ALL"), "highlighted"));
        // Left on the first button stays there, and three rights from 0 stop at 2, the last of the
        // three buttons.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, selected(activity));
        for (int i = 0; i < 3; i++) key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, selected(activity));

        // A on IMPORT SAVES opens its confirmation dialog.
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("IMPORT SAVES?", title(activity));
        key(activity, KeyEvent.KEYCODE_BUTTON_A); // only focuses a button
        assertEquals("IMPORT SAVES?", title(activity));
        // While a dialog is open the d-pad goes to the dialog, so the settings selection stays at
        // 2.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, selected(activity));
        // A now confirms, which closes the dialog and starts the file picker.
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertNull(title(activity));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // Two lefts go back from IMPORT SAVES to UNLOCK ALL.
        for (int i = 0; i < 2; i++) key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("UNLOCK ALL CONTENT?", title(activity));
        // B cancels the dialog, and unlock stays off.
        key(activity, KeyEvent.KEYCODE_BUTTON_B);
        assertNull(title(activity));
        assertFalse(PortActivity.unlockEnabled());
        // Y again leaves selection: the index returns to -1 and the highlight goes.
        key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(-1, selected(activity));
        assertFalse(field(button(activity, "UNLOCK ALL"), "highlighted"));
    }

    /**
     * Builds a single-pointer joystick move with only the X axis set, which is the horizontal
     * stick position.
     */
    private static MotionEvent stick(float x) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void stickMovesOncePastThePushAndRepeatsAfterTheRepeatTime() {
        PortActivity activity = launch();
        PortActivity.settingsChanged(true);
        key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        activity.dispatchGenericMotionEvent(stick(0.5f)); // under the push threshold
        assertEquals(0, selected(activity));
        // Two events past the threshold in a row move only once, because holding the stick does
        // not step again at once.
        activity.dispatchGenericMotionEvent(stick(0.7f));
        activity.dispatchGenericMotionEvent(stick(0.7f));
        assertEquals(1, selected(activity));
        // After 300 ms of fake time, the next held event repeats the step, moving the selection
        // from 1 to 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        activity.dispatchGenericMotionEvent(stick(0.7f));
        assertEquals(2, selected(activity));
    }
}
