/*
 * Hosts the Unity player and lays Android overlays over it: a modal game dialog, a support screen,
 * an event picker, and a row of setting buttons shown while the game's settings screen is open.
 * The runner calls the static entry points, which read or set volatile static fields and reach
 * views through the live instance in activity, moving onto the UI thread with runOnUiThread before
 * touching any view. The frame-rate choice, the selected event and the per-profile unlock flags
 * are small files in the app's files directory, read at startup or on profile change and rewritten
 * when the user changes them. Save export and import go through SaveTransfer, using the system
 * document pickers and background threads; a picked import is staged, the process exits, and
 * applyPendingImport applies it at the start of the next onCreate. Gamepad keys and stick motion
 * go to the topmost overlay through GamepadFocus, or to this activity while a setting button is
 * selected.
 */
package org.ralriria.host;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Unity host for Metal Bridge builds: passes Android UI callbacks to the runner. */
public final class PortActivity extends UnityPlayerActivity implements GamepadFocus.Target {
    /**
     * Request codes that let onActivityResult tell the export picker's result from the import
     * picker's.
     */
    private static final int PICK_EXPORT = 7101;
    private static final int PICK_IMPORT = 7102;
    /**
     * Event id used whenever the event-choice file cannot be opened.
     */
    private static final String DEFAULT_EVENT = "egg_hunt_4.7";

    /** Live instance so JNI calls reach the dialogs. */
    private static volatile PortActivity activity;
    /**
     * True when the current profile's flag file exists; set only in onCreate (false) and
     * profileSelected, and read by the runner through unlockEnabled.
     */
    private static volatile boolean unlocked;

    /**
     * Main-looper handler for delayed UI work: the post-import result dialog and the delayed exit
     * after an unlock change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GamepadFocus gamepad = new GamepadFocus();
    /**
     * Each overlay field is non-null exactly while its view is on screen; the show and close
     * methods rely on that null check to avoid duplicates.
     */
    private View exportButton, importButton, unlockButton, frameRateButton;
    private GameDialogView dialog;
    private EventScreenView eventScreen;
    /**
     * The last profile name the runner reported; hex-encoded into the flag file name and compared
     * in profileSelected to skip repeats.
     */
    private static volatile String profile = "";
    /**
     * Set when the user picks an event on the event screen, and handed to the runner exactly once
     * by takeEvent.
     */
    private static volatile String pendingEvent = "";
    private static volatile String selectedEvent = "";
    private static volatile String gameLocale = "";
    /**
     * The "id:weeks;" summary built by loadEventCatalog; stays empty if the asset cannot be read
     * or parsed.
     */
    private static String eventCatalog = "";
    private SupportScreenView supportScreen;
    private Typeface typeface;

    /** Selected setting index, -1 when no gamepad control is active. */
    private int settingSelected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null when no import was staged, otherwise whether applying it worked; it runs before
        // super.onCreate so the imported files are in place before the Unity player starts.
        Boolean imported = SaveTransfer.applyPendingImport(this);
        super.onCreate(savedInstanceState);
        activity = this;
        // Unlock stays off until the runner names a profile through profileSelected, which reads
        // that profile's own flag. The remembered name is cleared too, so naming the same profile
        // again after a recreate still reads its flag.
        unlocked = false;
        profile = "";
        loadEventCatalog();
        // Restores the saved event choice, or the default when no choice file exists.
        selectedEvent = readEvent();
        applyFrameRate();
        // The result dialog waits 4 seconds so it is laid over the running game; its OK callback
        // does nothing.
        if (imported != null)
            handler.postDelayed(() -> showGameDialog(
                    imported ? "SAVES IMPORTED" : "IMPORT FAILED",
                    imported
                            ? "The profiles from the saves file are on this phone now."
                            : "The saves file could not be read. Nothing was changed.",
                    null, "OK", ok -> { }), 4000);
    }

    /** The runner reports its persistent data path. */
    public static void persistentPath(String path) {
        // Reads the volatile field once so the null check and the call see the same instance; the
        // path is dropped when no activity exists.
        PortActivity a = activity;
        if (a != null && path != null)
            SaveTransfer.rememberPersistentPath(a, path);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus the saved rate is applied again; applyFrameRate
        // returns early when the preferred mode already matches.
        if (hasFocus) applyFrameRate();
    }

    /** JNI: target frame rate for the runner's cap. */
    public static int targetFrameRate() {
        // Stays 60 until applyFrameRate has run and found a higher supported rate.
        return frameRate;
    }

    /** Active frame rate: 60, or a refresh rate the display also supports. */
    private static volatile int frameRate = 60;

    /** Candidate values, ascending; each is offered only when the display has it. */
    private static final int[] RATES = {60, 90, 120};

    /**
     * Holds the chosen rate as decimal text, for example "90".
     */
    private File frameRateFile() {
        return new File(getFilesDir(), "frame-rate");
    }

    /** Where earlier releases kept the single 60/120 switch. */
    private File oldFrameRateFlag() {
        return new File(getFilesDir(), "high-frame-rate.enabled");
    }

    /** Reads the chosen rate, falling back to the old 60/120 switch. */
    private int chosenFrameRate() {
        try (FileInputStream in = new FileInputStream(frameRateFile())) {
            byte[] buffer = new byte[8];
            // Reads at most 8 bytes; on an empty file read returns -1, Math.max turns that into a
            // zero length, and the empty text makes parseInt throw, so the fallback below is used.
            String text = new String(buffer, 0, Math.max(0, in.read(buffer)), "UTF-8").trim();
            return Integer.parseInt(text);
        } catch (IOException | NumberFormatException missing) {
            // A missing file throws FileNotFoundException, an IOException, so a device that only
            // has the old flag gets 120 and any other gets 60; the value is not checked against
            // the display here, applyFrameRate does that.
            return oldFrameRateFlag().exists() ? 120 : 60;
        }
    }

    private void saveFrameRate(int rate) {
        try (FileOutputStream out = new FileOutputStream(frameRateFile())) {
            out.write(Integer.toString(rate).getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("RalriRia", "frame rate choice", e);
        }
        // Once a choice has been saved, deleting the old flag keeps chosenFrameRate from falling
        // back to it later.
        oldFrameRateFlag().delete();
    }

    private Display.Mode modeFor(int rate) {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        for (Display.Mode mode : display.getSupportedModes()) {
            // A mode qualifies only at the current physical resolution and within 1 Hz of the
            // rate, so a 119.88 Hz mode counts as 120; the first match in the display's list is
            // returned, null when none.
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.abs(mode.getRefreshRate() - rate) < 1f)
                return mode;
        }
        return null;
    }

    private int[] supportedRates() {
        int[] result = new int[RATES.length];
        int count = 0;
        for (int rate : RATES)
            if (rate == 60 || modeFor(rate) != null) result[count++] = rate;
        return Arrays.copyOf(result, count);
    }

    /** JNI: whether all content is unlocked for the current profile. */
    public static boolean unlockEnabled() {
        return unlocked;
    }

    /**
     * Every call also creates the folder if needed and may migrate the old single flag, so it has
     * side effects beyond building a path.
     */
    private File unlockFlag() {
        // One flag file per profile.
        File folder = new File(getFilesDir(), "content-unlock");
        if (!folder.isDirectory() && !folder.mkdirs())
            Log.e("RalriRia", "cannot make " + folder);
        // Hex-encoding the profile's UTF-8 bytes turns any name into a valid file name: "Ab"
        // becomes "4162"; an empty name gives "none".
        File forProfile = new File(folder, hex(profile));

        // The old single flag moves to the first named profile that asks for it.
        File legacy = new File(getFilesDir(), "content-unlock.enabled");
        // Migration waits for a named profile, then deletes the old flag, so it happens only once
        // and goes to whichever profile is named first.
        if (legacy.exists() && !profile.isEmpty()) {
            setFlag(forProfile, true);
            setFlag(legacy, false);
        }
        return forProfile;
    }

    private static String hex(String text) {
        StringBuilder result = new StringBuilder();
        for (byte value : text.getBytes(StandardCharsets.UTF_8))
            result.append(String.format("%02x", value));
        return result.length() == 0 ? "none" : result.toString();
    }

    /** The game's own bold face. */
    private Typeface gameTypeface() {
        // Loaded from the assets on first use and cached for every later overlay.
        if (typeface == null)
            typeface = Typeface.createFromAsset(getAssets(), "host-assets/RovioGame-Bold.otf");
        return typeface;
    }

    private void applyFrameRate() {
        // The best available rate at or below the choice.
        int chosen = 60;
        // Keeps the highest supported rate not above the choice: choice 120 on a 60/90 display
        // gives 90, choice 90 on a 60/120 display gives 60, and a choice below 60 leaves 60.
        for (int rate : supportedRates()) if (rate <= chosenFrameRate()) chosen = rate;
        // The runner's cap follows the chosen rate even when no display mode matches below.
        frameRate = chosen;
        Display.Mode mode = modeFor(chosen);
        // With no mode at that rate for the current resolution, the window's preferred mode is
        // left as it is.
        if (mode == null) return;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Skips setAttributes when the window already prefers this mode, which keeps repeated
        // calls from onWindowFocusChanged cheap.
        if (attributes.preferredDisplayModeId == mode.getModeId()) return;
        attributes.preferredDisplayModeId = mode.getModeId();
        getWindow().setAttributes(attributes);
    }

    /** Reads the event catalog shipped with the port and builds its summary. */
    private void loadEventCatalog() {
        try (InputStream in = getAssets().open("host-assets/events/catalog.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole asset in 4 KB chunks; read returns -1 at the end, which ends the
            // loop.
            for (int count; (count = in.read(buffer)) > 0; ) data.write(buffer, 0, count);
            JSONArray events = new JSONArray(data.toString("UTF-8"));
            // The arrays are replaced before parsing each entry; on a JSON error the summary is
            // not stored, so eventCatalog keeps its previous value.
            eventIds = new String[events.length()];
            eventTitles = new String[events.length()];
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                eventIds[i] = event.getString("id");
                eventTitles[i] = event.getString("title");
                // An entry {"id":"a","weeks":3} adds "a:3;" to the summary.
                summary.append(eventIds[i]).append(':').append(event.getInt("weeks")).append(';');
            }
            eventCatalog = summary.toString();
        } catch (IOException | JSONException e) {
            Log.e("RalriRia", "event catalog", e);
        }
    }

    /**
     * Static and empty at first, so the event screen receives empty lists when the catalog could
     * not be loaded.
     */
    private static String[] eventIds = new String[0], eventTitles = new String[0];

    /** Remembers which saved story the menu restores. */
    private File eventChoiceFile() { return new File(getFilesDir(), "event-choice"); }

    private String readEvent() {
        try (FileInputStream in = new FileInputStream(eventChoiceFile())) {
            byte[] buffer = new byte[64];
            // Reads at most 64 bytes and trims whitespace; an empty file gives an empty string
            // rather than the default.
            return new String(buffer, 0, Math.max(0, in.read(buffer)), "UTF-8").trim();
        } catch (IOException missing) { return DEFAULT_EVENT; }
    }

    /** JNI: the saved story selection for the runner's menu. */
    public static String selectedEvent() { return selectedEvent; }
    /** JNI: the story catalog as id:weeks pairs. */
    public static String eventCatalog() { return eventCatalog; }
    /** Bridge log: readable in logcat on the host phone. */
    public static void log(String message) { Log.i("PortBridge", message); }

    /** JNI: the game's own language. */
    public static void gameLanguage(String code) { gameLocale = code; }

    /** Contents of the shipped level-themes file, or empty. */
    public static String levelThemes() {
        PortActivity a = activity;
        // Returns an empty string both when no activity exists and when the asset cannot be read.
        if (a == null) return "";
        try (InputStream in = a.getAssets().open("host-assets/events/level-themes.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (IOException e) { return ""; }
    }

    /** JNI: the Telegram logo as a PNG of the given size. */
    public static byte[] telegramIcon(int size) {
        PortActivity a = activity;
        // Returns null when no activity exists; otherwise the logo drawable is scaled onto a
        // transparent size-by-size bitmap.
        if (a == null) return null;
        Drawable logo = a.telegramLogo();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, size, size);
        logo.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** JNI: the Telegram badge - a circular gradient disc with a soft sheen. */
    public static byte[] telegramBadge(int size) {
        // Needs no activity instance, since it only draws with the graphics classes.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;

        // The brand gradient, brightest at the top.
        paint.setShader(new LinearGradient(0, 0, 0, size,
                0xFF3FB6EF, 0xFF1B8CC6, Shader.TileMode.CLAMP));
        // A radius equal to the centre coordinate makes the disc touch all four edges of the
        // square bitmap.
        canvas.drawCircle(center, center, center, paint);

        // A glossy top highlight and a faint rim.
        Path disc = new Path();
        disc.addCircle(center, center, center, Path.Direction.CW);
        canvas.save();
        // Clipping to the disc keeps the oversized highlight oval and the rim inside the circle;
        // restore below removes the clip again.
        canvas.clipPath(disc);
        paint.setShader(new LinearGradient(0, 0, 0, center,
                0x55FFFFFF, 0x18FFFFFF, Shader.TileMode.CLAMP));
        // For size 100 the oval spans (-25, -62) to (125, 50), so only its lower part shows, a
        // band from the top of the disc down to its middle.
        canvas.drawOval(new RectF(-size * 0.25f, -size * 0.62f, size * 1.25f, size * 0.50f), paint);
        paint.setShader(null);
        paint.setColor(0x33115E86);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.05f);
        // The rim is 5% of the size wide, on a radius 2.5% smaller and shifted down by 1.2%; for
        // size 100 that is radius 47.5 at centre y 51.2, and the clip trims the part past the
        // disc's edge.
        canvas.drawCircle(center, center + size * 0.012f, center - size * 0.025f, paint);
        canvas.restore();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** JNI: the runner asks for the support screen. */
    public static void openSupport() {
        PortActivity a = activity;
        // The runner calls this from outside the UI thread, so the view work is posted to it.
        if (a != null) a.runOnUiThread(a::showSupportScreen);
    }

    /** JNI: the game's settings screen opened or closed. */
    public static void settingsChanged(boolean open) {
        PortActivity a = activity;
        if (a != null) a.runOnUiThread(() -> a.showSettingsButtons(open));
    }

    private Drawable telegramLogo() {
        int id = getResources().getIdentifier("telegram_logo", "drawable", getPackageName());
        return getResources().getDrawable(id, null);
    }

    private void showSupportScreen() {
        // A second request while the screen is open is ignored.
        if (supportScreen != null) return;
        supportScreen = new SupportScreenView(this, gameTypeface(), telegramLogo(), gameLocale,
                this::closeSupportScreen, this::openSupportPage);
        addContentView(supportScreen, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void openSupportPage() {
        try {
            // When no app can open the link, the exception is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SupportScreenView.PAGE)));
        } catch (ActivityNotFoundException e) {
            Log.e("RalriRia", "no browser", e);
        }
    }

    private void closeSupportScreen() {
        if (supportScreen == null) return;
        ((ViewGroup) supportScreen.getParent()).removeView(supportScreen);
        supportScreen = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost screen, support before events; only with neither open does it
        // reach the game.
        if (supportScreen != null) { closeSupportScreen(); return; }
        if (eventScreen != null) { closeEventScreen(); return; }
        super.onBackPressed();
    }

    private void showEventScreen() {
        if (eventScreen != null) return;
        // The callback closes the screen first; a null id means the user left without choosing,
        // and nothing else happens.
        eventScreen = new EventScreenView(this, gameTypeface(), eventIds, eventTitles, selectedEvent,
                id -> {
                    closeEventScreen();
                    if (id == null) return;
                    // A failed write is only logged; the choice still takes effect for this
                    // session.
                    try (FileOutputStream out = new FileOutputStream(eventChoiceFile())) {
                        out.write(id.getBytes("UTF-8"));
                    } catch (IOException e) { Log.e("RalriRia", "event choice", e); }
                    selectedEvent = id;
                    // The runner picks this up through takeEvent().
                    pendingEvent = id;
                });
        addContentView(eventScreen, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeEventScreen() {
        if (eventScreen == null) return;
        ((ViewGroup) eventScreen.getParent()).removeView(eventScreen);
        eventScreen = null;
    }

    /** JNI: the id the runner should open; then clears. */
    public static String takeEvent() {
        // Read-and-clear, so each pick reaches the runner once and later calls get an empty string
        // until the next pick.
        String id = pendingEvent;
        pendingEvent = "";
        return id;
    }

    /** JNI: the runner asks for the event screen. */
    public static void openEvents() {
        PortActivity a = activity;
        if (a != null) a.runOnUiThread(a::showEventScreen);
    }

    /** JNI: the runner reports the profile selected on the menu. */
    public static void profileSelected(String name) {
        PortActivity a = activity;
        // Repeats of the current name are ignored, so the flag file is read only when the profile
        // actually changes.
        if (a == null || name == null || name.equals(profile)) return;
        profile = name;
        // unlockFlag may move the old single flag to this profile before the check.
        unlocked = a.unlockFlag().exists();
    }

    private void setFlag(File flag, boolean on) {
        try {
            // Both calls are no-ops when the file already is in the wanted state; their boolean
            // results are not checked.
            if (on) flag.createNewFile(); else flag.delete();
        } catch (IOException e) {
            Log.e("RalriRia", "flag " + flag.getName(), e);
        }
    }

    private void confirmContentUnlock() {
        // The dialog text and the action are fixed from the flag's state when the dialog opens.
        boolean enabling = !unlockFlag().exists();
        String title = enabling ? "UNLOCK ALL CONTENT?" : "TURN UNLOCK OFF?";
        String body = enabling
                ? "Every episode and area of this profile opens without collecting stars. "
                        + "Stars and scores stay unchanged; other profiles stay as they are."
                : "Areas of this profile will need stars again.";
        showGameDialog(title, body + "\nThe game saves and closes. Open it again.",
                "CANCEL", enabling ? "UNLOCK" : "TURN OFF", confirmed -> {
                    if (!confirmed) return;
                    setFlag(unlockFlag(), enabling);
                    // Give the game 1.5s in the background to save, then stop.
                    moveTaskToBack(true);
                    handler.postDelayed(() -> {
                        finishAndRemoveTask();
                        System.exit(0);
                    }, 1500);
                });
    }

    private String gameVersion() {
        try {
            // The version name goes into the export; any failure yields "unknown".
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception unknown) {
            return "unknown";
        }
    }

    private void exportSaves() {
        // Without direct access to Downloads the user picks a target file, and the export
        // continues in onActivityResult under PICK_EXPORT.
        if (!SaveTransfer.downloadsWithoutPermission()) {
            startActivityForResult(new Intent(
                    Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, SaveTransfer.fileName()),
                    PICK_EXPORT);
            return;
        }
        String version = gameVersion();
        // File writing runs on a worker thread; only the result dialog goes back to the UI thread.
        new Thread(() -> {
            String path = null, error = null;
            try {
                path = SaveTransfer.exportToDownloads(this, version);
            } catch (Exception failed) {
                Log.e("RalriRia", "save export", failed);
                // The message may be null, in which case showExportResult ends the sentence with a
                // plain period.
                error = failed.getMessage();
            }
            final String saved = path, failure = error;
            runOnUiThread(() -> showExportResult(saved, failure));
        }, "SaveExport").start();
    }

    private void showExportResult(String path, String error) {
        // A non-null path means success; the path text is shown to the user as is.
        if (path != null) showGameDialog("SAVES EXPORTED",
                "Every profile is in\n" + path + "\nCopy this file to the other phone "
                        + "and use IMPORT SAVES there.", null, "OK", ok -> { });
        else showGameDialog("EXPORT FAILED", "The saves could not be written"
                + (error == null ? "." : ": " + error), null, "OK", ok -> { });
    }

    private void confirmImport() {
        showGameDialog("IMPORT SAVES?", "Pick a saves file exported from the game. "
                + "It replaces every profile on this phone.\nThe game then closes. Open it again.",
                "CANCEL", "CHOOSE FILE", confirmed -> {
                    if (!confirmed) return;
                    startActivityForResult(new Intent(
                            Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                                    "application/zip", "application/x-zip-compressed",
                                    "application/octet-stream" }),
                            PICK_IMPORT);
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Null when the user cancelled or the picker returned no data, which makes both branches
        // below do nothing.
        Uri uri = data != null && result == RESULT_OK ? data.getData() : null;
        if (request == PICK_EXPORT && uri != null) {
            String version = gameVersion();
            new Thread(() -> {
                String error = null;
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    SaveTransfer.write(this, version, out);
                } catch (Exception failed) {
                    Log.e("RalriRia", "save export", failed);
                    // A message-less exception becomes "error", since a null failure would be
                    // shown as success.
                    error = failed.getMessage() == null ? "error" : failed.getMessage();
                }
                final String failure = error;
                runOnUiThread(() -> showExportResult(
                        failure == null ? "the chosen file" : null, failure));
            }, "SaveExport").start();
        } else if (request == PICK_IMPORT && uri != null) {
            // A staged import is applied by applyPendingImport in the next onCreate, so the
            // process exits after OK.
            if (SaveTransfer.stageImport(this, uri))
                showGameDialog("SAVES READY", "The game closes now. "
                        + "Open it again to play with the imported profiles.",
                        null, "OK", ok -> { finishAndRemoveTask(); System.exit(0); });
            else showGameDialog("NOT A SAVES FILE", "Pick a file made with EXPORT SAVES. "
                    + "Nothing was changed.", null, "OK", ok -> { });
        }
    }

    private void showGameDialog(String title, String body, String cancel,
                                String action, GameDialogView.Choice choice) {
        // Only one dialog exists at a time; a new one replaces the old, whose choice callback is
        // then never called.
        dismissDialog();
        dialog = new GameDialogView(this, gameTypeface(), title, body, cancel, action, chosen -> {
            // Dismissing before calling the choice matters: a choice that opens another dialog
            // would otherwise have it removed right away.
            dismissDialog();
            choice.chosen(chosen);
        });
        addContentView(dialog, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismissDialog() {
        if (dialog == null) return;
        ((ViewGroup) dialog.getParent()).removeView(dialog);
        dialog = null;
    }

    // Setting buttons shown over the game while its settings screen is open.

    private void showSettingsButtons(boolean open) {
        // Any existing buttons are removed first, so calling this again rebuilds the row, as
        // confirmFrameRate does after a rate change.
        for (View button : new View[] {unlockButton, frameRateButton, exportButton, importButton})
            if (button != null) ((ViewGroup) button.getParent()).removeView(button);
        unlockButton = frameRateButton = exportButton = importButton = null;
        if (!open) return;
        View root = getWindow().getDecorView();
        int rootWidth = root.getWidth(), rootHeight = root.getHeight();
        // Sizes are in units of 1% of the shorter side; on a 2400x1080 window scale is 10.8,
        // giving item height 86, UNLOCK 410, EXPORT and IMPORT 367 each, gap 43.
        float scale = Math.min(rootWidth, rootHeight) / 100f;
        int itemHeight = Math.round(8 * scale);
        int unlockSize = Math.round(38 * scale), smallWidth = Math.round(34 * scale);
        int gap = Math.round(4 * scale);

        int[] rates = supportedRates();
        boolean hasChoice = rates.length > 1;
        // 12 units plus 13 per rate; with three rates at scale 10.8 that is round(550.8) = 551.
        int choiceWidth = Math.round((12 + 13 * rates.length) * scale);

        // The items sit side by side in one row, centred horizontally.
        int total = unlockSize + (hasChoice ? gap + choiceWidth : 0) + (gap + smallWidth) * 2;
        // Offsets are relative to the horizontal centre; with the numbers above total is 410 + 43
        // + 551 + 2 x (43 + 367) = 1824, so the row spans -912 to 912.
        int left = -total / 2;
        int right = total / 2;

        GameButtonView unlock = new GameButtonView(this, gameTypeface(),
                unlockFlag().exists() ? "UNLOCK: ON" : "UNLOCK ALL", scale,
                this::confirmContentUnlock);
        // The Y badge appears only when a gamepad is attached, matching the Y handling in
        // dispatchKeyEvent.
        if (gamepadConnected()) unlock.setBadge("Y");
        unlockButton = unlock;
        addContentView(unlock, placement(rootWidth, rootHeight, unlockSize, itemHeight,
                left + unlockSize / 2));
        left += unlockSize + gap;

        if (hasChoice) {
            String[] labels = new String[rates.length];
            int current = 0;
            for (int i = 0; i < rates.length; i++) {
                labels[i] = Integer.toString(rates[i]);
                // The segment for the active rate starts selected; if none matches, the first (60)
                // is used.
                if (rates[i] == frameRate) current = i;
            }
            GameChoiceView choice = new GameChoiceView(this, gameTypeface(), "FPS", labels,
                    current, scale, chosen -> confirmFrameRate(rates[chosen]));
            frameRateButton = choice;
            addContentView(choice, placement(rootWidth, rootHeight, choiceWidth, itemHeight,
                    left + choiceWidth / 2));
        }

        exportButton = new GameButtonView(this, gameTypeface(), "EXPORT SAVES",
                scale, this::exportSaves);
        // EXPORT and IMPORT are placed back from the right end, so together with UNLOCK filling
        // from the left they meet the choice view, or each other, with one gap between items.
        addContentView(exportButton, placement(rootWidth, rootHeight, smallWidth, itemHeight,
                right - smallWidth - gap - smallWidth / 2));
        importButton = new GameButtonView(this, gameTypeface(), "IMPORT SAVES",
                scale, this::confirmImport);
        addContentView(importButton, placement(rootWidth, rootHeight, smallWidth, itemHeight,
                right - smallWidth / 2));
        // A gamepad selection survives a rebuild by reapplying its highlight to the new views.
        if (settingSelected >= 0) selectSetting(settingSelected);
    }

    private FrameLayout.LayoutParams placement(int width, int height, int size, int itemHeight, int centerX) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(size, itemHeight, Gravity.TOP | Gravity.LEFT);
        // Turns the centre offset into a left margin: with width 2400 UNLOCK's centre is -707, so
        // the margin is 1200 - 707 - 205 = 288.
        params.leftMargin = width / 2 + centerX - size / 2;
        // Vertically centred at 93% of the screen height.
        params.topMargin = Math.round(height * 0.93f - itemHeight / 2f);
        return params;
    }

    private void confirmFrameRate(int rate) {
        // Choosing the active rate does nothing; 60 applies without asking, higher rates only
        // after confirmation.
        if (rate == frameRate) return;
        Runnable apply = () -> {
            saveFrameRate(rate);
            applyFrameRate();
            // Rebuilds the row only while it is shown, so the selected segment matches the new
            // rate.
            if (unlockButton != null) showSettingsButtons(true);
        };
        if (rate == 60) {
            apply.run();
            return;
        }
        showGameDialog("TURN ON " + rate + " FPS?",
                "Experimental feature. Smoother motion at " + rate
                        + " FPS, though not every phone keeps it steady; if the game looks uneven, 60 FPS is smoother. The game uses more battery and the phone may get warmer. You can switch back here at any time.",
                "CANCEL", "TURN ON", confirmed -> {
                    if (confirmed) apply.run();
                });
    }

    /** Keys arrive on the activity; the focused overlay gets them first. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        GamepadFocus.Target target = gamepadTarget();
        // With no modal screen and the setting buttons on screen, Y toggles
        // gamepad selection of the setting buttons.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y
                && unlockButton != null && (target == null || target == this)) {
            // Only the first down event toggles; the up event and key repeats are consumed too, so
            // the game never sees this Y.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (settingSelected < 0) selectSetting(0); else leave();
            }
            return true;
        }
        // Otherwise GamepadFocus decides; whatever it does not handle reaches the game through
        // super.
        if (target != null && gamepad.key(event, target)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        GamepadFocus.Target target = gamepadTarget();
        if (target != null && gamepad.motion(event, target)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /** Where D-pad navigation goes right now, if anywhere. */
    private GamepadFocus.Target gamepadTarget() {
        // Priority order: dialog, then support screen, then event screen, then the setting row.
        if (dialog != null) return dialog;
        if (supportScreen != null) return supportScreen;
        if (eventScreen != null) return eventScreen;
        // Clears a selection left over after the row was removed, so keys go back to the game.
        if (settingSelected >= 0 && unlockButton == null) settingSelected = -1;
        if (settingSelected >= 0) return this;
        return null;
    }

    private static boolean gamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // A device counts only if it is physical and its sources include every bit of
            // SOURCE_GAMEPAD.
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_GAMEPAD)
                            == InputDevice.SOURCE_GAMEPAD) return true;
        }
        return false;
    }

    /** Island items: UNLOCK, the rates (when several exist), EXPORT, IMPORT. */
    private int rateCount() {
        // The number of rate segments, or 0 when there is no choice view.
        return frameRateButton instanceof GameChoiceView
                ? ((GameChoiceView) frameRateButton).count() : 0;
    }

    /**
     * Index layout: 0 is UNLOCK, 1 to rates are the rate segments, then EXPORT and IMPORT; with
     * three rates EXPORT is 4 and IMPORT 5, and -1 clears every highlight.
     */
    private void selectSetting(int index) {
        settingSelected = index;
        int rates = rateCount();
        if (unlockButton instanceof GameButtonView) ((GameButtonView) unlockButton).setHighlighted(index == 0);
        if (frameRateButton instanceof GameChoiceView)
            ((GameChoiceView) frameRateButton).setHighlighted(
                    index >= 1 && index <= rates ? index - 1 : -1);
        if (exportButton instanceof GameButtonView) ((GameButtonView) exportButton).setHighlighted(index == 1 + rates);
        if (importButton instanceof GameButtonView) ((GameButtonView) importButton).setHighlighted(index == 2 + rates);
    }

    /**
     * UNLOCK, EXPORT and IMPORT plus the rate segments, for example 6 with three rates.
     */
    private int settingCount() { return rateCount() + 3; }

    // GamepadFocus.Target
    @Override
    public void move(int dx, int dy) {
        // Only horizontal movement counts, and it clamps at both ends without wrapping: moving
        // left from 0 stays at 0.
        if (dx == 0) return;
        selectSetting(Math.max(0, Math.min(settingCount() - 1, settingSelected + dx)));
    }

    @Override
    public void choose() {
        int rates = rateCount();
        // Runs the same action as a tap on the selected item; a rate segment is pressed through
        // the choice view with its segment index.
        if (settingSelected == 0) confirmContentUnlock();
        else if (settingSelected <= rates)
            ((GameChoiceView) frameRateButton).press(settingSelected - 1);
        else if (settingSelected == 1 + rates) exportSaves();
        else if (settingSelected == 2 + rates) confirmImport();
    }

    @Override
    public void leave() { selectSetting(-1); }
}
