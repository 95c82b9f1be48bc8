package org.ralriria.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Event picker: a horizontal carousel of event-face cards with a BACK game button
 * ({@link GameButtonView}) that leaves with no choice. The face already in use is marked CURRENT
 * and gets the focus first.
 *
 * D-pad model: RIGHT/LEFT move through the cards, UP leaves the row for BACK, DOWN (or LEFT)
 * returns to the last card, Confirm acts on the highlighted part. BACK sits at index cards.size().
 */
final class EventScreenView extends FrameLayout implements GamepadFocus.Target {

    /**
     * chosen receives the asset path of the picked face, or null when the picker is left through
     * BACK or leave().
     */
    interface Choice { void chosen(String path); }

    private final List<Card> cards = new ArrayList<>();
    private final GameButtonView back;
    private final HorizontalScrollView scroller;
    private final Choice choice;
    /**
     * -1 until the first d-pad input, 0..cards.size()-1 for a card, and cards.size() for BACK.
     */
    private int selected = -1;
    /**
     * The card that DOWN or LEFT returns to from BACK. It is updated on every card selection and
     * starts at 0.
     */
    private int lastCard;

    EventScreenView(Context context, Typeface font, String[] facePaths, String[] faceNames,
                    String currentPath, Choice choice) {
        super(context);
        this.choice = choice;
        setBackgroundColor(DIM);
        setClickable(true);
        // One unit is 1% of the shorter screen side, and every size scales by it. For example,
        // 1080x2340 gives unit 10.8, card height 821, card width 358 and gap 32.
        float unit = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) / 100f;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int cardH = Math.round(unit * 76f);
        int cardW = Math.round(cardH * 0.436f);
        int gap = Math.round(unit * 3f);
        for (int i = 0; i < facePaths.length; i++) {
            String path = facePaths[i];
            // Each lambda captures its own path. A null currentPath marks no card as current.
            Card card = new Card(context, font, path, faceNames[i], path.equals(currentPath),
                    unit, () -> choice.chosen(path));
            cards.add(card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, cardH);
            lp.setMargins(gap, 0, gap, 0);
            row.addView(card, lp);
        }
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(row);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        slp.topMargin = Math.round(4 * unit);
        addView(scroller, slp);
        // BACK top-right.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(Math.round(26 * unit), Math.round(8 * unit),
                Gravity.TOP | Gravity.RIGHT);
        blp.setMargins(0, Math.round(2 * unit), Math.round(4 * unit), 0);
        back = new GameButtonView(context, font, "BACK", unit, () -> choice.chosen(null));
        addView(back, blp);
    }

    /** With nothing selected yet, the first move focuses the current face. */
    @Override public void move(int dx, int dy) {
        int target = selected;
        // The first input only places the focus and ignores direction. With no cards the target is
        // 0 == cards.size(), so BACK is focused.
        if (selected < 0) target = Math.max(0, indexOfCurrent());
        else if (dy < 0) target = cards.size();                 // up: to BACK
        else if (selected == cards.size()) { if (dy > 0 || dx < 0) target = lastCard; }
        else if (dx != 0) target = Math.max(0, Math.min(cards.size() - 1, selected + dx));
        select(target);
    }

    @Override public void choose() {
        // With nothing focused, Confirm only places the focus, so a second Confirm is needed to
        // act.
        if (selected < 0) { move(0, 0); return; }
        if (selected == cards.size()) back.press();
        else cards.get(selected).action.run();
    }

    @Override public void leave() { choice.chosen(null); }    // BACK

    /** Highlight BACK or a card, scrolling a card into the middle of the view. */
    private void select(int index) {
        // selected may be -1 or BACK, and neither has a card to clear.
        if (selected >= 0 && selected < cards.size()) cards.get(selected).setHighlighted(false);
        back.setHighlighted(index == cards.size());
        selected = index;
        if (index < cards.size()) {
            lastCard = index;
            Card card = cards.get(index);
            card.setHighlighted(true);
            // Centres the card by scrolling to its left edge minus half the spare width. For
            // example, a viewport of 1000, a card of 358 and a left edge of 1200 give a scroll
            // position of 879.
            scroller.smoothScrollTo(card.getLeft() - (scroller.getWidth() - card.getWidth()) / 2, 0);
        }
    }

    /**
     * Returns 0 when no card is current, so the focus then starts on the first card.
     */
    private int indexOfCurrent() { for (int i = 0; i < cards.size(); i++) if (cards.get(i).current) return i; return 0; }

    private static final int ACCENT = 0xFF8C6BD8;          // frame and banner of the current face
    private static final int DIM = 0xE0101838;
    private static final int FRAME = 0xFFF2EDFF;

    /** One event-face card: its art, the face name in a caption band, and a CURRENT banner if in use. */
    private static final class Card extends View {
        private final Bitmap art;
        private final String name;
        private final boolean current;
        private final float unit;
        private final Runnable action;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean highlighted;
        private float downX;

        Card(Context context, Typeface font, String assetPath, String name, boolean current, float unit, Runnable action) {
            super(context);
            this.name = name;
            this.current = current;
            this.unit = unit;
            this.action = action;
            this.art = load(context, assetPath);
            text.setTypeface(font);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(unit * 3.6f);
        }

        private static Bitmap load(Context context, String assetPath) {
            // Every character outside a-z, 0-9 and underscore becomes an underscore, so
            // "events/a-b" loads "events_a_b.jpg". Distinct paths can therefore map to the same
            // file.
            String file = assetPath.replaceAll("[^a-z0-9_]", "_") + ".jpg";
            try (InputStream in = context.getAssets().open("host-assets/events/" + file)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // A missing asset leaves art null, and onDraw then draws the frame, caption and
                // banner without art.
                return null;
            }
        }

        void setHighlighted(boolean highlight) {
            if (highlight != highlighted) { highlighted = highlight; invalidate(); }
        }

        @Override protected void onDraw(Canvas canvas) {
            // The border is thicker when highlighted, and the art is inset by the same width.
            float w = getWidth(), h = getHeight(), bw = unit * (highlighted ? 1.4f : 0.8f);
            float corner = unit * 2f;
            // The highlight colour takes precedence over the current-face accent.
            paint.setColor(highlighted ? GameDialogView.FOCUS : (current ? ACCENT : FRAME));
            canvas.drawRoundRect(new RectF(0, 0, w, h), corner, corner, paint);
            RectF art = new RectF(bw, bw, w - bw, h - bw);
            if (this.art != null) {
                canvas.save();
                canvas.clipRect(art);
                canvas.drawBitmap(this.art, null, art, paint);
                canvas.restore();
            }
            paint.setColor(0xC0141030);
            canvas.drawRect(bw, h - unit * 15f, w - bw, h - bw, paint);
            drawName(canvas, w / 2f, h - unit * 9.5f, w - bw * 3f);
            if (current) {
                paint.setColor(ACCENT);
                canvas.drawRect(bw, bw, w - bw, bw + unit * 6f, paint);
                canvas.drawText("CURRENT", w / 2f, bw + unit * 4.4f, text);
            }
        }

        /** Draw the name on one line if it fits, otherwise split it at a space onto two lines. */
        private void drawName(Canvas canvas, float centerX, float top, float maxWidth) {
            if (text.measureText(name) <= maxWidth) { canvas.drawText(name, centerX, top + unit * 2f, text); return; }
            // Searches backward from just past the middle. "Winter Night Festival" (21 chars)
            // searches from index 12 and splits into "Winter Night" / "Festival".
            int split = name.lastIndexOf(' ', name.length() / 2 + 2);   // last space up to just past the middle
            // If every space lies beyond that point, split at the first space.
            if (split < 0) split = name.indexOf(' ');
            // A name with no space stays on one line even when it overflows.
            if (split < 0) { canvas.drawText(name, centerX, top + unit * 2f, text); return; }
            canvas.drawText(name.substring(0, split), centerX, top, text);
            canvas.drawText(name.substring(split + 1), centerX, top + unit * 4.4f, text);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Raw coordinates stay comparable while the card moves with scrolling. An UP within 3
            // units of the DOWN counts as a tap, so longer horizontal travel does not trigger the
            // action.
            if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getRawX();
            else if (event.getAction() == MotionEvent.ACTION_UP
                    && Math.abs(event.getRawX() - downX) < unit * 3f) action.run();
            return true;
        }
    }
}
