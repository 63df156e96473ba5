/*
 * Parses a plain text commit log into Commit records, one for each non-blank line, in file order.
 * A null, missing or empty file gives an empty list.
 */
package com.valletro.collaboration.migration.repository.scanner;

import com.valletro.collaboration.migration.database.DatabaseMigration;
import com.valletro.collaboration.migration.repository.Commit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;

class CommitReader {

	static List<Commit> read(File file, DatabaseMigration.Data data) throws IOException {
		if (file == null)
			return Collections.emptyList();
		if (!file.exists())
			return Collections.emptyList();
		var lines = Files.readAllLines(file.toPath());
		if (lines.isEmpty())
			return Collections.emptyList();
		var commits = new ArrayList<Commit>();
		for (var entry : lines) {
			if (entry.trim().isEmpty())
				continue;
			// Each line holds id, timestamp, user and message separated by single spaces; for
			// example, "c1 1600000000000 user1 fix units" gives the message "fix units", since the
			// message may itself contain spaces.
			var nextSpace = entry.indexOf(' ');
			var id = entry.substring(0, nextSpace);
			entry = entry.substring(nextSpace + 1);
			nextSpace = entry.indexOf(' ');
			var timestamp = Long.parseLong(entry.substring(0, nextSpace));
			entry = entry.substring(nextSpace + 1);
			nextSpace = entry.indexOf(' ');
			var user = entry.substring(0, nextSpace);
			var message = entry.substring(nextSpace + 1);
			// Without migration data, the address is built from the user name and a placeholder
			// domain.
			var email = data != null ? data.getEmailForUsername(user) : user + "@unknown.org";
			var committer = new PersonIdent(
					user,
					email,
					timestamp,
					SystemReader.getInstance().getTimezone(timestamp));
			commits.add(new Commit(id, message, committer));
		}
		return commits;
	}
}
