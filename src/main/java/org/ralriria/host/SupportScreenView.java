/*
 * Draws a full-screen dimmed overlay with a centred gradient panel. The panel holds a title,
 * localized captions, a follow button with the logo, and a round close button that overhangs the
 * panel's top-right corner. onSizeChanged drives arrange, which measures the text, builds the two
 * StaticLayouts and stores the rectangles, close circle and baselines that onDraw later reads.
 * Touch and gamepad input both end in the two Runnables passed in: support for the follow button,
 * and close for the close button, a tap outside the panel, or leave. The pressed and selected
 * fields reuse the numbering of hit and only change drawing until a gesture or choose completes.
 */
package org.ralriria.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Full-screen support page with a follow button and a close button.
 */
final class SupportScreenView extends View implements GamepadFocus.Target {

    static final String PAGE = "https://t.me/portdev";
    private static final String LINK = "t.me/portdev";
    private static final String AUTHOR = "BY PORTDEV";

    /**
     * ARGB colours; the backdrop's partial alpha dims whatever is behind the view instead of
     * hiding it.
     */
    private static final int BACKDROP = 0x99000000;
    private static final int BORDER = 0xFFF4EDFF;
    private static final int PANEL_TOP = 0xFF29A8A9;
    private static final int PANEL_BOTTOM = 0xFF32B09D;
    private static final int SHADOW = 0x55000000;
    private static final int BLUE_TOP = 0xFF3BB2EC;
    private static final int BLUE_BOTTOM = 0xFF1D8FCB;
    private static final int PURPLE_TOP = 0xFFA47FE3;
    private static final int PURPLE_BOTTOM = 0xFF7361C9;
    private static final int ACCENT = 0xFFFFE38C;
    private static final int SOFT = 0xCCFFFFFF;
    private static final int FAINT = 0x99FFFFFF;

    private final Drawable logo;
    /**
     * One Paint serves every shape, and shader, colour and shadow persist between uses, so each
     * drawing step resets the ones it depends on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by measuring in arrange and by drawing; both StaticLayouts keep this paint, so size
     * and alignment must match their build settings whenever a layout draws.
     */
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF();
    private final RectF button = new RectF();
    private final Runnable close;
    private final Runnable support;
    private final String subtitle;
    private final String body;
    private final String port;
    private final String supportLabel;
    private final String footer;

    /**
     * One percent of the shorter view side; every size and gap is a multiple of it, so the page
     * scales with the screen.
     */
    private float unit;
    /**
     * Factor on text and vertical sizes, lowered in 0.05 steps from 1 toward 0.6 when the panel is
     * too tall.
     */
    private float scale;
    /**
     * Close-circle centre, set by arrange 1.2 units inside the panel's top-right corner; with a
     * 5.4-unit radius the circle overhangs the panel edge.
     */
    private float closeX;
    private float closeY;
    private float closeRadius;
    private StaticLayout bodyLayout;
    private StaticLayout footerLayout;
    private float titleBaseline;
    private float subtitleBaseline;
    private float bodyTop;
    private float portBaseline;
    private float linkBaseline;
    private float footerTop;
    /**
     * Gamepad focus: 0 none, 1 follow button, 2 close button.
     */
    private int selected;
    /**
     * Hit code from ACTION_DOWN, reset to 0 on up or cancel; only the values 1 and 2 change the
     * drawing.
     */
    private int pressed;

    SupportScreenView(Context context, Typeface typeface, Drawable logo,
                      String language, Runnable close, Runnable support) {
        super(context);
        String[] localized = texts(language);
        subtitle = localized[0];
        body = localized[1];
        port = localized[2];
        // Uppercasing with Locale.ROOT keeps the label independent of the device locale's casing
        // rules.
        supportLabel = localized[3].toUpperCase(Locale.ROOT);
        footer = localized[4];
        this.logo = logo;
        this.close = close;
        this.support = support;
        text.setTypeface(typeface);
        text.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // For example, a 1080x2400 view gives unit = 10.8 pixels.
        unit = Math.min(width, height) / 100f;
        // Every resize restarts at full size; the loop re-runs arrange after each 0.05 step and
        // stops once the panel is at most 94% of the height or scale reaches the 0.6 floor.
        scale = 1f;
        // Shrink the text until the panel fits the screen height.
        while (scale > 0.6f && arrange(width, height) > height * 0.94f) {
            scale -= 0.05f;
        }
    }

    /**
     * Returns the panel height for the given scale and, as a side effect, rebuilds both layouts
     * and every position onDraw uses.
     */
    private float arrange(int width, int height) {
        float pad = 5f * unit;
        // With unit 10.8 on 1080x2400: maxPanelWidth = min(972, 1339.2) = 972 and buttonWidth =
        // min(602.64, 799.2) = 602.64.
        float maxPanelWidth = Math.min(width * 0.90f, unit * 124f);
        float buttonWidth = Math.min(maxPanelWidth * 0.62f, unit * 74f);

        // The body is measured at its own text size before switching to the caption size used for
        // the subtitle and port note.
        text.setTextSize(3.5f * unit * scale);
        float widestLine = widestLine(body);
        text.setTextSize(3.9f * unit * scale);
        // buttonWidth takes part so the panel is never narrower than the button needs; in the
        // example a widest caption of 602.64 plus 140.4 padding loses to the 907.2 floor, so
        // panelWidth = 907.2.
        float widestCaption = Math.max(Math.max(widestLine, text.measureText(subtitle)),
                Math.max(text.measureText(port), buttonWidth));
        // The panel is never wider than maxPanelWidth and never narrower than min(maxPanelWidth, 84
        // units).
        // Between those limits it grows to fit the widest caption plus 1.3 pads of padding on each
        // side.
        float panelWidth = Math.max(Math.min(maxPanelWidth, widestCaption + pad * 2.6f),
                Math.min(maxPanelWidth, unit * 84f));

        // The body size is restored because StaticLayout measures with the paint as it is when
        // built.
        text.setTextSize(3.5f * unit * scale);
        // The width is the widest body line when it fits, so short bullets are not stretched, and
        // otherwise the inner panel width, so long lines wrap.
        bodyLayout = StaticLayout.Builder
                .obtain(body, 0, body.length(), text, (int) Math.ceil(Math.min(widestLine, panelWidth - pad * 2.6f)))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.15f)
                .build();
        // The footer wraps to the full inner width and is centred inside the layout itself.
        text.setTextSize(2.5f * unit * scale);
        footerLayout = StaticLayout.Builder
                .obtain(footer, 0, footer.length(), text, (int) (panelWidth - pad * 2.6f))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        // Text sizes double as line heights when stacking the panel contents.
        float title = 7.4f * unit * scale;
        float subtitleTextHeight = 3.9f * unit * scale;
        float portTextHeight = 3.9f * unit * scale;
        float buttonHeight = 11.5f * unit * scale;
        float linkTextHeight = 3.0f * unit * scale;

        // Top to bottom the gaps add up to 5.9 pads, plus each element's height; the baselines
        // below walk the same sum.
        float panelHeight = pad
                + title
                + pad * 0.6f
                + subtitleTextHeight
                + pad * 0.8f
                + bodyLayout.getHeight()
                + pad * 0.5f
                + portTextHeight
                + pad * 0.9f
                + buttonHeight
                + pad * 0.5f
                + linkTextHeight
                + pad * 0.6f
                + footerLayout.getHeight()
                + pad;

        // The panel is centred horizontally and vertically in the view.
        panel.set((width - panelWidth) / 2f, (height - panelHeight) / 2f,
                (width + panelWidth) / 2f, (height + panelHeight) / 2f);
        // drawText positions by baseline, so each baseline is the previous edge plus gap plus that
        // text's size.
        titleBaseline = panel.top + pad + title;
        subtitleBaseline = titleBaseline + pad * 0.6f + subtitleTextHeight;
        bodyTop = subtitleBaseline + pad * 0.8f;
        portBaseline = bodyTop + bodyLayout.getHeight() + pad * 0.5f + portTextHeight;
        float buttonTop = portBaseline + pad * 0.9f;
        button.set(panel.centerX() - buttonWidth / 2f, buttonTop,
                panel.centerX() + buttonWidth / 2f, buttonTop + buttonHeight);
        linkBaseline = button.bottom + pad * 0.5f + linkTextHeight;
        footerTop = linkBaseline + pad * 0.6f;

        // Close geometry uses unit only, so it keeps its size when scale shrinks the text.
        closeRadius = unit * 5.4f;
        closeX = panel.right - unit * 1.2f;
        closeY = panel.top + unit * 1.2f;
        return panelHeight;
    }

    /**
     * Splits on newlines and measures each line at the paint's current size; the extra unit adds
     * slack to the widest width.
     */
    private float widestLine(String value) {
        float result = 0f;
        String[] lines = value.split("\n");
        for (String line : lines) result = Math.max(result, text.measureText(line));
        return result + unit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKDROP);
        float radius = 3.2f * unit;
        float border = 0.9f * unit;

        // The border is a full rounded rect in BORDER with an inset gradient fill on top; the
        // inner radius shrinks by the border width so the ring looks even.
        paint.setShader(null);
        paint.setColor(BORDER);
        // The shadow is cast only by the outer shape and is cleared before the gradient fill.
        paint.setShadowLayer(2f * unit, 0f, unit, SHADOW);
        canvas.drawRoundRect(panel, radius, radius, paint);
        paint.clearShadowLayer();

        RectF inner = new RectF(panel);
        inner.inset(border, border);
        paint.setShader(new LinearGradient(0f, inner.top, 0f, inner.bottom,
                PANEL_TOP, PANEL_BOTTOM, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(inner, radius - border, radius - border, paint);
        paint.setShader(null);

        // The text shadow covers the title through the link caption and is cleared before the
        // footer.
        text.setShadowLayer(0.4f * unit, 0f, 0.3f * unit, SHADOW);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.WHITE);
        text.setTextSize(7.4f * unit * scale);
        canvas.drawText(AUTHOR, panel.centerX(), titleBaseline, text);

        text.setColor(SOFT);
        text.setTextSize(3.9f * unit * scale);
        canvas.drawText(subtitle, panel.centerX(), subtitleBaseline, text);

        // LEFT alignment and the 3.5 size restore the state bodyLayout was built with, since the
        // layout draws through this same paint.
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(Color.WHITE);
        text.setTextSize(3.5f * unit * scale);
        canvas.save();
        // Translating by half the layout width centres the layout's box in the panel.
        canvas.translate(panel.centerX() - bodyLayout.getWidth() / 2f, bodyTop);
        bodyLayout.draw(canvas);
        canvas.restore();

        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(ACCENT);
        text.setTextSize(3.9f * unit * scale);
        canvas.drawText(port, panel.centerX(), portBaseline, text);

        drawSupport(canvas);

        // drawSupport leaves the alignment at LEFT, so CENTER is set again here.
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(SOFT);
        text.setTextSize(3.0f * unit * scale);
        canvas.drawText(LINK, panel.centerX(), linkBaseline, text);
        text.clearShadowLayer();

        // The footer layout needs the same restore as the body, here to its 2.5 build size.
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(FAINT);
        text.setTextSize(2.5f * unit * scale);
        canvas.save();
        canvas.translate(panel.centerX() - footerLayout.getWidth() / 2f, footerTop);
        footerLayout.draw(canvas);
        canvas.restore();

        // Drawn last so the close circle sits over the panel border it overlaps.
        drawClose(canvas);
    }

    private void drawSupport(Canvas canvas) {
        // While pressed, the gradient ends swap so the darker shade is on top.
        boolean pressedSupport = pressed == 1;
        float radius = button.height() / 2f;
        float border = 0.7f * unit;
        // When focused, GameDialogView.paintFocus runs before the button is painted.
        if (selected == 1) {
            GameDialogView.paintFocus(canvas, paint, button, unit);
        }

        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(1.6f * unit, 0f, 0.8f * unit, SHADOW);
        canvas.drawRoundRect(button, radius, radius, paint);
        paint.clearShadowLayer();

        RectF inner = new RectF(button);
        inner.inset(border, border);
        paint.setShader(new LinearGradient(0f, inner.top, 0f, inner.bottom,
                pressedSupport ? BLUE_BOTTOM : BLUE_TOP,
                pressedSupport ? BLUE_TOP : BLUE_BOTTOM,
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(inner, radius - border, radius - border, paint);
        paint.setShader(null);

        text.setTextSize(5.2f * unit * scale);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.LEFT);
        // The icon, gap and caption are centred as one group; with centerX 540, icon 60, gap 4.32
        // and caption 200, the group starts at x = 540 - 132.16 = 407.84.
        float iconSize = inner.height() * 0.62f;
        float caption = text.measureText(supportLabel);
        float gap = 0.4f * unit;
        float x = button.centerX() - (iconSize + gap + caption) / 2f;
        // The logo alone is nudged left by 7% of its size; the caption position is unaffected.
        int logoShift = Math.round(iconSize * 0.07f);
        logo.setBounds((int) x - logoShift, (int) (inner.centerY() - iconSize / 2f),
                (int) (x + iconSize) - logoShift,
                (int) (inner.centerY() + iconSize / 2f));
        logo.draw(canvas);
        // ascent is negative, so with ascent -40 and descent 10 the baseline is centerY + 15,
        // vertically centring the glyphs.
        canvas.drawText(supportLabel, x + iconSize + gap,
                inner.centerY() - (text.ascent() + text.descent()) / 2f, text);
    }

    private void drawClose(Canvas canvas) {
        boolean pressedClose = pressed == 2;
        // The focus ring is a filled circle 0.9 units larger, drawn underneath the button.
        if (selected == 2) {
            paint.setShader(null);
            paint.setColor(GameDialogView.FOCUS);
            canvas.drawCircle(closeX, closeY, closeRadius + 0.9f * unit, paint);
        }

        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(1.2f * unit, 0f, 0.6f * unit, SHADOW);
        canvas.drawCircle(closeX, closeY, closeRadius, paint);
        paint.clearShadowLayer();

        float border = 0.7f * unit;
        // The gradient spans the circle's diameter, and its ends swap while pressed, as on the
        // follow button.
        paint.setShader(new LinearGradient(0f, closeY - closeRadius, 0f, closeY + closeRadius,
                pressedClose ? PURPLE_BOTTOM : PURPLE_TOP,
                pressedClose ? PURPLE_TOP : PURPLE_BOTTOM,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(closeX, closeY, closeRadius - border, paint);
        paint.setShader(null);

        // The paint keeps its default fill style, so the stroke width and cap matter only for the
        // two lines of the cross.
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1.3f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Each arm reaches 0.38 of the radius along both axes, forming a diagonal cross.
        float arm = closeRadius * 0.38f;
        canvas.drawLine(closeX - arm, closeY - arm, closeX + arm, closeY + arm, paint);
        canvas.drawLine(closeX - arm, closeY + arm, closeX + arm, closeY - arm, paint);
    }

    @Override
    public void move(int dx, int dy) {
        // dx and dy are ignored: with only two targets, any direction toggles, and from no focus
        // it lands on the follow button.
        selected = selected == 1 ? 2 : 1;
        invalidate();
    }

    @Override
    public void choose() {
        // The first choose without focus only focuses the follow button.
        if (selected == 0) {
            move(0, 0);
            return;
        }
        (selected == 1 ? support : close).run();
    }

    @Override
    public void leave() {
        // leave dismisses the page in the same way as the close button.
        close.run();
    }

    // 1 = support button, 2 = close button, 0 = inside the panel, 3 = outside the panel.
    private int hit(float x, float y) {
        // The button is tested first, then the close circle, whose touch radius of 1.3x (about 7
        // units) overhangs the panel; only then the panel itself.
        if (button.contains(x, y)) return 1;
        float dx = x - closeX;
        float dy = y - closeY;
        float touchRadius = closeRadius * 1.3f;
        if (dx * dx + dy * dy <= touchRadius * touchRadius) return 2;
        return panel.contains(x, y) ? 0 : 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action returns true, so the view consumes the whole gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = hit(event.getX(), event.getY());
                invalidate();
                return true;
            // An action runs only if the release lands on the same target as the press: 1 runs
            // support, 2 or 3 runs close, and 0 does nothing, so dragging off a button drops it.
            case MotionEvent.ACTION_UP:
                int target = hit(event.getX(), event.getY());
                int held = pressed;
                // The press state is cleared and a redraw requested before either callback runs.
                pressed = 0;
                invalidate();
                if (target == held && target == 1) support.run();
                else if (target == held && target >= 2) close.run();
                return true;
            // A cancel drops the press without running anything.
            case MotionEvent.ACTION_CANCEL:
                pressed = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** Returns subtitle, body, port note, button label and footer for the given language. */
    static String[] texts(String language) {
        // Lower-cases the code and turns underscores into hyphens, so "zh_TW" becomes "zh-tw";
        // null or empty falls back to the default locale's tag.
        String code = language == null ? "" : language.toLowerCase(Locale.ROOT).replace('_', '-');
        if (code.isEmpty()) code = Locale.getDefault().toLanguageTag().toLowerCase(Locale.ROOT);
        // Chinese splits by script: tags containing hant, tw, hk or mo map to the traditional set,
        // others such as "zh-cn" to the simplified set.
        if (code.startsWith("zh")) {
            code = code.contains("hant") || code.contains("tw") || code.contains("hk")
                    || code.contains("mo") ? "zh-hant" : "zh-hans";
        } else {
            // Other codes keep their first two letters ("pt-br" becomes "pt"); anything shorter
            // becomes "en", which lands in the default case.
            code = code.length() >= 2 ? code.substring(0, 2) : "en";
        }
        // Each case returns five strings whose body separates its bullets with "\n", the separator
        // widestLine splits on and StaticLayout breaks at.
        switch (code) {
            case "ru":
                return new String[]{"Неофициальный Android-порт", "• До 120 FPS\n• Все события и потерянные уровни",
                        "Нравится? Следи за новостями в Telegram!", "Следить", "Angry Birds Reloaded © Rovio Entertainment. Не связан с Rovio."};
            case "de":
                return new String[]{"Inoffizieller Android-Port", "• Bis zu 120 FPS\n• Alle Events und verlorene Level",
                        "Gefällt's dir? Folge den News auf Telegram!", "Folgen", "Angry Birds Reloaded © Rovio Entertainment. Nicht mit Rovio verbunden."};
            case "es":
                return new String[]{"Port no oficial para Android", "• Hasta 120 FPS\n• Todos los eventos y niveles perdidos",
                        "¿Te gusta? ¡Sigue las novedades en Telegram!", "Seguir", "Angry Birds Reloaded © Rovio Entertainment. Sin relación con Rovio."};
            case "pt":
                return new String[]{"Port não oficial para Android", "• Até 120 FPS\n• Todos os eventos e fases perdidas",
                        "Gostou? Acompanhe as novidades no Telegram!", "Seguir", "Angry Birds Reloaded © Rovio Entertainment. Sem vínculo com a Rovio."};
            case "fr":
                return new String[]{"Portage Android non officiel", "• Jusqu'à 120 FPS\n• Tous les événements et niveaux perdus",
                        "Ça te plaît ? Suis les nouvelles sur Telegram !", "Suivre", "Angry Birds Reloaded © Rovio Entertainment. Sans lien avec Rovio."};
            case "it":
                return new String[]{"Port Android non ufficiale", "• Fino a 120 FPS\n• Tutti gli eventi e i livelli perduti",
                        "Ti piace? Segui le novità su Telegram!", "Segui", "Angry Birds Reloaded © Rovio Entertainment. Non affiliato a Rovio."};
            case "nl":
                return new String[]{"Onofficiële Android-port", "• Tot 120 FPS\n• Alle evenementen en verloren levels",
                        "Vind je het leuk? Volg het nieuws op Telegram!", "Volgen", "Angry Birds Reloaded © Rovio Entertainment. Niet verbonden aan Rovio."};
            case "tr":
                return new String[]{"Resmî olmayan Android uyarlaması", "• 120 FPS'ye kadar\n• Tüm etkinlikler ve kayıp bölümler",
                        "Beğendin mi? Haberleri Telegram'da takip et!", "Takip et", "Angry Birds Reloaded © Rovio Entertainment. Rovio ile bağlantısı yoktur."};
            case "ar":
                return new String[]{"نسخة أندرويد غير رسمية", "• حتى 120 إطارًا في الثانية\n• جميع الفعاليات والمستويات المفقودة",
                        "أعجبتك؟ تابع الأخبار على Telegram!", "تابِع", "Angry Birds Reloaded © Rovio Entertainment. لا علاقة لها بـ Rovio."};
            case "ja":
                return new String[]{"非公式Android移植版", "• 最大120 FPS\n• すべてのイベントと失われたレベル",
                        "気に入ったらTelegramで最新情報をフォロー！", "フォローする", "Angry Birds Reloaded © Rovio Entertainment。Rovioとは関係ありません。"};
            case "ko":
                return new String[]{"비공식 안드로이드 이식판", "• 최대 120 FPS\n• 모든 이벤트와 잃어버린 레벨",
                        "마음에 드셨다면 Telegram에서 소식을 받아 보세요!", "팔로우", "Angry Birds Reloaded © Rovio Entertainment. Rovio와 관련이 없습니다."};
            case "zh-hans":
                return new String[]{"非官方安卓移植版", "• 最高 120 FPS\n• 所有活动和失落关卡",
                        "喜欢的话，在 Telegram 关注最新消息！", "关注", "Angry Birds Reloaded © Rovio Entertainment。与 Rovio 无关。"};
            case "zh-hant":
                return new String[]{"非官方 Android 移植版", "• 最高 120 FPS\n• 所有活動與失落關卡",
                        "喜歡的話，在 Telegram 關注最新消息！", "關注", "Angry Birds Reloaded © Rovio Entertainment。與 Rovio 無關。"};
            case "fi":
                return new String[]{"Epävirallinen Android-porttaus", "• Jopa 120 FPS\n• Kaikki tapahtumat ja kadonneet tasot",
                        "Pidätkö? Seuraa uutisia Telegramissa!", "Seuraa", "Angry Birds Reloaded © Rovio Entertainment. Ei liity Rovioon."};
            // Any code without its own case gets the English texts.
            default:
                return new String[]{"Unofficial Android port", "• Up to 120 FPS\n• All events and lost levels",
                        "Like it? Follow the news on Telegram!", "Follow", "Angry Birds Reloaded © Rovio Entertainment. Not affiliated with Rovio."};
        }
    }
}
