// Stand-in for the obfuscated XML plist library's <array> value: the library is not served by
// any registry.
package d.d.a.b.a.d;

import java.util.Iterator;
import java.util.List;

public class a_2 extends h_2 implements Iterable<h_2> {

	private final List<h_2> items;

	public a_2(List<h_2> items) {
		super(i_2.ARRAY);
		this.items = items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<h_2> iterator() {
		return items.iterator();
	}
}
