/*
 * Collects the installer's settings either interactively from standard input or from a properties
 * file, and returns them as one immutable record. Both paths produce the same shape: an
 * install-or-migrate flag, the source database directory (null when installing or when no path was
 * given), the target data directory and the MySQL connection details.
 */
package com.valletro.collaboration.migration;

import com.valletro.collaboration.migration.repository.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

record Input(boolean install, File dbDir, File dir, Database mysqlDatabase) {
	static Input prompt() {
		// Closing the Scanner also closes System.in, so no further console input can be read after
		// this method returns.
		try (var scanner = new Scanner(System.in)) {
			System.out.println("Welcome to the LCA Collaboration Server installer.");
			System.out.println();

			System.out.print("Please specify if you want to (i)nstall, (m)igrate from version 1.3 or (c)ancel: ");
			var type = scanner.next().trim();
			// Any answer other than "i" or "m", including "c", ends the process with exit status
			// 0.
			if (!type.equals("i") && !type.equals("m")) {
				System.exit(0);
			}
			var install = type.equals("i");
			var dbDir = "";
			if (!install) {
				System.out.print("Path to the current database directory: ");
				// Each answer is read as a single whitespace-delimited token, so a path is taken
				// only up to its first space.
				dbDir = scanner.next().trim();
			}

			System.out.print("Path to the data directory for the collaboration server (should be empty): ");
			var dir = scanner.next().trim();

			System.out.print("MySQL hostname: ");
			var host = scanner.next().trim();
			System.out.print("MySQL port: ");
			// nextInt throws InputMismatchException if the port token is not an integer.
			var port = scanner.nextInt();
			System.out.print("MySQL database name: ");
			var name = scanner.next().trim();
			System.out.print("MySQL username: ");
			var user = scanner.next().trim();
			System.out.print("MySQL password: ");
			var password = scanner.next().trim();

			System.out.println();

			var database = new Database(host, port, name, user, password);
			// An empty dbDir, which is always the case when installing, becomes a null File.
			return new Input(install, !dbDir.isEmpty() ? new File(dbDir) : null, new File(dir), database);
		}
	}

	static Input readFromProperties(File file) throws IOException {
		// The file's existence is checked before any reading, so a missing file fails with
		// IllegalArgumentException rather than an IOException.
		if (!file.exists())
			throw new IllegalArgumentException("Properties file " + file.getAbsolutePath() + " not found.");
		var properties = new Properties();
		try (var in = new FileInputStream(file)) {
			properties.load(in);
		}
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or misspelled
		// install key selects migration.
		var install = Boolean.valueOf(properties.getProperty("install"));
		var dbDir = "";
		if (!install)
			dbDir = properties.getProperty("derby.dir", "").trim();
		// A missing collab.dir yields new File(""), an empty relative path.
		var dir = properties.getProperty("collab.dir", "").trim();
		var host = properties.getProperty("mysql.host", "localhost").trim();
		// The port defaults to 3306; a non-numeric value throws NumberFormatException.
		var port = Integer.parseInt(properties.getProperty("mysql.port", "3306").trim());
		var name = properties.getProperty("mysql.database", "").trim();
		var user = properties.getProperty("mysql.user", "").trim();
		var password = properties.getProperty("mysql.password", "").trim();
		var database = new Database(host, port, name, user, password);
		return new Input(install, !dbDir.isEmpty() ? new File(dbDir) : null, new File(dir), database);
	}

}
