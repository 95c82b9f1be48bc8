/*
 * Draws a pill-shaped row of equal-width segments and reports a segment index through the Pick
 * callback, either from touch or from press(). A touch stores the segment under ACTION_DOWN in
 * pressed, and it fires only when ACTION_UP lands on that same segment; a cancel clears it without
 * a pick. chosen is final, so a pick does not move the button-styled segment within this view. All
 * drawing shares one Paint and one TextPaint, so each part sets its own shader and colour before
 * it draws.
 */
package org.ralriria.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A multi-choice row: an optional caption on the left, then equal-width segments on a gradient
 * base. The chosen or pressed segment is drawn as a button, the others as dim labels; the d-pad
 * highlight is drawn as a focus ring.
 */
final class GameChoiceView extends View {
    interface Pick { void picked(int index); }

    private static final int BASE_TOP = 0xFF5D4CA4, BASE_BOTTOM = 0xFF483B8A;
    private static final int DIM_TEXT = 0xCCFFFFFF;      // caption and unselected segment labels

    private final String caption;
    private final String[] labels;
    private final int chosen;
    private final float unit;
    private final Pick pick;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds -1 when no touch is in progress, or when the down landed outside every segment.
     */
    private int pressed = -1;
    private int highlighted = -1;       // the d-pad's segment

    GameChoiceView(Context context, Typeface font, String caption, String[] labels, int chosen,
                   float unit, Pick pick) {
        super(context);
        this.caption = caption;
        this.labels = labels;
        this.chosen = chosen;
        this.unit = unit;
        this.pick = pick;
        text.setTypeface(font);
        text.setColor(0xFFFFFFFF);
    }

    /** Move the d-pad highlight to a segment (-1 = none). */
    void setHighlighted(int index) { if (index != highlighted) { highlighted = index; invalidate(); } }

    int count() { return labels.length; }

    /**
     * Out-of-range indices are ignored, so a caller can pass a highlight of -1 without checking it
     * first.
     */
    void press(int index) { if (index >= 0 && index < labels.length) pick.picked(index); }

    /**
     * With a caption, the left 24% of the view's width is reserved for it. For example, a 500 px
     * wide view gives 120 px, and the frame inset does not change that.
     */
    private float captionWidth() { return caption == null ? 0f : getWidth() * 0.24f; }

    private RectF segment(int i, RectF bounds) {
        float start = bounds.left + captionWidth();
        // The width left after the caption is split evenly. For example, bounds 0..500 with a
        // caption give start 120, so three labels are 126.67 px each.
        float width = (bounds.right - start) / labels.length;
        return new RectF(start + i * width, bounds.top, start + (i + 1) * width, bounds.bottom);
    }

    @Override protected void onDraw(Canvas canvas) {
        float bw = unit * 0.4f, inset = unit * 0.6f;
        RectF frame = new RectF(bw, bw, getWidth() - bw, getHeight() - bw);
        float frameRadius = frame.height() / 2f;
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(frame, frameRadius, frameRadius, paint);
        RectF inner = new RectF(frame);
        inner.inset(inset, inset);
        paint.setShader(new LinearGradient(0, inner.top, 0, inner.bottom,
                BASE_TOP, BASE_BOTTOM, Shader.TileMode.CLAMP));
        // The inner radius shrinks by the inset, so the gradient base follows the curve of the
        // white frame.
        float r = frameRadius - inset;
        canvas.drawRoundRect(inner, r, r, paint);
        paint.setShader(null);
        float textSize = getHeight() * 0.42f;
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(textSize);
        text.setShadowLayer(unit * 0.4f, 0, unit * 0.3f, GameDialogView.SHADOW);
        if (caption != null) {                       // caption on the left
            text.setColor(DIM_TEXT);
            // Subtracting half of ascent plus descent puts the text's visual middle on centerY,
            // because ascent is negative.
            canvas.drawText(caption,
                    inner.left + captionWidth() / 2f + inset,
                    inner.centerY() - (text.ascent() + text.descent()) / 2f, text);
        }
        for (int i = 0; i < labels.length; i++) {
            RectF seg = segment(i, inner);
            // The d-pad highlight is a focus ring around the segment; the label is drawn as usual.
            if (i == highlighted) {
                RectF ring = new RectF(seg);
                ring.inset(unit * 0.5f, unit * 0.5f);
                GameDialogView.paintFocus(canvas, paint, ring, unit);
            }
            // The chosen segment gets a normal button. A pressed segment gets the pressed look, so
            // touch feedback shows on any segment.
            if (i == chosen || i == pressed) {
                RectF pill = new RectF(seg);
                pill.inset(unit * 0.5f, unit * 0.5f);
                text.setColor(0xFFFFFFFF);
                GameDialogView.paintButton(canvas, paint, text, pill, labels[i],
                        textSize, unit, i == pressed);
                if (i != chosen) {                   // a pressed segment that is not the choice is dimmed
                    paint.setShader(null);
                    paint.setColor(0x33000000);
                    canvas.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, paint);
                }
            } else {
                text.setColor(DIM_TEXT);
                canvas.drawText(labels[i], seg.centerX(),
                        seg.centerY() - (text.ascent() + text.descent()) / 2f, text);
            }
            // Restores white after the dim branch, so the caption and labels on the next pass
            // start from a known colour.
            text.setColor(0xFFFFFFFF);
        }
    }

    private int hit(float x, float y) {
        if (y < 0 || y >= getHeight()) return -1;
        // Hit testing uses the whole view's bounds, while drawing uses the inset inner rect. Touch
        // areas therefore reach slightly into the frame border.
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        for (int i = 0; i < labels.length; i++) {
            if (segment(i, bounds).contains(x, Math.min(y, getHeight() - 1))) return i;
        }
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> { pressed = hit(event.getX(), event.getY()); invalidate(); }
            case MotionEvent.ACTION_UP -> {
                int index = hit(event.getX(), event.getY());
                int was = pressed;
                pressed = -1;
                invalidate();
                // The release must fall on the same segment that was pressed. Sliding onto another
                // segment, or off the view, ends the press without a pick.
                if (index >= 0 && index == was) pick.picked(index);
            }
            case MotionEvent.ACTION_CANCEL -> { pressed = -1; invalidate(); }
            default -> { }
        }
        return true;
    }
}
