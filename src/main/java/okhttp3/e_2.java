package okhttp3;

/**
 * Extends Cloneable, so implementations can be copied through clone().
 */
public interface e_2 extends Cloneable {
    c0_2 j();

    void d(f_2 callback);
}
