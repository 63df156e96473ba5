package com.valletro.collaboration.migration.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads selected fields of a JSON document. A dotted field walks nested objects, e.g.
 * "category.@id"; where the walk passes an array the value is the list of what its elements hold.
 * Fields not found are left out of the map.
 */
public final class MetaDataParser {

	private MetaDataParser() {
	}

	public static Map<String, Object> parse(InputStream stream, String... fields) throws IOException {
		JsonElement json;
		try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader);
		}
		var metaData = new HashMap<String, Object>();
		for (var field : fields) {
			var value = valueOf(json, field.split("\\."), 0);
			if (value != null)
				metaData.put(field, value);
		}
		return metaData;
	}

	private static Object valueOf(JsonElement element, String[] keys, int index) {
		if (element == null || element.isJsonNull())
			return null;
		if (element.isJsonArray()) {
			var values = new ArrayList<String>();
			for (var child : element.getAsJsonArray()) {
				var value = valueOf(child, keys, index);
				if (value instanceof List<?> list)
					list.forEach(v -> values.add(v.toString()));
				else if (value != null)
					values.add(value.toString());
			}
			return values;
		}
		if (index == keys.length)
			return element.isJsonPrimitive() ? element.getAsString() : null;
		if (!element.isJsonObject())
			return null;
		return valueOf(element.getAsJsonObject().get(keys[index]), keys, index + 1);
	}

}
