package com.valletro.collaboration.migration.repository.scanner;

import static com.valletro.collaboration.migration.OldData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerRulesTest {

	@TempDir
	File tmp;

	@Test
	void buildsCategoryPathsPerCommit() throws Exception {
		var paths = RepoScanner.scan(repository(tmp), null).paths();
		assertEquals("PROCESS/A/B|C", paths.get("CATEGORY", CAT_B, null));
		assertEquals("A/B|C", paths.get("PROCESS", PROCESS, "c1"));
		assertEquals("A", paths.get("PROCESS", PROCESS, "c2"));
		assertEquals("A", paths.get("PROCESS", PROCESS, "c3"));
		assertNull(paths.get("PROCESS", PROVIDER, "c1"));
	}

	@Test
	void encodesWhatFileSystemsRefuse() {
		assertEquals(Arrays.asList("A/B%7CC", "50%25 %3Ca%3E%3A%2A%3F%22%5C%09", null),
				Arrays.asList(PathEncoder.encode("A/B|C"), PathEncoder.encode("50% <a>:*?\"\\\t"), PathEncoder.encode(null)));
	}
}
