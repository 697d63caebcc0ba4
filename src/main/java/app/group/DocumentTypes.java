/*
 * Sorts a file name into category 0, 1 or 2 by its extension, using a fixed lookup table.
 * Categories 0 and 1 come from the table, and 2 is the fallback. These numbers match the three
 * entries that DocumentsAction.populateItems creates.
 */
package app.group;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.util.FileUtils;

public class DocumentTypes {
    private static Map<String, Integer> extensionTypes;

    static {
        extensionTypes = new HashMap();
        extensionTypes.put("ppt", 0);
        extensionTypes.put("pptx", 0);
        extensionTypes.put("wps", 0);
        extensionTypes.put("potx", 0);
        extensionTypes.put("pot", 0);
        extensionTypes.put("ppsx", 0);
        extensionTypes.put("pps", 0);
        extensionTypes.put("xlsx", 0);
        extensionTypes.put("xls", 0);
        extensionTypes.put("xlt", 0);
        extensionTypes.put("xltx", 0);
        extensionTypes.put("doc", 0);
        extensionTypes.put("dot", 0);
        extensionTypes.put("docx", 0);
        extensionTypes.put("dotx", 0);
        extensionTypes.put("epub", 1);
        extensionTypes.put("fb2", 1);
        extensionTypes.put("rtf", 1);
        extensionTypes.put("mobi", 1);
        extensionTypes.put("prc", 1);
        extensionTypes.put("pdf", 1);
    }

    public static int getDocumentType(String filename) {
        String extension = FileUtils.getFileExtension(filename);
        if (TextUtils.isEmpty(extension)) {
            return 2;
        }
        // The lookup is lowercased, so "Report.PDF" gives 1. An empty extension, or one that is
        // not in the table (such as txt, which DocumentsAction still scans), gives 2.
        Integer type = extensionTypes.get(extension.toLowerCase());
        return type == null ? 2 : type.intValue();
    }
}
