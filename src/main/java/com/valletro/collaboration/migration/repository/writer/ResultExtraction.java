package com.valletro.collaboration.migration.repository.writer;

import com.google.gson.JsonObject;
import com.valletro.collaboration.migration.repository.scanner.CategoryPaths;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Derives the Result dataset that the new format keeps beside each product system.
 */
final class ResultExtraction {

	private ResultExtraction() {
	}

	/**
	 * A name-based UUID, so the same system always gives the same result id.
	 */
	static String getRefId(String systemRefId) {
		return UUID.nameUUIDFromBytes(("Result:" + systemRefId).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The result has no category of its own, so it is stored at RESULT/<id>.json.
	 */
	static JsonObject fromProductSystem(JsonObject system, String commitId, CategoryPaths paths) {
		var systemRefId = system.get("@id").getAsString();
		var name = system.get("name");
		var ref = new JsonObject();
		ref.addProperty("@type", "ProductSystem");
		ref.addProperty("@id", systemRefId);
		ref.add("name", name);
		var category = paths.get("PRODUCT_SYSTEM", systemRefId, commitId);
		if (category != null)
			ref.addProperty("category", category);
		var result = new JsonObject();
		result.addProperty("@type", "Result");
		result.addProperty("@id", getRefId(systemRefId));
		result.add("name", name);
		result.add("productSystem", ref);
		return result;
	}

}
