/*
 * Checks the rules of DatabaseMigration.run on a small Derby database: how old table and column
 * names are mapped, which settings are kept and how they are typed, which rows are dropped, and
 * how repository and group files become settings. Each test builds the old data with
 * OldData.derby, runs the migration into a fresh database and compares rows joined with '|'. The
 * databases are dropped after each test.
 */
package com.valletro.collaboration.migration.database;

import static org.junit.jupiter.api.Assertions.*;

import com.valletro.collaboration.migration.OldData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseRulesTest {

	@TempDir
	File tmp;

	@AfterEach
	void dropDatabases() throws Exception {
		OldData.dropDatabases();
	}

	@Test
	void mapsTableAndColumnNames() {
		// Collects eight field names and then the table name for each table, so every nine names
		// form one expected row.
		var names = new ArrayList<String>();
		for (var table : List.of("users", "team_users", "blocked_users", "task_assignments", "review_references",
				"messages", "comments", "memberships")) {
			// The tables have no fields or rows; only the table name matters for the mapping.
			var t = new Table(table, List.of(), List.of());
			for (var field : List.of("id", "f_user", "f_team", "f_blocked", "f_task", "f_review", "f_from_user", "ds_type"))
				names.add(new Field(field, "BIGINT").mappedName(t));
			names.add(t.mappedName());
		}
		// The same column maps differently by table, e.g. f_user becomes user_id in users but
		// users_id in team_users, and f_blocked becomes blocked_users_id only in blocked_users.
		assertEquals(List.of(
				"id,user_id,team_id,blocked_id,task_id,review_id,from_user_id,ds_type,user",
				"id,users_id,team_id,blocked_id,task_id,review_id,from_user_id,ds_type,team_users",
				"id,users_id,team_id,blocked_users_id,task_id,review_id,from_user_id,ds_type,user_blocked_users",
				"id,user_id,team_id,blocked_id,assignments_id,review_id,from_user_id,ds_type,task_assignment",
				"id,user_id,team_id,blocked_id,task_id,references_id,from_user_id,type,review_reference",
				"id,user_id,team_id,blocked_id,task_id,review_id,from_id,ds_type,message",
				"id,user_id,team_id,blocked_id,task_id,review_id,from_user_id,model_type,comment",
				"id,user_id,team_id,blocked_id,task_id,review_id,from_user_id,ds_type,membership"),
				split(names, 9));
	}

	@Test
	void typesSettingsAndDropsUnknownOnes() throws Exception {
		// MAIL_HOST becomes type MAIL_SETTING and name HOST; SEARCH_CLUSTER and OTHER are expected
		// to be dropped, and the LIBRARY_PATH value to become the new lib folder.
		var db = migrate("INSERT INTO settings VALUES (1, 'MAIL_HOST', 'smtp')",
				"INSERT INTO settings VALUES (2, 'SEARCH_URL', 'u')", "INSERT INTO settings VALUES (3, 'SEARCH_CLUSTER', 'c')",
				"INSERT INTO settings VALUES (4, 'IMPRINT_TEXT', 'O''Neil')", "INSERT INTO settings VALUES (5, 'LIBRARY_PATH', '/old')",
				"INSERT INTO settings VALUES (6, 'OTHER', 'x')");
		assertEquals(List.of("1|MAIL_SETTING|HOST|smtp", "2|SEARCH_SETTING|URL|u", "4|IMPRINT_SETTING|TEXT|O'Neil",
				"5|SERVER_SETTING|LIBRARY_PATH|" + new File(tmp, "lib").getAbsolutePath()),
				OldData.rows(db, "SELECT id, type, name, value FROM setting ORDER BY id"));
	}

	@Test
	void skipsRepeatedIdsAndRowsWithMissingReferences() throws Exception {
		// User 1 appears twice, membership 2, the team_users row and the task assignment point to
		// a user, team or task numbered 9 that does not exist.
		var db = migrate("INSERT INTO users VALUES (1, 'a', null, null, null, false, null, false)",
				"INSERT INTO users VALUES (1, 'again', null, null, null, false, null, false)",
				"INSERT INTO memberships VALUES (1, 1, null, 'g', 'OWNER')",
				"INSERT INTO memberships VALUES (2, 9, null, 'g', 'OWNER')", "INSERT INTO team_users VALUES (9, 1)",
				"INSERT INTO task_assignments VALUES (1, 9, 1, 'x')");
		assertEquals(List.of("1"), OldData.rows(db, "SELECT COUNT(*) FROM user"));
		assertEquals(List.of("1"), OldData.rows(db, "SELECT id FROM membership"));
		// The union is empty only if both team_users and task_assignment are empty.
		assertEquals(List.of(), OldData.rows(db, "SELECT * FROM team_users UNION SELECT id, 0 FROM task_assignment"));
	}

	@Test
	void deletesCommentsOnDroppedFields() throws Exception {
		// Only the comment on PROJECT name is expected to survive; the comments on PROJECT goal
		// and on PRODUCT_SYSTEM parameterRedefs are expected to be deleted.
		var db = migrate("INSERT INTO comments VALUES (1, null, 'g/r', 'goal', 'PROJECT', 'x', 'c', 't', null)",
				"INSERT INTO comments VALUES (2, null, 'g/r', 'name', 'PROJECT', 'x', 'c', 't', null)",
				"INSERT INTO comments VALUES (3, null, 'g/r', 'parameterRedefs', 'PRODUCT_SYSTEM', 'x', 'c', 't', null)");
		assertEquals(List.of("2"), OldData.rows(db, "SELECT id FROM comment"));
	}

	@Test
	void numbersFileSettingsAfterTheHighestSettingsId() throws Exception {
		var repos = new File(tmp, "repos");
		OldData.write(new File(repos, "g/r/avatar"), new byte[] { 1 });
		OldData.write(new File(repos, "g/r/library-restrictions.json"), "{\"eco\":\"FORBIDDEN\"}".getBytes());
		OldData.write(new File(repos, "g/r/settings.json"), "{\"maxFileSize\":5.7,\"tags\":[\"a\",\"b\"]}".getBytes());
		OldData.write(new File(repos, "g/settings.json"), "{\"public\":true}".getBytes());
		// The highest old settings id is 7, so the settings made from files are expected to take
		// ids 8 to 12.
		var db = migrate("INSERT INTO settings VALUES (3, 'REPOSITORY_PATH', '" + repos + "')",
				"INSERT INTO settings VALUES (7, 'MAIL_USER', 'u')", "INSERT INTO settings VALUES (5, 'MAIL_PASS', 'p')");
		// Expected per repository: the avatar and restriction files as data, maxFileSize 5.7
		// stored as 5 and tags joined by ';'; a group's settings.json gives GROUP_SETTING rows
		// owned by the group.
		assertEquals(List.of("8|REPOSITORY_SETTING|AVATAR|g/r|null|01",
				"9|REPOSITORY_SETTING|RESTRICTIONS|g/r|null|7B2265636F223A22464F5242494444454E227D",
				"10|REPOSITORY_SETTING|MAX_FILE_SIZE|g/r|5|null", "11|REPOSITORY_SETTING|TAGS|g/r|a;b|null",
				"12|GROUP_SETTING|PUBLIC|g|true|null"),
				OldData.rows(db, "SELECT id, type, name, owner, value, HEX(data) FROM setting WHERE id > 7 ORDER BY id"));
	}

	private String migrate(String... inserts) throws Exception {
		var derby = OldData.derby(new File(tmp, "db"), inserts);
		var db = OldData.createDatabase();
		try (var con = OldData.connect(db)) {
			// The git and lib folders given here replace the old path settings.
			DatabaseMigration.run(derby, new File(tmp, "git"), new File(tmp, "lib"), con);
		}
		return db;
	}

	private static List<String> split(List<String> names, int size) {
		var rows = new ArrayList<String>();
		// Assumes the size of names is a multiple of size; otherwise subList throws on the last
		// chunk.
		for (int i = 0; i < names.size(); i += size)
			rows.add(String.join(",", names.subList(i, i + size)));
		return rows;
	}
}
