package com.valletro.collaboration.migration.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a commit's tree. path is the full, encoded tree path; file is the old repository file,
 * null for a deletion; a folder has entries.
 */
public record TreeEntry(String path, File file, List<TreeEntry> entries) {

	/**
	 * Entries start as an empty mutable list.
	 */
	public TreeEntry(String path, File file) {
		this(path, file, new ArrayList<>());
	}

	public TreeEntry(String path) {
		this(path, null);
	}

}
