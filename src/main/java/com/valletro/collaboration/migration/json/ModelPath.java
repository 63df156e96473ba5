/*
 * Maps model type names to plural folder names and builds the json and binary paths used for
 * stored models.
 */
package com.valletro.collaboration.migration.json;

public final class ModelPath {

	private ModelPath() {
	}

	/**
	 * Binary folders sit under a separate bin root, so PROCESS with ref id x gives
	 * bin/processes/x.
	 */
	public static String binFolderOf(String type, String refId) {
		return "bin/" + folderOf(type) + "/" + refId;
	}

	public static String jsonOf(String type, String refId) {
		return folderOf(type) + "/" + refId + ".json";
	}

	/**
	 * A null or unrecognized type falls back to unknown, so a path is still produced instead of an
	 * error.
	 */
	public static String folderOf(String type) {
		if (type == null)
			return "unknown";
		return switch (type) {
			case "PROCESS" -> "processes";
			case "FLOW" -> "flows";
			case "FLOW_PROPERTY" -> "flow_properties";
			case "UNIT_GROUP" -> "unit_groups";
			case "ACTOR" -> "actors";
			case "SOURCE" -> "sources";
			case "CATEGORY" -> "categories";
			case "PRODUCT_SYSTEM" -> "product_systems";
			case "RESULT" -> "results";
			case "PROJECT" -> "projects";
			case "IMPACT_METHOD" -> "lcia_methods";
			case "IMPACT_CATEGORY" -> "lcia_categories";
			case "SOCIAL_INDICATOR" -> "social_indicators";
			case "CURRENCY" -> "currencies";
			case "LOCATION" -> "locations";
			case "PARAMETER" -> "parameters";
			case "DQ_SYSTEM" -> "dq_systems";
			case "EPD" -> "epds";
			default -> "unknown";
		};
	}
}
