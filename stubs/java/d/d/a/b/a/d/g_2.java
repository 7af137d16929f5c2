// Stand-in for the obfuscated XML plist library's parsed document: the library is not
// served by any registry.
package d.d.a.b.a.d;

public class g_2 {

	private final h_2 root;

	public g_2(h_2 root) {
		this.root = root;
	}

	/**
	 * The root element.
	 */
	public h_2 e() {
		return root;
	}
}
