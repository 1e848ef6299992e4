package LanveRen;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON response into rows: each object found at a repeat path ("/json/data"; arrays on
 * the way are walked) is one row, or one row per item of its sub-repeat element. A row's keys are
 * the member paths joined by "_" (owner_name). An array of values is one value, the values joined
 * by commas; an array of objects keeps its JSON text under its own key and each member's values
 * under the member's key. Values at
 * the mapped paths (more_records, next_page_token) go into the request's settings.
 */
public class JsonResultParser
{
	public static final Object DEFAULT_FORMAT = "json";
	private static final JsonFactory FACTORY = new JsonFactory();

	private final MetaDataRequest request;
	private final StringBuilder text = new StringBuilder();
	private final ArrayList<ConfigBag> responses = new ArrayList<>();
	private Hashtable<?, ?> pathMap = new Hashtable<>();
	private List<?> repeatPaths = new ArrayList<>();
	private Hashtable<?, ?> aggregates = new Hashtable<>();
	private String subRepeatElement;
	private ResultVisitor visitor;

	public JsonResultParser(MetaDataRequest request) {
		this.request = request;
	}

	public void setStreaming(boolean streaming) {
	}

	public void setFormat(Object format) {
	}

	public void setContentType(String contentType) {
	}

	public void setKeepRaw(boolean keepRaw) {
	}

	public void setCaseSensitive(boolean caseSensitive) {
	}

	public void setFlatten(boolean flatten) {
	}

	public void setResultVisitor(ResultVisitor visitor) {
		this.visitor = visitor;
	}

	/** Maps a JSON path to the name its value is stored under in each row. */
	public void setAggregates(Hashtable aggregates) {
		this.aggregates = aggregates;
	}

	/** The array of each repeated object whose items are the rows, by its path or its name. */
	public void setSubRepeatElement(String path) {
		this.subRepeatElement = path.substring(path.lastIndexOf('/') + 1);
	}

	public void setRepeatPath(Hashtable pathMap, String path, boolean strict) {
		setRepeatPaths(pathMap, new ArrayList<>(List.of(path)), strict);
	}

	public void setRepeatPaths(Hashtable pathMap, ArrayList paths, boolean strict) {
		this.pathMap = pathMap;
		this.repeatPaths = paths;
	}

	/** Receives the decoded characters of the response body. */
	public void characters(char[] chars, int offset, int length) {
		text.append(chars, offset, length);
	}

	/** Parses a whole body; its rows at the path become the responses. */
	public void parse(String json, String path) throws CrmException {
		responses.clear();
		for (Object row : select(read(json), path)) responses.add(flatten(row, "", new ConfigBag()));
	}

	public ArrayList<ConfigBag> getResponses() {
		return responses;
	}

	/** Parses the body received, writes its rows to the request and its mapped values to the request's settings. */
	public void finish() throws CrmException {
		if (text.toString().trim().isEmpty()) return;
		Object root = read(text.toString());
		for (Map.Entry<?, ?> e : pathMap.entrySet()) {
			List<Object> found = select(root, (String) e.getKey());
			if (!found.isEmpty() && found.get(0) != null) request.getConfig().put((String) e.getValue(), String.valueOf(found.get(0)));
		}
		ArrayList<ConfigBag> rows = new ArrayList<>();
		for (Object path : repeatPaths) {
			for (Object row : select(root, (String) path)) {
				if (StringUtils.isEmpty(subRepeatElement)) {
					rows.add(row(row));
					continue;
				}
				Map<Object, Object> parent = new LinkedHashMap<>((Map<?, ?>) row);
				parent.keySet().removeIf(k -> ((String) k).equalsIgnoreCase(subRepeatElement));
				for (Object item : select(row, subRepeatElement)) {
					ConfigBag bag = row(parent);
					flatten(item, subRepeatElement, bag);
					rows.add(bag);
				}
			}
		}
		if (visitor != null) {
			visitor.visitRequest(request);
			visitor.visitColumns(rows);
		}
		for (ConfigBag row : rows) {
			for (String key : row.keys()) {
				for (int i = 0; i < row.count(key); i++) request.setValue(key, row.getAt(key, i));
			}
			request.nextRow();
		}
	}

	/** A row's values, with each aggregate path's JSON text under its name. */
	private ConfigBag row(Object row) {
		ConfigBag bag = flatten(row, "", new ConfigBag());
		for (Map.Entry<?, ?> e : aggregates.entrySet()) {
			List<Object> found = select(row, (String) e.getKey());
			if (!found.isEmpty()) bag.put((String) e.getValue(), toJson(found.size() == 1 ? found.get(0) : found));
		}
		return bag;
	}

	private static ConfigBag flatten(Object node, String prefix, ConfigBag bag) {
		if (node instanceof Map || node instanceof List) {
			if (node instanceof List && !prefix.isEmpty()) {
				boolean scalars = ((List<?>) node).stream().noneMatch(item -> item instanceof Map || item instanceof List);
				if (scalars) {
					bag.add(prefix, String.join(",", ((List<?>) node).stream().map(String::valueOf).toArray(String[]::new)));
					return bag;
				}
				bag.add(prefix, toJson(node));
			}
			if (node instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) flatten(e.getValue(), prefix.isEmpty() ? (String) e.getKey() : prefix + "_" + e.getKey(), bag);
			} else {
				for (Object item : (List<?>) node) {
					if (item instanceof Map) {
						for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) flatten(e.getValue(), prefix + "_" + e.getKey(), bag);
					} else if (!(item instanceof List)) {
						bag.add(prefix, item == null ? null : String.valueOf(item));
					}
				}
			}
		} else if (!prefix.isEmpty()) {
			bag.add(prefix, node == null ? null : String.valueOf(node));
		}
		return bag;
	}

	/** The nodes at a path ("/json/a/b", leading "json" the root, a trailing / ignored); arrays on the way are walked. */
	private static List<Object> select(Object root, String path) {
		String[] steps = path.replaceAll("(?i)^/?json/?|/$", "").split("/");
		List<Object> out = new ArrayList<>();
		select(root, steps[0].isEmpty() ? new String[0] : steps, 0, out);
		return out;
	}

	private static void select(Object node, String[] steps, int i, List<Object> out) {
		if (node instanceof List) {
			for (Object item : (List<?>) node) select(item, steps, i, out);
		} else if (i == steps.length) {
			out.add(node);
		} else if (node instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
				if (((String) e.getKey()).equalsIgnoreCase(steps[i])) select(e.getValue(), steps, i + 1, out);
			}
		}
	}

	private static Object read(String json) throws CrmException {
		try (JsonParser p = FACTORY.createParser(json)) {
			p.nextToken();
			return value(p);
		} catch (IOException ex) {
			throw new CrmException("500", "The response is not valid JSON: " + ex.getMessage());
		}
	}

	private static Object value(JsonParser p) throws IOException {
		JsonToken t = p.currentToken();
		if (t == JsonToken.START_OBJECT) {
			Map<String, Object> map = new LinkedHashMap<>();
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String name = p.currentName();
				p.nextToken();
				map.put(name, value(p));
			}
			return map;
		}
		if (t == JsonToken.START_ARRAY) {
			List<Object> list = new ArrayList<>();
			while (p.nextToken() != JsonToken.END_ARRAY) list.add(value(p));
			return list;
		}
		if (t == JsonToken.VALUE_NULL) return null;
		if (t == JsonToken.VALUE_STRING) return p.getText();
		return t.isNumeric() ? p.getNumberValue() : p.getText();
	}

	/** The JSON text of a parsed value. */
	static String toJson(Object node) {
		StringBuilder sb = new StringBuilder();
		write(sb, node);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object node) {
		if (node instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				JsonBuilder.quote(sb, (String) e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (node instanceof List) {
			sb.append('[');
			for (Object item : (List<?>) node) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				write(sb, item);
			}
			sb.append(']');
		} else if (node instanceof String) {
			JsonBuilder.quote(sb, (String) node);
		} else {
			sb.append(node);
		}
	}
}
