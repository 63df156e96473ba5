/*
 * Builds, for each commit of a stored history, the tree entries that commit changed. scan reads
 * the commits, refs and category paths, then visits the commits in order with one scanner whose
 * two maps carry state between commits: the last category of each dataset, and a method name for
 * each impact category. Each changed dataset is placed under its category path, or under its type
 * when it has none.
 */
package com.valletro.collaboration.migration.repository.scanner;

import com.valletro.collaboration.migration.database.DatabaseMigration;
import com.valletro.collaboration.migration.repository.Commit;
import com.valletro.collaboration.migration.repository.MetaDataParser;
import com.valletro.collaboration.migration.repository.TreeEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class RepoScanner {

	/**
	 * Order matters: IMPACT_METHOD precedes IMPACT_CATEGORY, so method names are known before the
	 * impact categories of the same commit are placed, and root entries are returned in this
	 * order.
	 */
	static final List<String> MODEL_TYPES = Arrays.asList(
			"CATEGORY",
			"PROJECT",
			"IMPACT_METHOD",
			"IMPACT_CATEGORY",
			"PRODUCT_SYSTEM",
			"PROCESS",
			"FLOW",
			"FLOW_PROPERTY",
			"UNIT_GROUP",
			"ACTOR",
			"SOURCE",
			"LOCATION",
			"SOCIAL_INDICATOR",
			"CURRENCY",
			"PARAMETER",
			"DQ_SYSTEM"
			);

	/**
	 * Category ref id recorded for each dataset in an earlier commit, needed to find its old path
	 * when it moves.
	 */
	private final Map<String, String> previousCategoryRefIds = new HashMap<>();
	private final Map<String, String> methodNames = new HashMap<>();
	private final Refs refs;
	private final CategoryPaths paths;

	private RepoScanner(Refs refs, CategoryPaths paths) {
		this.refs = refs;
		this.paths = paths;
	}

	public static ScannedRepo scan(File dir, DatabaseMigration.Data data) throws IOException {
		var commits = CommitReader.read(new File(dir, "history.txt"), data);
		var refs = Refs.scan(dir);
		var paths = CategoryPaths.init(dir, refs, commits);
		var scanner = new RepoScanner(refs, paths);
		for (var commit : commits) {
			commit.entries().addAll(scanner.scan(commit));
		}
		return new ScannedRepo(commits, paths);
	}

	private List<TreeEntry> scan(Commit commit) throws IOException {
		var entryCreator = new EntryCreator();
		for (var type : MODEL_TYPES) {
			if (type.equals("CATEGORY"))
				continue;
			var isImpactMethod = type.equals("IMPACT_METHOD");
			var isImpactCategory = type.equals("IMPACT_CATEGORY");
			var refIds = refs.getRefIds(commit, type);
			if (refIds == null || refIds.isEmpty())
				continue;
			for (var refId : refIds) {
				var file = refs.getFile(commit, type, refId);
				// A zero-length file is not parsed and is entered with a null file.
				var isEmpty = Files.size(file.toPath()) == 0;
				var categoryRefId = previousCategoryRefIds.get(refId);
				var categoryPath = getPath(type, categoryRefId, refId, commit);
				if (!isEmpty && !isImpactCategory) {
					var json = new GZIPInputStream(new FileInputStream(file));
					var fields = isImpactMethod ? new String[] { "category.@id", "name", "impactCategories.@id" }
							: new String[] { "category.@id" };
					var metaData = MetaDataParser.parse(json, fields);
					categoryRefId = getString(metaData, "category.@id");
					var previousPath = categoryPath;
					categoryPath = getPath(type, categoryRefId, refId, commit);
					// If the category changed, for example from none to one, an entry with no file
					// is also added at the old path.
					if (!previousPath.equals(categoryPath)) {
						entryCreator.createEntry(previousPath, refId, null);
					}
					if (isImpactMethod) {
						var name = getString(metaData, "name");
						var impactRefIds = getStrings(metaData, "impactCategories.@id");
						for (var impactRefId : impactRefIds) {
							methodNames.put(impactRefId, name);
						}
					}
				}
				previousCategoryRefIds.put(refId, categoryRefId);
				entryCreator.createEntry(categoryPath, refId, !isEmpty ? file : null);
			}
		}
		var rootEntries = new ArrayList<TreeEntry>();
		for (var type : MODEL_TYPES) {
			var entry = entryCreator.get(type);
			if (entry == null)
				continue;
			rootEntries.add(entry);
		}
		return rootEntries;
	}

	/**
	 * Example: a PROCESS without category gives "PROCESS"; an impact category whose method is
	 * named M gives "IMPACT_CATEGORY/M". Impact categories are never parsed, so their category id
	 * stays null.
	 */
	private String getPath(String type, String categoryRefId, String refId, Commit commit) {
		return categoryRefId != null ? paths.get("CATEGORY", categoryRefId, commit.id())
				: type.equals("IMPACT_CATEGORY") ? type + "/" + methodNames.get(refId) : type;
	}

	private String getString(Map<String, Object> metaData, String field) {
		var value = metaData.get(field);
		if (value == null)
			return null;
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	private List<String> getStrings(Map<String, Object> metaData, String field) {
		var value = metaData.get(field);
		if (value == null)
			return new ArrayList<>();
		return (List<String>) value;
	}

	public record ScannedRepo(List<Commit> commits, CategoryPaths paths) {
	}

}
