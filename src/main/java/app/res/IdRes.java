package app.res;

/**
 * Integer resource ids, assigned once in the static initializer.
 */
public final class IdRes {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    static {
        firstId = 2131296612;
        secondId = 2131297110;
        thirdId = 2131297236;
    }
}
