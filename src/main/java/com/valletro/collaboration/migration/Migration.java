/*
 * Entry point that picks a mode from the arguments. "-p file" loads settings from a properties
 * file, no arguments prompts on the console, and any other arguments convert repositories only,
 * without a database. In the first two modes it creates git and lib subdirectories under the data
 * directory and connects to MySQL. It then runs the table migration and converts every repository
 * found under the old repository path, rewriting commit ids in the database after each one.
 */
package com.valletro.collaboration.migration;

import com.valletro.collaboration.migration.database.DatabaseMigration;
import com.valletro.collaboration.migration.json.JsonWriter;
import com.valletro.collaboration.migration.repository.scanner.RepoScanner;
import com.valletro.collaboration.migration.repository.writer.CommitWriter;
import com.mysql.cj.jdbc.Driver;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.FileRepository;

public class Migration {

	public static void main(String[] args) throws IOException, GitAPIException, SQLException, InterruptedException {
		Input input = null;
		// This branch is taken only for exactly two arguments whose first is "-p"; "-p" on its own
		// falls through to handleWithArgs.
		if (args != null && args.length == 2 && args[0].equals("-p")) {
			input = Input.readFromProperties(new File(args[1]));
		} else if (args == null || args.length == 0) {
			input = Input.prompt();
		} else {
			handleWithArgs(args);
			return;
		}

		// The directories are created before the database step, because their absolute paths are
		// written into the migrated settings rows.
		input.dir().mkdirs();
		var gitDir = new File(input.dir(), "git");
		gitDir.mkdirs();
		var libDir = new File(input.dir(), "lib");
		libDir.mkdirs();

		var database = input.mysqlDatabase();
		var driver = new Driver();
		var conString = "jdbc:mysql://" + database.host() + ":" + database.port() + "/" + database.name();
		DriverManager.registerDriver(driver);
		try (var con = DriverManager.getConnection(conString, database.username(), database.password())) {
			System.out.println(input.install() ? "Creating database" : "Migrating database");
			System.out.println();
			var data = DatabaseMigration.run(input.dbDir(), gitDir, libDir, con);
			// Repositories are converted only when the settings held a REPOSITORY_PATH that exists
			// on disk.
			if (data.repoDir() != null && data.repoDir().exists())
				migrateRepositories(data, gitDir, con);

			System.out.print("Installation completed.");
			if (input.install())
				System.out.println(" The password for the default user 'administrator' is 'Plea5eCh@ngeMe'");
		} finally {
			// The driver is deregistered in finally, so it is removed even when the migration
			// throws.
			DriverManager.deregisterDriver(driver);
		}
	}

	/**
	 * Expects "onlyRepositories <inputDir> <outputDir> [filters...]" and converts repositories
	 * with no database connection.
	 */
	private static void handleWithArgs(String[] args) throws IOException, GitAPIException, InterruptedException {
		if (!args[0].equals("onlyRepositories"))
			throw new IllegalArgumentException("Unknown argument " + args[0]);
		if (args.length < 3)
			throw new IllegalArgumentException("Not enough arguments, please specify input and output directory");

		var inputDir = new File(args[1]);
		if (!inputDir.exists())
			throw new IllegalArgumentException("Can not find directory " + inputDir);
		var outputDir = new File(args[2]);
		if (!outputDir.exists())
			System.out.println("Creating directory " + outputDir.getAbsolutePath());
		outputDir.mkdirs();

		// optional filters: "group" or "group/repository", without leading or trailing slashes
		var filters = new HashSet<String>();
		for (int i = 3; i < args.length; i++) {
			// Example: "\team\repo\" becomes "team/repo" after backslashes are turned into slashes
			// and slashes are stripped from both ends.
			var filter = args[i].replace("\\", "/").trim();
			while (filter.startsWith("/") && !filter.isEmpty()) {
				filter = filter.substring(1);
			}
			while (filter.endsWith("/") && !filter.isEmpty()) {
				filter = filter.substring(0, filter.length() - 1);
			}
			filters.add(filter);
		}

		// The input directory is read as two levels, group/repository, and files at the repository
		// level are ignored.
		for (var groupDir : Util.listFiles(inputDir)) {
			for (var repoDir : Util.listFiles(groupDir)) {
				if (!repoDir.isDirectory())
					continue;
				var name = groupDir.getName() + "/" + repoDir.getName();
				var gitDir = new File(outputDir, name);
				// An existing target directory is never overwritten. When filters are present, a
				// repository is written only if its full "group/repo" name or its group name is
				// among them.
				if (gitDir.exists() || (!filters.isEmpty()
						&& !(filters.contains(name.replace("\\", "/")) || filters.contains(groupDir.getName().replace("\\", "/"))))) {
					System.out.println("Skipping " + name);
					continue;
				}
				System.out.println("Scanning " + name);
				// Passing null means the scan has no database data, so no username-to-email
				// mapping is available.
				var repo = RepoScanner.scan(repoDir, null);
				System.out.println("Writing " + name);
				gitDir.mkdirs();
				CommitWriter.write(repo, gitDir);
			}
		}
	}

	private static void migrateRepositories(DatabaseMigration.Data data, File gitDir, Connection con)
			throws IOException, GitAPIException, InterruptedException, SQLException {
		System.out.println("Migrating repositories");
		// Uses the same group/repository layout and the same rule of skipping existing targets as
		// handleWithArgs.
		for (var group : Util.listFiles(data.repoDir())) {
			for (var dir : Util.listFiles(group)) {
				if (!dir.isDirectory())
					continue;
				var id = group.getName() + "/" + dir.getName();
				var repoDir = new File(gitDir, id);
				if (repoDir.exists())
					continue;
				System.out.println("Scanning " + id);
				var repo = RepoScanner.scan(dir, data);
				System.out.println("Writing " + id);
				var commitIdMapping = CommitWriter.write(repo, repoDir);
				// The mapping from old to new commit ids returned by the writer keeps comments and
				// review references pointing at the rewritten commits.
				DatabaseMigration.updateCommitIds(con, id, commitIdMapping);
				// Cached JSON is written into the new repository only if the old repository
				// directory held cached-json.zip.
				if (new File(dir, "cached-json.zip").exists()) {
					JsonWriter.writeCachedJson(new FileRepository(repoDir));
				}
			}
		}
	}

}
