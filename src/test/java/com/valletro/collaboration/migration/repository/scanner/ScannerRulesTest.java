/*
 * Checks two scanner rules: category paths recorded per dataset and commit, and percent-encoding
 * of characters that file systems reject in names.
 */
package com.valletro.collaboration.migration.repository.scanner;

import static com.valletro.collaboration.migration.OldData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerRulesTest {

	@TempDir
	File tmp;

	@Test
	void buildsCategoryPathsPerCommit() throws Exception {
		// Appends a fourth commit, c4, to the fixture history, and the process dataset written for
		// c4 carries no category.
		Files.write(new File(repository(tmp), "history.txt").toPath(), List.of("c4 4000000 anna to the root"), StandardOpenOption.APPEND);
		dataset(tmp, "process", PROCESS, "c4", "{\"@id\":\"" + PROCESS + "\"}");
		var paths = RepoScanner.scan(tmp, null).paths();
		// Category entries are looked up with a null commit and carry the model type as their
		// first segment, and the "|" stays unencoded in these paths.
		assertEquals("PROCESS/A/B|C", paths.get("CATEGORY", CAT_B, null));
		assertEquals("A/B|C", paths.get("PROCESS", PROCESS, "c1"));
		assertEquals("A", paths.get("PROCESS", PROCESS, "c2"));
		assertEquals("A", paths.get("PROCESS", PROCESS, "c3"));
		// With no category in its c4 dataset, the process has no path at that commit.
		assertNull(paths.get("PROCESS", PROCESS, "c4"));
		assertNull(paths.get("PROCESS", PROVIDER, "c1"));
	}

	@Test
	void encodesWhatFileSystemsRefuse() {
		// "/" is kept as the separator, "%" itself becomes %25 so earlier percent signs are not
		// read as escapes, and null passes through as null.
		assertEquals(Arrays.asList("A/B%7CC", "50%25 %3Ca%3E%3A%2A%3F%22%5C%09", null),
				Arrays.asList(PathEncoder.encode("A/B|C"), PathEncoder.encode("50% <a>:*?\"\\\t"), PathEncoder.encode(null)));
	}
}
