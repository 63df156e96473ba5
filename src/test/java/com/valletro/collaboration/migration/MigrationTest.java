/*
 * Runs Migration.main end to end in four ways: answering the console prompt through System.in,
 * reading a properties file, in a separate JVM to check the cancel answer, and with bad arguments.
 * OldData builds the old Derby data and repositories and hands out a fresh MySQL-compatible
 * database per test. Results are read back through OldData.rows, which joins each row's values
 * with '|'.
 */
package com.valletro.collaboration.migration;

import static org.junit.jupiter.api.Assertions.*;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

	/**
	 * JUnit gives each test a new, empty directory, so tests never see each other's files.
	 */
	@TempDir
	File tmp;

	/**
	 * Drops every database that the test created, so test databases do not pile up on the server.
	 */
	@AfterEach
	void dropDatabases() throws Exception {
		OldData.dropDatabases();
	}

	@Test
	void installsAtPrompt() throws Exception {
		var db = OldData.createDatabase();
		var dir = new File(tmp, "collab");
		// The answers are consumed in this order: "i" for install, then the install directory,
		// host, port, database, user and password.
		prompt("i", dir.getPath(), OldData.HOST, OldData.PORT, db, OldData.USER, OldData.PASSWORD);
		assertTrue(new File(dir, "git").isDirectory() && new File(dir, "lib").isDirectory());
		// Installing writes two SERVER_SETTING rows whose values are the absolute paths of the new
		// git and lib folders.
		assertEquals(List.of("SERVER_SETTING|REPOSITORY_PATH|" + new File(dir, "git").getAbsolutePath(),
				"SERVER_SETTING|LIBRARY_PATH|" + new File(dir, "lib").getAbsolutePath()),
				OldData.rows(db, "SELECT type, name, value FROM setting ORDER BY id"));
		var hash = OldData.rows(db, "SELECT password FROM user WHERE name = 'administrator'").get(0);
		// The administrator row holds a bcrypt hash of the default password, not the password
		// itself.
		assertTrue(BCrypt.verifyer().verify("Plea5eCh@ngeMe".toCharArray(), hash).verified);
	}

	@Test
	void installsFromPropertiesFile() throws Exception {
		var db = OldData.createDatabase();
		var file = OldData.properties(new File(tmp, "p.properties"), "install=true", "mysql.database=" + db,
				"collab.dir=" + new File(tmp, "collab"));
		// "-p" reads every answer from the properties file; install=true chooses installing over
		// migrating.
		Migration.main(new String[] { "-p", file.getPath() });
		assertEquals(List.of("administrator"), OldData.rows(db, "SELECT name FROM user"));
		// An install creates 13 tables.
		assertEquals(13, OldData.rows(db, "SHOW TABLES").size());
	}

	@Test
	void migratesFromPropertiesFile() throws Exception {
		var old = new File(tmp, "old");
		var repo = OldData.repository(new File(old, "repos/g/r"));
		// The old repository holds an empty cached-json.zip; the migrated repository must hold a
		// rebuilt one with the process entry.
		OldData.write(new File(repo, "cached-json.zip"), new byte[0]);
		OldData.write(new File(old, "lib/eco.txt"), OldData.PROCESS.getBytes());
		var derby = OldData.derby(new File(old, "db"),
				"INSERT INTO users VALUES (1, 'anna', 'anna@x.org', 'h', 's', true, CAST(X'0102' AS BLOB), false)",
				"INSERT INTO users VALUES (2, 'ben', '', 'h', 's', false, null, false)",
				"INSERT INTO teams VALUES (1, 'team', null)", "INSERT INTO team_users VALUES (1, 2)",
				"INSERT INTO blocked_users VALUES (1, 2)", "INSERT INTO memberships VALUES (1, 2, 1, 'g', 'OWNER')",
				"INSERT INTO messages VALUES (1, 1, 2, 'hi', '2020-01-01 10:00:00')",
				"INSERT INTO reviews VALUES (1, 'review', 1)",
				"INSERT INTO review_references VALUES (1, 1, 'PROCESS', '" + OldData.PROCESS + "', 'c2', 'p')",
				"INSERT INTO task_assignments VALUES (1, 1, 2, 'check')",
				"INSERT INTO comments VALUES (1, 2, 'g/r', 'name', 'PROCESS', '" + OldData.PROCESS
						+ "', 'c1', 'ok', '2020-01-01 10:00:00')",
				"INSERT INTO jobs VALUES (1, 1, 'EXPORT')",
				"INSERT INTO settings VALUES (1, 'REPOSITORY_PATH', '" + new File(old, "repos") + "')",
				"INSERT INTO settings VALUES (2, 'LIBRARY_PATH', '" + new File(old, "lib") + "')");
		var db = OldData.createDatabase();
		var dir = new File(tmp, "collab");
		var file = OldData.properties(new File(tmp, "p.properties"), "derby.dir=" + derby, "collab.dir=" + dir,
				"mysql.database=" + db);
		Migration.main(new String[] { "-p", file.getPath() });

		// Admin flags become 1 and 0, ben's empty email stays empty, and the password column is
		// null for both users; rows holds null as the text "null".
		assertEquals(List.of("1|anna|anna@x.org|1|null", "2|ben||0|null"),
				OldData.rows(db, "SELECT id, name, email, admin, password FROM user ORDER BY id"));
		assertEquals(List.of("0102"), OldData.rows(db, "SELECT HEX(avatar) FROM user WHERE id = 1"));
		assertEquals(List.of("1|2"), OldData.rows(db, "SELECT team_id, users_id FROM team_users"));
		assertEquals(List.of("1|2"), OldData.rows(db, "SELECT users_id, blocked_users_id FROM user_blocked_users"));
		assertEquals(List.of("2|1|g|OWNER"), OldData.rows(db, "SELECT user_id, team_id, group_name, role FROM membership"));
		assertEquals(List.of("1|2|hi|2020-01-01 10:00:00"), OldData.rows(db, "SELECT from_id, to_id, text, created FROM message"));
		assertEquals(List.of("1|2"), OldData.rows(db, "SELECT assignments_id, user_id FROM task_assignment"));
		assertEquals(List.of("1|EXPORT"), OldData.rows(db, "SELECT user_id, type FROM job"));
		// The library file eco.txt becomes a restriction set named after the file without its
		// extension, with the file's content as its ref_ids.
		assertEquals(List.of("eco|" + OldData.PROCESS), OldData.rows(db, "SELECT name, ref_ids FROM restriction_set"));
		assertEquals(List.of("REPOSITORY_PATH|" + new File(dir, "git").getAbsolutePath()),
				OldData.rows(db, "SELECT name, value FROM setting WHERE id = 1"));

		try (var git = Git.open(new File(dir, "git/g/r"))) {
			var commits = git.log().call().iterator();
			// The log comes newest first, so this skips c3, and the next two commits are c2 by ben
			// and then c1 by anna.
			commits.next();
			var second = commits.next();
			var first = commits.next();
			// anna keeps her email from the users table, while ben, whose email is empty, gets one
			// at unknown.org.
			assertEquals("anna@x.org ben@unknown.org",
					first.getAuthorIdent().getEmailAddress() + " " + second.getAuthorIdent().getEmailAddress());
			// Old commit ids are rewritten: the comment made on c1 points to the new first commit,
			// and the review reference on c2 to the second.
			assertEquals(List.of("2|" + first.name() + "|g/r|name|PROCESS|" + OldData.PROCESS + "|ok"),
					OldData.rows(db, "SELECT user_id, commit_id, repository_path, path, model_type, ref_id, text FROM comment"));
			assertEquals(List.of("1|" + second.name() + "|PROCESS|" + OldData.PROCESS),
					OldData.rows(db, "SELECT references_id, commit_id, type, ref_id FROM review_reference"));
		}
		try (var zip = new ZipFile(new File(dir, "git/g/r/cached-json.zip"))) {
			assertNotNull(zip.getEntry("processes/" + OldData.PROCESS + ".json"));
		}
	}

	@Test
	void migratesAtPrompt() throws Exception {
		// A single user row is enough to check that the migrate path of the prompt runs.
		var derby = OldData.derby(new File(tmp, "db"), "INSERT INTO users VALUES (5, 'eve', 'e@x.org', 'h', 's', false, null, false)");
		var db = OldData.createDatabase();
		// "m" selects migrating; the Derby directory and the target directory come before the
		// database answers.
		prompt("m", derby.getPath(), new File(tmp, "collab").getPath(), OldData.HOST, OldData.PORT, db,
				OldData.USER, OldData.PASSWORD);
		assertEquals(List.of("5|eve"), OldData.rows(db, "SELECT id, name FROM user"));
	}

	@Test
	void cancelEndsBeforeAnyQuestion() throws Exception {
		// The child JVM uses this test's class path and runs in tmp, so answering the prompt there
		// cannot end this JVM, and any file it wrote would show up in tmp.
		var java = new File(System.getProperty("java.home"), "bin/java").getPath();
		var process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Migration.class.getName())
				.directory(tmp).redirectErrorStream(true).start();
		process.getOutputStream().write("c\n".getBytes());
		process.getOutputStream().close();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		var output = new String(process.getInputStream().readAllBytes());
		// The output goes into the failure message, so a failing run shows what the child printed.
		assertEquals(0, process.exitValue(), output);
		// "Path to" opens the questions, so its absence shows that "c" ends the program before any
		// of them.
		assertFalse(output.contains("Path to"), output);
		assertEquals(0, tmp.list().length);
	}

	@Test
	void rejectsBadArguments() throws Exception {
		var missing = new File(tmp, "missing.properties").getPath();
		// Each call breaks a different rule: a properties file that does not exist, an unknown
		// command, onlyRepositories with only one path, and an input folder that does not exist.
		assertThrows(IllegalArgumentException.class, () -> Migration.main(new String[] { "-p", missing }));
		assertThrows(IllegalArgumentException.class, () -> Migration.main(new String[] { "unknown" }));
		assertThrows(IllegalArgumentException.class, () -> Migration.main(new String[] { "onlyRepositories", tmp.getPath() }));
		assertThrows(IllegalArgumentException.class,
				() -> Migration.main(new String[] { "onlyRepositories", missing, tmp.getPath() }));
	}

	private static void prompt(String... answers) throws Exception {
		var in = System.in;
		// Each answer becomes one input line; System.in is restored in finally, even when main
		// throws, so later tests read the real stream.
		System.setIn(new ByteArrayInputStream(String.join("\n", answers).getBytes()));
		try {
			Migration.main(new String[0]);
		} finally {
			System.setIn(in);
		}
	}
}
