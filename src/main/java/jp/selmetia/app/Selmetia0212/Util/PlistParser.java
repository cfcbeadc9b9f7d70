package jp.selmetia.app.Selmetia0212.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list. A dict becomes a HashMap, an array an ArrayList, and every scalar
 * (string, integer, real, date, true, false) its text as a String. The DTD is never fetched.
 * Returns null when the stream is not a property list.
 */
public class PlistParser {

	public Object parse(InputStream inputStream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(inputStream, null);
			int event = parser.next();
			// Skips the declaration, DOCTYPE and comments up to the first element.
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			if (event != XmlPullParser.START_TAG || !parser.getName().equals("plist")) {
				return null;
			}
			// An empty <plist/> gives END_TAG here and so returns null.
			parser.nextTag();
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				return null;
			}
			return this.readValue(parser);
		} catch (XmlPullParserException | IOException | RuntimeException e) {
			return null;
		} finally {
			// The stream is always closed, on success too.
			try {
				inputStream.close();
			} catch (IOException e) {}
		}
	}

	private Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			// The loop ends at </dict>. Text other than whitespace between elements throws.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (!parser.getName().equals("key")) {
					throw new XmlPullParserException("key expected");
				}
				// nextText leaves the parser on </key>, and nextTag moves it to the value. A
				// repeated key keeps its last value.
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, this.readValue(parser));
			}
			return dict;
		} else if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(this.readValue(parser));
			}
			return array;
		} else if (tag.equals("true") || tag.equals("false")) {
			// Moves to the element's own end tag, which <true/> also reports. The value returned
			// is the tag name, "true" or "false".
			parser.nextTag();
			return tag;
		} else if (tag.equals("string") || tag.equals("integer") || tag.equals("real") || tag.equals("date")
				|| tag.equals("data")) {
			// nextText leaves the parser on the end tag, where the container's loop expects it.
			// date and data come back as raw text, and data is not decoded.
			return parser.nextText();
		}
		throw new XmlPullParserException("unknown element " + tag);
	}
}
