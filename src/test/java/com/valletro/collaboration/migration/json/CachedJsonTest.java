/*
 * Builds a small repository in the old layout, converts it to a Git repository and checks that the
 * cached JSON zip written from it holds exactly the expected entries. The fixture goes through
 * RepoScanner.scan, then CommitWriter.write into a separate git directory, and then
 * JsonWriter.writeCachedJson, which leaves cached-json.zip inside that directory.
 */
package com.valletro.collaboration.migration.json;

import static com.valletro.collaboration.migration.OldData.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valletro.collaboration.migration.repository.scanner.RepoScanner;
import com.valletro.collaboration.migration.repository.writer.CommitWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachedJsonTest {

	@TempDir
	File tmp;

	@Test
	void holdsEveryFileOfHead() throws Exception {
		var repo = repository(new File(tmp, "repo"));
		Files.write(new File(repo, "history.txt").toPath(), List.of("c1 1000 anna first"));
		var gitDir = new File(tmp, "git");
		CommitWriter.write(RepoScanner.scan(repo, null), gitDir);
		var git = new FileRepository(gitDir);
		// HEAD names a branch without commits, so the files of main are taken
		git.updateRef("HEAD").link("refs/heads/master");
		JsonWriter.writeCachedJson(git);
		try (var zip = new ZipFile(new File(gitDir, "cached-json.zip"))) {
			var names = zip.stream().map(e -> e.getName()).sorted().toList();
			// The result entry's name is not fixed in the expected list, so it is taken from the
			// zip itself as the first sorted name under results/.
			var result = names.stream().filter(n -> n.startsWith("results/")).findFirst().orElseThrow();
			assertEquals(List.of("bin/processes/" + PROCESS + "/doc.pdf", "bin/sources/" + SOURCE + "/doc.txt",
					"flow_properties/" + PROPERTY + ".json", "flow_properties/" + VOLUME + ".json",
					"flows/" + FLOW + ".json", "processes/" + PROCESS + ".json",
					"processes/" + PROVIDER + ".json", "product_systems/" + SYSTEM + ".json", result, "sources/" + SOURCE + ".json",
					"unit_groups/" + UNIT_GROUP + ".json"), names);
			// Once the list matches, index 1 of the sorted names is the source's
			// bin/sources/.../doc.txt, whose bytes must read "text".
			assertEquals("text", new String(zip.getInputStream(zip.getEntry(names.get(1))).readAllBytes()));
		}
	}
}
