/*
 * A single flag guarded by one lock: set arms it, reset clears it and wakes all waiters, and await
 * blocks while it stays armed.
 */
package app.util;

public class CountDownWaiter {
    private Object lock = new Object();
    private boolean flag = false;

    public boolean isSet() {
        synchronized (lock) {
            return flag;
        }
    }

    public void set() {
        synchronized (lock) {
            flag = true;
            lock.notify();
        }
    }

    public void reset() {
        synchronized (lock) {
            flag = false;
            lock.notifyAll();
        }
    }

    /**
     * Returns true at once if the flag is not armed. Otherwise it waits once and returns true only
     * if the flag was cleared; a wake that leaves it armed, or an interrupt, gives false.
     */
    public boolean await() {
        synchronized (lock) {
            try {
                if (isSet()) {
                    lock.wait();
                    if (isSet()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Works like await, but a timeout that leaves the flag armed also gives false.
     */
    public boolean awaitTimeout(long timeout) {
        synchronized (lock) {
            try {
                if (isSet()) {
                    lock.wait(timeout);
                    if (isSet()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
