package com.valletro.collaboration.migration.repository.scanner;

/**
 * Turns a category path into a tree path that every file system accepts: '/' stays the separator,
 * while refused characters and '%' itself become %XX.
 */
public final class PathEncoder {

	private static final String REFUSED = "\\:*?\"<>|%";

	private PathEncoder() {
	}

	public static String encode(String path) {
		if (path == null)
			return null;
		var encoded = new StringBuilder();
		for (var c : path.toCharArray()) {
			if (c < 0x20 || c == 0x7f || REFUSED.indexOf(c) >= 0)
				encoded.append(String.format("%%%02X", (int) c));
			else
				encoded.append(c);
		}
		return encoded.toString();
	}

}
