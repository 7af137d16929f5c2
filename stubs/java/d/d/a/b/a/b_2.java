// Stand-in for the obfuscated XML plist library's parse handler: the library
// is not served by any registry. It holds the document the reader c_2 parsed.
package d.d.a.b.a;

import d.d.a.b.a.d.g_2;

public class b_2 {

	private g_2 plist;

	/**
	 * The parsed document, or null when nothing was parsed.
	 */
	public g_2 a() {
		return plist;
	}

	void setPlist(g_2 plist) {
		this.plist = plist;
	}
}
