// Stand-in for the Parse Android SDK (com.parse): the hosted Parse backend is not available
// here, so an in-process store in ParseObject answers instead.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Equality query over one class, answered from the "server" store or, after
 * fromLocalDatastore(), from the pinned objects.
 */
public class ParseQuery<T extends ParseObject> {

    private final String className;
    private final Map<String, Object> equalTo = new HashMap<String, Object>();
    private boolean local;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> fromLocalDatastore() {
        local = true;
        return this;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    /**
     * Runs on the main thread, like every store operation. A server result is a fresh copy of the
     * saved object; a local result is the pinned object itself. No match gives null and a
     * ParseException, as the SDK's "no results found for query".
     */
    public void getFirstInBackground(final GetCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                ParseObject found = ParseObject.findFirst(className, equalTo, local);
                if (found == null) {
                    callback.done(null, new ParseException("no results found for query"));
                } else {
                    callback.done((T) found, null);
                }
            }
        });
    }
}
