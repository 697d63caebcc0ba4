package app.util;

/**
 * Install result codes reported for a received app, as the package installer gives them.
 */
public class InstallStatus {
    /** The app was installed. */
    public static final int SUCCEEDED = 1;
    /** The app was already installed. */
    public static final int ALREADY_INSTALLED = -1;
}
