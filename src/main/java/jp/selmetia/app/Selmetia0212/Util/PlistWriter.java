/*
 * Builds the whole document in memory by walking the value recursively, then writes it to the
 * named private file in one go, replacing what was there; PlistParser reads it back as maps, lists
 * and strings.
 */
package jp.selmetia.app.Selmetia0212.Util;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Writes dicts (Map), arrays (List) and strings as an XML property list into the app's files
 * directory. Returns false when the file can't be written.
 */
public class PlistWriter {

	public boolean write(Context context, Object root, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		builder.append("<plist version=\"1.0\">\n");
		this.append(builder, root);
		builder.append("</plist>\n");
		try {
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				outputStream.write(builder.toString().getBytes("UTF-8"));
			} finally {
				outputStream.close();
			}
			// Reached only once the bytes are written and the stream is closed.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void append(StringBuilder builder, Object value) {
		if (value instanceof Map) {
			builder.append("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys and text are escaped, so characters such as < and & can't break the markup.
				builder.append("<key>").append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("</key>\n");
				this.append(builder, entry.getValue());
			}
			builder.append("</dict>\n");
		} else if (value instanceof List) {
			builder.append("<array>\n");
			for (Object item : (List<?>) value) {
				this.append(builder, item);
			}
			builder.append("</array>\n");
		} else {
			// Any other value, numbers and booleans included, is stored as a string of its
			// toString(); null becomes an empty string.
			builder.append("<string>").append(TextUtils.htmlEncode(value == null ? "" : value.toString())).append("</string>\n");
		}
	}
}
