/*
 * Copies a migrated collaboration database into a new database through one JDBC connection.
 * insertInto runs the steps in a fixed order: it prepares the reused statements, runs schema.sql,
 * copies the read rows or records the repository and library paths, then adds restriction sets,
 * per-repository and per-group settings read from files, and finally deletes certain comments.
 * Foreign keys found in the schema are kept in refs, and the id sets of the read tables are kept
 * in ids. These are used to skip rows whose references point at ids that were not read. The
 * prepared statements are fields so that later helpers can share them, and they are closed in
 * insertInto's finally block.
 */
package com.valletro.collaboration.migration.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletro.collaboration.migration.Util;
import com.valletro.collaboration.migration.database.settings.ServerSetting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class Inserter {

	/**
	 * Column type names whose values are written as quoted SQL literals. Values of any other type
	 * are written as they are.
	 */
	private static final List<String> STRING_TYPES = Arrays.asList("VARCHAR", "TIMESTAMP", "DATE", "BLOB", "CLOB");
	private final List<Table> tables;
	/**
	 * Maps each mapped table name to the ids of its read rows. A reference is valid only if its id
	 * appears in this set.
	 */
	private final Map<String, Set<Long>> ids;
	private final DatabaseMigration.Data data;
	/**
	 * Maps "table.column" to the referenced table. It is filled while the schema runs and read by
	 * hasMissingRef.
	 */
	private final Map<String, String> refs = new HashMap<>();
	private PreparedStatement updateUserAvatar;
	private PreparedStatement updateTeamAvatar;
	private PreparedStatement insertBinSetting;
	private PreparedStatement insertSetting;
	private PreparedStatement deleteComment;

	Inserter(List<Table> tables, DatabaseMigration.Data data) {
		// Sorts the tables in place so that users, teams and reviews come first. Rows that point
		// at them are then inserted after their targets.
		Collections.sort(tables, new TableComparator());
		this.tables = tables;
		this.ids = tables.stream().collect(Collectors.toMap(t -> t.mappedName(), t -> t.ids()));
		this.data = data;
	}

	void insertInto(Connection con) throws IOException, SQLException {
		try (var s = con.createStatement()) {
			// The statements must be prepared first because every later step uses them.
			prepareStatements(con);
			// The schema must run before insertData because it fills refs, which hasMissingRef
			// reads.
			insertSchema(s);
			var lastSettingsId = data.lastSettingsId();
			if (!tables.isEmpty()) {
				// Empties the user table so that every user row afterwards comes from the migrated
				// data.
				s.executeUpdate("DELETE FROM user");
				insertData(s);
			} else {
				var gitPath = data.gitDir().getAbsolutePath().replace("\\", "/");
				insertSetting(++lastSettingsId, "SERVER_SETTING", "REPOSITORY_PATH", null, gitPath);
				var libPath = data.libDir().getAbsolutePath().replace("\\", "/");
				insertSetting(++lastSettingsId, "SERVER_SETTING", "LIBRARY_PATH", null, libPath);
			}
			insertRestrictions(s);
			// Ids for file-based settings continue after lastSettingsId. In the branch above, this
			// value has already been advanced past the two path settings.
			insertFileData(lastSettingsId);
			cleanupComments();
		} finally {
			close(updateUserAvatar);
			close(updateTeamAvatar);
			close(insertBinSetting);
			close(insertSetting);
			close(deleteComment);
		}
	}

	private void prepareStatements(Connection con) throws SQLException {
		this.insertSetting = con.prepareStatement(
				"INSERT INTO setting(id, type, name, owner, value) VALUES (?, ?, ?, ?, ?)");
		this.insertBinSetting = con.prepareStatement(
				"INSERT INTO setting(id, type, name, owner, data) VALUES (?, ?, ?, ?, ?)");
		this.updateUserAvatar = con.prepareStatement("UPDATE user SET avatar = ? WHERE id = ?");
		this.updateTeamAvatar = con.prepareStatement("UPDATE team SET avatar = ? WHERE id = ?");
		this.deleteComment = con.prepareStatement("DELETE FROM comment WHERE model_type = ? AND path = ?");
	}

	private void insertSchema(Statement s) throws IOException, SQLException {
		// Splits schema.sql into statements at each semicolon. Lines are joined without a
		// separator, and any text after the last semicolon is kept for the next line. For example,
		// "a;b" runs "a;" and keeps "b".
		try (var reader = new BufferedReader(
				new InputStreamReader(Inserter.class.getResourceAsStream("schema.sql")))) {
			var next = "";
			for (var line : reader.lines().toList()) {
				next += line;
				while (next.contains(";")) {
					final var semicolon = next.indexOf(";");
					final var update = next.substring(0, semicolon + 1);
					next = semicolon == next.length() - 1 ? "" : next.substring(semicolon + 1);
					s.executeUpdate(update);
					if (update.contains("foreign key")) {
						parseRef(update);
					}
				}
			}
		}
	}

	// reads table, field and referenced table from an "alter table ... foreign key (...) references ...(" statement
	private void parseRef(String update) {
		// Takes the fixed-length prefix "alter table " (12 characters) and the markers "foreign
		// key (" and " references ". For example, "alter table comment add ... foreign key
		// (review_id) references review(id)" stores comment.review_id mapped to review.
		var table = update.substring(12, update.indexOf(' ', 12));
		var start = update.indexOf("foreign key") + 13;
		var field = update.substring(start, update.indexOf(')', start)).trim();
		start = update.indexOf(" references ") + 12;
		var ref = update.substring(start, update.indexOf('(', start)).trim();
		refs.put(table + "." + field, ref);
	}

	private void insertData(Statement s) throws SQLException {
		for (var table : tables) {
			// Ids already inserted for this table, so a repeated id is written only once.
			final var added = new HashSet<Long>();
			for (var row : table.rows()) {
				var id = (Long) row.get("id");
				if (id != null && added.contains(id) || hasMissingRef(table, row)) {
					continue;
				}
				var update = "INSERT INTO " + table.mappedName() + "(";
				for (var field : table.fields()) {
					update += field.mappedName(table) + ",";
				}
				// Drops the trailing comma. Settings rows also get a type column that is derived
				// from the name.
				update = update.substring(0, update.length() - 1);
				if (table.name().equals("settings")) {
					update += ",type";
				}
				update += ") VALUES (";
				for (var field : table.fields()) {
					update += getValue(table, field, row) + ",";
				}
				update = update.substring(0, update.length() - 1);
				if (table.name().equals("settings")) {
					var type = getSettingsType(row);
					if (type == null) {
						// Skips settings whose name matches no known prefix or ServerSetting.
						// These rows are never marked as added.
						continue;
					}
					update += ",'" + type + "'";
				}
				update += ")";
				s.executeUpdate(update);
				// Avatars are written after the insert through a prepared blob statement, so the
				// row must already exist.
				var avatar = (byte[]) row.get("avatar");
				if (table.name().equals("users") && avatar != null) {
					updateAvatar(updateUserAvatar, id, avatar);
				}
				if (table.name().equals("teams") && avatar != null) {
					updateAvatar(updateTeamAvatar, id, avatar);
				}
				added.add(id);
			}
		}
	}

	private boolean hasMissingRef(Table table, Map<String, Object> row) {
		for (var field : table.fields()) {
			var ref = table.mappedName() + "." + field.mappedName(table);
			if (refs.containsKey(ref)) {
				var refTable = refs.get(ref);
				var id = row.get(field.name());
				// A null reference counts as present. Only a non-null id that is missing from the
				// referenced table's read ids causes a skip.
				if (id != null && !ids.get(refTable).contains(id)) {
					return true;
				}
			}
		}
		return false;
	}

	private String getValue(Table table, Field field, Map<String, Object> row) {
		Object value = row.get(field.name());
		// A null value becomes an unquoted SQL null. A string value is quoted with its single
		// quotes doubled, so O'Brien becomes 'O''Brien'.
		String svalue = value != null ? value.toString() : "null";
		if (value != null && table.name().equals("settings") && field.name().equals("name")) {
			svalue = mapSettingsName(svalue);
		}
		if (value != null && STRING_TYPES.contains(field.type())) {
			svalue = "'" + svalue.replace("'", "''") + "'";
		}
		return svalue;
	}

	/**
	 * Strips the prefix, which getSettingsType turns into the type instead. For example, MAIL_HOST
	 * is stored as HOST with the type MAIL_SETTING.
	 */
	private String mapSettingsName(String name) {
		if (name.startsWith("SEARCH_")) {
			return name.substring(7);
		} else if (name.startsWith("MAIL_")) {
			return name.substring(5);
		} else if (name.startsWith("IMPRINT_")) {
			return name.substring(8);
		}
		return name;
	}

	private String getSettingsType(Map<String, Object> row) {
		String name = row.get("name").toString();
		if (name.startsWith("IMPRINT_")) {
			return "IMPRINT_SETTING";
		}
		if (name.startsWith("MAIL_")) {
			return "MAIL_SETTING";
		}
		// SEARCH_CLUSTER is not a search setting. It is kept only if ServerSetting has a constant
		// with that full name.
		if (name.startsWith("SEARCH_") && !name.equals("SEARCH_CLUSTER")) {
			return "SEARCH_SETTING";
		}
		for (var s : ServerSetting.values()) {
			if (s.name().equals(name)) {
				return "SERVER_SETTING";
			}
		}
		return null;
	}

	private void updateAvatar(PreparedStatement s, long id, byte[] data) throws SQLException {
		s.setBlob(1, new ByteArrayInputStream(data));
		s.setLong(2, id);
		s.executeUpdate();
	}

	/**
	 * Each .txt file in the old library directory becomes one restriction set, with ids starting
	 * at 1. The name is the file name without ".txt". The file's distinct lines are joined with
	 * ";", in no fixed order.
	 */
	private void insertRestrictions(Statement s) throws IOException, SQLException {
		if (data.oldLibDir() == null || !data.oldLibDir().exists()) {
			return;
		}
		long id = 1;
		for (var restrictionFile : Util.listFiles(data.oldLibDir())) {
			var name = restrictionFile.getName().substring(0, restrictionFile.getName().lastIndexOf(".txt"));
			var refIds = new HashSet<String>(Files.readAllLines(restrictionFile.toPath()));
			var insert = "INSERT INTO restriction_set (id, name, ref_ids) VALUES (" + (id++) + ",'"
					+ name.replace("'", "''") + "', '"
					+ String.join(";", refIds).replace("'", "''") + "')";
			s.executeUpdate(insert);
		}
	}

	private void insertFileData(long lastSettingsId) throws SQLException, IOException {
		if (data.repoDir() == null || !data.repoDir().exists()) {
			return;
		}
		var nextId = lastSettingsId + 1;
		// Walks group directories and then the repository directories inside each. Repository
		// settings use the path "group/repo", and group settings use the group name alone.
		for (var groupDir : Util.listFiles(data.repoDir())) {
			for (var repoDir : Util.listFiles(groupDir)) {
				var path = groupDir.getName() + "/" + repoDir.getName();
				nextId = insertSetting(nextId, "REPOSITORY_SETTING", "AVATAR", path, new File(repoDir, "avatar"));
				var libFile = new File(repoDir, "library-restrictions.json");
				// A restrictions file that holds only "{}" is not stored.
				if (libFile.exists() && !Files.readString(libFile.toPath()).trim().equals("{}")) {
					nextId = insertSetting(nextId, "REPOSITORY_SETTING", "RESTRICTIONS", path, libFile);
				}
				var settings = parseJson(new File(repoDir, "settings.json"));
				for (var key : settings.keySet()) {
					nextId = insertSetting(nextId, "REPOSITORY_SETTING", mapKey(key), path, settings.get(key));
				}
			}
			var path = groupDir.getName();
			nextId = insertSetting(nextId, "GROUP_SETTING", "AVATAR", path, new File(groupDir, "avatar"));
			var settings = parseJson(new File(groupDir, "settings.json"));
			for (var key : settings.keySet()) {
				nextId = insertSetting(nextId, "GROUP_SETTING", mapKey(key), path, settings.get(key));
			}
		}
	}

	/**
	 * Puts an underscore before each capital letter and then upper-cases the result. For example,
	 * fooBar becomes FOO_BAR, and Foo becomes _FOO.
	 */
	private String mapKey(String key) {
		var name = "";
		for (var c : key.toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				name += "_";
			}
			name += c;
		}
		return name.toUpperCase();
	}

	/**
	 * A missing settings.json yields an empty map, so no settings are written for it.
	 */
	private Map<String, Object> parseJson(File file) throws IOException {
		if (!file.exists()) {
			return new HashMap<>();
		}
		try (var reader = new InputStreamReader(new FileInputStream(file))) {
			return new Gson().fromJson(reader,
					new TypeToken<Map<String, Object>>() {
					}.getType());
		}
	}

	/**
	 * Returns the next free id: id + 1 after an insert, or id unchanged when a file is missing.
	 * This keeps the ids consecutive.
	 */
	private long insertSetting(long id, String type, String name, String path, Object value)
			throws SQLException, IOException {
		if (value instanceof File file && !file.exists()) {
			return id;
		}
		// Files go as bytes into the data column, and every other value goes as text into the
		// value column.
		PreparedStatement statement = value instanceof File ? insertBinSetting : insertSetting;
		statement.setLong(1, id);
		statement.setString(2, type);
		statement.setString(3, name);
		statement.setString(4, path);
		if (value instanceof File file) {
			statement.setBytes(5, Files.readAllBytes(file.toPath()));
		} else {
			// Gson reads JSON numbers as Double, so 3.0 is stored as "3". Lists are joined with
			// ";".
			String v = value instanceof List<?> list
					? list.stream().map(String::valueOf).collect(Collectors.joining(";"))
					: value instanceof Double d
							? Long.valueOf(d.longValue()).toString()
							: value.toString();
			statement.setString(5, v);
		}
		statement.executeUpdate();
		return id + 1;
	}

	/**
	 * Deletes the comments stored on the listed paths of each model type.
	 */
	private void cleanupComments() throws SQLException {
		deleteComments("IMPACT_METHOD", "parameterMean", "parameters");
		deleteComments("PARAMETER", "externalSource", "sourceType");
		deleteComments("PRODUCT_SYSTEM", "parameterRedefs");
		deleteComments("PROJECT", "creationDate", "functionalUnit", "goal", "creationDate", "functionalUnit",
				"lastModificationDate", "author");
	}

	private void deleteComments(String type, String... paths) throws SQLException {
		for (var path : paths) {
			deleteComment.setString(1, type);
			deleteComment.setString(2, path);
			deleteComment.execute();
		}
	}

	/**
	 * Skips null because prepareStatements may have failed before every statement was created.
	 */
	private void close(Statement s) throws SQLException {
		if (s == null) {
			return;
		}
		s.close();
	}

	private static class TableComparator implements Comparator<Table> {

		@Override
		public int compare(Table t1, Table t2) {
			return getOrdinal(t1).compareTo(getOrdinal(t2));
		}

		private Integer getOrdinal(Table t) {
			if (t.name().equals("users")) {
				return 1;
			}
			if (t.name().equals("teams")) {
				return 2;
			}
			if (t.name().equals("reviews")) {
				return 3;
			}
			return 4;
		}

	}

}
