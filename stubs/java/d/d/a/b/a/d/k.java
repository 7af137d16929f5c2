// Stand-in for the obfuscated XML plist library's <string> value: the library is not served by
// any registry.
package d.d.a.b.a.d;

public class k extends h_2 {

	private final String value;

	public k(String value) {
		super(i_2.STRING);
		this.value = value;
	}

	public String l() {
		return value;
	}
}
