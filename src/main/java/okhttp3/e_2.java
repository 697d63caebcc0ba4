package okhttp3;

/**
 * Extends Cloneable, so implementations can be copied through clone().
 */
public interface e_2 extends Cloneable {
    Response j();

    void d(Callback callback);
}
