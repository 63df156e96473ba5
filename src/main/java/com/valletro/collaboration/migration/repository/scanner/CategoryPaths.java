/*
 * Resolves category paths for categories and models stored as gzipped json snapshots under a
 * repository directory, per commit. init first builds the category paths from all commits, then
 * uses them to fill the per-commit model paths, so initCategories must run before initModels.
 * Model paths carry over from one commit to the next and change only for models whose snapshot
 * that commit holds.
 */
package com.valletro.collaboration.migration.repository.scanner;

import com.valletro.collaboration.migration.repository.Commit;
import com.valletro.collaboration.migration.repository.MetaDataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CategoryPaths {

	/**
	 * Maps model type to commit id to ref id to category path, without the type prefix.
	 */
	private final Map<String, Map<String, Map<String, String>>> idToPath = new HashMap<>();
	/**
	 * Maps category ref id to its type plus its slash-joined name path; it holds one value per id,
	 * taken from the last commit in the list that has a snapshot of it.
	 */
	private final Map<String, String> categories = new HashMap<>();

	private CategoryPaths() {
	}

	static CategoryPaths init(File repoDir, Refs refs, List<Commit> commits) throws IOException {
		var paths = new CategoryPaths();
		paths.initCategories(repoDir, refs, commits);
		paths.initModels(repoDir, refs, commits);
		return paths;
	}

	private void initCategories(File repoDir, Refs refs, List<Commit> commits) throws IOException {
		var names = new HashMap<String, String>();
		var types = new HashMap<String, String>();
		var parentRefIds = new HashMap<String, String>();
		for (var commit : commits) {
			var refIds = refs.getRefIds(commit, "CATEGORY");
			if (refIds == null)
				continue;
			for (var refId : refIds) {
				var twoDigits = refId.substring(0, 2);
				var file = new File(repoDir,
						"category/" + twoDigits + "/" + refId + "/" + commit.id() + ".json.gz");
				// Missing or empty snapshots are skipped, so an id keeps the name an earlier
				// commit gave it.
				if (!file.exists() || Files.size(file.toPath()) == 0)
					continue;
				var json = new GZIPInputStream(new FileInputStream(file));
				var metaData = MetaDataParser.parse(json, "name", "modelType", "category.@id");
				// Slashes in a name become a bar so that they are not read as path separators.
				var name = getString(metaData, "name").replace('/', '|');
				names.put(refId, name);
				types.put(refId, getString(metaData, "modelType"));
				parentRefIds.put(refId, getString(metaData, "category.@id"));
			}
		}

		// A second pass is needed because a parent's name may only be known after the first pass
		// has read every commit.
		for (var commit : commits) {
			var refIds = refs.getRefIds(commit, "CATEGORY");
			if (refIds == null)
				continue;
			for (var refId : refIds) {
				var type = types.get(refId);
				var name = names.get(refId);
				var parentRefId = parentRefIds.get(refId);
				var path = name;
				// Climbs to the root; a parent with no known or empty name is left out, but the
				// climb goes on, so root A, child B and leaf C give A/B/C.
				while (parentRefId != null) {
					var parentName = names.get(parentRefId);
					parentRefId = parentRefIds.get(parentRefId);
					if (parentName == null || parentName.isEmpty())
						continue;
					path = parentName + "/" + path;
				}
				// Stored with the category's model type first, for example PROCESS/A/B/C.
				categories.put(refId, type + "/" + path);
			}
		}
	}

	private void initModels(File repoDir, Refs refs, List<Commit> commits) throws IOException {
		Commit previousCommit = null;
		for (var commit : commits) {
			for (var modelType : RepoScanner.MODEL_TYPES) {
				if (modelType.equals("CATEGORY"))
					continue;
				// Starts from a copy of the previous commit's map so unchanged models keep their
				// path and the earlier map stays as it was.
				var currentPaths = previousCommit != null
						? new HashMap<>(idToPath.computeIfAbsent(modelType, t -> new HashMap<>())
								.computeIfAbsent(previousCommit.id(), t -> new HashMap<>()))
						: new HashMap<String, String>();
				var refIds = refs.getRefIds(commit, modelType);
				if (refIds != null) {
					for (var refId : refIds) {
						var twoDigits = refId.substring(0, 2);
						var file = new File(repoDir,
								modelType.toLowerCase() + "/" + twoDigits + "/" + refId + "/" + commit.id() + ".json.gz");
						if (!file.exists() || Files.size(file.toPath()) == 0)
							continue;
						var json = new GZIPInputStream(new FileInputStream(file));
						var metaData = MetaDataParser.parse(json, "category.@id");
						var categoryRefId = getString(metaData, "category.@id");
						// A model moved to the root loses the path copied from the previous commit.
						currentPaths.remove(refId);
						if (categoryRefId != null) {
							var path = get("CATEGORY", categoryRefId, commit.id());
							// Only the part after the type prefix is kept, so PROCESS/A/B becomes
							// A/B; a category without a known path leaves the model at the root.
							if (path != null && path.contains("/"))
								currentPaths.put(refId, path.substring(path.indexOf("/") + 1));
						}
					}
				}
				// Each commit gets a map for every non-category type, even with no changes, so the
				// next commit has something to copy.
				idToPath.computeIfAbsent(modelType, t -> new HashMap<>()).put(commit.id(), currentPaths);
			}
			previousCommit = commit;
		}
	}

	private static String getString(Map<String, Object> map, String field) {
		var value = map.get(field);
		if (value == null)
			return null;
		return value.toString();
	}

	/**
	 * Categories are looked up without a commit, while other types need the commit whose snapshot
	 * is wanted; any unknown level gives null.
	 */
	public String get(String type, String refId, String commitId) {
		if ("CATEGORY".equals(type))
			return categories.get(refId);
		var typeMap = idToPath.get(type);
		if (typeMap == null)
			return null;

		var commitMap = typeMap.get(commitId);
		if (commitMap == null)
			return null;

		return commitMap.get(refId);
	}
}
