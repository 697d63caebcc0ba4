package okhttp3;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface x_2 {
    c0_2 a(a_2 chain);

    interface a_2 {
        a0_2 b();

        c0_2 a(a0_2 request);

        e_2 call();
    }
}
