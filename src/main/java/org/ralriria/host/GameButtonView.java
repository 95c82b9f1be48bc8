package org.ralriria.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A clickable game menu button: the shared button frame from {@link GameDialogView} with a label,
 * press feedback, and a focus ring when the d-pad is on it. Gamepad menus drive it through press();
 * touch drives it directly.
 */
final class GameButtonView extends View {
    private final String label;
    private final float unit;
    private final Runnable action;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean down;
    private boolean highlighted;
    private String badge;               // short text drawn in a circle at the button's leading end

    GameButtonView(Context context, Typeface font, String label, float unit, Runnable action) {
        super(context);
        this.label = label;
        this.unit = unit;
        this.action = action;
        text.setTypeface(font);
        text.setColor(0xFFFFFFFF);
    }

    void setHighlighted(boolean highlight) {
        if (highlight != highlighted) { highlighted = highlight; invalidate(); }
    }

    /**
     * Runs the action without the pressed-state drawing that touch shows.
     */
    void press() { action.run(); }

    /** Set the badge text, or null for none. */
    void setBadge(String badge) { this.badge = badge; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        // When highlighted, the button is inset further so the focus ring fits inside the view.
        float inset = unit * (highlighted ? 1.1f : 0.4f);
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        if (highlighted) GameDialogView.paintFocus(canvas, paint, bounds, unit);
        GameDialogView.paintButton(canvas, paint, text, bounds, label, getHeight() * 0.42f, unit, down);
        if (badge != null) {                // the badge circle at the leading end
            float w = bounds.height() * 0.6f, cx = bounds.left + bounds.height() * 0.5f, cy = bounds.centerY();
            // Clears any shader so the badge circle is a solid colour.
            paint.setShader(null);
            paint.setColor(0xFFFFD23C);
            canvas.drawCircle(cx, cy, w / 2f, paint);
            text.clearShadowLayer();
            text.setColor(0xFF3A2A00);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(w * 0.65f);
            // Puts the baseline so the glyphs centre on cy. For example, ascent -20 and descent 5
            // give baseline cy + 7.5.
            canvas.drawText(badge, cx, cy - (text.ascent() + text.descent()) / 2f, text);
            // Only the colour is restored. The alignment and size set above stay on the paint.
            text.setColor(0xFFFFFFFF);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Uses view-local coordinates. A release outside the view clears the pressed look but does
        // not run the action.
        boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> { down = true; invalidate(); }
            case MotionEvent.ACTION_UP -> { down = false; invalidate(); if (inside) action.run(); }
            case MotionEvent.ACTION_CANCEL -> { down = false; invalidate(); }
        }
        return true;
    }
}
