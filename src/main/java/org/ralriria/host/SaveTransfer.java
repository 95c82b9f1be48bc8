package org.ralriria.host;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Moves every profile between phones as one zip: the runner's persistent data folder, by relative
 * name, plus a marker entry. An import is only staged while the game runs and is applied on the next
 * launch, before the runner loads anything.
 */
final class SaveTransfer {
    /** Marks a zip as a saves export; its content is the game version that wrote it. */
    private static final String MARKER = "ralriria-saves-export";

    private SaveTransfer() { }

    /** Where the runner's folder is remembered, since the next launch needs it before the runner starts. */
    private static File pathFile(Context context) {
        return new File(context.getFilesDir(), "persistent-path");
    }

    /** The staged import, kept outside the runner's folder so staging changes no profile. */
    private static File stagedFile(Context context) {
        return new File(context.getFilesDir(), "saves-import.zip");
    }

    static void rememberPersistentPath(Context context, String path) {
        try (FileOutputStream out = new FileOutputStream(pathFile(context))) {
            out.write(path.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("RalriRia", "persistent path", e);
        }
    }

    private static File savesFolder(Context context) throws IOException {
        if (!pathFile(context).exists())
            throw new IOException("the game has not reported its save folder yet");
        try (InputStream in = new FileInputStream(pathFile(context))) {
            return new File(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** One zip with the marker first, then every file under the remembered folder. */
    static void write(Context context, String version, OutputStream out) throws IOException {
        File folder = savesFolder(context);
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(MARKER));
        zip.write(version.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        addFiles(zip, folder, "");
        // The caller owns the stream and closes it.
        zip.finish();
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(zip, file, name + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                zip.write(readAll(in));
            }
            zip.closeEntry();
        }
    }

    /** The default export name, dated so that exports from different days stay apart. */
    static String fileName() {
        return "saves-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".zip";
    }

    /** MediaStore.Downloads takes files without a storage permission from Android 10 on. */
    static boolean downloadsWithoutPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Writes the export into the shared Download folder and returns where the user finds it. */
    static String exportToDownloads(Context context, String version) throws IOException {
        String name = fileName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("the Download folder is not available");
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            write(context, version, out);
        } catch (IOException failed) {
            // No half-written export is left behind in Download.
            context.getContentResolver().delete(uri, null, null);
            throw failed;
        }
        return Environment.DIRECTORY_DOWNLOADS + "/" + name;
    }

    /** Copies the picked file aside; true only when it is a saves export. */
    static boolean stageImport(Context context, Uri uri) {
        File staged = stagedFile(context);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(staged)) {
            out.write(readAll(in));
        } catch (IOException | SecurityException e) {
            Log.e("RalriRia", "save import", e);
            staged.delete();
            return false;
        }
        try (ZipFile zip = new ZipFile(staged)) {
            if (zip.getEntry(MARKER) != null) return true;
        } catch (IOException notZip) {
            Log.e("RalriRia", "save import", notZip);
        }
        staged.delete();
        return false;
    }

    /** null when nothing is staged, else whether the staged export replaced every profile. */
    static Boolean applyPendingImport(Context context) {
        File staged = stagedFile(context);
        if (!staged.exists()) return null;
        try {
            File folder = savesFolder(context);
            // The whole file is read before the folder is touched, so a broken file changes nothing.
            Map<String, byte[]> files = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(staged)) {
                if (zip.getEntry(MARKER) == null) throw new IOException("not a saves export");
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || entry.getName().equals(MARKER)) continue;
                    try (InputStream in = zip.getInputStream(entry)) {
                        files.put(entry.getName(), readAll(in));
                    }
                }
            }
            deleteContents(folder);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                File target = new File(folder, file.getKey());
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(file.getValue());
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("RalriRia", "save import", e);
            return false;
        } finally {
            // A file that failed once fails again, so it is not kept for the next launch either.
            staged.delete();
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
