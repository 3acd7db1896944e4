package com.dorvolio.live.client;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements any listener interface by recording its calls, which a test then awaits by name.
 */
public class Recorder implements InvocationHandler {

    /**
     * Guarded by this object's monitor. Every access is made in a synchronized method.
     */
    private final List<Object[]> calls = new ArrayList<Object[]>();

    @SuppressWarnings("unchecked")
    public <T> T of(Class<T> listenerType) {
        // All proxies made by one recorder share this queue, so calls of several listener types
        // are awaited in one place.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {listenerType}, this);
    }

    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered, not recorded, so proxies placed in sets or printed add no
        // calls. equals is identity.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? hashCode() : toString();
        }
        // Slot 0 holds the method name and the arguments follow from slot 1, which is why tests
        // read [1], [2] and so on.
        Object[] call = new Object[(args != null ? args.length : 0) + 1];
        call[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        calls.add(call);
        // Wakes any poll waiting on this monitor.
        notifyAll();
        return null;
    }

    /** Waits for the next call of the callback not awaited yet, and returns its arguments (from index 1). */
    public synchronized Object[] await(String callback) throws InterruptedException {
        // Ten seconds at most; the failure lists the callbacks still queued.
        Object[] rv = poll(callback, 10000);
        assertNotNull("no call of " + callback + " among " + names(), rv);
        return rv;
    }

    /** Like await, but returns null when the callback is not called within the time. */
    public synchronized Object[] poll(String callback, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Takes the first matching call and removes it, so repeated callbacks come back in
            // order, each once, and other calls stay queued.
            for (Iterator<Object[]> i = calls.iterator(); i.hasNext(); ) {
                Object[] call = i.next();
                if (call[0].equals(callback)) {
                    i.remove();
                    return call;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // wait releases the monitor so invoke can add calls. The loop re-checks the queue and
            // the remaining time after every wake-up.
            wait(left);
        }
    }

    private List<Object> names() {
        List<Object> rv = new ArrayList<Object>();
        for (Object[] call : calls) {
            rv.add(call[0]);
        }
        return rv;
    }
}
