/*
 * Saves a list of setting entries to an XML file and reads such a file back for restore.
 * writeBackupXml emits an items root with one item per entry; ringtone entries (TypedSettingItem)
 * also carry type, original and target children before key and value. readBackupXml parses that
 * layout back into SettingItem objects, remapping each ringtone type through mapRingtoneType and
 * rebasing its target path under a new root through castPath. copyFile and putSystemSetting then
 * act on single restored entries. All methods are static and the class holds no state, so calls
 * share nothing between them.
 */
package app.backup2;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import app.util.Logger;

public class SettingsBackup {
    /**
     * The parser is walked one event at a time: an item start tag picks the item class from its
     * category, child tags fill that item, and the item end tag appends it to the list. Child text
     * is read with nextText, which moves to that child's end tag, so the END_TAG case sees only
     * item and items ends.
     */
    public static List<SettingItem> readBackupXml(File settingsXml, String rootDir,
            String backupDir) {
        List<SettingItem> settings = new ArrayList<SettingItem>();
        XmlPullParser xpp = Xml.newPullParser();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(settingsXml);
            xpp.setInput(fis, "UTF-8");
            int eventType = xpp.getEventType();
            SettingItem settingItem = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xpp.getName();
                        // A second items element discards every item read before it.
                        if (tagName.equals("items")) {
                            settings = new ArrayList<SettingItem>();
                        }
                        if (tagName.equals("item")) {
                            String category = xpp.getAttributeValue(null, "category");
                            // A missing category attribute gives null here, so the call throws and
                            // parsing stops at the catch below.
                            if (!category.equals("ringtone")) {
                                settingItem = new SettingItem();
                            } else {
                                settingItem = new TypedSettingItem();
                            }
                            // The category is stored as the key; the setting's own name comes from
                            // the key child.
                            settingItem.setKey(category);
                        }
                        if (tagName.equals("key")) {
                            settingItem.setName(xpp.nextText());
                        }
                        if (tagName.equals("value")) {
                            settingItem.setValue(xpp.nextText());
                        }
                        // type, original and target are read only for ringtone items and are
                        // ignored inside any other item.
                        if (settingItem != null && settingItem instanceof TypedSettingItem) {
                            if (tagName.equals("type")) {
                                // trim accepts whitespace around the number; non-numeric text
                                // throws and ends the whole parse.
                                int kind = Integer.parseInt(xpp.nextText().trim());
                                ((TypedSettingItem) settingItem).setKind(mapRingtoneType(kind));
                            }
                            if (tagName.equals("original")) {
                                ((TypedSettingItem) settingItem).setOriginalPath(xpp.nextText());
                            }
                            if (tagName.equals("target")) {
                                ((TypedSettingItem) settingItem).setTargetPath(
                                        castPath(xpp.nextText(), rootDir, backupDir));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = xpp.getName();
                        // Clearing the current item means a key or value tag outside any item
                        // throws on the null reference.
                        if (tagName.equals("item") && settingItem != null) {
                            settings.add(settingItem);
                            settingItem = null;
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Any failure only stops parsing, so the caller gets the items completed before it,
            // and never null.
            Logger.error("SettingsUtils", "backupFromXml Exception", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return settings;
    }

    /**
     * Rebases a backed-up path onto rootDir: with srcPath "/sdcard/old/Backup/a.mp3", backupDir
     * "Backup" and rootDir "/storage/x", destDir is "Backup/a.mp3" and the result is
     * "/storage/x/Backup/a.mp3". An empty result means no usable target.
     */
    private static String castPath(String srcPath, String rootDir, String backupDir) {
        if (TextUtils.isEmpty(srcPath)) {
            return "";
        }
        Logger.debug("SettingsUtils", "castPath: srcPath is " + srcPath);
        Logger.debug("SettingsUtils", "castPath: rootDir is " + rootDir);
        // Everything from the first occurrence of backupDir onward is kept, so the directories
        // that led to it on the old device are dropped.
        int index = srcPath.indexOf(backupDir);
        String destDir = srcPath.substring(index);
        // A ".." segment could lead outside rootDir once joined, so such targets are turned into
        // an empty path.
        if (hasParentSegment(destDir)) {
            Logger.debug("SettingsUtils", "castPath: ignoring target outside rootDir: " + srcPath);
            return "";
        }
        String destPath = rootDir + File.separator + destDir;
        Logger.info("SettingsUtils", "destPath = " + destPath);
        return destPath;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both '/' and '\', so "a/../b" and "a\..\b" are caught, while a name such as
        // "a..b" is a single segment and passes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the target exists afterwards, either copied now or already present; false
     * when the source is missing or any step throws.
     */
    public static boolean copyFile(String src, String target) {
        File srcFile = new File(src);
        File targetFile = new File(target);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // The parent directory is taken from the last '/' only; a target with no '/' throws
            // here and the method returns false.
            int index = target.lastIndexOf("/");
            String dir = target.substring(0, index);
            Logger.info("SettingsUtils", "copyFile to :(" + target + ")");
            // The directory is created before the source is checked, so it can remain even when
            // nothing is copied.
            ensureDirectory(dir);
            if (!srcFile.exists()) {
                Logger.debug("SettingsUtils", "Can't find original file : " + src);
                return false;
            }
            // An existing target is never overwritten and counts as success.
            if (targetFile.exists()) {
                Logger.info("SettingsUtils", "targetFile already exists, skip");
                return true;
            }
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(targetFile);
            int bufferSize = 4096;
            byte[] bt = new byte[bufferSize];
            int c;
            while ((c = fis.read(bt)) != -1) {
                fos.write(bt, 0, c);
            }
            // The streams are closed here and again in finally; closing an already closed file
            // stream has no effect.
            fis.close();
            fos.close();
            return true;
        } catch (Exception e) {
            Logger.error("SettingsUtils", "copyFile Exception", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The result depends only on kind: each pass that meets an entry different from kind applies
     * the same branch test to kind, so repeated passes agree. For example, kind 64 gives
     * soundTypeValues[4], kind 8 gives soundTypeValues[3], and a kind matching no branch is
     * returned unchanged.
     */
    private static int mapRingtoneType(int kind) {
        int type = kind;
        for (int i = 0; i < SoundSettings.soundTypeValues.length; i++) {
            if (kind == SoundSettings.soundTypeValues[i]) {
                continue;
            }
            Logger.info("SettingsUtils", "--type = " + kind);
            if (kind == 32 || kind == 8) {
                type = SoundSettings.soundTypeValues[3];
            } else if (kind == 64 || kind == 16) {
                type = SoundSettings.soundTypeValues[4];
            } else if (kind == 128 || kind == 32) {
                type = SoundSettings.soundTypeValues[5];
            }
        }
        return type;
    }

    /**
     * Only the directory is created; the returned File may not exist on disk yet.
     */
    public static File getOrCreateFile(String dir, String fileName) {
        File file = null;
        ensureDirectory(dir);
        String filePath = dir + File.separator + fileName;
        file = new File(filePath);
        file.exists();
        return file;
    }

    /**
     * The stored value must be an integer; the parse sits outside the try, so a non-numeric value
     * throws NumberFormatException to the caller. An IllegalArgumentException from putInt is only
     * logged, and that setting is skipped.
     */
    public static void putSystemSetting(Context context, SettingItem settingItem) {
        int value = Integer.parseInt(settingItem.getValue().toString().trim());
        Logger.info("SettingsUtils", "------put settings "
                + settingItem.getName() + "    value   " + value);
        try {
            Settings.System.putInt(context.getContentResolver(), settingItem.getName(), value);
        } catch (IllegalArgumentException e) {
            Logger.error("SettingsUtils", "restoreDatabase : ", e);
        }
    }

    /**
     * An empty list writes nothing and leaves any existing file untouched. False when the file
     * could not be written whole.
     */
    public static boolean writeBackupXml(File backupXml, List<SettingItem> settings) {
        int size = settings.size();
        if (size == 0) {
            return true;
        }
        // Becomes true only after the whole document has been flushed, so any exception leaves the
        // result false.
        boolean written = false;
        String namespace = null;
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        XmlSerializer xml;
        try {
            fos = new FileOutputStream(backupXml);
            // Output goes through a buffer, so it has to be flushed before the file stream is
            // closed; only fos is closed in finally.
            dos = new DataOutputStream(new BufferedOutputStream(fos));
            xml = Xml.newSerializer();
            xml.setOutput(dos, "UTF-8");
            // The declaration is written as UTF-8 with standalone set, matching the encoding
            // readBackupXml passes to its parser.
            xml.startDocument("UTF-8", true);
            xml.startTag(namespace, "items");
            for (SettingItem settingItem : settings) {
                xml.startTag(namespace, "item");
                xml.attribute(namespace, "category", settingItem.getKey());
                // Ringtone children come before key and value; readBackupXml accepts them in any
                // order inside an item.
                if (settingItem instanceof TypedSettingItem) {
                    xml.startTag(namespace, "type");
                    int kind = ((TypedSettingItem) settingItem).getKind();
                    // The kind is written as stored; on reading it passes through mapRingtoneType
                    // again.
                    xml.text(kind+"");
                    xml.endTag(namespace, "type");
                    xml.startTag(namespace, "original");
                    String original = ((TypedSettingItem) settingItem).getOriginalPath();
                    // A null original or target is written as the text "null" by the string
                    // concatenation.
                    xml.text(original+"");
                    xml.endTag(namespace, "original");
                    xml.startTag(namespace, "target");
                    String target = ((TypedSettingItem) settingItem).getTargetPath();
                    xml.text(target+"");
                    xml.endTag(namespace, "target");
                }
                xml.startTag(namespace, "key");
                xml.text(settingItem.getName().toString());
                xml.endTag(namespace, "key");
                xml.startTag(namespace, "value");
                xml.text(settingItem.getValue().toString());
                xml.endTag(namespace, "value");
                xml.endTag(namespace, "item");
            }
            xml.endTag(namespace, "items");
            xml.endDocument();
            // Pushes the buffered bytes into fos; without this the sync and close in finally would
            // act on an incomplete file.
            dos.flush();
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Other runtime exceptions, such as a null name or value, are not caught here and
            // reach the caller after finally has run.
            e.printStackTrace();
        } finally {
            // Sync the file to disk through android.os.FileUtils, looked up by reflection, then
            // close it
            if (fos != null) {
                try {
                    // A failed lookup or call of sync is logged only, and the file is still closed
                    // below.
                    Class<?> fileUtils = Class.forName("android.os.FileUtils");
                    Method syncMethod = fileUtils.getMethod("sync",
                            new Class[] { FileOutputStream.class });
                    // sync is static; the class has no public constructor
                    syncMethod.invoke(null, new Object[] { fos });
                } catch (ClassNotFoundException e) {
                    Logger.error("SettingsUtils", "Throw Exception", e);
                } catch (NoSuchMethodException e) {
                    Logger.error("SettingsUtils", "Throw Exception", e);
                } catch (InvocationTargetException e) {
                    Logger.error("SettingsUtils", "Throw Exception", e);
                } catch (IllegalAccessException e) {
                    Logger.error("SettingsUtils", "Throw Exception", e);
                }
                try {
                    // Closing fos releases the file; dos only wraps it and is not closed
                    // separately.
                    fos.close();
                } catch (IOException e) {
                    Logger.error("SettingsUtils", "fail to close settings backup xml ", e);
                }
            }
        }
        return written;
    }
}
