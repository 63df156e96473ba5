/*
 * Lists a directory's entries, giving an empty array, never null, when listing fails.
 */
package com.valletro.collaboration.migration;

import java.io.File;

public final class Util {

	private Util() {
	}

	public static File[] listFiles(File dir) {
		if (!dir.isDirectory())
			return new File[0];
		var files = dir.listFiles();
		// listFiles may still return null on an I/O error.
		if (files == null)
			return new File[0];
		return files;
	}

}
