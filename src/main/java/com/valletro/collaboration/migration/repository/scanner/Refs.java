/*
 * Indexes snapshot files by commit id, model type and ref id, from a directory laid out as
 * type/xx/refId/commitFile. scan builds the index once, and lookups return null when a commit or
 * type has no files.
 */
package com.valletro.collaboration.migration.repository.scanner;

import com.valletro.collaboration.migration.Util;
import com.valletro.collaboration.migration.repository.Commit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Refs {

	/**
	 * Maps commit id to upper-case type to ref id to snapshot file.
	 */
	private final Map<String, Map<String, Map<String, File>>> refs = new HashMap<>();

	private Refs() {
	}

	static Refs scan(File dir) {
		Refs refs = new Refs();
		for (var typeDir : Util.listFiles(dir)) {
			if (!typeDir.isDirectory())
				continue;
			// Folder names are upper-cased to match the model type list, and other folders are
			// ignored.
			var type = typeDir.getName().toUpperCase();
			if (!RepoScanner.MODEL_TYPES.contains(type))
				continue;
			for (var abbrDir : Util.listFiles(typeDir)) {
				for (var datasetDir : Util.listFiles(abbrDir)) {
					for (var commitFile : Util.listFiles(datasetDir)) {
						// The commit id is the file name before its first dot, so abc.json.gz
						// gives abc.
						var commitId = commitFile.getName().substring(0, commitFile.getName().indexOf('.'));
						Map<String, Map<String, File>> types = refs.refs.computeIfAbsent(commitId,
								id -> new HashMap<>());
						Map<String, File> files = types.computeIfAbsent(type, id -> new HashMap<>());
						String refId = datasetDir.getName();
						files.put(refId, commitFile);
					}
				}
			}
		}
		return refs;
	}

	List<String> getRefIds(Commit commit, String type) {
		Map<String, Map<String, File>> types = this.refs.get(commit.id());
		if (types == null)
			return null;
		Map<String, File> files = types.get(type);
		if (files == null)
			return null;
		// Returns a new list, so callers can change it without touching the index; its order
		// follows the hash map.
		return new ArrayList<>(files.keySet());
	}

	File getFile(Commit commit, String type, String refId) {
		Map<String, Map<String, File>> types = this.refs.get(commit.id());
		if (types == null)
			return null;
		Map<String, File> files = types.get(type);
		if (files == null)
			return null;
		return files.get(refId);
	}
}
