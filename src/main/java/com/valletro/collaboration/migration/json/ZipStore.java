/*
 * Writes byte arrays as entries of a new zip file. open creates or truncates the file, each put
 * call adds one complete entry, and close must run last to finish the archive.
 */
package com.valletro.collaboration.migration.json;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes entries into a new zip file.
 */
class ZipStore implements Closeable {

	private final ZipOutputStream zip;

	private ZipStore(ZipOutputStream zip) {
		this.zip = zip;
	}

	static ZipStore open(File file) throws IOException {
		return new ZipStore(new ZipOutputStream(new FileOutputStream(file)));
	}

	/**
	 * Null data adds no entry.
	 */
	void put(String path, byte[] data) throws IOException {
		if (data == null)
			return;
		// Each entry is opened, written and closed in turn, so entries never overlap and a failed
		// write leaves earlier entries intact.
		zip.putNextEntry(new ZipEntry(path));
		zip.write(data);
		zip.closeEntry();
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}

}
