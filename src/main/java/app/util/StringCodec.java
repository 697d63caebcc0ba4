package app.util;

/**
 * Normalises the monkey-test Wi-Fi codes read from settings.
 */
public final class StringCodec {
    /** WPA2 needs a passphrase of at least 8 characters. */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private StringCodec() {
    }

    /** The code as a name part: trimmed, without inner spaces. */
    public static String formatCode(String code) {
        return code.trim().replaceAll("\\s+", "");
    }

    /** The code as a passphrase: formatted, then padded with '0' to 8 characters. */
    public static String normalizeCode(String code) {
        StringBuilder result = new StringBuilder(formatCode(code));
        while (result.length() < MIN_PASSWORD_LENGTH) {
            result.append('0');
        }
        return result.toString();
    }
}
