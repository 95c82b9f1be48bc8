package org.ralriria.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A modal notice drawn over the running game: a title, a message and up to two buttons, answered by
 * touch or by a controller through {@link GamepadFocus}.
 */
final class GameDialogView extends View implements GamepadFocus.Target {
    /** The dialog's answer: {@code confirmed} is false when it was cancelled. */
    interface Choice {
        /**
         * Called with false for cancel, Back, Esc or B, and with true only for the confirm button.
         */
        void chosen(boolean confirmed);
    }

    private static final int BACKDROP = 0x99000000;
    private static final int BORDER = 0xfff4edff;
    private static final int PANEL_TOP = 0xff29a8a9, PANEL_BOTTOM = 0xff32b09d;

    private final Choice choice;

    private final String title;
    private String message;
    private final String cancel;
    private final String confirm;
    private final Typeface face;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF();
    private final RectF cancelButton = new RectF();
    private final RectF confirmButton = new RectF();
    private StaticLayout body;
    private float unit;
    private float titleSize, buttonTextSize, bodyTop, titleBaseline;

    /**
     * 0 for none, 1 for the cancel button, 2 for the confirm button; the same codes as selected
     * and hit.
     */
    private int pressed;         /* button held down by touch */
    private int selected;        /* button the D-pad has focused */

    GameDialogView(Context context, Typeface face, String title, String message, String cancel, String confirm, Choice choice) {
        super(context);
        this.face = face;
        this.title = title;
        this.message = message;
        this.cancel = cancel;
        this.confirm = confirm;
        this.choice = choice;
        text.setTypeface(face);
        text.setColor(0xffffffff);
    }

    /** Replaces the message and lays the panel out again around it. */
    void setMessage(String message) {
        this.message = message;
        // Before the first size change the view has no size and a layout would give a zero unit;
        // onSizeChanged lays out then instead.
        if (getWidth() > 0) {
            layout(getWidth(), getHeight());
        }
        invalidate();
    }

    private boolean hasButtons() {
        return cancel != null || confirm != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layout(w, h);
    }

    private void layout(int w, int h) {
        /* Everything scales off one unit: a hundredth of the shorter side. */
        unit = Math.min(w, h) / 100f;
        // On 1920x1080 the unit is 10.8, so pad is 54, the button height 102.6, each button 324
        // wide and 86.4 apart.
        float pad = 5f * unit, buttonHeight = 9.5f * unit, buttonWidth = 30f * unit, buttonGap = 8f * unit;
        titleSize = 6.2f * unit;
        buttonTextSize = 4.6f * unit;

        // On 1920x1080 this is min(1728, 1036.8), so 1036.8; the 90% limit only binds on narrow
        // screens. The message must not be null.
        float panelWidth = Math.min(w * 0.9f, 96f * unit);
        text.setTextSize(3.7f * unit);
        body = StaticLayout.Builder
                .obtain(message, 0, message.length(), text, (int) (panelWidth - pad * 2.4f))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0, 1.08f)
                .build();

        // The button row's space is added only when a button exists, so a notice without buttons
        // ends just under its body.
        float panelHeight = pad + titleSize * 1.15f + pad * 0.5f + body.getHeight()
                + (hasButtons() ? pad * 0.9f + buttonHeight : 0) + pad;
        panel.set((w - panelWidth) / 2f, (h - panelHeight) / 2f, (w + panelWidth) / 2f, (h + panelHeight) / 2f);
        titleBaseline = panel.top + pad + titleSize;
        bodyTop = titleBaseline + pad * 0.6f;

        /* The two buttons sit mirrored around the panel's centre, along its bottom. */
        float buttonTop = panel.bottom - pad - buttonHeight;
        float buttonsCentre = panel.centerX();
        // Both rectangles are set even when a label is null; only onDraw and hit skip the missing
        // one.
        cancelButton.set(buttonsCentre - buttonGap / 2 - buttonWidth, buttonTop, buttonsCentre - buttonGap / 2, buttonTop + buttonHeight);
        confirmButton.set(buttonsCentre + buttonGap / 2, buttonTop, buttonsCentre + buttonGap / 2 + buttonWidth, buttonTop + buttonHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKDROP); /* dim the game */

        float radius = 3.2f * unit, inset = 0.9f * unit;

        /* The panel: light ring, then the vertical gradient inset inside it. */
        paint.setShader(null);
        paint.setColor(BORDER);
        paint.setShadowLayer(2f * unit, 0, unit, SHADOW);
        canvas.drawRoundRect(panel, radius, radius, paint);
        paint.clearShadowLayer();
        // A fresh band and shader are built on every draw because paint is shared with the buttons
        // and focus ring.
        RectF band = new RectF(panel);
        band.inset(inset, inset);
        paint.setShader(new LinearGradient(0, band.top, 0, band.bottom, PANEL_TOP, PANEL_BOTTOM, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(band, radius - inset, radius - inset, paint);
        paint.setShader(null);

        /* Title, centred and shadowed. */
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(titleSize);
        // This shadow stays on for the body and the button labels until the end of onDraw.
        text.setShadowLayer(0.4f * unit, 0, 0.3f * unit, SHADOW);
        canvas.drawText(title, panel.centerX(), titleBaseline, text);
        // StaticLayout places its lines itself from its own alignment, so the paint goes back to
        // left alignment first.
        text.setTextAlign(Paint.Align.LEFT);

        // The title changed the size; the body was measured at 3.7 units and must be drawn at that
        // size.
        text.setTextSize(3.7f * unit);
        canvas.save();
        canvas.translate(panel.centerX() - body.getWidth() / 2f, bodyTop);
        body.draw(canvas);
        canvas.restore();

        /* Controller focus under the button the D-pad sits on, behind the buttons themselves. */
        if (selected == 1 && cancel != null) {
            paintFocus(canvas, paint, cancelButton, unit);
        }
        if (selected == 2 && confirm != null) {
            paintFocus(canvas, paint, confirmButton, unit);
        }
        if (cancel != null) {
            button(canvas, cancelButton, cancel, pressed == 1);
        }
        if (confirm != null) {
            button(canvas, confirmButton, confirm, pressed == 2);
        }
        // text is shared with the next layout pass, so the shadow must not outlive this draw.
        text.clearShadowLayer();
    }

    private void button(Canvas canvas, RectF rect, String label, boolean down) {
        paintButton(canvas, paint, text, rect, label, buttonTextSize, unit, down);
    }

    static final int SHADOW = 0x55000000;
    static final int BUTTON_TOP = 0xffa47fe3, BUTTON_BOTTOM = 0xff7361c9, FOCUS = 0xffffd23c;

    /** White ring, vertical gradient (flipped while pressed), shadowed centred label. */
    static void paintButton(Canvas canvas, Paint paint, TextPaint text, RectF rect, String label, float textSize, float u, boolean down) {
        // A radius of half the height makes a pill shape.
        float radius = rect.height() / 2, inset = 0.6f * u;
        paint.setShader(null);
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(rect, radius, radius, paint);
        RectF band = new RectF(rect);
        band.inset(inset, inset);
        paint.setShader(new LinearGradient(0, band.top, 0, band.bottom, down ? BUTTON_BOTTOM : BUTTON_TOP, down ? BUTTON_TOP : BUTTON_BOTTOM, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(band, radius - inset, radius - inset, paint);
        paint.setShader(null);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(textSize);
        text.setShadowLayer(0.4f * u, 0, 0.3f * u, SHADOW);
        // ascent is negative. With ascent -40 and descent 10 the baseline is centerY + 15, so the
        // glyphs sit centred.
        canvas.drawText(label, rect.centerX(), rect.centerY() - (text.ascent() + text.descent()) / 2, text);
    }

    /** The yellow ring that shows which control the D-Pad is on. */
    static void paintFocus(Canvas canvas, Paint paint, RectF rect, float u) {
        RectF ring = new RectF(rect);
        // A negative inset grows the ring by 0.9 units on every side.
        ring.inset(-0.9f * u, -0.9f * u);
        float radius = ring.height() / 2;
        paint.setShader(null);
        paint.setColor(FOCUS);
        canvas.drawRoundRect(ring, radius, radius, paint);
    }

    /** Left and right pick a button; any other move focuses one if none is yet. */
    @Override
    public void move(int dx, int dy) {
        if (dx != 0 && hasButtons()) {
            // Left prefers cancel and right prefers confirm, and each falls back to the other
            // button when only one exists.
            selected = dx < 0 ? (cancel != null ? 1 : 2) : (confirm != null ? 2 : 1);
            invalidate();
        } else if (selected == 0 && hasButtons()) {
            selected = cancel != null ? 1 : 2; /* pick one */
            invalidate();
        }
    }

    @Override
    public void choose() {
        if (!hasButtons()) {
            return;
        }
        // The first confirm only shows focus, so one press cannot commit an answer the player
        // never saw highlighted.
        if (selected == 0) {
            move(0, 0); /* nothing focused yet: focus a button first */
            return;
        }
        choice.chosen(selected == 2);
    }

    @Override
    public void leave() {
        cancel();
    }

    private int hit(float x, float y) {
        if (cancel != null && cancelButton.contains(x, y)) {
            return 1;
        }
        if (confirm != null && confirmButton.contains(x, y)) {
            return 2;
        }
        return 0;
    }

    /** Press on a button shows at once, release on the same button commits, and releasing anywhere
     *  else does nothing. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside both buttons records 0, so the release that follows commits
                // nothing.
                pressed = hit(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                int over = hit(event.getX(), event.getY());
                int started = pressed;
                pressed = 0;
                invalidate();
                if (over != 0 && over == started) {
                    choice.chosen(over == 2);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                pressed = 0;
                invalidate();
                break;
        }
        // Every touch is consumed, even outside the panel, so none reaches the game underneath.
        return true;
    }

    /** Back and Esc take the cancel path: a dialog with any button answers as cancelled. */
    void cancel() {
        // A dialog without buttons ignores Back and can only be closed by its owner.
        if (hasButtons()) {
            choice.chosen(false);
        }
    }
}
