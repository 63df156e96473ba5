/*
 * Holds one table read from the old database, with its fields and rows. It maps the old table name
 * to the new one, and it gives the set of ids in its rows.
 */
package com.valletro.collaboration.migration.database;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

record Table(String name, List<Field> fields, List<Map<String, Object>> rows) {

	String mappedName() {
		if (name.equals("blocked_users")) {
			return "user_blocked_users";
		}
		// Drops the final letter, so users becomes user. team_users keeps its name, and
		// blocked_users becomes user_blocked_users.
		return name.equals("team_users") ? name : name.substring(0, name.length() - 1);
	}

	Set<Long> ids() {
		return rows.stream().map(row -> (Long) row.get("id")).collect(Collectors.toSet());
	}

}
