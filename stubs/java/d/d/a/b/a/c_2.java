// Stand-in for the obfuscated XML plist library's reader: the library is not
// served by any registry. Parsing is handed on to dd-plist (com.googlecode.plist:dd-plist) and
// its tree is converted into the d.d.a.b.a.d value classes.
package d.d.a.b.a;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;

import d.d.a.b.a.d.a_2;
import d.d.a.b.a.d.d_2;
import d.d.a.b.a.d.f_2;
import d.d.a.b.a.d.g_2;
import d.d.a.b.a.d.h_2;
import d.d.a.b.a.d.i_2;
import d.d.a.b.a.d.k;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class c_2 {

	private b_2 handler;

	/**
	 * Sets the handler that receives the parsed document.
	 */
	public void d(b_2 handler) {
		this.handler = handler;
	}

	public b_2 a() {
		return handler;
	}

	/**
	 * Parses an XML plist into the handler. A document that is not a valid plist throws
	 * IllegalStateException and leaves the handler empty.
	 */
	public void e(InputStream stream) throws IllegalStateException, IOException {
		NSObject root;
		try {
			root = XMLPropertyListParser.parse(stream);
		} catch (ParserConfigurationException | SAXException | PropertyListFormatException e) {
			throw new IllegalStateException(e);
		}
		handler.setPlist(new g_2(convert(root)));
	}

	private static h_2 convert(NSObject object) {
		if (object instanceof NSDictionary) {
			Map<String, h_2> entries = new HashMap<String, h_2>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				entries.put(entry.getKey(), convert(entry.getValue()));
			}
			return new d_2(entries);
		}
		if (object instanceof NSArray) {
			List<h_2> items = new ArrayList<h_2>();
			for (NSObject item : ((NSArray) object).getArray()) {
				items.add(convert(item));
			}
			return new a_2(items);
		}
		if (object instanceof NSString) {
			return new k(((NSString) object).getContent());
		}
		if (object instanceof NSNumber) {
			NSNumber number = (NSNumber) object;
			if (number.isBoolean()) {
				return new h_2(number.boolValue() ? i_2.TRUE : i_2.FALSE);
			}
			if (number.isInteger()) {
				return new f_2(Integer.valueOf(number.intValue()));
			}
			return new h_2(i_2.REAL);
		}
		// <date> and <data>: the app reads neither, so only the type is kept
		return new h_2(object instanceof NSDate ? i_2.DATE : i_2.DATA);
	}
}
