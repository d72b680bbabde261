// Stand-in for Realm (io.realm:realm-android-library is served, but its native core cannot load on
// a JVM). It keeps the written objects in memory, one list per configuration name, for as long as
// the process lives.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on the store named by its configuration. Objects written with i0 inside a transaction
 * become visible when d() commits it; closing the handle drops an open transaction.
 */
public class Realm {

    // Committed objects, per configuration name. Shared by every handle.
    private static final Map<String, List<Object>> STORES = new HashMap<>();

    private final String name;
    private List<Object> pending;
    private boolean closed;

    private Realm(String name) {
        this.name = name;
    }

    /**
     * Nothing to load: the stores live in memory.
     */
    public static void init(Context context) {
    }

    /**
     * A new open handle on the store of configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration.name);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes this handle only; an open transaction is dropped.
     */
    public void close() {
        closed = true;
        pending = null;
    }

    public void beginTransaction() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
        pending = new ArrayList<>();
    }

    /**
     * Writes object (copy-or-update): at commit it replaces the stored object that equals it
     * (the stored classes define equals on their key), or is added. Must be called inside a
     * transaction.
     */
    public void i0(Object object) {
        if (pending == null) {
            throw new IllegalStateException("Writes must happen inside a transaction");
        }
        pending.add(object);
    }

    /**
     * Commits the transaction: the objects written since beginTransaction() become visible.
     */
    public void d() {
        if (pending == null) {
            throw new IllegalStateException("No transaction to commit");
        }
        synchronized (STORES) {
            List<Object> store = STORES.get(name);
            if (store == null) {
                store = new ArrayList<>();
                STORES.put(name, store);
            }
            for (Object object : pending) {
                boolean replaced = false;
                for (int i = 0; i < store.size() && !replaced; i++) {
                    if (store.get(i).equals(object)) {
                        store.set(i, object);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    store.add(object);
                }
            }
        }
        pending = null;
    }

    /**
     * The committed objects of type in this store, in the order they were first written (a copy).
     * For tests; the app does not read the store.
     */
    public <T> List<T> where(Class<T> type) {
        List<T> result = new ArrayList<>();
        synchronized (STORES) {
            List<Object> store = STORES.get(name);
            if (store != null) {
                for (Object object : store) {
                    if (type.isInstance(object)) {
                        result.add(type.cast(object));
                    }
                }
            }
        }
        return result;
    }
}
