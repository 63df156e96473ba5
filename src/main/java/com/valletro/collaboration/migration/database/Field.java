/*
 * Describes one column of an old table by name and type, and translates its name into the column
 * name of the new schema. Specific table and column pairs are renamed explicitly, any other name
 * starting with "f_" gets the rest of the name plus "_id", and all remaining names pass through
 * unchanged.
 */
package com.valletro.collaboration.migration.database;

record Field(String name, String type) {

	// maps the column name of the old schema to the column name of the new schema
	String mappedName(Table table) {
		var tableName = table.name();
		// The explicit pairs are checked before the generic rule and take priority over it; for
		// example, f_user in team_users becomes users_id, not user_id.
		if (tableName.equals("team_users") && name.equals("f_user"))
			return "users_id";
		if (tableName.equals("blocked_users") && name.equals("f_user"))
			return "users_id";
		if (tableName.equals("blocked_users") && name.equals("f_blocked"))
			return "blocked_users_id";
		if (tableName.equals("task_assignments") && name.equals("f_task"))
			return "assignments_id";
		if (tableName.equals("review_references") && name.equals("f_review"))
			return "references_id";
		if (tableName.equals("messages") && name.equals("f_from_user"))
			return "from_id";
		if (tableName.equals("messages") && name.equals("f_to_user"))
			return "to_id";
		if (tableName.equals("comments") && name.equals("ds_path"))
			return "path";
		if (tableName.equals("comments") && name.equals("ds_type"))
			return "model_type";
		if (tableName.equals("comments") && name.equals("ds_ref_id"))
			return "ref_id";
		if (tableName.equals("comments") && name.equals("ds_commit_id"))
			return "commit_id";
		if (tableName.equals("review_references") && name.equals("ds_type"))
			return "type";
		if (tableName.equals("review_references") && name.equals("ds_ref_id"))
			return "ref_id";
		if (tableName.equals("review_references") && name.equals("ds_commit_id"))
			return "commit_id";

		// Example: f_owner becomes owner_id, and the bare name "f_" becomes "_id".
		if (name.startsWith("f_"))
			return name.substring(2) + "_id";

		// Unmatched names, including ds_ columns of tables not listed above, keep their old name.
		return name;
	}
}
