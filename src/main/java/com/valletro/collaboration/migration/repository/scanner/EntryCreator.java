/*
 * Builds a tree of entries keyed by category path, adding each data set as a json entry and any
 * binary files stored beside it as a refId_bin folder. Folders are created on demand, and each new
 * folder is linked into its parent, so callers only name the deepest path.
 */
package com.valletro.collaboration.migration.repository.scanner;

import com.valletro.collaboration.migration.Util;
import com.valletro.collaboration.migration.repository.TreeEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EntryCreator {

	public final Map<String, TreeEntry> entries = new HashMap<>();

	public void createEntry(String path, String refId, File file) {
		var parentEntry = findOrMake(path);
		// The data set path builds on the parent's encoded folder path.
		var datasetPath = parentEntry.path() + "/" + refId + ".json";
		parentEntry.entries().add(new TreeEntry(datasetPath, file));
		createBinEntries(parentEntry, path, refId, file);
	}

	private void createBinEntries(TreeEntry parentEntry, String path, String refId, File file) {
		if (file == null || !file.exists())
			return;
		// The snapshot sits at type/xx/refId/commit.json.gz, so three parents up is the type
		// folder, and the binaries are looked for in bin/type/xx/refId/commit beside it.
		var typeFile = file.getParentFile().getParentFile().getParentFile();
		var commitId = file.getName().substring(0, file.getName().indexOf("."));
		var binDir = new File(
				typeFile.getParentFile(),
				"bin/" + typeFile.getName() + "/" + refId.substring(0, 2) + "/" + refId + "/" + commitId);
		var binFiles = Util.listFiles(binDir);
		if (binFiles.length == 0)
			return;
		// The bin folder entry is added only when at least one binary file exists.
		var binDirPath = parentEntry.path() + "/" + refId + "_bin";
		var binDirEntry = new TreeEntry(binDirPath);
		parentEntry.entries().add(binDirEntry);
		for (var binFile : binFiles) {
			var binFileName = binFile.getName();
			// A .gz suffix is dropped from the entry name, so image.png.gz becomes image.png.
			if (binFileName.endsWith(".gz"))
				binFileName = binFileName.substring(0, binFileName.lastIndexOf(".gz"));
			binDirEntry.entries().add(new TreeEntry(
					binDirPath + "/" + binFileName,
					binFile));
		}
	}

	private TreeEntry findOrMake(String path) {
		var entry = entries.get(path);
		if (entry != null)
			return entry;
		// The map key is the raw path while the entry holds its encoded form; a path without a
		// slash becomes a root entry with no parent link.
		entries.put(path, entry = new TreeEntry(PathEncoder.encode(path)));
		if (path != null && path.contains("/")) {
			var parent = findOrMake(path.substring(0, path.lastIndexOf('/')));
			parent.entries().add(entry);
		}
		return entry;
	}

	public TreeEntry get(String path) {
		return entries.get(path);
	}
}
