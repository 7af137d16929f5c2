// Stand-in for the obfuscated XML plist library's value types: the library is
// not served by any registry, so this keeps its names for the callers in lib.plist.
package d.d.a.b.a.d;

/**
 * Type of a plist value, one per plist element kind.
 */
public enum i_2 {
	DICT, ARRAY, STRING, INTEGER, REAL, DATE, DATA, TRUE, FALSE
}
