// Stand-in for the Parse Android SDK (com.parse): the hosted Parse backend is not available
// here, so an in-process store in ParseObject answers instead.
package com.parse;

/**
 * Error passed to Parse callbacks.
 */
public class ParseException extends Exception {

    ParseException(String message) {
        super(message);
    }
}
