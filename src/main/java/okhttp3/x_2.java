package okhttp3;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface x_2 {
    Response a(a_2 chain);

    interface a_2 {
        Request b();

        Response a(Request request);

        e_2 call();
    }
}
