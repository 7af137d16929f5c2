// Stand-in for the obfuscated XML plist library's base value: the library is not
// served by any registry. TRUE, FALSE and the kinds the app never reads (real, date, data) are
// plain h_2 objects that carry only their type.
package d.d.a.b.a.d;

public class h_2 {

	private final i_2 type;

	public h_2(i_2 type) {
		this.type = type;
	}

	/**
	 * The value's type.
	 */
	public i_2 c() {
		return type;
	}
}
