/*
 * Describes one commit by its id, message, committer and tree entries; the shorter constructor
 * starts with an empty, mutable entry list.
 */
package com.valletro.collaboration.migration.repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;

public record Commit(String id, String message, PersonIdent committer, List<TreeEntry> entries) {

	public Commit(String id, String message, PersonIdent committer) {
		this(id, message, committer, new ArrayList<>());
	}

}
