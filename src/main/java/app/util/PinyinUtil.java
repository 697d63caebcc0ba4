package app.util;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Gives the sort initial of a name: the upper-case first letter of its Latin spelling, with Han
 * characters spelled in pinyin, or "#" when the name starts with no letter.
 */
public class PinyinUtil {
    private static Transliterator transliterator;

    /**
     * Returns the initial as a one-letter string, or null for an empty name.
     */
    public static String prefixInitial(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String first = name.trim();
        if (first.isEmpty()) {
            return null;
        }
        char c = first.charAt(0);
        if (c < 0x80) {
            return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
        }
        String latin = toLatin(first.substring(0, Character.charCount(first.codePointAt(0))));
        if (!TextUtils.isEmpty(latin) && latin.charAt(0) < 0x80 && Character.isLetter(latin.charAt(0))) {
            return String.valueOf(Character.toUpperCase(latin.charAt(0)));
        }
        return "#";
    }

    private static synchronized String toLatin(String text) {
        try {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            return transliterator.transliterate(text);
        } catch (Exception e) {
            return null;
        }
    }
}
