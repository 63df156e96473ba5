/*
 * Copies every table of the old database into the given JDBC connection and returns Data, which
 * the repository conversion uses later. The users and settings tables are scanned first. Settings
 * rows that hold the repository and library paths are rewritten in place to the new directories,
 * so the Inserter then writes the new paths. Old commit ids are swapped for new ones once each
 * repository has been rewritten.
 */
package com.valletro.collaboration.migration.database;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseMigration {

	public static Data run(File derbyDir, File gitDir, File libDir, Connection con) throws IOException, SQLException {
		List<Table> tables = Reader.read(derbyDir);
		// A table missing from the source becomes null, which initData handles.
		var users = tables.stream().filter(t -> t.name().equals("users")).findFirst().orElse(null);
		var settings = tables.stream().filter(t -> t.name().equals("settings")).findFirst().orElse(null);
		var data = initData(users, settings, gitDir, libDir);
		// This must run after initData, because initData changes the settings rows that are
		// inserted here.
		new Inserter(tables, data).insertInto(con);
		return data;
	}

	public static void updateCommitIds(Connection con, String repositoryId, Map<String, String> commitIdMapping)
			throws SQLException {
		// Comment updates are limited to the given repository path; review_reference updates match
		// on the commit id alone.
		try (PreparedStatement cs = con.prepareStatement("UPDATE comment SET commit_id = ? WHERE commit_id = ? AND repository_path = ?");
				PreparedStatement rs = con.prepareStatement("UPDATE review_reference SET commit_id = ? WHERE commit_id = ?")) {
			// Each mapping entry runs one update per statement, and an empty map changes nothing.
			for (var oldCommitId : commitIdMapping.keySet()) {
				var newCommitId = commitIdMapping.get(oldCommitId);
				cs.setString(1, newCommitId);
				cs.setString(2, oldCommitId);
				cs.setString(3, repositoryId);
				cs.executeUpdate();

				rs.setString(1, newCommitId);
				rs.setString(2, oldCommitId);
				rs.executeUpdate();
			}
		}
	}

	private static Data initData(Table users, Table settings, File gitDir, File libDir) {
		String repoDir = null;
		String oldLibDir = null;
		// This becomes the largest settings id, for example 7 for ids 3, 7 and 5, or 0 when there
		// are no settings. Each id must be a non-null Long, or the cast or unboxing throws.
		long lastSettingsId = 0;
		if (settings != null) {
			for (Map<String, Object> row : settings.rows()) {
				var nextId = (Long) row.get("id");
				if (nextId > lastSettingsId)
					lastSettingsId = nextId;
				var name = row.get("name");
				var value = row.get("value");
				if (name != null && name.toString().equals("REPOSITORY_PATH") && value != null) {
					repoDir = value.toString();
					// The old path is kept in Data, and the row gets the new absolute path with
					// forward slashes, for example C:\srv\git becomes C:/srv/git.
					row.put("value", gitDir.getAbsolutePath().replace("\\", "/"));
				}
				if (name != null && name.toString().equals("LIBRARY_PATH") && value != null) {
					oldLibDir = value.toString();
					row.put("value", libDir.getAbsolutePath().replace("\\", "/"));
				}
			}
		}
		var data = new Data(repoDir, oldLibDir, gitDir, libDir, lastSettingsId);
		if (users == null)
			return data;
		for (Map<String, Object> row : users.rows()) {
			var name = row.get("name");
			var email = row.get("email");
			// Users with a null name or email are skipped; for a repeated name, the last row wins.
			if (name != null && email != null)
				data.usernameToEmail.put(name.toString(), email.toString());
		}
		return data;
	}

	/**
	 * Holds the old repository and library locations alongside their new replacements, the highest
	 * settings id, and a username-to-email lookup filled only by initData.
	 */
	public static class Data {
		private final Map<String, String> usernameToEmail = new HashMap<>();
		private final File gitDir;
		private final File repoDir;
		private final File oldLibDir;
		private final File libDir;
		private final long lastSettingsId;

		private Data(String repoDir, String oldLibDir, File gitDir, File libDir, long lastSettingsId) {
			this.repoDir = repoDir != null ? new File(repoDir) : null;
			this.oldLibDir = oldLibDir != null ? new File(oldLibDir) : null;
			this.gitDir = gitDir;
			this.libDir = libDir;
			this.lastSettingsId = lastSettingsId;
		}

		public File repoDir() {
			return this.repoDir;
		}

		public File oldLibDir() {
			return this.oldLibDir;
		}

		public long lastSettingsId() {
			return lastSettingsId;
		}

		public File gitDir() {
			return gitDir;
		}

		public File libDir() {
			return libDir;
		}

		public String getEmailForUsername(String username) {
			var email = usernameToEmail.get(username);
			if (email == null || email.isEmpty())
				return username + "@unknown.org";
			return email;
		}
	}

}
