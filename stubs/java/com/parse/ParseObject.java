// Stand-in for the Parse Android SDK (com.parse): the hosted Parse backend is not available
// here. The "server" and the local datastore are static in-memory lists in this class; they
// last as long as the process. Queries and saves run on the main thread, as callbacks do.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A row of one class. Like the SDK, a save sends only the keys changed since the last save, and
 * increments are applied to the server's value, not overwritten.
 */
public class ParseObject {

    private static final List<ParseObject> server = new ArrayList<ParseObject>();
    private static final List<ParseObject> pinned = new ArrayList<ParseObject>();

    private final String className;
    private final Map<String, Object> data = new HashMap<String, Object>();
    private final Set<String> changed = new HashSet<String>();
    private final Map<String, Integer> increments = new HashMap<String, Integer>();
    // this object's row on the server, null until it is first saved
    private ParseObject saved;

    public ParseObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        changed.add(key);
        increments.remove(key);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    /**
     * False when the key is missing or not a Boolean.
     */
    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public void increment(String key) {
        increment(key, Integer.valueOf(1));
    }

    /**
     * Whole-number increments, as the app uses them.
     */
    public void increment(String key, Number amount) {
        data.put(key, add(data.get(key), amount));
        if (!changed.contains(key) || increments.containsKey(key)) {
            increments.put(key, add(increments.get(key), amount));
        }
        changed.add(key);
    }

    /**
     * Adds this object to the local datastore; local queries then return this same instance.
     */
    public void pin() throws ParseException {
        if (!pinned.contains(this)) {
            pinned.add(this);
        }
    }

    public void saveInBackground(SaveCallback callback) {
        saveOnMainThread(callback);
    }

    /**
     * The store is always reachable, so this saves at once, like saveInBackground.
     */
    public void saveEventually(SaveCallback callback) {
        saveOnMainThread(callback);
    }

    private void saveOnMainThread(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                saveToServer();
                callback.done(null);
            }
        });
    }

    private void saveToServer() {
        if (saved == null) {
            saved = new ParseObject(className);
            server.add(saved);
        }
        for (String key : changed) {
            if (increments.containsKey(key)) {
                saved.data.put(key, add(saved.data.get(key), increments.get(key)));
                // the server's answer replaces the local estimate
                data.put(key, saved.data.get(key));
            } else {
                saved.data.put(key, data.get(key));
            }
        }
        changed.clear();
        increments.clear();
    }

    /**
     * First object of the class whose values equal all of equalTo. Server results are copies
     * linked to their row, so saving a copy updates that row.
     */
    static ParseObject findFirst(String className, Map<String, Object> equalTo, boolean local) {
        for (ParseObject object : local ? pinned : server) {
            if (object.className.equals(className) && object.matches(equalTo)) {
                if (local) {
                    return object;
                }
                ParseObject copy = new ParseObject(className);
                copy.data.putAll(object.data);
                copy.saved = object;
                return copy;
            }
        }
        return null;
    }

    private boolean matches(Map<String, Object> equalTo) {
        for (Map.Entry<String, Object> entry : equalTo.entrySet()) {
            if (!Objects.equals(entry.getValue(), data.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static Integer add(Object current, Number amount) {
        int base = current == null ? 0 : ((Number) current).intValue();
        return Integer.valueOf(base + amount.intValue());
    }
}
