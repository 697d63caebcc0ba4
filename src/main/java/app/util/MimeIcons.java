/*
 * Chooses a small list icon resource for a file from its MIME type and path. First it tries an
 * exact match in a fixed table, then the image/, video/ or audio/ prefixes, and otherwise it uses
 * the unknown icon. A path that looks like an update package overrides all of these with the bin
 * icon.
 */
package app.util;

import com.fm.datamigration.sony.R;

import java.util.HashMap;
import java.util.Map;

public class MimeIcons {
    /**
     * Public and mutable, keyed by exact type strings. Several types share one icon: rar and zip
     * both use the zip icon, and the Word, PowerPoint and Excel variants each share theirs.
     */
    public static Map<String, Integer> mimeIconMap;

    static {
        mimeIconMap = new HashMap();
        mimeIconMap.put("text/html", Integer.valueOf(R.drawable.mz_ic_list_html_small));
        mimeIconMap.put("text/plain", Integer.valueOf(R.drawable.mz_ic_list_txt_small));
        mimeIconMap.put("application/rar", Integer.valueOf(R.drawable.mz_ic_list_zip_small));
        mimeIconMap.put("application/zip", Integer.valueOf(R.drawable.mz_ic_list_zip_small));
        mimeIconMap.put("application/msword", Integer.valueOf(R.drawable.mz_ic_list_doc_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", Integer.valueOf(R.drawable.mz_ic_list_doc_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", Integer.valueOf(R.drawable.mz_ic_list_doc_small));
        mimeIconMap.put("application/vnd.ms-powerpoint", Integer.valueOf(R.drawable.mz_ic_list_ppt_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", Integer.valueOf(R.drawable.mz_ic_list_ppt_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.template", Integer.valueOf(R.drawable.mz_ic_list_ppt_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", Integer.valueOf(R.drawable.mz_ic_list_ppt_small));
        mimeIconMap.put("application/vnd.ms-excel", Integer.valueOf(R.drawable.mz_ic_list_xls_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Integer.valueOf(R.drawable.mz_ic_list_xls_small));
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", Integer.valueOf(R.drawable.mz_ic_list_xls_small));
        mimeIconMap.put("application/pdf", Integer.valueOf(R.drawable.mz_ic_list_pdf_small));
        mimeIconMap.put("text/x-vcard", Integer.valueOf(R.drawable.mz_ic_list_vcf_small));
        mimeIconMap.put("application/vnd.android.package-archive", Integer.valueOf(R.drawable.mz_ic_list_app_small));
    }

    public static int getIconResId(String filePath, String type) {
        int id = R.drawable.mz_ic_list_unknow_small;
        // The exact lookup is case-sensitive. A null type finds no key here and also skips the
        // prefix checks, so it keeps the unknown icon.
        if (mimeIconMap.containsKey(type)) {
            id = mimeIconMap.get(type).intValue();
        } else if (type != null) {
            if (type.toLowerCase().startsWith("image/")) {
                id = R.drawable.mz_ic_list_photo_small;
            } else if (type.toLowerCase().startsWith("video/")) {
                id = R.drawable.mz_ic_list_movie_small;
            } else if (type.toLowerCase().startsWith("audio/")) {
                id = R.drawable.mz_ic_list_music_small;
            }
        }
        // This check runs last, so it beats any type-based choice. For example,
        // "/sdcard/update.zip" typed application/zip gets the bin icon, not the zip icon.
        if (isUpdateFile(filePath)) {
            return R.drawable.mz_ic_list_bin_small;
        }
        return id;
    }

    private static boolean isUpdateFile(String path) {
        if (path == null) {
            return false;
        }
        // Matching is case-insensitive, and "update" may appear anywhere in the path, including a
        // directory name.
        String check = path.toLowerCase();
        if (!check.contains("update")) {
            return false;
        }
        // The zip case also needs the first "zip" in the path to be the suffix. "update.zip"
        // passes (index 7, length 10), but "update_zip/a.zip" fails (index 7, length 16).
        if (check.endsWith("zip") && check.indexOf("zip") == check.length() - 3) {
            return true;
        }
        // "bin" has no such check, so "/data/updater/x.bin" counts.
        if (check.endsWith("bin")) {
            return true;
        }
        return false;
    }
}
