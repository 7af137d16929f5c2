// Stand-in for the obfuscated XML plist library's <dict> value: the library is not served by
// any registry. The typed getters return null for a missing key and throw ClassCastException
// for a value of another type.
package d.d.a.b.a.d;

import java.util.Map;

public class d_2 extends h_2 {

	private final Map<String, h_2> entries;

	public d_2(Map<String, h_2> entries) {
		super(i_2.DICT);
		this.entries = entries;
	}

	/**
	 * All entries by key.
	 */
	public Map<String, h_2> l() {
		return entries;
	}

	/**
	 * The string under key.
	 */
	public k n(String key) {
		return (k) entries.get(key);
	}

	/**
	 * The array under key.
	 */
	public a_2 o(String key) {
		return (a_2) entries.get(key);
	}

	/**
	 * The integer under key.
	 */
	public f_2 p(String key) {
		return (f_2) entries.get(key);
	}
}
