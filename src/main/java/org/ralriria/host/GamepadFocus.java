package org.ralriria.host;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * D-Pad / stick / button to menu. The sticks are polled (they report no key events) and auto-repeat
 * as a menu should — a 0.6 press / 0.3 release hysteresis, then every {@link #REPEAT_MS} while held;
 * the D-Pad reports its own key repeats, which {@link #key} passes on as moves.
 */
final class GamepadFocus {
    /** What a menu answers to. */
    interface Target {
        void move(int dx, int dy);

        /** A / start / D-pad centre — confirm the focused entry. */
        void choose();

        /** B / back / escape. */
        void leave();
    }

    /**
     * A push past 0.6 counts as held and a value under 0.3 counts as released. Values in between
     * keep the last state, so a stick resting near 0.5 neither flickers nor drops out.
     */
    private static final float PUSH = 0.6f, RELEASE = 0.3f;
    private static final long REPEAT_MS = 280;

    private int heldX, heldY;
    private long heldSince;

    /** Returns whether the key belongs to the menu. */
    boolean key(KeyEvent event, Target target) {
        int keyCode = event.getKeyCode();
        int dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        boolean confirm = keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_START;
        boolean cancel = keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
        if (dx == 0 && dy == 0 && !confirm && !cancel) {
            return false; /* not ours */
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true; /* ours, but acted on only when pressed */
        }
        // Moves follow the D-Pad's own key repeats. Confirm and cancel act only on the first
        // press, so holding a button doesn't fire it again.
        if (dx != 0 || dy != 0) {
            target.move(dx, dy);
        } else if (event.getRepeatCount() == 0) {
            if (confirm) {
                target.choose();
            } else {
                target.leave();
            }
        }
        return true;
    }

    /** Returns whether the event was a joystick move, which then steers the menu. */
    boolean motion(MotionEvent event, Target target) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat reads near ±1 when pressed, so an idle hat hands control to the left stick.
        if (Math.abs(x) < PUSH && Math.abs(y) < PUSH) {
            x = event.getAxisValue(MotionEvent.AXIS_X); /* hat idle: fall back to the left stick */
            y = event.getAxisValue(MotionEvent.AXIS_Y);
        }
        // For example, x = 0.45 sits between the thresholds and keeps the previous horizontal
        // direction.
        int dx = x > PUSH ? 1 : x < -PUSH ? -1 : Math.abs(x) < RELEASE ? 0 : heldX;
        /* Vertical counts only while horizontal pushes neither way, so a diagonal steers one axis. */
        int dy = dx != 0 ? 0 : y > PUSH ? 1 : y < -PUSH ? -1 : Math.abs(y) < RELEASE ? 0 : heldY;
        long now = SystemClock.uptimeMillis();
        // A new direction moves at once and restarts the repeat clock.
        if (dx != heldX || dy != heldY) {
            heldX = dx;
            heldY = dy;
            heldSince = now;
            if (dx != 0 || dy != 0) {
                target.move(dx, dy);
            }
        } else if ((dx != 0 || dy != 0) && now - heldSince >= REPEAT_MS) {
            heldSince = now;
            target.move(dx, dy);
        }
        // Any joystick move is reported as handled, including ones that moved nothing.
        return true;
    }
}
