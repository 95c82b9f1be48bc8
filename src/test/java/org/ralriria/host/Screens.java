/*
 * Test helpers shared by the Robolectric tests. They launch PortActivity fully and find overlays
 * among the direct children of its content view. They read private fields by reflection, because
 * the overlays keep no views for their texts. They also answer dialogs with gamepad-style calls,
 * send taps, and wait for worker-thread results by draining the paused main looper between short
 * real sleeps.
 */
package org.ralriria.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Launches PortActivity and reads the overlays it draws over the player. */
final class Screens {
    private Screens() { }

    static PortActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its overlays
        // exist when this returns.
        return Robolectric.buildActivity(PortActivity.class).setup().get();
    }

    /** A private field: the overlays draw their texts and keep no views for them. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // getDeclaredField sees only the class's own fields, so the loop walks up the superclasses
        // to find inherited ones.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // The fields are private, so access is opened before reading.
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // This is reached once the walk passes Object and no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    /**
     * Only direct children of the content view are checked, so views nested deeper are not found.
     */
    static <T extends View> List<T> overlays(PortActivity activity, Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<T> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (type.isInstance(content.getChildAt(i))) found.add(type.cast(content.getChildAt(i)));
        return found;
    }

    static <T extends View> T only(PortActivity activity, Class<T> type) {
        List<T> found = overlays(activity, type);
        // The test fails when the overlay is missing or shown more than once.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static List<String> labels(PortActivity activity) {
        List<String> labels = new ArrayList<>();
        for (GameButtonView button : overlays(activity, GameButtonView.class)) labels.add(field(button, "label"));
        return labels;
    }

    static GameButtonView button(PortActivity activity, String label) {
        for (GameButtonView button : overlays(activity, GameButtonView.class))
            if (label.equals(field(button, "label"))) return button;
        throw new AssertionError("no button " + label);
    }

    /** The open dialog's title, or null. */
    static String title(PortActivity activity) {
        // The field is null while no dialog is open, and then the title is null too.
        GameDialogView dialog = field(activity, "dialog");
        return dialog == null ? null : field(dialog, "title");
    }

    static String message(PortActivity activity) {
        // This is only for use while a dialog is open. With none, field gets a null owner and
        // throws.
        return field((GameDialogView) field(activity, "dialog"), "message");
    }

    /** Confirms (right, then A) or cancels (B) the open dialog. */
    static void answer(PortActivity activity, boolean confirm) {
        GameDialogView dialog = field(activity, "dialog");
        if (confirm) {
            dialog.move(1, 0);
            dialog.choose();
        } else {
            dialog.leave();
        }
    }

    static void tap(View view) {
        // Queued main-thread work runs first, so changes posted by earlier calls reach the view
        // before the touch.
        idle();
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same instant, at point (1, 1) near the view's top-left corner,
        // make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a worker thread's result dialog. */
    static void await(PortActivity activity, String title) throws InterruptedException {
        // This waits at most 500 rounds of 10 ms, about five real seconds. The worker thread runs
        // for real, but its posted dialog only shows when the paused main looper is idled.
        for (int i = 0; i < 500 && !title.equals(title(activity)); i++) {
            Thread.sleep(10);
            idle();
        }
        // On timeout this assertion reports the last title seen.
        assertEquals(title, title(activity));
    }
}
