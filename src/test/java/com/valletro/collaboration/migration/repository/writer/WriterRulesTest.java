/*
 * Tests the repository writer in two ways: EntryIterator walked beside a hand-built Git tree, and
 * the field conversion applied to old datasets when a scanned repository is written. The first
 * test builds tree objects with JGit and walks them in a TreeWalk together with the iterator. The
 * second writes datasets of several types, converts them with CommitWriter.write and reads the
 * files of HEAD back to compare their JSON.
 */
package com.valletro.collaboration.migration.repository.writer;

import static com.valletro.collaboration.migration.OldData.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valletro.collaboration.migration.repository.TreeEntry;
import com.valletro.collaboration.migration.repository.scanner.RepoScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriterRulesTest {

	@TempDir
	File tmp;

	@Test
	void entriesFollowGitTreeOrderBesideAnExistingTree() throws Exception {
		try (var git = Git.init().setBare(true).setDirectory(tmp).call(); var inserter = git.getRepository().newObjectInserter()) {
			// One empty blob backs every file entry, since only names and order matter here.
			var blob = inserter.insert(Constants.OBJ_BLOB, new byte[0]);
			var sub = new TreeFormatter();
			sub.append("z.json", FileMode.REGULAR_FILE, blob);
			var subId = inserter.insert(sub);
			// TreeFormatter needs Git's canonical order, where a tree sorts as if its name ended
			// in "/": "a-b.json" ('-') and "a.json" ('.') come before tree "a" compared as "a/"
			// ('/'), and "a_bin" ('_') comes after it.
			var root = new TreeFormatter();
			root.append("a-b.json", FileMode.REGULAR_FILE, blob);
			root.append("a.json", FileMode.REGULAR_FILE, blob);
			root.append("a", FileMode.TREE, subId);
			root.append("a_bin", FileMode.TREE, subId);
			var rootId = inserter.insert(root);
			// The entries are given out of Git order, and b.json is absent from the tree, so the
			// walk lines up only if EntryIterator yields entries in Git tree order.
			var entries = List.of(new TreeEntry("b.json"), folder("a_bin", "a_bin/z.json"), folder("a", "a/z.json"),
					new TreeEntry("a.json"), new TreeEntry("a-b.json"));
			var walked = new ArrayList<String>();
			try (var walk = new TreeWalk(git.getRepository())) {
				walk.addTree(rootId);
				walk.addTree(new EntryIterator(entries));
				while (walk.next()) {
					var iterator = walk.getTree(1, EntryIterator.class);
					// FileMode.MISSING on tree 0 marks a path that exists only in the entry list,
					// and such paths are recorded with " new".
					walked.add(walk.getPathString() + (walk.getFileMode(0) == FileMode.MISSING ? " new" : ""));
					// At each step the iterator's current entry must be the one at the walk's
					// path.
					assertEquals(walk.getPathString(), iterator.getEntry().path());
					if (walk.getPathString().equals("a")) {
						try (var subWalk = new TreeWalk(git.getRepository())) {
							// The parser gets the prefix "a" so its paths read "a/z.json",
							// matching the full paths held by the subtree iterator's entries.
							subWalk.addTree(new CanonicalTreeParser("a".getBytes(), subWalk.getObjectReader(), subId));
							subWalk.addTree(iterator.createSubtreeIterator(null));
							assertTrue(subWalk.next());
							assertEquals("a/z.json", subWalk.getPathString());
							assertEquals(subWalk.getPathString(), subWalk.getTree(1, EntryIterator.class).getEntry().path());
							// z.json exists in both trees, so the stored tree side is not MISSING.
							assertNotEquals(FileMode.MISSING, subWalk.getFileMode(0));
						}
					}
				}
			}
			// Git order is kept, and b.json comes last as the only new path.
			assertEquals(List.of("a-b.json", "a.json", "a", "a_bin", "b.json new"), walked);
		}
	}

	/**
	 * Child paths are given in full from the root, not as bare names.
	 */
	private static TreeEntry folder(String path, String child) {
		var folder = new TreeEntry(path);
		folder.entries().add(new TreeEntry(child));
		return folder;
	}

	@Test
	void convertsDatasetsToTheNewFields() throws Exception {
		var repo = new File(tmp, "repo");
		var method = "d1000000-0000-0000-0000-000000000000";
		var nwSet = "d2000000-0000-0000-0000-000000000000";
		var impact = "d3000000-0000-0000-0000-000000000000";
		Files.createDirectories(repo.toPath());
		Files.write(new File(repo, "history.txt").toPath(), List.of("c1 1000 anna first"));
		dataset(repo, "process", PROCESS, "c1", "{\"@type\":\"Process\",\"@id\":\"" + PROCESS + "\",\"infrastructureProcess\":true,"
				+ "\"processDocumentation\":{\"copyright\":true},\"parameters\":[{\"inputParameter\":true,\"externalSource\":\"e\","
				+ "\"sourceType\":\"s\"}],\"exchanges\":[{\"avoidedProduct\":true,\"input\":false,\"quantitativeReference\":true,"
				+ "\"flow\":{\"@type\":\"Flow\",\"@id\":\"" + FLOW + "\",\"categoryPath\":[\"Elementary flows\",\"air\"]}}]}");
		dataset(repo, "product_system", SYSTEM, "c1", "{\"@type\":\"ProductSystem\",\"@id\":\"" + SYSTEM + "\",\"name\":\"s\"}");
		// The project shares the system's id but lives under its own type, and its goal, author,
		// dates and functionalUnit are expected to be removed.
		dataset(repo, "project", SYSTEM, "c1", "{\"@type\":\"Project\",\"@id\":\"" + SYSTEM + "\",\"name\":\"p\",\"goal\":\"g\","
				+ "\"author\":{},\"creationDate\":\"d\",\"lastModificationDate\":\"d\",\"functionalUnit\":\"f\"}");
		dataset(repo, "parameter", SOURCE, "c1", "{\"@type\":\"Parameter\",\"@id\":\"" + SOURCE + "\",\"inputParameter\":false,"
				+ "\"externalSource\":\"e\",\"sourceType\":\"s\"}");
		dataset(repo, "currency", FLOW, "c1", "{\"@type\":\"Currency\",\"@id\":\"" + FLOW + "\",\"referenceCurrency\":{}}");
		// The method's parameterMean and parameters are dropped from it, the nw set reference has
		// no name yet, and the impact category is linked by reference.
		dataset(repo, "impact_method", method, "c1", "{\"@type\":\"ImpactMethod\",\"@id\":\"" + method + "\",\"name\":\"M\","
				+ "\"parameterMean\":1,\"parameters\":[{\"name\":\"k\"}],\"nwSets\":[{\"@id\":\"" + nwSet + "\"}],"
				+ "\"impactCategories\":[" + ref("ImpactCategory", impact) + "]}");
		// Category CAT_A is named "I" and is the category of the impact category.
		dataset(repo, "category", CAT_A, "c1", "{\"@id\":\"" + CAT_A + "\",\"name\":\"I\",\"modelType\":\"IMPACT_CATEGORY\"}");
		dataset(repo, "nw_set", nwSet, "c1", "{\"@id\":\"" + nwSet + "\",\"name\":\"nw\"}");
		dataset(repo, "impact_category", impact, "c1", "{\"@type\":\"ImpactCategory\",\"@id\":\"" + impact + "\","
				+ "\"category\":" + ref("Category", CAT_A) + ",\"referenceUnitName\":\"kg\"}");
		var gitDir = new File(tmp, "git");
		CommitWriter.write(RepoScanner.scan(repo, null), gitDir);
		try (var git = Git.open(gitDir); var walk = new RevWalk(git.getRepository())) {
			// Reads the files of the HEAD commit as a map from path to content.
			var files = files(git.getRepository(), walk.parseCommit(git.getRepository().resolve("HEAD")));
			// Renamed fields gain an "is" prefix and end up after the untouched ones,
			// externalSource and sourceType are gone, and categoryPath ["Elementary flows","air"]
			// becomes category "Elementary flows/air".
			assertEquals("{\"@type\":\"Process\",\"@id\":\"" + PROCESS + "\",\"processDocumentation\":{\"isCopyrightProtected\":true},"
					+ "\"parameters\":[{\"isInputParameter\":true}],\"exchanges\":[{\"flow\":{\"@type\":\"Flow\",\"@id\":\"" + FLOW
					+ "\",\"category\":\"Elementary flows/air\"},\"isAvoidedProduct\":true,\"isInput\":false,"
					+ "\"isQuantitativeReference\":true}],\"isInfrastructureProcess\":true}",
					files.get("PROCESS/" + PROCESS + ".json"));
			// The product system gives rise to a result dataset whose id comes from
			// ResultExtraction.getRefId(SYSTEM), and the key set is printed on failure.
			assertTrue(files.containsKey("RESULT/" + ResultExtraction.getRefId(SYSTEM) + ".json"), files.keySet()::toString);
			assertEquals("{\"@type\":\"Project\",\"@id\":\"" + SYSTEM + "\",\"name\":\"p\"}", files.get("PROJECT/" + SYSTEM + ".json"));
			assertEquals("{\"@type\":\"Parameter\",\"@id\":\"" + SOURCE + "\",\"isInputParameter\":false}",
					files.get("PARAMETER/" + SOURCE + ".json"));
			assertEquals("{\"@type\":\"Currency\",\"@id\":\"" + FLOW + "\",\"refCurrency\":{}}", files.get("CURRENCY/" + FLOW + ".json"));
			// The nw set reference gains the name "nw" from its dataset, and the impact category
			// reference gets category "I", the name of CAT_A.
			assertEquals("{\"@type\":\"ImpactMethod\",\"@id\":\"" + method + "\",\"name\":\"M\",\"nwSets\":[{\"@id\":\"" + nwSet
					+ "\",\"name\":\"nw\"}],\"impactCategories\":[{\"@type\":\"ImpactCategory\",\"@id\":\"" + impact
					+ "\",\"category\":\"I\"}]}",
					files.get("IMPACT_METHOD/" + method + ".json"));
			// The impact category itself takes its method's name "M" as category, is stored under
			// the folder M, renames referenceUnitName to refUnit and receives the method's
			// parameters.
			assertEquals("{\"@type\":\"ImpactCategory\",\"@id\":\"" + impact + "\",\"category\":\"M\",\"refUnit\":\"kg\","
					+ "\"parameters\":[{\"name\":\"k\"}]}", files.get("IMPACT_CATEGORY/M/" + impact + ".json"));
		}
	}
}
