/*
 * Rewrites the JSON data sets of one repository commit into a changed field layout as they are
 * read from disk. init must run first: it records the commit id, builds lookup maps of unit
 * groups, flow properties, impact methods and process types from the commit's tree, links each
 * impact category to its method, and resets the result cache. load(Path) then picks a converter by
 * the path's first folder. Each converter parses the JSON, fills category strings through
 * updateRefs, renames or drops fields, and may enrich references from the prebuilt maps. putResult
 * feeds extra JSON objects into the cache that load checks first.
 */
package com.valletro.collaboration.migration.repository.writer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valletro.collaboration.migration.repository.Commit;
import com.valletro.collaboration.migration.repository.TreeEntry;
import com.valletro.collaboration.migration.repository.scanner.CategoryPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

class DatasetLoader {

	/**
	 * One Gson instance shared by all loaders, used only for parsing, since output is written with
	 * JsonObject.toString.
	 */
	private static final Gson gson = new Gson();

	private final CategoryPaths paths;
	/**
	 * Set by init and used for category path lookups and for building normalization set file
	 * names, so it must be set before any loading.
	 */
	private String commitId;
	/**
	 * Keyed by data set id and filled by init; unitGroups, flowProperties and processTypes are
	 * merged with putAll and keep entries across repeated init calls, while impactMethods and
	 * impactToMethod are replaced.
	 */
	private Map<String, JsonObject> unitGroups = new HashMap<>();
	private Map<String, JsonObject> flowProperties = new HashMap<>();
	private Map<String, JsonObject> impactMethods;
	/**
	 * Maps an impact category id to the id of the method that lists it; when several methods list
	 * the same category, the last one iterated wins.
	 */
	private Map<String, String> impactToMethod;
	private Map<String, Types> processTypes = new HashMap<>();
	/**
	 * Maps a method id to the parameters element that impactMethod removed from it, so the element
	 * can later be copied into that method's impact categories.
	 */
	private final Map<String, JsonElement> methodParameters = new HashMap<>();

	/**
	 * Cache keyed by path string, and null until init; a key mapped to null makes load return
	 * null.
	 */
	Map<String, JsonObject> results;
	/**
	 * Ids whose most recent putResult call carried a non-null object.
	 */
	final Set<String> currentResults = new HashSet<>();

	DatasetLoader(CategoryPaths paths) throws IOException {
		this.paths = paths;
	}

	/**
	 * The order matters: commitId is set first because the loaders call updateRefs and
	 * impactMethod builds file names with it, and impactMethods must be loaded before
	 * initImpactCategoryMap walks them.
	 */
	void init(Commit commit) throws IOException {
		commitId = commit.id();
		unitGroups.putAll(load(commit, "UNIT_GROUP", this::unitGroup));
		flowProperties.putAll(load(commit, "FLOW_PROPERTY", this::root));
		impactMethods = load(commit, "IMPACT_METHOD", this::impactMethod);
		processTypes.putAll(load(commit, "PROCESS", this::getTypes));
		impactToMethod = initImpactCategoryMap();
		results = new HashMap<>();
	}

	byte[] load(Path path) throws IOException {
		// Cached entries win over the file on disk, so a result stored by putResult replaces or
		// hides that file.
		if (results.containsKey(path.toString()))
			return bytesOf(results.get(path.toString()));
		byte[] data = Files.readAllBytes(path);
		if (data == null)
			return null;
		// Yields a lowercased path that starts at the fourth ancestor, such as
		// process/ab/<refId>/<commit>.json.gz.
		var relPath = getRelativePath(path);
		if (relPath.endsWith(".gz")) {
			data = Utils.gunzip(data);
		}
		// Attached binaries return after unpacking and before getRefId, which needs at least three
		// segments separated by '/'.
		if (isBinFile(relPath))
			return data;
		var refId = getRefId(relPath);
		if (relPath.startsWith("project/"))
			return project(data);
		if (relPath.startsWith("product_system/"))
			return productSystem(data);
		if (relPath.startsWith("process/"))
			return process(data);
		// Impact methods, flow properties and unit groups come from the maps built by init, not
		// from the bytes just read; an id missing from its map yields null.
		if (relPath.startsWith("impact_method/"))
			return bytesOf(impactMethods.get(refId));
		if (relPath.startsWith("impact_category/"))
			return impactCategory(data);
		if (relPath.startsWith("flow/"))
			return flow(data);
		if (relPath.startsWith("flow_property/"))
			return bytesOf(flowProperties.get(refId));
		if (relPath.startsWith("unit_group/"))
			return bytesOf(unitGroups.get(refId));
		if (relPath.startsWith("parameter/"))
			return parameter(data);
		if (relPath.startsWith("currency/"))
			return currency(data);
		if (relPath.startsWith("dq_system/")
				|| relPath.startsWith("social_indicator/")
				|| relPath.startsWith("source/")
				|| relPath.startsWith("actor/")
				|| relPath.startsWith("location/"))
			return entity(data);
		// Files in any other folder pass through unchanged.
		return data;
	}

	private byte[] project(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		json.remove("creationDate");
		json.remove("functionalUnit");
		json.remove("goal");
		json.remove("lastModificationDate");
		json.remove("author");
		return bytesOf(json);
	}

	private byte[] productSystem(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		removeFromArray(json, "processLinks", "isSystemLink");
		rename(json, "referenceExchange", "refExchange");
		rename(json, "referenceProcess", "refProcess");
		// The id is read after the rename, so the lookup uses the new name. An unknown process
		// keeps its reference without type fields.
		var refProcessId = getString(json, "refProcess.@id");
		if (refProcessId != null) {
			var types = processTypes.get(refProcessId);
			if (types != null) {
				var refProcess = json.get("refProcess").getAsJsonObject();
				refProcess.addProperty("processType", types.processType);
				refProcess.addProperty("flowType", types.flowType);
			}
		}
		// The old redefinitions become the single baseline parameter set; a missing
		// parameterRedefs still yields one set, with parameters as JSON null.
		var parameterRedefs = json.remove("parameterRedefs");
		var parameterSet = new JsonObject();
		parameterSet.addProperty("name", "baseline");
		parameterSet.addProperty("isBaseline", true);
		parameterSet.add("parameters", parameterRedefs);
		var parameterSets = new JsonArray();
		parameterSets.add(parameterSet);
		json.add("parameterSets", parameterSets);
		return bytesOf(json);
	}

	/**
	 * obj is stored under the absolute path of /RESULT/<id>.json. A null obj is stored only for a
	 * tracked id, so that load then returns null for it. For example, putResult("a", x) caches and
	 * tracks a; putResult("a", null) caches null and untracks it; a second putResult("a", null)
	 * leaves the entry as it is.
	 */
	void putResult(String id, JsonObject obj) {
		if (obj != null || currentResults.contains(id)) {
			results.put(new File("/RESULT/" + id + ".json").getAbsolutePath(), obj);
		}
		if (obj != null) {
			currentResults.add(id);
		} else {
			currentResults.remove(id);
		}
	}

	private byte[] process(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		removeFromArray(json, "parameters",
				"externalSource",
				"sourceType");
		renameInArray(json, "parameters",
				"inputParameter",
				"isInputParameter");
		rename(json, "infrastructureProcess", "isInfrastructureProcess");
		var doc = json.get("processDocumentation");
		if (doc != null && doc.isJsonObject()) {
			rename(doc.getAsJsonObject(), "copyright", "isCopyrightProtected");
		}
		renameInArray(json, "exchanges",
				"avoidedProduct",
				"isAvoidedProduct");
		renameInArray(json, "exchanges",
				"input",
				"isInput");
		renameInArray(json, "exchanges",
				"quantitativeReference",
				"isQuantitativeReference");
		// Default providers get processType and flowType from processTypes; a provider id that is
		// not found there is left unchanged.
		applyInArray(json, "exchanges", e -> {
			var provider = e.get("defaultProvider");
			if (provider != null) {
				var providerId = getString(provider, "@id");
				var types = processTypes.get(providerId);
				if (types == null)
					return;
				provider.getAsJsonObject().addProperty("processType", types.processType);
				provider.getAsJsonObject().addProperty("flowType", types.flowType);
			}
		});
		return bytesOf(json);
	}

	/**
	 * Serves as the IMPACT_METHOD loader. The parameters are moved into methodParameters under the
	 * method id, and reference-only nwSets are replaced by the full set documents read from root.
	 */
	private Result<JsonObject> impactMethod(byte[] data, File root) throws IOException {
		var json = jsonOf(data);
		updateRefs(json);
		json.remove("parameterMean");
		json.remove("externalSource");
		json.remove("sourceType");
		methodParameters.put(getString(json, "@id"), json.remove("parameters"));
		var nwSets = json.get("nwSets");
		if (nwSets == null
				|| !nwSets.isJsonArray()
				|| nwSets.getAsJsonArray().isEmpty())
			return Result.json(json);
		var nwSetArray = new JsonArray();
		for (var nwSetElem : nwSets.getAsJsonArray()) {
			var nwSetId = getString(nwSetElem, "@id");
			// For example, set id 3f0a… at commit c1 maps to nw_set/3f/3f0a…/c1.json.gz under
			// root; a set with no such file is dropped from the array.
			var path = "nw_set/" + nwSetId.substring(0, 2) + "/" + nwSetId + "/" + commitId + ".json.gz";
			var nwSetFile = new File(root, path);
			if (!nwSetFile.exists())
				continue;
			var nwSetData = Utils.gunzip(Files.readAllBytes(nwSetFile.toPath()));
			nwSetArray.add(jsonOf(nwSetData));
		}
		json.add("nwSets", nwSetArray);
		return Result.json(json);
	}

	private byte[] impactCategory(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		rename(json, "referenceUnitName", "refUnit");
		var id = getString(json, "@id");
		var methodId = impactToMethod.get(id);
		var method = impactMethods.get(methodId);
		// A category that no method lists gets a null method id and no method, so it is returned
		// with only the rename applied.
		if (method == null)
			return bytesOf(json);
		// Overwrites the category string written by updateRefs with the owning method's name.
		json.addProperty("category", method.get("name").getAsJsonPrimitive().getAsString());
		var parameters = methodParameters.get(methodId);
		if (parameters == null
				|| !parameters.isJsonArray()
				|| parameters.getAsJsonArray().isEmpty())
			return bytesOf(json);
		json.add("parameters", parameters);
		return bytesOf(json);
	}

	private byte[] flow(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		rename(json, "infrastructureFlow", "isInfrastructureFlow");
		addRefUnitToFlowProperties(json);
		renameInArray(json, "flowProperties",
				"referenceFlowProperty",
				"isRefFlowProperty");
		return bytesOf(json);
	}

	private byte[] entity(byte[] data) throws IOException {
		// Passes no root, because root never reads it.
		return bytesOf(root(data, null).value);
	}

	private Result<JsonObject> root(byte[] data, File root) throws IOException {
		var json = jsonOf(data);
		updateRefs(json);
		return Result.json(json);
	}

	/**
	 * Unit groups are stored with isRefUnit already renamed, and addRefUnitToFlowProperties relies
	 * on that name.
	 */
	private Result<JsonObject> unitGroup(byte[] data, File root) throws IOException {
		var json = jsonOf(data);
		updateRefs(json);
		renameInArray(json, "units",
				"referenceUnit",
				"isRefUnit");
		return Result.json(json);
	}

	private byte[] parameter(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		json.remove("externalSource");
		json.remove("sourceType");
		rename(json, "inputParameter", "isInputParameter");
		return bytesOf(json);
	}

	private byte[] currency(byte[] data) {
		var json = jsonOf(data);
		updateRefs(json);
		rename(json, "referenceCurrency", "refCurrency");
		return bytesOf(json);
	}

	/**
	 * Reads the raw process before process() renames its fields, so it looks for
	 * quantitativeReference rather than isQuantitativeReference.
	 */
	private Result<Types> getTypes(byte[] data, File root) {
		var json = jsonOf(data);
		var processType = getString(json, "processType");
		var flowType = getQRefFlowType(json);
		return new Result<>(
				getString(json, "@id"),
				new Types(processType, flowType));
	}

	/**
	 * Returns the flowType of the first exchange that is marked as quantitative reference and
	 * whose flow has one, or null.
	 */
	private String getQRefFlowType(JsonObject process) {
		var exchanges = process.get("exchanges");
		if (exchanges == null || !exchanges.isJsonArray())
			return null;
		for (var e : exchanges.getAsJsonArray()) {
			var exchange = e.getAsJsonObject();
			var qRef = exchange.get("quantitativeReference");
			if (qRef == null || !qRef.isJsonPrimitive() || !qRef.getAsBoolean())
				continue;
			var flow = exchange.get("flow");
			if (flow == null)
				continue;
			var type = flow.getAsJsonObject().get("flowType");
			if (type != null)
				return type.getAsString();
		}
		return null;
	}

	/**
	 * For each factor it follows the flow property id to the stored flow property, then to its
	 * unit group id and the stored unit group. It writes the name of that group's first isRefUnit
	 * unit as refUnit on the factor's flowProperty reference. Any missing link skips that factor.
	 */
	private void addRefUnitToFlowProperties(JsonObject json) {
		var factors = json.get("flowProperties");
		if (factors == null
				|| !factors.isJsonArray()
				|| factors.getAsJsonArray().isEmpty())
			return;
		for (var factor : factors.getAsJsonArray()) {
			var property = factor.getAsJsonObject().get("flowProperty");
			if (property == null || !property.isJsonObject())
				continue;
			var propertyId = getString(property, "@id");
			if (propertyId == null)
				continue;
			var flowProperty = flowProperties.get(propertyId);
			if (flowProperty == null)
				continue;
			var unitGroup = flowProperty.get("unitGroup");
			if (unitGroup == null || !unitGroup.isJsonObject())
				continue;
			var unitGroupId = getString(unitGroup, "@id");
			if (unitGroupId == null)
				continue;
			var fullGroup = unitGroups.get(unitGroupId);
			if (fullGroup == null)
				continue;
			var units = fullGroup.get("units");
			if (units == null
					|| !units.isJsonArray()
					|| units.getAsJsonArray().isEmpty())
				continue;
			for (var unit : units.getAsJsonArray()) {
				var isRef = unit.getAsJsonObject().get("isRefUnit");
				if (isRef != null && isRef.getAsBoolean()) {
					property.getAsJsonObject().addProperty("refUnit",
							getString(unit, "name"));
					break;
				}
			}
		}
	}

	/**
	 * For /repo/process/ab/<refId>/<commit>.json the fourth ancestor is /repo, giving
	 * process/ab/<refId>/<commit>.json; backslashes become slashes so the prefix checks work on
	 * Windows paths.
	 */
	private String getRelativePath(Path path) {
		var prefix = path.getParent()
				.getParent()
				.getParent()
				.getParent()
				.toFile()
				.getAbsolutePath();
		var absPath = path.toFile().getAbsolutePath();
		return absPath.substring(prefix.length() + 1)
				.replace("\\", "/")
				.toLowerCase();

	}

	// skips the first two path segments; the third one is the ref id
	private String getRefId(String relPath) {
		// For example, process/ab/1234/c1.json becomes ab/1234/c1.json, then 1234/c1.json, and the
		// result is 1234.
		for (int i = 1; i <= 2; i++) {
			relPath = relPath.substring(relPath.indexOf("/") + 1);
		}
		return relPath.substring(0, relPath.indexOf("/"));
	}

	private boolean isBinFile(String path) {
		return path.startsWith("bin/");
	}

	private void updateRefs(JsonObject obj) {
		if (obj.has("categoryPath")) {
			updateCategoryPath(obj);
		} else if (obj.has("@type") && obj.has("@id")) {
			var type = mapType(getString(obj, "@type"));
			if (type != null) {
				var refId = getString(obj, "@id");
				var path = paths.get(type, refId, commitId);
				if (path != null) {
					obj.addProperty("category", path);
				}
			}
		}
		for (var prop : obj.keySet()) {
			var elem = obj.get(prop);
			if (elem.isJsonObject()) {
				updateRefs(elem.getAsJsonObject());
			} else if (elem.isJsonArray()) {
				for (var child : elem.getAsJsonArray()) {
					if (child.isJsonObject()) {
						updateRefs(child.getAsJsonObject());
					}
				}
			}
		}
	}

	/**
	 * For example, ["A", "B"] becomes "A/B"; an empty or non-array categoryPath is removed without
	 * adding a category.
	 */
	private void updateCategoryPath(JsonObject obj) {
		var path = obj.remove("categoryPath");
		if (path == null
				|| !path.isJsonArray()
				|| path.getAsJsonArray().isEmpty())
			return;
		var arr = path.getAsJsonArray();
		var category = "";
		for (int i = 0; i < arr.size(); i++) {
			if (i != 0) {
				category += "/";
			}
			category += arr.get(i).getAsString();
		}
		obj.addProperty("category", category);
	}

	private JsonObject jsonOf(byte[] data) {
		return gson.fromJson(
				new String(data, StandardCharsets.UTF_8),
				JsonObject.class);
	}

	private byte[] bytesOf(JsonObject json) {
		// Passing null through is what lets a missing map entry make load return null.
		if (json == null)
			return null;
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Does nothing when the field is missing, not an array or empty; otherwise every element must
	 * be an object.
	 */
	private void applyInArray(JsonObject json, String arrayField, Consumer<JsonObject> consumer) {
		var array = json.get(arrayField);
		if (array == null
				|| !array.isJsonArray()
				|| array.getAsJsonArray().isEmpty())
			return;
		for (var element : array.getAsJsonArray()) {
			consumer.accept(element.getAsJsonObject());
		}
	}

	private void renameInArray(JsonObject json, String arrayField, String oldField, String newField) {
		applyInArray(json, arrayField, object -> rename(object, oldField, newField));
	}

	/**
	 * Renames only when the old field exists, and replaces any existing value under newField.
	 */
	private void rename(JsonObject json, String oldField, String newField) {
		var value = json.remove(oldField);
		if (value == null)
			return;
		json.add(newField, value);
	}

	private void removeFromArray(JsonObject json, String arrayField, String... toRemove) {
		applyInArray(json, arrayField, object -> {
			for (var field : toRemove) {
				object.remove(field);
			}
		});
	}

	/**
	 * Takes the first top-level tree entry whose path starts with type, such as PROCESS; if none
	 * matches, the result is an empty map.
	 */
	private <T> Map<String, T> load(Commit commit, String type, Loader<T> loader) throws IOException {
		for (var entry : commit.entries()) {
			if (entry.path().startsWith(type))
				return load(entry.entries(), loader);
		}
		return new HashMap<>();
	}

	/**
	 * Subtrees are flattened recursively, except the "<refId>_bin" folders of attached files. Empty
	 * files are skipped, and a later file with the same id overwrites an earlier one. root is the
	 * file's fourth ancestor, the directory the relative paths start from.
	 */
	private <T> Map<String, T> load(List<TreeEntry> entries, Loader<T> loader) throws IOException {
		var results = new HashMap<String, T>();
		for (var entry : entries) {
			// a category folder may end in "_bin" too, but has no "<name>.json" beside it
			if (entry.path().endsWith("_bin") && entries.stream().anyMatch(
					e -> e.path().equals(entry.path().replaceAll("_bin$", ".json"))))
				continue;
			// Any entry that has children is treated as a folder and is never read as a file.
			if (!entry.entries().isEmpty()) {
				results.putAll(load(entry.entries(), loader));
				continue;
			}
			if (entry.file() == null
					|| Files.size(entry.file().toPath()) == 0)
				continue;
			// Every stored file goes through Utils.gunzip, unlike load(Path), which checks for a
			// .gz ending first.
			var data = Utils.gunzip(Files.readAllBytes(entry.file().toPath()));
			var root = entry.file().getParentFile()
					.getParentFile()
					.getParentFile()
					.getParentFile();
			var result = loader.load(data, root);
			results.put(result.id, result.value);
		}
		return results;
	}

	private Map<String, String> initImpactCategoryMap() {
		var map = new HashMap<String, String>();
		for (var json : impactMethods.values()) {
			var impacts = json.get("impactCategories");
			if (impacts == null || !impacts.isJsonArray())
				continue;
			var methodId = getString(json, "@id");
			for (var elem : impacts.getAsJsonArray()) {
				if (!elem.isJsonObject())
					continue;
				var impact = elem.getAsJsonObject();
				var id = getString(impact, "@id");
				map.put(id, methodId);
			}
		}
		return map;
	}

	private static String getString(JsonElement element, String field) {
		if (element == null || !element.isJsonObject())
			return null;
		var object = element.getAsJsonObject();
		if (field.contains(".")) {
			var dot = field.indexOf(".");
			var nextObject = object.get(field.substring(0, dot));
			return getString(nextObject, field.substring(dot + 1));
		}
		var value = object.get(field);
		return value != null && value.isJsonPrimitive()
				? value.getAsString()
				: null;
	}

	private String mapType(String type) {
		return switch (type) {
			case "NW_SET", "UNIT", "PARAMETER", "CATEGORY" -> null;
			case "ImpactMethod" -> "IMPACT_METHOD";
			case "ImpactCategory" -> "IMPACT_CATEGORY";
			case "ProductSystem" -> "PRODUCT_SYSTEM";
			case "FlowProperty" -> "FLOW_PROPERTY";
			case "UnitGroup" -> "UNIT_GROUP";
			case "SocialIndicator" -> "SOCIAL_INDICATOR";
			case "DQSystem" -> "DQ_SYSTEM";
			default -> type.toUpperCase();
		};
	}

	/**
	 * Holds the process type and the quantitative reference flow type of one process, which are
	 * copied onto references to it.
	 */
	private record Types(String processType, String flowType) {
	}

	/**
	 * Holds the id and the converted value returned by a Loader, which load collects into id-keyed
	 * maps.
	 */
	private record Result<T>(
			String id,
			T value) {

		static Result<JsonObject> json(JsonObject json) {
			return new Result<>(getString(json, "@id"), json);
		}
	}

	/**
	 * Converts one unpacked file; root is the directory that the file's relative path starts from.
	 */
	private interface Loader<T> {
		Result<T> load(byte[] data, File root) throws IOException;
	}

}
