/*
 * Reads the old embedded Derby database into Table records, with every row held in memory as a map
 * from column name to value. Missing input yields an empty list, which leads Inserter to write
 * only the path settings. Some columns are never read, and blobs are turned into byte arrays. The
 * database is shut down and the driver deregistered even when reading fails.
 */
package com.valletro.collaboration.migration.database;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDriver;

class Reader {

	private static final String[] TABLE_NAMES = { "comments", "jobs", "memberships", "messages", "reviews",
			"review_references", "settings", "task_assignments", "teams", "team_users", "users", "blocked_users" };

	private Reader() {
	}

	static List<Table> read(File derbyDir) throws IOException, SQLException {
		if (derbyDir == null || !derbyDir.exists()) {
			return new ArrayList<>();
		}
		var embedded = new EmbeddedDriver();
		DriverManager.registerDriver(embedded);
		try (var con = DriverManager.getConnection("jdbc:derby:" + derbyDir.getAbsolutePath());
				var s = con.createStatement()) {
			// Shutdown happens in finally only after the connection and statement are closed.
			return read(s);
		} finally {
			shutdown(derbyDir);
			DriverManager.deregisterDriver(embedded);
		}
	}

	private static List<Table> read(Statement s) throws SQLException, IOException {
		var tables = new ArrayList<Table>();
		for (var tableName : TABLE_NAMES) {
			var query = "SELECT * FROM " + tableName;
			if (!tableName.equals("team_users") && !tableName.equals("blocked_users")) {
				// The two link tables are read without ordering by id. All other tables are read
				// in ascending id order.
				query += " ORDER BY id ASC";
			}
			var rs = s.executeQuery(query);
			var meta = rs.getMetaData();
			var columns = meta.getColumnCount();
			var table = new Table(tableName, new ArrayList<>(), new ArrayList<>());
			for (var i = 0; i < columns; i++) {
				// Column names are lower-cased so they match the names that Inserter and Table
				// look up.
				var fieldName = meta.getColumnName(i + 1).toLowerCase();
				// These columns are left out, so they appear neither in the fields nor in the rows
				// that Inserter writes.
				if ((tableName.equals("users") && (fieldName.equals("hash") || fieldName.equals("salt")))
						|| fieldName.equals("messaging_restricted")
						|| (tableName.equals("task_assignments") && fieldName.equals("comment"))
						|| (tableName.equals("review_references") && fieldName.equals("ds_name"))) {
					continue;
				}
				var fieldType = meta.getColumnTypeName(i + 1);
				table.fields().add(new Field(fieldName, fieldType));
			}
			while (rs.next()) {
				var row = new HashMap<String, Object>();
				for (var field : table.fields()) {
					var value = rs.getObject(field.name());
					if (value instanceof Blob b) {
						// Blobs are read into byte arrays here, while the result set is still
						// open.
						value = b.getBinaryStream().readAllBytes();
					}
					row.put(field.name(), value);
				}
				table.rows().add(row);
			}
			tables.add(table);
		}
		return tables;
	}

	private static void shutdown(File dir) {
		try {
			DriverManager.getConnection("jdbc:derby:" + dir.getAbsolutePath() + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a successful shutdown with these error codes
			if (e.getErrorCode() != 45000 && e.getErrorCode() != 50000) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
		}
	}

}
