package com.fm.datamigration.sony.host;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The phone's user data as the host sees it: the files put on its storage beforehand (--storage,
 * scanned into the media store as a device does at boot), and the commands that show or add data:
 * "files [FOLDER]", "query URI" and "insert URI COLUMN=VALUE;COLUMN=VALUE".
 */
public class HostData {
    /** Copies FOLDER's tree onto the phone's storage and has the media store scan each file. */
    static void storage(Application app, String folder) throws IOException {
        Path from = new File(folder).toPath();
        File root = Environment.getExternalStorageDirectory();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(from)) {
            sources = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String relative = from.relativize(source).toString();
            File target = new File(root, relative);
            target.getParentFile().mkdirs();
            Files.copy(source, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // the device's media scan of one file, as MediaScannerConnection asks it (stubs/provider/MediaProvider)
            app.getContentResolver().call(Uri.parse("content://media"), "scan_file", target.getPath(), null);
        }
        System.out.println("[phone] storage holds " + sources.size() + " files from " + folder);
    }

    /**
     * The vendor file manager's safe box holding the files of FOLDER (a folder of the storage): its
     * database .protect/protect_file.db lists them by absolute path in table protect_file.
     */
    static void safeBox(String folder) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File database = new File(root, ".protect/protect_file.db");
        database.getParentFile().mkdirs();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(new File(root, folder).toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (SQLiteDatabase box = SQLiteDatabase.openOrCreateDatabase(database, null)) {
            box.execSQL("CREATE TABLE IF NOT EXISTS protect_file (_id INTEGER PRIMARY KEY, path TEXT)");
            for (Path file : files) {
                ContentValues row = new ContentValues();
                row.put("path", file.toAbsolutePath().toString());
                box.insert("protect_file", null, row);
            }
        }
        System.out.println("[phone] the safe box holds the files of " + folder);
    }

    /** The host commands on the phone's data; false for other commands. */
    static boolean command(Application app, String[] words) throws IOException {
        switch (words[0]) {
            case "packages":
                for (android.content.pm.PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
                    if ((info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                        System.out.println("  package " + info.packageName + " " + info.versionName);
                    }
                }
                return true;
            case "files":
                File root = Environment.getExternalStorageDirectory();
                File start = words.length > 1 ? new File(root, words[1]) : root;
                List<Path> found;
                try (Stream<Path> walk = Files.walk(start.toPath())) {
                    found = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                } catch (java.nio.file.NoSuchFileException e) {
                    found = java.util.Collections.emptyList();
                }
                System.out.println("== files: " + found.size());
                for (Path path : found) {
                    System.out.println("  " + root.toPath().relativize(path) + " " + Files.size(path) + " " + md5(path));
                }
                return true;
            case "query":
                try (Cursor cursor = app.getContentResolver().query(Uri.parse(words[1]), null, null, null, null)) {
                    System.out.println("== rows: " + (cursor == null ? "none" : cursor.getCount()));
                    while (cursor != null && cursor.moveToNext()) {
                        StringBuilder row = new StringBuilder(" ");
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            if (!cursor.isNull(i)) {
                                row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                            }
                        }
                        System.out.println(row);
                    }
                }
                return true;
            case "insert":
                ContentValues values = new ContentValues();
                for (String pair : words.length > 2 ? words[2].split(";") : new String[0]) {
                    int equals = pair.indexOf('=');
                    values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1));
                }
                System.out.println("[phone] inserted " + app.getContentResolver().insert(Uri.parse(words[1]), values));
                return true;
            default:
                return false;
        }
    }

    private static String md5(Path path) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(path));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
