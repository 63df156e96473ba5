/*
 * Helpers for writing git objects. gunzip unpacks whole gzip data, nullOrZero treats a missing id
 * the same as git's zero id, and equal hashes content as a blob to compare it with an existing
 * blob id.
 */
package com.valletro.collaboration.migration.repository.writer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;

final class Utils {

	private Utils() {
	}

	static byte[] gunzip(byte[] data) throws IOException {
		try (var stream = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return stream.readAllBytes();
		}
	}

	static boolean nullOrZero(ObjectId id) {
		return id == null || id.equals(ObjectId.zeroId());
	}

	/**
	 * Whether blobId is the git blob id of data, so that unchanged content keeps its blob.
	 */
	static boolean equal(byte[] data, ObjectId blobId) {
		try (var formatter = new ObjectInserter.Formatter()) {
			// The formatter only computes the blob hash of the given bytes; nothing is inserted
			// into a repository.
			return formatter.idFor(Constants.OBJ_BLOB, data).equals(blobId);
		}
	}

}
