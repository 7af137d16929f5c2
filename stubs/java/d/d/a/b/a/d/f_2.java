// Stand-in for the obfuscated XML plist library's <integer> value: the library is not served by
// any registry.
package d.d.a.b.a.d;

public class f_2 extends h_2 {

	private final Integer value;

	public f_2(Integer value) {
		super(i_2.INTEGER);
		this.value = value;
	}

	public Integer l() {
		return value;
	}
}
