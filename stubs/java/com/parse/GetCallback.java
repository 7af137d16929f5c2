// Stand-in for the Parse Android SDK (com.parse): the hosted Parse backend is not available
// here, so an in-process store in ParseObject answers instead.
package com.parse;

/**
 * Told on the main thread with the object found, or with null and an exception when none was.
 */
public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
