// Stand-in for the Parse Android SDK (com.parse): the hosted Parse backend is not available
// here, so an in-process store in ParseObject answers instead.
package com.parse;

/**
 * Told on the main thread when a save has finished; e is null on success.
 */
public interface SaveCallback {
    void done(ParseException e);
}
