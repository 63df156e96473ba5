/*
 * Replays scanned commits into a new bare Git repository on branch main and returns a map from
 * each source commit id to its new commit id. For each commit, the HEAD tree is walked side by
 * side with the commit's changed entries: unchanged subtrees and blobs are reused, changed files
 * become blobs, and entries whose file is missing or empty are dropped. Results derived from
 * product systems during the walk are collected in the dataset loader and written as a RESULT
 * subtree in its sorted place. Blobs go to a pack inserter flushed on close, before gc runs.
 */
package com.valletro.collaboration.migration.repository.writer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valletro.collaboration.migration.repository.Commit;
import com.valletro.collaboration.migration.repository.TreeEntry;
import com.valletro.collaboration.migration.repository.scanner.CategoryPaths;
import com.valletro.collaboration.migration.repository.scanner.EntryCreator;
import com.valletro.collaboration.migration.repository.scanner.RepoScanner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.PackInserter;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitWriter implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(CommitWriter.class);

	private final FileRepository repo;
	private final PackInserter inserter;
	private final DatasetLoader datasetLoader;
	private final CategoryPaths paths;

	/**
	 * Id of the source commit being written, handed to ResultExtraction for each product system.
	 */
	private String commitId;

	private CommitWriter(FileRepository repo, CategoryPaths paths) throws IOException {
		this.repo = repo;
		this.datasetLoader = new DatasetLoader(paths);
		this.inserter = repo.getObjectDatabase().newPackInserter();
		// The pack inserter does not look for an existing copy of an object before writing it.
		this.inserter.checkExisting(false);
		this.paths = paths;
	}

	public static Map<String, String> write(RepoScanner.ScannedRepo repo, File gitDir)
			throws IOException, GitAPIException, InterruptedException {
		Git.init().setInitialBranch("main").setBare(true).setGitDir(gitDir).call().close();
		var commitIdMapping = new HashMap<String, String>();
		try (var gitRepo = new FileRepository(gitDir)) {
			try (var writer = new CommitWriter(gitRepo, repo.paths())) {
				for (var commit : repo.commits()) {
					var newCommitId = writer.commit(commit);
					commitIdMapping.put(commit.id(), newCommitId.name());
				}
			}
			Git.wrap(gitRepo).gc().call();
		}
		return commitIdMapping;
	}

	private ObjectId commit(Commit commit) throws IOException, InterruptedException {
		// A commit with no entries gets no Git commit and maps to ObjectId.zeroId().
		if (commit.entries().isEmpty())
			return ObjectId.zeroId();
		commitId = commit.id();
		datasetLoader.init(commit);
		var previousCommitTreeId = getPreviousCommitTreeId();
		var treeId = syncTree("", previousCommitTreeId, new EntryIterator(commit.entries()));
		return commit(treeId, commit.message(), commit.committer());
	}

	/**
	 * Merges one tree level: walk tree 0 is the old tree, tree 1 the changed entries, both in Git
	 * name order. Returns null for a non-root level left empty, so the parent drops it.
	 */
	private ObjectId syncTree(String prefix, ObjectId treeId, EntryIterator iterator) throws IOException, InterruptedException {
		boolean appended = false;
		var tree = new TreeFormatter();
		try (var walk = createWalk(prefix, treeId, iterator)) {
			var previousWasSystems = false;
			var appendResultsNext = false;
			String previous = "";
			var previousWasDeleted = false;
			while (walk.next()) {
				var mode = walk.getFileMode();
				var name = walk.getNameString();
				// When X.json was just dropped, the X_bin entry that sorts right after it is
				// skipped too, e.g. abc.json then abc_bin.
				if (previous != null && previousWasDeleted && previous.endsWith(".json") && name.equals(previous.substring(0, previous.length() - 5) + "_bin"))
					continue;
				previous = name;
				previousWasDeleted = false;
				// RESULT sorts after PRODUCT_SYSTEM and PROJECT, and results are collected while
				// PRODUCT_SYSTEM is walked, so they are appended before the next later name, or in
				// place of an existing RESULT entry whose old tree is then merged.
				if (appendResultsNext || (previousWasSystems && !name.equals("PROJECT"))) {
					var resultTreeId = name.equals("RESULT") ? walk.getObjectId(0) : null;
					appendResults(tree, resultTreeId);
					if (name.equals("RESULT")) {
						appended = true;
						appendResultsNext = false;
						previousWasSystems = false;
						continue;
					}
				}
				ObjectId id = null;
				if (mode == FileMode.TREE) {
					id = handleTree(walk, iterator);
				} else if (mode == FileMode.REGULAR_FILE) {
					id = handleFile(walk);
				}
				// Flags are set before the deletion check, so a dropped PRODUCT_SYSTEM or PROJECT
				// still fixes where RESULT goes.
				appendResultsNext = previousWasSystems && name.equals("PROJECT");
				previousWasSystems = name.equals("PRODUCT_SYSTEM");
				if (Utils.nullOrZero(id)) {
					previousWasDeleted = true;
					continue;
				}
				tree.append(name, mode, id);
				appended = true;
			}

			// PRODUCT_SYSTEM, or PRODUCT_SYSTEM and PROJECT, were the last names, so the results
			// still need to be appended.
			if (previousWasSystems || appendResultsNext) {
				appendResults(tree, null);
			}
		}

		if (!appended && prefix != null && !prefix.isEmpty())
			return null;

		// openlca.json is added only to the root when there is no previous tree, i.e. the first
		// commit.
		if (prefix.isEmpty() && treeId == null) {
			appendSchemaVersion(tree);
		}

		return insert(i -> i.insert(tree));
	}

	private void appendResults(TreeFormatter tree, ObjectId treeId) throws IOException, InterruptedException {
		// With nothing collected, an existing RESULT tree is carried over unchanged.
		if (datasetLoader.results.isEmpty()) {
			if (!Utils.nullOrZero(treeId))
				tree.append("RESULT", FileMode.TREE, treeId);
			return;
		}

		var entryCreator = new EntryCreator();
		for (var path : datasetLoader.results.keySet()) {
			var result = datasetLoader.results.get(path);
			var categoryPath = "RESULT";
			if(result != null && result.get("category") != null) {
				categoryPath += "/" + result.get("category").getAsString();
			}
			path = path.replace("\\", "/");
			// E.g. "x/abc.json" gives ref id abc; the entry goes under RESULT or
			// RESULT/<category>.
			var refId = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".json"));
			entryCreator.createEntry(categoryPath, refId, new File(path));
		}
		TreeEntry entry = entryCreator.get("RESULT");
		// The RESULT root entry is wrapped so syncTree merges its children against the old RESULT
		// tree.
		var id = syncTree("RESULT", treeId, new EntryIterator(Arrays.asList(entry)).createSubtreeIterator(null));

		if (Utils.nullOrZero(id))
			return;
		tree.append("RESULT", FileMode.TREE, id);
	}

	private void appendSchemaVersion(TreeFormatter tree) {
		try {
			byte[] schemaBytes = "{\"schemaVersion\":2}".getBytes(StandardCharsets.UTF_8);
			var blobId = inserter.insert(Constants.OBJ_BLOB, schemaBytes);
			if (blobId != null) {
				tree.append("openlca.json", FileMode.REGULAR_FILE, blobId);
			}
		} catch (Exception e) {
			log.error("Error inserting schema version", e);
		}
	}

	private TreeWalk createWalk(String prefix, ObjectId treeId, EntryIterator iterator) throws IOException {
		var walk = new TreeWalk(repo);
		if (Utils.nullOrZero(treeId)) {
			walk.addTree(new EmptyTreeIterator());
		} else if (prefix == null || prefix.isEmpty()) {
			walk.addTree(treeId);
		} else {
			// A prefixed parser gives walk paths the full path, matching the iterator's entry
			// paths.
			walk.addTree(new CanonicalTreeParser(prefix.getBytes(), walk.getObjectReader(), treeId));
		}
		walk.addTree(iterator);
		return walk;
	}

	/**
	 * For a new directory getObjectId(0) is zero, so the recursive walk starts from an empty tree.
	 */
	private ObjectId handleTree(TreeWalk walk, EntryIterator iterator) throws IOException, InterruptedException {
		var treeId = walk.getObjectId(0);
		if (walk.getFileMode(1) == FileMode.MISSING) // unchanged
			return treeId;
		var prefix = walk.getPathString();
		return syncTree(prefix, treeId, iterator.createSubtreeIterator(null));
	}

	private ObjectId handleFile(TreeWalk walk) throws IOException, InterruptedException {
		var blobId = walk.getObjectId(0);
		if (walk.getFileMode(1) == FileMode.MISSING) // unchanged
			return blobId;
		var path = walk.getPathString();
		var entry = walk.getTree(1, EntryIterator.class).getEntry();
		var matchesPath = entry != null && entry.path().equals(path);
		var file = entry.file();
		var isSystem = entry.path().startsWith("PRODUCT_SYSTEM");
		var isResult = entry.path().startsWith("RESULT");
		// The entry is dropped when its path matches and its file is missing or empty, or, for a
		// result, the loader returns no data; a dropped product system .json also registers a null
		// result under its ref id.
		if (matchesPath && ((isResult && datasetLoader.load(file.toPath()) == null) ||
				(!isResult && (file == null || !file.exists() || Files.size(file.toPath()) == 0)))) {
			if (isSystem && path.endsWith(".json")) {
				var refId = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".json"));
				datasetLoader.putResult(ResultExtraction.getRefId(refId), null);
			}
			return null;
		}
		byte[] data = datasetLoader.load(file.toPath());
		if (data == null)
			return null;
		// Product system JSON, not _bin files, yields a result that appendResults later writes
		// under RESULT.
		if (isSystem && !path.contains("_bin")) {
			var json = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), JsonObject.class);
			var result = ResultExtraction.fromProductSystem(json, commitId, paths);
			var refId = json.get("@id").getAsString();
			datasetLoader.putResult(ResultExtraction.getRefId(refId), result);
		}
		// Identical content reuses the old blob id.
		if (blobId != null && Utils.equal(data, blobId))
			return blobId;
		return inserter.insert(Constants.OBJ_BLOB, data);
	}

	private ObjectId getPreviousCommitTreeId() throws IOException {
		// HEAD, else refs/heads/main; null in a fresh repository, so the first tree is built from
		// scratch.
		try (var walk = new RevWalk(repo)) {
			var head = repo.resolve("HEAD");
			if (head == null) {
				head = repo.resolve("refs/heads/main");
			}
			if (head == null)
				return null;
			var commit = walk.parseCommit(head);
			if (commit == null)
				return null;
			return commit.getTree().getId();
		}
	}

	private ObjectId commit(ObjectId treeId, String message, PersonIdent committer) throws IOException {
		CommitBuilder commit = new CommitBuilder();
		commit.setAuthor(committer);
		commit.setCommitter(committer);
		commit.setMessage(message);
		commit.setEncoding(StandardCharsets.UTF_8);
		commit.setTreeId(treeId);
		var head = repo.findRef("HEAD");
		var previousCommitId = head.getObjectId();
		// The first commit has no parent; each later one chains on the commit HEAD points to, and
		// HEAD then moves to the new one.
		if (previousCommitId != null)
			commit.addParentId(previousCommitId);
		var commitId = insert(i -> i.insert(commit));
		RefUpdate update = repo.updateRef("HEAD");
		update.setNewObjectId(commitId);
		update.update();
		return commitId;
	}

	/**
	 * Trees and commits go through a short-lived inserter closed after each call, unlike blobs,
	 * which use the pack inserter.
	 */
	private ObjectId insert(Insert insertion) throws IOException {
		try (var i = repo.newObjectInserter()) {
			return insertion.insertInto(i);
		}
	}

	@Override
	public void close() throws IOException {
		// Flushing writes the buffered blobs; write closes the writer before running gc.
		inserter.flush();
		inserter.close();
	}

	private static interface Insert {
		ObjectId insertInto(ObjectInserter inserter) throws IOException;
	}

}
