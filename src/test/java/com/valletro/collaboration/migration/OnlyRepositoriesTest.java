/*
 * Converts a whole folder of old repositories into git repositories with the onlyRepositories
 * command and checks the result. The first test reads the three converted commits of
 * OldData.repository and checks their messages, authors, files and JSON content. The second checks
 * that repository filters select what is converted and that a second run without filters leaves
 * existing outputs alone.
 */
package com.valletro.collaboration.migration;

import static com.valletro.collaboration.migration.OldData.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlyRepositoriesTest {

	@TempDir
	File tmp;

	@Test
	void convertsRepositories() throws Exception {
		// a repository's name may hold RESULT
		repository(new File(tmp, "in/g/RESULTS"));
		var out = new File(tmp, "out");
		// The arguments are the command, the input root and the output root; the group/name
		// folders under the input root are kept under the output root.
		Migration.main(new String[] { "onlyRepositories", new File(tmp, "in").getPath(), out.getPath() });
		try (var git = Git.open(new File(out, "g/RESULTS"))) {
			assertEquals("refs/heads/main", git.getRepository().getFullBranch());
			var commits = new ArrayList<RevCommit>();
			git.log().call().forEach(commits::add);
			// The log comes newest first; reversing it puts c1 at index 0.
			Collections.reverse(commits);
			assertEquals(3, commits.size());
			var first = commits.get(0);
			assertEquals("first commit", first.getFullMessage());
			// The author's name comes from the history file and the email is made up from it; the
			// time 1000000 becomes 1000 seconds.
			assertEquals("anna <anna@unknown.org> 1000", first.getAuthorIdent().getName() + " <"
					+ first.getAuthorIdent().getEmailAddress() + "> " + first.getCommitTime());
			assertEquals(first.getAuthorIdent(), first.getCommitterIdent());

			var files = files(git.getRepository(), first);
			// The result file's name is derived from the system id, so it is found by its RESULT/
			// prefix.
			var result = files.keySet().stream().filter(p -> p.startsWith("RESULT/")).findFirst().orElseThrow();
			// Datasets without a category sit directly under their type folder; the unnamed
			// category is skipped and "B/C" becomes B%7CC.
			assertEquals(List.of("FLOW/" + FLOW + ".json", "FLOW_PROPERTY/" + PROPERTY + ".json",
					"FLOW_PROPERTY/" + VOLUME + ".json",
					"PROCESS/A/B%7CC/" + PROCESS + ".json",
					"PROCESS/A/B%7CC/" + PROCESS + "_bin/doc.pdf", "PROCESS/" + PROVIDER + ".json",
					"PRODUCT_SYSTEM/" + SYSTEM + ".json", result, "SOURCE/" + SOURCE + ".json",
					"SOURCE/" + SOURCE + "_bin/doc.txt", "UNIT_GROUP/" + UNIT_GROUP + ".json", "openlca.json"),
					new ArrayList<>(files.keySet()));
			assertEquals("{\"schemaVersion\":2}", files.get("openlca.json"));
			assertEquals("text", files.get("SOURCE/" + SOURCE + "_bin/doc.txt"));
			assertEquals("pdf", files.get("PROCESS/A/B%7CC/" + PROCESS + "_bin/doc.pdf"));
			for (var factor : json(files, "FLOW/" + FLOW + ".json").getAsJsonArray("flowProperties"))
				assertEquals("kg", factor.getAsJsonObject().getAsJsonObject("flowProperty").get("refUnit").getAsString());
			var system = json(files, "PRODUCT_SYSTEM/" + SYSTEM + ".json");
			assertEquals("baseline", system.getAsJsonArray("parameterSets").get(0).getAsJsonObject().get("name").getAsString());
			assertEquals("UNIT_PROCESS", system.getAsJsonObject("refProcess").get("processType").getAsString());
			var provider = json(files, "PROCESS/A/B%7CC/" + PROCESS + ".json").getAsJsonArray("exchanges").get(0)
					.getAsJsonObject().getAsJsonObject("defaultProvider");
			assertEquals("LCI_RESULT|PRODUCT_FLOW", provider.get("processType").getAsString() + "|"
					+ provider.get("flowType").getAsString());
			assertEquals(SYSTEM, json(files, result).getAsJsonObject("productSystem").get("@id").getAsString());

			var second = files(git.getRepository(), commits.get(1)).keySet();
			assertTrue(second.contains("PROCESS/A/" + PROCESS + ".json"));
			// Moving the process to A leaves nothing under B%7CC, and deleting the source removes
			// its binary folder as well.
			assertFalse(second.stream().anyMatch(p -> p.contains("B%7CC") || p.startsWith("SOURCE")), second::toString);
			var third = files(git.getRepository(), commits.get(2)).keySet();
			// Deleting the product system removes its derived result too.
			assertFalse(third.stream().anyMatch(p -> p.startsWith("PRODUCT_SYSTEM") || p.startsWith("RESULT")));
			assertEquals(7, third.size());
		}
	}

	@Test
	void filtersAndSkipsExistingOutputs() throws Exception {
		for (var name : List.of("g/r", "g/s", "h/t"))
			Files.createDirectories(new File(tmp, "in/" + name).toPath());
		var out = new File(tmp, "out");
		// The filter "\g\r\" selects the same repository as g/r, and "h" selects every repository
		// of group h, so g/s is skipped.
		Migration.main(new String[] { "onlyRepositories", new File(tmp, "in").getPath(), out.getPath(), "\\g\\r\\", "h" });
		assertTrue(new File(out, "g/r").isDirectory() && new File(out, "h/t").isDirectory());
		assertFalse(new File(out, "g/s").exists());
		// A missing HEAD afterwards shows that the second run left the existing g/r untouched.
		Files.delete(new File(out, "g/r/HEAD").toPath());
		Migration.main(new String[] { "onlyRepositories", new File(tmp, "in").getPath(), out.getPath() });
		// Without filters, every repository is selected and only g/s, which has no output yet, is
		// converted.
		assertTrue(new File(out, "g/s/HEAD").exists());
		assertFalse(new File(out, "g/r/HEAD").exists());
	}

	private static com.google.gson.JsonObject json(Map<String, String> files, String path) {
		return JsonParser.parseString(files.get(path)).getAsJsonObject();
	}
}
