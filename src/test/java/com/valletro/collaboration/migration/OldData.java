/*
 * Builds old-format test data: a Derby database with the twelve old tables, a repository of
 * gzipped datasets with a history file, and library files. It also creates MySQL-compatible
 * databases with unique names, remembers them in a static list shared by all tests, and drops them
 * together when a test ends. Connection settings come from system properties, then environment
 * variables, then defaults, and properties writes them into every generated properties file so the
 * migration reaches the same server. rows and files turn database rows and commit trees into plain
 * strings that tests can compare.
 */
package com.valletro.collaboration.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Writes version 1.3 data (a Derby database, repositories, library files) for the tests, and gives
 * each test a database of its own on the MySQL-compatible server.
 */
public final class OldData {

	/**
	 * Each value is resolved once, when the class loads.
	 */
	public static final String HOST = setting("mysql.host", "localhost");
	public static final String PORT = setting("mysql.port", "3306");
	public static final String USER = setting("mysql.user", "migration");
	public static final String PASSWORD = setting("mysql.password", "migration");

	/**
	 * These ids are built so that their first two characters are distinct; those two characters
	 * name a dataset's folder in the old repository layout.
	 */
	public static final String CAT_A = "ca000000-0000-0000-0000-000000000000";
	public static final String CAT_B = "cb000000-0000-0000-0000-000000000000";
	public static final String CAT_UNNAMED = "cc000000-0000-0000-0000-000000000000";
	public static final String UNIT_GROUP = "d0000000-0000-0000-0000-000000000000";
	public static final String PROPERTY = "e0000000-0000-0000-0000-000000000000";
	public static final String VOLUME = "e1000000-0000-0000-0000-000000000000";
	public static final String FLOW = "f0000000-0000-0000-0000-000000000000";
	public static final String PROCESS = "a1000000-0000-0000-0000-000000000000";
	public static final String PROVIDER = "a2000000-0000-0000-0000-000000000000";
	public static final String SOURCE = "b1000000-0000-0000-0000-000000000000";
	public static final String SYSTEM = "c1000000-0000-0000-0000-000000000000";

	/**
	 * The tests insert with positional VALUES lists, so each column order here must match those
	 * statements.
	 */
	private static final String[] TABLES = {
			"users(id BIGINT, name VARCHAR(255), email VARCHAR(255), hash VARCHAR(255), salt VARCHAR(255), admin BOOLEAN, avatar BLOB, messaging_restricted BOOLEAN)",
			"teams(id BIGINT, name VARCHAR(255), avatar BLOB)",
			"team_users(f_team BIGINT, f_user BIGINT)",
			"blocked_users(f_user BIGINT, f_blocked BIGINT)",
			"memberships(id BIGINT, f_user BIGINT, f_team BIGINT, group_name VARCHAR(255), role VARCHAR(255))",
			"messages(id BIGINT, f_from_user BIGINT, f_to_user BIGINT, text VARCHAR(255), created TIMESTAMP)",
			"reviews(id BIGINT, name VARCHAR(255), f_user BIGINT)",
			"review_references(id BIGINT, f_review BIGINT, ds_type VARCHAR(255), ds_ref_id VARCHAR(255), ds_commit_id VARCHAR(255), ds_name VARCHAR(255))",
			"task_assignments(id BIGINT, f_task BIGINT, f_user BIGINT, comment VARCHAR(255))",
			"comments(id BIGINT, f_user BIGINT, repository_path VARCHAR(255), ds_path VARCHAR(255), ds_type VARCHAR(255), ds_ref_id VARCHAR(255), ds_commit_id VARCHAR(255), text VARCHAR(255), created TIMESTAMP)",
			"jobs(id BIGINT, f_user BIGINT, type VARCHAR(255))",
			"settings(id BIGINT, name VARCHAR(255), value VARCHAR(255))" };

	/**
	 * Static, so it collects the names from every createDatabase call until dropDatabases clears
	 * it.
	 */
	private static final List<String> databases = new ArrayList<>();

	private OldData() {
	}

	private static String setting(String property, String defaultValue) {
		// The environment name is the property in upper case with '.' as '_', e.g. mysql.host is
		// read from MYSQL_HOST; a system property still takes precedence over it.
		var env = System.getenv(property.toUpperCase().replace('.', '_'));
		return System.getProperty(property, env != null ? env : defaultValue);
	}

	public static String createDatabase() throws SQLException {
		// nanoTime makes each name unique and keeps it to letters, digits and underscores, since
		// the name is pasted into SQL unquoted.
		var name = "migration_test_" + System.nanoTime();
		// An empty database name connects to the server without choosing a database, which CREATE
		// DATABASE does not need.
		try (var con = connect(""); var s = con.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + name);
		}
		databases.add(name);
		return name;
	}

	public static void dropDatabases() throws SQLException {
		try (var con = connect(""); var s = con.createStatement()) {
			// IF EXISTS keeps one missing database from stopping the rest from being dropped.
			for (var name : databases)
				s.executeUpdate("DROP DATABASE IF EXISTS " + name);
		}
		databases.clear();
	}

	public static Connection connect(String database) throws SQLException {
		// The database name ends the URL, so an empty name leaves it as host:port/.
		return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
	}

	/**
	 * Each row as its values joined by '|'.
	 */
	public static List<String> rows(String database, String query) throws SQLException {
		var rows = new ArrayList<String>();
		try (var con = connect(database); var s = con.createStatement(); var rs = s.executeQuery(query)) {
			while (rs.next()) {
				var values = new ArrayList<String>();
				// JDBC columns count from 1. A SQL NULL is added as null and String.join writes it
				// as "null", as in "2|ben||0|null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					values.add(rs.getString(i));
				rows.add(String.join("|", values));
			}
		}
		return rows;
	}

	public static File properties(File file, String... lines) throws IOException {
		// The connection lines come first and the caller's lines are appended; Files.write puts
		// each on its own line.
		var all = new ArrayList<>(List.of("mysql.host=" + HOST, "mysql.port=" + PORT, "mysql.user=" + USER,
				"mysql.password=" + PASSWORD));
		all.addAll(List.of(lines));
		Files.write(file.toPath(), all);
		return file;
	}

	/**
	 * Creates the twelve old tables and runs the given statements in them.
	 */
	public static File derby(File dir, String... statements) throws SQLException {
		var url = "jdbc:derby:" + dir.getAbsolutePath();
		// create=true makes the Derby database in dir; the CREATE TABLE statements fail if it
		// already holds these tables, so dir must be new.
		try (var con = DriverManager.getConnection(url + ";create=true"); var s = con.createStatement()) {
			for (var table : TABLES)
				s.executeUpdate("CREATE TABLE " + table);
			for (var statement : statements)
				s.executeUpdate(statement);
		}
		try {
			// Shutting the database down releases it, so the migration can boot it again from the
			// same directory; Derby reports even a successful shutdown by throwing.
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a shutdown as an exception
		}
		return dir;
	}

	public static void write(File file, byte[] data) throws IOException {
		// Creates missing parent folders first, since Files.write does not.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * An empty text writes an empty file, which marks a deletion.
	 */
	public static void gzip(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (var out = new FileOutputStream(file)) {
			// Returning here leaves a zero-byte file with no gzip header at all; the outer try
			// still closes the stream.
			if (text.isEmpty())
				return;
			try (var zip = new GZIPOutputStream(out)) {
				zip.write(text.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public static void dataset(File repo, String type, String refId, String commitId, String json) throws IOException {
		// The layout is type/first two id characters/id/commit.json.gz, e.g.
		// process/a1/<PROCESS>/c1.json.gz.
		gzip(new File(repo, type + "/" + refId.substring(0, 2) + "/" + refId + "/" + commitId + ".json.gz"), json);
	}

	public static String ref(String type, String refId) {
		return "{\"@type\":\"" + type + "\",\"@id\":\"" + refId + "\"}";
	}

	private static String category(String refId, String name, String parent) {
		// A null parent leaves out the category property; modelType is always PROCESS.
		return "{\"@type\":\"Category\",\"@id\":\"" + refId + "\",\"name\":\"" + name + "\""
				+ ",\"modelType\":\"PROCESS\"" + (parent != null ? ",\"category\":" + ref("Category", parent) : "") + "}";
	}

	/**
	 * Three commits: c1 adds categories "A" > (unnamed) > "B/C", a process in "B/C" with a file, its provider,
	 * a flow with two properties and their unit group, a source with a file and a product system; c2 moves
	 * the process to "A" and deletes the source; c3 deletes the product system.
	 */
	public static File repository(File repo) throws IOException {
		// Datasets are written straight into the folder; no git repository is created here.
		Files.createDirectories(repo.toPath());
		// Each history line holds a commit id, a time, an author and the message;
		// OnlyRepositoriesTest expects the time 1000000 as commit time 1000 and the words after
		// the author as the message.
		Files.write(new File(repo, "history.txt").toPath(),
				List.of("c1 1000000 anna first commit", "c2 2000000 ben second", "c3 3000000 carl third"));
		dataset(repo, "category", CAT_A, "c1", category(CAT_A, "A", null));
		// The empty name checks that a nameless category adds no level: the process lands under
		// A/B%7CC, not under an empty folder.
		dataset(repo, "category", CAT_UNNAMED, "c1", category(CAT_UNNAMED, "", CAT_A));
		// The '/' inside "B/C" must not split the path; the converted tree shows it as B%7CC.
		dataset(repo, "category", CAT_B, "c1", category(CAT_B, "B/C", CAT_UNNAMED));
		// kg is the reference unit, which the converted flow must show as refUnit of both its
		// properties.
		dataset(repo, "unit_group", UNIT_GROUP, "c1", "{\"@type\":\"UnitGroup\",\"@id\":\"" + UNIT_GROUP
				+ "\",\"units\":[{\"name\":\"g\"},{\"name\":\"kg\",\"referenceUnit\":true}]}");
		for (var property : List.of(PROPERTY, VOLUME))
			dataset(repo, "flow_property", property, "c1", "{\"@type\":\"FlowProperty\",\"@id\":\"" + property
					+ "\",\"unitGroup\":" + ref("UnitGroup", UNIT_GROUP) + "}");
		dataset(repo, "flow", FLOW, "c1", "{\"@type\":\"Flow\",\"@id\":\"" + FLOW + "\",\"flowProperties\":[{"
				+ "\"flowProperty\":" + ref("FlowProperty", PROPERTY) + ",\"referenceFlowProperty\":true},{\"flowProperty\":"
				+ ref("FlowProperty", VOLUME) + "}]}");
		// The provider has a process type and a product flow, which the converted default provider
		// must carry.
		dataset(repo, "process", PROVIDER, "c1", "{\"@type\":\"Process\",\"@id\":\"" + PROVIDER
				+ "\",\"processType\":\"LCI_RESULT\",\"exchanges\":[{\"quantitativeReference\":true,\"flow\":"
				+ "{\"@id\":\"" + FLOW + "\",\"flowType\":\"PRODUCT_FLOW\"}}]}");
		// %s takes the category reference, so c1 and c2 differ only in the category.
		var process = "{\"@type\":\"Process\",\"@id\":\"" + PROCESS + "\",\"name\":\"p\",\"category\":%s,"
				+ "\"processType\":\"UNIT_PROCESS\",\"exchanges\":[{\"input\":true,\"defaultProvider\":"
				+ ref("Process", PROVIDER) + "}]}";
		dataset(repo, "process", PROCESS, "c1", process.formatted(ref("Category", CAT_B)));
		// A binary file sits under bin/<type>/<two id characters>/<id>/<commit>/; it becomes
		// <id>_bin/doc.pdf beside the process's JSON.
		gzip(new File(repo, "bin/process/a1/" + PROCESS + "/c1/doc.pdf.gz"), "pdf");
		dataset(repo, "source", SOURCE, "c1", "{\"@type\":\"Source\",\"@id\":\"" + SOURCE + "\"}");
		gzip(new File(repo, "bin/source/b1/" + SOURCE + "/c1/doc.txt.gz"), "text");
		dataset(repo, "product_system", SYSTEM, "c1", "{\"@type\":\"ProductSystem\",\"@id\":\"" + SYSTEM
				+ "\",\"name\":\"s\",\"referenceProcess\":" + ref("Process", PROCESS)
				+ ",\"parameterRedefs\":[{\"name\":\"x\",\"value\":2}]}");
		dataset(repo, "process", PROCESS, "c2", process.formatted(ref("Category", CAT_A)));
		// Empty text writes an empty file, which marks the source deleted in c2.
		dataset(repo, "source", SOURCE, "c2", "");
		dataset(repo, "product_system", SYSTEM, "c3", "");
		return repo;
	}

	/**
	 * The files of a commit's tree and their content.
	 */
	public static Map<String, String> files(Repository repo, RevCommit commit) throws Exception {
		// A TreeMap keeps paths sorted, so tests can compare the key list with an ordered list.
		var files = new TreeMap<String, String>();
		try (var walk = new TreeWalk(repo)) {
			walk.addTree(commit.getTree());
			// Recursive walking yields only files, never the folders that hold them.
			walk.setRecursive(true);
			while (walk.next())
				files.put(walk.getPathString(), new String(repo.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8));
		}
		return files;
	}
}
