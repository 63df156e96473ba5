/*
 * Turns the files of a repository's head commit into references, parsing each path into type, ref
 * id and, for binary attachments, a file name. getAll resolves the head commit, walks its tree
 * recursively and creates a Reference for each nested path. An empty list comes back when no head
 * can be resolved.
 */
package com.valletro.collaboration.migration.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

class References {

	static List<Reference> getAll(FileRepository repo) throws GitAPIException, IOException {
		var commit = headCommitOf(repo);
		if (commit == null)
			return new ArrayList<>();
		try (var walk = new TreeWalk(repo)) {
			var refs = new ArrayList<Reference>();
			walk.addTree(commit.getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				var path = walk.getPathString();
				// Files at the tree root have no type folder and are skipped.
				if (!path.contains("/"))
					continue;
				var objectId = walk.getObjectId(0);
				refs.add(Reference.create(path, objectId));
			}
			return refs;
		}
	}

	private static RevCommit headCommitOf(Repository repo) throws GitAPIException, IOException {
		try (RevWalk walk = new RevWalk(repo)) {
			// HEAD is tried first and then the main branch; with neither, there is no commit to
			// read.
			var head = repo.resolve("HEAD");
			if (head == null) {
				head = repo.resolve("refs/heads/main");
			}
			if (head == null)
				return null;
			return walk.parseCommit(head);
		}
	}

	record Reference(String type, String refId, String file, ObjectId objectId) {

		static Reference create(String path, ObjectId objectId) {
			return new Reference(
					getType(path),
					getRefId(path),
					getFile(path),
					objectId);
		}

		private static String getType(String path) {
			return path.substring(0, path.indexOf("/"));
		}

		private static String getRefId(String path) {
			// A data set path looks like TYPE/.../refId.json, so the id runs from after the last
			// slash to the first .json.
			if (path.endsWith(".json"))
				return path.substring(path.lastIndexOf("/") + 1, path.indexOf(".json"));
			// strip leading segments until the 36 character ref id directly precedes "_bin/"
			while (path.indexOf("_bin/") != 36) {
				path = path.substring(path.indexOf("/") + 1);
			}
			// Once the id heads the path, its first 36 characters are the id; for example,
			// <id>_bin/image.png yields <id>.
			return path.substring(0, 36);
		}

		private static String getFile(String path) {
			if (path.endsWith(".json"))
				return null;
			while (path.indexOf("_bin/") != 36) {
				path = path.substring(path.indexOf("/") + 1);
			}
			// The file name is everything after _bin/, and it may itself contain further folders.
			return path.substring(path.indexOf("_bin/") + 5);
		}

		boolean isBin() {
			// Only binary references carry a file name, so null marks a json data set.
			return file != null;
		}

	}

}
