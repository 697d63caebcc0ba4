package app.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Releasing the gate wakes every thread that waits on it.
 */
public class CountDownWaiterTest {

    @Test
    public void resetWakesEveryWaiter() throws Exception {
        CountDownWaiter waiter = new CountDownWaiter();
        waiter.set();
        Thread[] threads = {new Thread(waiter::await), new Thread(waiter::await)};
        for (Thread thread : threads) {
            thread.setDaemon(true);
            thread.start();
        }
        for (Thread thread : threads) {
            while (thread.getState() != Thread.State.WAITING) {
                Thread.sleep(5);
            }
        }
        waiter.reset();
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }
}
