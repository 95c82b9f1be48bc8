/*
 * Exercises SaveTransfer through PortActivity, as a user would reach it. Setup fills a temporary
 * saves folder with two profiles, one of them in a subfolder, launches the activity and reports
 * the folder as the runner would. Export tests compare the zip with EXPORT. Import tests stage a
 * file through a picker result, check that the folder changes only on the next launch, and check
 * that foreign or broken files leave it untouched. Exports finish on a worker thread, so results
 * are awaited.
 */
package org.ralriria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ralriria.host.Screens.answer;
import static org.ralriria.host.Screens.await;
import static org.ralriria.host.Screens.button;
import static org.ralriria.host.Screens.launch;
import static org.ralriria.host.Screens.message;
import static org.ralriria.host.Screens.tap;
import static org.ralriria.host.Screens.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveTransferTest {
    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File saves;
    private PortActivity activity;

    @Before
    public void launchWithTwoProfiles() throws IOException {
        saves = temp.newFolder("saves");
        put(new File(saves, "Ann.dat"), "ann 1");
        // The nested profile makes exports keep relative paths with a slash, and makes imports
        // recreate the subfolder.
        put(new File(saves, "slots/Bob.dat"), "bob 1");
        activity = launch();
        // Export and import both read this remembered path. Without it they fail, as
        // exportWithoutAReportedFolderFails shows.
        PortActivity.persistentPath(saves.getPath());
    }

    private static void put(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String profile(String name) throws IOException {
        return new String(Files.readAllBytes(new File(saves, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads every entry of a zip into a name-sorted map. The check then ignores entry order, which
     * after the marker follows File.listFiles, and that order is unspecified.
     */
    private static Map<String, String> entries(InputStream in) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    /**
     * The expected export is the marker entry, holding the version that the activity's export
     * writes as 1.0, plus each profile under its path relative to the saves folder.
     */
    private static final Map<String, String> EXPORT = new TreeMap<>(Map.of(
            "ralriria-saves-export", "1.0", "Ann.dat", "ann 1", "slots/Bob.dat", "bob 1"));

    @Test
    public void exportSavesPutsEveryProfileIntoDownloads() throws Exception {
        // Reporting the settings screen as open shows the EXPORT SAVES and IMPORT SAVES buttons.
        PortActivity.settingsChanged(true);
        tap(button(activity, "EXPORT SAVES"));
        // The export runs off the main thread, so the result dialog is polled for.
        await(activity, "SAVES EXPORTED");
        assertTrue(message(activity).contains("Download/" + SaveTransfer.fileName()));
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Finds the MediaStore Downloads row by the display name the export inserted.
        try (Cursor found = activity.getContentResolver().query(downloads, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {SaveTransfer.fileName()}, null)) {
            assertTrue(found.moveToFirst());
            Uri export = ContentUris.withAppendedId(downloads, found.getLong(0));
            assertEquals(EXPORT, entries(activity.getContentResolver().openInputStream(export)));
        }
    }

    @Test
    public void pickedExportFileGetsTheSameContent() throws Exception {
        File picked = temp.newFile("picked.zip");
        // A result under this request code writes the export into the picked file, as the SAVES
        // EXPORTED dialog and the content check confirm.
        activity.onActivityResult(7101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(activity, "SAVES EXPORTED");
        assertEquals(EXPORT, entries(new FileInputStream(picked)));
    }

    @Test
    public void exportWithoutAReportedFolderFails() throws Exception {
        // Deleting the remembered path makes savesFolder throw, and the dialog shows that
        // exception's message.
        new File(activity.getFilesDir(), "persistent-path").delete();
        PortActivity.settingsChanged(true);
        tap(button(activity, "EXPORT SAVES"));
        await(activity, "EXPORT FAILED");
        assertTrue(message(activity).contains("not reported its save folder"));
    }

    @Test
    public void importedSavesReplaceEveryProfileOnTheNextLaunch() throws Exception {
        File export = temp.newFile("export.zip");
        try (OutputStream out = new FileOutputStream(export)) {
            // The export is taken before the folder changes, so it holds ann 1 and bob 1.
            SaveTransfer.write(activity, "1.0", out);
        }
        // After the export, Ann changes, Cid appears and Bob goes. The import must undo all three:
        // overwrite, delete extras and recreate the nested file.
        put(new File(saves, "Ann.dat"), "ann 2");
        put(new File(saves, "Cid.dat"), "cid");
        new File(saves, "slots/Bob.dat").delete();
        PortActivity.settingsChanged(true);
        tap(button(activity, "IMPORT SAVES"));
        // Importing asks for confirmation before the document picker opens.
        assertEquals("IMPORT SAVES?", title(activity));
        answer(activity, true);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker result stages a copy of the file, which stageImport accepts because it has
        // the marker entry.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(export)));
        assertEquals("SAVES READY", title(activity)); // its OK exits the process, so it is not pressed
        // Staging alone leaves the live profiles as they are.
        assertEquals("ann 2", profile("Ann.dat"));

        // The next launch applies the staged import. deleteContents empties the folder first, so
        // Cid.dat disappears.
        PortActivity next = launch();
        assertEquals("ann 1", profile("Ann.dat"));
        assertEquals("bob 1", profile("slots/Bob.dat"));
        assertFalse(new File(saves, "Cid.dat").exists());
        // The SAVES IMPORTED dialog appears only after the paused main looper's clock is moved on
        // four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("SAVES IMPORTED", title(next));
        // The staged file is deleted after applying, so nothing is pending and the call returns
        // null.
        assertNull(SaveTransfer.applyPendingImport(next));
    }

    @Test
    public void fileNotMadeByExportIsRefusedAndChangesNothing() throws Exception {
        File text = temp.newFile("notes.txt");
        put(text, "hello");
        File zip = temp.newFile("other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Ann.dat"));
            out.write("other".getBytes(StandardCharsets.UTF_8));
        }
        // The plain text file is not a zip at all, and the other zip has no marker entry.
        // stageImport refuses both and deletes its copy.
        for (File picked : new File[] {text, zip}) {
            activity.onActivityResult(7102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            assertEquals("NOT A SAVES FILE", title(activity));
        }
        PortActivity next = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Nothing was staged, so the next launch shows no dialog and leaves the profiles alone.
        assertNull(title(next));
        assertEquals("ann 1", profile("Ann.dat"));
    }

    @Test
    public void unreadableStagedFileFailsWithTheFolderUnchanged() throws Exception {
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        SaveTransfer.write(activity, "1.0", export);
        // These are an empty file and the first half of a real export. Neither has a zip's
        // end-of-central-directory record, so ZipFile fails to open either one.
        byte[][] broken = {new byte[0], Arrays.copyOf(export.toByteArray(), export.size() / 2)};
        for (byte[] staged : broken) {
            // Writing the staged file directly skips stageImport's check, so applyPendingImport's
            // own read must fail before deleteContents runs.
            Files.write(new File(activity.getFilesDir(), "saves-import.zip").toPath(), staged);
            PortActivity next = launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals("IMPORT FAILED", title(next));
            assertEquals("ann 1", profile("Ann.dat"));
            assertEquals("bob 1", profile("slots/Bob.dat"));
        }
    }
}
