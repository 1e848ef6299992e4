package zohostub;

import static zohostub.CrmStore.find;
import static zohostub.CrmStore.map;
import static zohostub.CrmStore.status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import zohostub.CrmStore.Module;

/**
 * Stand-in for the Zoho CRM REST API and its OAuth accounts server, for tests and local use. A small
 * HTTP server on 127.0.0.1 answering /crm/{v2,v2.1,v4}/... (records, search, COQL, writes, upsert,
 * recycle bin, attachments, related records, lead conversion, settings, org, users) and
 * /oauth/v2/auth and /oauth/v2/token from the in-memory organisation of {@link CrmStore}, really
 * filtering, paging and storing. Errors come as the API gives them: 400 with a data array of
 * statuses, 401 without a token, 429 with X-RATELIMIT-RESET, 204 for no rows, INVALID_MODULE.
 */
public final class ZohoCrmStubServer {

	/** An error answer: HTTP status and JSON body. */
	private static final class ApiError extends RuntimeException {
		final int status;
		final Object body;

		ApiError(int status, Object body) {
			super(String.valueOf(body));
			this.status = status;
			this.body = body;
		}
	}

	/** One API request: method, path segments below /crm/{version}/, query parameters and body. */
	private static final class Req {
		final HttpExchange ex;
		final String method;
		final Map<String, String> q = new LinkedHashMap<>();
		final byte[] body;
		List<String> seg;
		String version;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			body = ex.getRequestBody().readAllBytes();
			form(ex.getRequestURI().getRawQuery(), q);
		}

		String param(String k) {
			return q.get(k) == null || q.get(k).isEmpty() ? null : q.get(k);
		}

		List<String> list(String k) {
			return param(k) == null ? null : Arrays.asList(param(k).split("\\s*,\\s*"));
		}

		int intParam(String k, int dflt) {
			try {
				return param(k) == null ? dflt : Integer.parseInt(param(k));
			} catch (NumberFormatException x) {
				throw error(400, "INVALID_DATA", "invalid data", map("param_name", k));
			}
		}

		Map<String, Object> json() {
			try {
				return (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
			} catch (RuntimeException x) {
				throw error(400, "INVALID_DATA", "body is not a valid JSON", map("reason", x.getMessage()));
			}
		}

		/** The body's array of objects under root, 1 to 100 of them. */
		List<Map<String, Object>> data(String root) {
			Object l = json().get(root);
			if (!(l instanceof List) || ((List<?>) l).isEmpty() || !((List<?>) l).stream().allMatch(e -> e instanceof Map))
				throw error(400, "MANDATORY_NOT_FOUND", "required field not found", map("api_name", root));
			if (((List<?>) l).size() > 100) throw error(400, "LIMIT_EXCEEDED", "the maximum number of records is 100", map("limit", 100));
			return (List<Map<String, Object>>) l;
		}
	}

	private static final List<String> VERSIONS = Arrays.asList("v2", "v2.1", "v4");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer http;
	private final CrmStore store;
	private int rateLimit = -1, remaining;
	private long resetAt;
	/** Issued authorization codes and refresh tokens, each with its client id; v4 page tokens with their page. */
	private final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>();
	private final Map<String, Integer> pageTokens = new HashMap<>();

	private ZohoCrmStubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		store = new CrmStore("http://127.0.0.1:" + http.getAddress().getPort());
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static ZohoCrmStubServer start(int port) throws IOException {
		return new ZohoCrmStubServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The live records of a module, for tests to assert on. */
	public synchronized List<Map<String, Object>> records(String module) {
		return store.module(module) == null ? null : store.module(module).records;
	}

	/** After maxRequests further API requests, answers 429 for 20 seconds at a time; -1 turns it off. */
	public synchronized void setRateLimit(int maxRequests) {
		rateLimit = remaining = maxRequests;
		resetAt = 0;
	}

	/** Runs the server on args[0] (default 8888) until the process is stopped. */
	public static void main(String[] args) throws IOException {
		System.out.println("http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8888).getPort());
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Object[] out;
		try {
			synchronized (this) {
				out = route(new Req(ex));
			}
		} catch (ApiError e) {
			out = out(e.status, e.body);
		} catch (RuntimeException e) {
			out = out(500, status("INTERNAL_ERROR", String.valueOf(e), map()));
		}
		int code = (Integer) out[0];
		byte[] bytes = out[1] == null ? new byte[0] : out[1] instanceof byte[] ? (byte[]) out[1]
				: (out[1] instanceof String ? (String) out[1] : Json.write(out[1])).getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", out[1] instanceof String ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, code == 204 || code == 304 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (code != 204 && code != 304) os.write(bytes);
		}
	}

	private static void form(String raw, Map<String, String> into) {
		for (String kv : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static Object[] out(int code, Object body) {
		return new Object[] { code, body };
	}

	private static ApiError error(int status, String code, String message, Map<String, Object> details) {
		return new ApiError(status, status(code, message, details));
	}

	private static ApiError notFound() {
		return error(404, "INVALID_URL_PATTERN", "Please check if the URL trying to access is a correct one", map());
	}

	private static ApiError missing(String param) {
		return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing", map("param", param));
	}

	private static String token() {
		StringBuilder s = new StringBuilder("1000.");
		for (int i = 0; i < 16; i++) s.append(String.format("%02x", RANDOM.nextInt(256)));
		return s.toString();
	}

	private Object[] route(Req r) {
		List<String> seg = new ArrayList<>();
		for (String s : r.ex.getRequestURI().getRawPath().split("/"))
			if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
		// The OAuth paths skip both the rate limit and the Authorization check, so they answer
		// without any token.
		if (seg.size() == 3 && seg.get(0).equals("oauth") && seg.get(1).equals("v2")) return oauth(r, seg.get(2));
		if (seg.size() < 3 || !seg.get(0).equals("crm") || !VERSIONS.contains(seg.get(1).toLowerCase())) throw notFound();
		if (rateLimit >= 0) {
			long now = Instant.now().getEpochSecond();
			if (resetAt > 0 && now >= resetAt) {
				remaining = rateLimit;
				resetAt = 0;
			}
			if (remaining-- <= 0) {
				resetAt = resetAt == 0 ? now + 20 : resetAt;
				r.ex.getResponseHeaders().set("X-RATELIMIT-RESET", String.valueOf(resetAt));
				throw error(429, "TOO_MANY_REQUESTS", "Many requests fired than the allowed limit for a minute", map());
			}
		}
		// Any non-empty value after "Zoho-oauthtoken " is accepted, whether or not the token
		// endpoint issued it and however old it is. Zoho rejects unknown or expired access tokens
		// with 401 instead.
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Zoho-oauthtoken ") || auth.substring(16).trim().isEmpty())
			throw error(401, "AUTHENTICATION_FAILURE", "Authentication failed", map());
		r.version = seg.get(1).toLowerCase();
		r.seg = seg.subList(2, seg.size());
		return api(r);
	}

	// ---------------------------------------------------------------- OAuth accounts server

	private Object[] oauth(Req r, String what) {
		Map<String, String> p = new HashMap<>(r.q);
		form(new String(r.body, StandardCharsets.UTF_8), p);
		if (what.equals("auth") && r.method.equals("GET")) {
			// The code is handed back in a plain-text body and redirect_uri and scope are ignored.
			// Zoho's auth endpoint shows a consent page and redirects the browser to redirect_uri
			// with the code in its query.
			String code = token();
			codes.put(code, p.getOrDefault("client_id", ""));
			return out(200, "Zoho CRM stand-in: consent granted.\ncode=" + code + "\n");
		}
		if (!what.equals("token") || !r.method.equals("POST")) throw notFound();
		String client = p.getOrDefault("client_id", ""), grant = p.getOrDefault("grant_type", ""), refresh = null;
		// Only checks that client_id and client_secret are present. Zoho's accounts server checks
		// the secret against the registered client and refuses a wrong one.
		if (client.isEmpty() || p.getOrDefault("client_secret", "").isEmpty()) return out(200, map("error", "invalid_client"));
		if (grant.equals("authorization_code")) {
			String issuedTo = codes.remove(String.valueOf(p.get("code")));
			if (issuedTo == null || !issuedTo.isEmpty() && !issuedTo.equals(client)) return out(200, map("error", "invalid_code"));
			refreshTokens.put(refresh = token(), client);
		} else if (!grant.equals("refresh_token")) return out(200, map("error", "unsupported_grant_type"));
		else if (!client.equals(refreshTokens.get(p.get("refresh_token")))) return out(200, map("error", "invalid_code"));
		Map<String, Object> t = map("access_token", token());
		if (refresh != null) t.put("refresh_token", refresh);
		// expires_in is reported, but in this stub no access token ever expires, because route()
		// never looks tokens up.
		t.putAll(map("api_domain", store.base, "token_type", "Bearer", "expires_in", 3600));
		return out(200, t);
	}

	// ---------------------------------------------------------------- API routing

	private Object[] api(Req r) {
		List<String> s = r.seg;
		String first = s.get(0), m = r.method, b = s.size() > 1 ? s.get(1) : null;
		int n = s.size();
		if (first.equals("settings")) return settings(r);
		if (first.equals("org") && n == 1 && m.equals("GET")) return out(200, map("org", List.of(store.org)));
		if (first.equals("org") && b != null && b.equals("currencies") && n <= 3)
			return table(r, "currencies", store.currencies, n > 2 ? s.get(2) : null, "iso_code,exchange_rate", "iso_code", "currency");
		if (first.equals("users") && n <= 2 && m.equals("GET")) return users(r, b);
		if (first.equals("coql") && n == 1 && m.equals("POST")) return coql(r);
		if (first.equals("Stage_History") && n <= 2 && m.equals("GET")) return stageHistory(r, r.param("parent_id"), b);
		if (first.equals("Contacts") && "roles".equals(b) && n <= 3)
			return table(r, "contact_roles", store.contactRoles, n > 2 ? s.get(2) : null, "name", "name", "contact role");
		Module mod = store.module(first);
		if (mod == null) throw error(400, "INVALID_MODULE", "the module name given seems to be invalid", map());
		if (n == 1 && m.equals("GET")) return list(r, mod, false);
		if (n == 1 && m.equals("DELETE")) return delete(r, mod, null);
		if (n == 1 && m.matches("POST|PUT")) return write(r, mod, m.equals("POST") ? "insert" : "update", null);
		if (n == 2 && m.equals("GET") && b.equals("search")) return list(r, mod, true);
		if (n == 2 && m.equals("GET") && b.equals("deleted")) return deleted(r, mod);
		if (n == 2 && m.equals("POST") && b.equals("upsert")) return write(r, mod, "upsert", null);
		if (n == 3 && m.equals("GET") && b.equals("actions") && s.get(2).equals("count")) return out(200, map("count", (long) visible(r, mod).size()));
		if (n == 2 && m.equals("GET")) return find(mod.records, b) == null ? out(204, null) : out(200, map("data", List.of(find(mod.records, b))));
		if (n == 2 && m.equals("PUT")) return write(r, mod, "update", b);
		if (n == 2 && m.equals("DELETE")) return delete(r, mod, b);
		Map<String, Object> rec = n < 3 ? null : find(mod.records, b);
		if (rec == null) throw n < 3 ? notFound() : error(400, "INVALID_DATA", "the related id given seems to be invalid", map("id", b));
		String rel = s.get(2), sub = n > 3 ? s.get(3) : null;
		if (n == 4 && m.equals("POST") && mod.api.equals("Leads") && rel.equals("actions") && sub.equals("convert")) return convert(r, rec);
		if (rel.equals("Attachments") && n <= 4) return attachments(r, mod, rec, sub);
		if (rel.equals("Stage_History") && mod.api.equals("Deals") && m.equals("GET") && n <= 4) return stageHistory(r, b, sub);
		if (rel.endsWith("_History") && m.equals("GET") && n == 3) return fieldHistory(r, rec);
		for (Map<String, Object> def : mod.related)
			if (rel.equalsIgnoreCase((String) def.get("api_name")) && n == 3 && store.module((String) def.get("module")) != null) return related(r, mod, rec, def);
		throw notFound();
	}

	// ---------------------------------------------------------------- reading records

	/** A module's rows as listing shows them: converted leads and unapproved records only on request. */
	private List<Map<String, Object>> visible(Req r, Module m) {
		String converted = String.valueOf(r.param("converted"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> rec : m.records)
			if ((converted.equals("both") || Boolean.TRUE.equals(rec.get("$converted")) == converted.equals("true")) && !"false".equals(r.param("approved")))
				rows.add(rec);
		return rows;
	}

	/** Lists or searches records: criteria, email, phone, word, ids, cvid and If-Modified-Since filter them. */
	private Object[] list(Req r, Module m, boolean search) {
		Predicate<Map<String, Object>> f = x -> true;
		try {
			if (r.param("criteria") != null) f = RecordQuery.criteria(r.param("criteria"), store::full);
		} catch (RuntimeException x) {
			throw error(400, "INVALID_QUERY", "invalid query formed", map("reason", x.getMessage()));
		}
		for (String kind : new String[] { "email", "phone", "word" }) {
			String value = r.param(kind);
			List<String> names = new ArrayList<>();
			for (Map<String, Object> fd : m.fields)
				if (fd.get("data_type").toString().matches(kind.equals("word") ? "text|email|phone|textarea|picklist" : kind)) names.add((String) fd.get("api_name"));
			if (value != null) f = f.and(rec -> names.stream().anyMatch(nm -> RecordQuery.test(rec.get(nm), kind.equals("word") ? "contains" : "=", List.of(value))));
		}
		if (search && r.param("criteria") == null && r.param("email") == null && r.param("phone") == null && r.param("word") == null) throw missing("criteria");
		List<String> ids = r.list("ids");
		if (ids != null) f = f.and(rec -> ids.contains(String.valueOf(rec.get("id"))));
		if (r.param("cvid") != null) {
			Map<String, Object> v = find(m.views, r.param("cvid"));
			if (v == null) throw error(400, "INVALID_DATA", "invalid cvid given", map("param_name", "cvid"));
			if (v.get("$criteria") != null) f = f.and(RecordQuery.criteria((String) v.get("$criteria"), store::full));
		}
		String since = r.ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			Instant t = (since.matches("\\d{4}-.*") ? OffsetDateTime.parse(since) : OffsetDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)).toInstant();
			f = f.and(rec -> rec.get("Modified_Time") != null && OffsetDateTime.parse((String) rec.get("Modified_Time")).toInstant().isAfter(t));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> rec : visible(r, m))
			if (f.test(rec)) rows.add(project(rec, r.list("fields")));
		return rows.isEmpty() && since != null ? out(304, null) : page(r, "data", rows);
	}

	/** A copy of rec, kept to id and the named fields when fields is given. */
	private static Map<String, Object> project(Map<String, Object> rec, List<String> fields) {
		Map<String, Object> p = map("id", rec.get("id"));
		for (Map.Entry<String, Object> e : rec.entrySet())
			if (fields == null || fields.stream().anyMatch(e.getKey()::equalsIgnoreCase)) p.put(e.getKey(), e.getValue());
		return p;
	}

	/** One page of rows under key with the info block (page_token paging on v4); 204 when the page is empty. */
	private Object[] page(Req r, String key, List<Map<String, Object>> rows) {
		int per = Math.max(1, Math.min(200, r.intParam("per_page", 200))), page = Math.max(1, r.intParam("page", 1));
		if (r.param("page_token") != null) {
			Integer p = pageTokens.get(r.param("page_token"));
			if (p == null) throw error(400, "INVALID_DATA", "the given page_token is invalid", map("param_name", "page_token"));
			page = p;
		}
		int from = (page - 1) * per, to = Math.min(rows.size(), from + per);
		if (from >= rows.size()) return out(204, null);
		Map<String, Object> info = map("per_page", per, "count", to - from, "page", page, "more_records", to < rows.size());
		if (to < rows.size() && r.version.equals("v4")) {
			String t = token();
			pageTokens.put(t, page + 1);
			info.putAll(map("next_page_token", t, "page_token_expiry", OffsetDateTime.now().plusDays(1).withNano(0).toString()));
		}
		return out(200, map(key, new ArrayList<>(rows.subList(from, to)), "info", info));
	}

	/** A list under key, or with an id the one entry. */
	private Object[] one(Req r, String key, List<Map<String, Object>> rows, String id) {
		if (id == null) return page(r, key, rows);
		if (find(rows, id) == null) throw error(400, "INVALID_DATA", "the id given seems to be invalid", map("id", id));
		return out(200, map(key, List.of(find(rows, id))));
	}

	private Object[] coql(Req r) {
		Object text = r.json().get("select_query");
		if (!(text instanceof String)) throw missing("select_query");
		RecordQuery.Coql q;
		try {
			q = RecordQuery.coql((String) text, store::full);
		} catch (RuntimeException x) {
			throw error(400, "SYNTAX_ERROR", "error occured while parsing the query", map("reason", x.getMessage()));
		}
		Module m = store.module(q.module);
		if (m == null) throw error(400, "INVALID_MODULE", "the module name given seems to be invalid", map("module", q.module));
		if (q.fields.size() > 50) throw error(400, "LIMIT_EXCEEDED", "select columns limit exceeded", map("limit", 50));
		if (q.limit < 1 || q.limit > 2000 || q.offset < 0) throw error(400, "LIMIT_EXCEEDED", "limit must be between 1 and 2000", map("limit", 2000));
		List<String> cols = new ArrayList<>(q.fields);
		cols.addAll(q.columns);
		for (String c : cols)
			if (!c.matches("\\*|(?i)id|\\$.*") && m.field(c.split("[./]")[0]) == null) throw error(400, "INVALID_QUERY", "invalid column given", map("column_name", c));
		List<Map<String, Object>> rows = new ArrayList<>(), slice = new ArrayList<>();
		for (Map<String, Object> rec : m.records)
			if (!Boolean.TRUE.equals(rec.get("$converted")) && q.where.test(rec)) rows.add(rec);
		rows.sort(RecordQuery.order(q.order, store::full));
		for (Map<String, Object> rec : rows.subList(Math.min(q.offset, rows.size()), Math.min(q.offset + q.limit, rows.size()))) {
			Map<String, Object> p = project(rec, q.fields.isEmpty() || q.fields.contains("*") ? null : List.of());
			for (String f : q.fields)
				if (!f.equals("*")) p.put(f, RecordQuery.get(rec, f, store::full));
			slice.add(p);
		}
		return slice.isEmpty() ? out(204, null) : out(200, map("data", slice, "info", map("count", slice.size(), "more_records", q.offset + q.limit < rows.size())));
	}

	private Object[] deleted(Req r, Module m) {
		String type = r.param("type") == null ? "all" : r.param("type");
		if (!type.matches("all|recycle|permanent")) throw error(400, "INVALID_DATA", "invalid data", map("param_name", "type"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : m.deleted)
			if (type.equals("all") || type.equals(d.get("type"))) rows.add(d);
		return page(r, "data", rows);
	}

	private Object[] stageHistory(Req r, String dealId, String id) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> h : store.stageHistory)
			if ((dealId == null || dealId.equals(h.get("potential_name_id"))) && (id == null || id.equals(h.get("id")))) rows.add(h);
		return page(r, "data", rows);
	}

	/** The tracked history of the field named by the bare query key ("?Lead_Status"): its current value since the last change. */
	private Object[] fieldHistory(Req r, Map<String, Object> rec) {
		String field = r.q.keySet().stream().filter(k -> !k.matches("page|per_page|page_token")).findFirst().orElse(null);
		if (field == null || !rec.containsKey(field)) throw error(400, "INVALID_DATA", "the field given seems to be invalid", map("param_name", "field"));
		Map<String, Object> by = (Map<String, Object>) rec.get("Modified_By");
		long days = java.time.Duration.between(OffsetDateTime.parse((String) rec.get("Modified_Time")), OffsetDateTime.now()).toDays();
		return page(r, "data", List.of(map("id", rec.get("id") + "01", "FieldValue", rec.get(field), "Duration_Days", days, "modified_time", rec.get("Modified_Time"),
				"modified_by_id", by.get("id"), "modified_by_name", by.get("name"), "$editable", true, "$approved", true, "$process_flow", false)));
	}

	// ---------------------------------------------------------------- writing records

	/** 200/201 when every record passed, 202 when some failed, 400 when all failed. */
	private static Object[] statuses(String root, List<Map<String, Object>> out, int ok) {
		long failed = out.stream().filter(s -> "error".equals(s.get("status"))).count();
		return out(failed == 0 ? ok : failed == out.size() ? 400 : 202, map(root, out));
	}

	private static void allow(Module m, char flag) {
		if (!m.can(flag)) throw error(400, "NOT_SUPPORTED", "the operation is not supported for the module " + m.api, map());
	}

	/** Inserts, updates (by body id or path id) or upserts (by id, else duplicate_check_fields) the body's records. */
	private Object[] write(Req r, Module m, String mode, String pathId) {
		allow(m, mode.equals("update") ? 'e' : 'c');
		List<Map<String, Object>> data = r.data("data"), out = new ArrayList<>();
		Object dupBody = r.json().get("duplicate_check_fields");
		List<String> dup = dupBody instanceof List ? (List<String>) dupBody : r.list("duplicate_check_fields") != null ? r.list("duplicate_check_fields")
				: List.of(m.field("Email") != null ? "Email" : m.nameField);
		for (Map<String, Object> in : data) {
			String id = pathId != null ? pathId : in.get("id") == null ? null : RecordQuery.text(in.get("id")), matched = null;
			Map<String, Object> old = id == null ? null : find(m.records, id);
			if (mode.equals("insert")) out.add(store.save(m, in, null));
			else if (mode.equals("update") && id == null)
				out.add(status("MANDATORY_NOT_FOUND", "required field not found", map("api_name", "id", "expected_data_type", "bigint")));
			else if (mode.equals("update") && old == null) out.add(status("INVALID_DATA", "the id given seems to be invalid", map("api_name", "id", "id", id)));
			else if (mode.equals("update")) out.add(store.save(m, in, old));
			else {
				matched = old != null ? "id" : null;
				for (String d : dup)
					for (Map<String, Object> rec : m.records)
						if (matched == null && !RecordQuery.empty(in.get(d)) && RecordQuery.compare(rec.get(d), in.get(d)) == 0) {
							old = rec;
							matched = d;
						}
				Map<String, Object> st = store.save(m, in, old);
				if ("success".equals(st.get("status")))
					((Map<String, Object>) st.get("details")).putAll(map("action", old == null ? "insert" : "update", "duplicate_field", matched));
				out.add(st);
			}
		}
		return statuses("data", out, mode.equals("insert") ? 201 : 200);
	}

	private Object[] delete(Req r, Module m, String pathId) {
		allow(m, 'd');
		List<String> ids = pathId != null ? List.of(pathId) : r.list("ids");
		if (ids == null) throw missing("ids");
		if (ids.size() > 100) throw error(400, "LIMIT_EXCEEDED", "the maximum number of records is 100", map("limit", 100));
		List<Map<String, Object>> out = new ArrayList<>();
		for (String id : ids) {
			Map<String, Object> rec = find(m.records, id);
			if (rec != null) store.delete(m, rec);
			if (rec != null && m.api.equals("Attachments")) store.files.remove(id);
			out.add(rec == null ? status("INVALID_DATA", "the id given seems to be invalid", map("id", id)) : status("SUCCESS", "record deleted", map("id", id)));
		}
		return statuses("data", out, 200);
	}

	/** Converts a lead into a contact and an account (the given ones, else new ones) and, when asked, a deal. */
	private Object[] convert(Req r, Map<String, Object> lead) {
		if (Boolean.TRUE.equals(lead.get("$converted")))
			throw new ApiError(400, map("data", List.of(status("ID_ALREADY_CONVERTED", "id already converted", map("id", lead.get("id"))))));
		Map<String, Object> in = r.body.length == 0 ? map() : r.data("data").get(0);
		Map<String, Object> ids = map("Contacts", null, "Accounts", null, "Deals", null);
		for (String k : new String[] { "Accounts", "Contacts" }) {
			Object g = in.get(k) instanceof Map ? ((Map<?, ?>) in.get(k)).get("id") : in.get(k);
			if (g != null && find(store.module(k).records, RecordQuery.text(g)) == null)
				throw new ApiError(400, map("data", List.of(status("INVALID_DATA", "the id given seems to be invalid", map("api_name", k, "id", g)))));
			ids.put(k, g == null ? null : RecordQuery.text(g));
		}
		List<Map<String, Object>> made = new ArrayList<>(); // records this conversion created, dropped again if the deal is refused
		if (ids.get("Accounts") == null)
			ids.put("Accounts", created(store.save(store.module("Accounts"), map("Account_Name", lead.get("Company") != null ? lead.get("Company") : lead.get("Full_Name"),
					"Phone", lead.get("Phone"), "Website", lead.get("Website"), "Industry", lead.get("Industry"), "Annual_Revenue", lead.get("Annual_Revenue"),
					"Billing_City", lead.get("City"), "Billing_Country", lead.get("Country")), null)));
		if (in.get("Accounts") == null) made.add(find(store.module("Accounts").records, (String) ids.get("Accounts")));
		if (ids.get("Contacts") == null)
			ids.put("Contacts", created(store.save(store.module("Contacts"), map("First_Name", lead.get("First_Name"), "Last_Name", lead.get("Last_Name"),
					"Email", lead.get("Email"), "Phone", lead.get("Phone"), "Mobile", lead.get("Mobile"), "Title", lead.get("Designation"),
					"Lead_Source", lead.get("Lead_Source"), "Account_Name", ids.get("Accounts")), null)));
		if (in.get("Contacts") == null) made.add(find(store.module("Contacts").records, (String) ids.get("Contacts")));
		if (in.get("Deals") instanceof Map) {
			Map<String, Object> d = map("Account_Name", ids.get("Accounts"), "Contact_Name", ids.get("Contacts"));
			d.putAll((Map<String, Object>) in.get("Deals"));
			try {
				ids.put("Deals", created(store.save(store.module("Deals"), d, null)));
			} catch (ApiError e) {
				store.module("Accounts").records.removeAll(made);
				store.module("Contacts").records.removeAll(made);
				throw e;
			}
		}
		lead.putAll(map("$converted", true, "$converted_detail", map("convert_date", store.now())));
		((Map<String, Object>) lead.get("$converted_detail")).putAll(ids);
		return out(200, map("data", List.of(ids)));
	}

	/** The id a successful save created; a refused one fails the whole request with its status. */
	private static String created(Map<String, Object> st) {
		if (!"success".equals(st.get("status"))) throw new ApiError(400, map("data", List.of(st)));
		return (String) ((Map<?, ?>) st.get("details")).get("id");
	}

	/** GET lists and POST uploads (multipart "file", or attachmentUrl) a record's attachments; GET and DELETE /{attId}. */
	private Object[] attachments(Req r, Module m, Map<String, Object> rec, String attId) {
		Module atts = store.module("Attachments");
		if (attId == null && r.method.equals("GET")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> a : atts.records)
				if (rec.get("id").equals(((Map<?, ?>) a.get("Parent_Id")).get("id"))) rows.add(project(a, r.list("fields")));
			return page(r, "data", rows);
		}
		if (attId == null && r.method.equals("POST")) {
			Map<String, Object[]> parts = multipart(r);
			String url = r.param("attachmentUrl") != null ? r.param("attachmentUrl") : parts.containsKey("attachmentUrl") ? new String((byte[]) parts.get("attachmentUrl")[1]) : null;
			if (url == null && !parts.containsKey("file")) throw missing("file");
			Map<String, Object> a = url != null ? store.attach(m, rec, url, new byte[0], url) : store.attach(m, rec, (String) parts.get("file")[0], (byte[]) parts.get("file")[1], null);
			return out(200, map("data", List.of(status("SUCCESS", "attachment uploaded successfully", map("Modified_Time", a.get("Modified_Time"),
					"Modified_By", a.get("Modified_By"), "Created_Time", a.get("Created_Time"), "id", a.get("id"), "Created_By", a.get("Created_By"))))));
		}
		Map<String, Object> a = attId == null ? null : find(atts.records, attId);
		if (a == null || !rec.get("id").equals(((Map<?, ?>) a.get("Parent_Id")).get("id")))
			throw error(400, "INVALID_DATA", "the id given seems to be invalid", map("id", attId));
		if (r.method.equals("GET")) {
			r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			r.ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=\"" + a.get("File_Name") + "\"");
			return out(200, store.files.get(attId));
		}
		if (!r.method.equals("DELETE")) throw notFound();
		atts.records.remove(a);
		store.files.remove(attId);
		return out(200, map("data", List.of(status("SUCCESS", "record deleted", map("id", attId)))));
	}

	/** Parts of a multipart/form-data body by name: {file name, bytes}. */
	private static Map<String, Object[]> multipart(Req r) {
		Map<String, Object[]> parts = new HashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type")));
		for (String part : b.find() ? new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1))) : new String[0]) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) parts.put(name.group(1), new Object[] { file.find() ? file.group(1) : name.group(1), content.getBytes(StandardCharsets.ISO_8859_1) });
		}
		return parts;
	}

	/** GET lists, PUT links and DELETE ?ids= delinks the records of one related list of rec (a lookup field, else links). */
	private Object[] related(Req r, Module m, Map<String, Object> rec, Map<String, Object> def) {
		Module rm = store.module((String) def.get("module"));
		String id = (String) rec.get("id"), field = (String) def.get("$field");
		if (r.method.equals("GET")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> x : rm.records)
				if (field != null && x.get(field) instanceof Map && id.equals(((Map<?, ?>) x.get(field)).get("id"))) rows.add(project(x, r.list("fields")));
			for (Map<String, Object> l : field != null ? List.<Map<String, Object>>of() : store.links) {
				String other = l.get("a").equals(m.api) && l.get("aid").equals(id) && l.get("b").equals(rm.api) ? (String) l.get("bid")
						: l.get("b").equals(m.api) && l.get("bid").equals(id) && l.get("a").equals(rm.api) ? (String) l.get("aid") : null;
				Map<String, Object> x = other == null ? null : find(rm.records, other);
				if (x != null) rows.add(project(x, r.list("fields")));
				if (x != null) rows.get(rows.size() - 1).putAll((Map<String, Object>) l.get("extra"));
			}
			return page(r, "data", rows);
		}
		List<Map<String, Object>> items = new ArrayList<>(), out = new ArrayList<>();
		if (r.method.equals("PUT")) items = r.data("data");
		else if (!r.method.equals("DELETE") || r.list("ids") == null) throw r.method.equals("DELETE") ? missing("ids") : notFound();
		else for (String x : r.list("ids")) items.add(map("id", x));
		for (Map<String, Object> it : items) {
			String other = RecordQuery.text(it.get("id"));
			Map<String, Object> x = find(rm.records, other);
			if (x == null) {
				out.add(status("INVALID_DATA", "the related id given seems to be invalid", map("id", other)));
				continue;
			}
			if (field != null) x.put(field, r.method.equals("PUT") ? store.ref(m, rec) : null);
			else {
				store.links.removeIf(l -> l.get("a").equals(m.api) && l.get("aid").equals(id) && l.get("bid").equals(other)
						|| l.get("b").equals(m.api) && l.get("bid").equals(id) && l.get("aid").equals(other));
				Map<String, Object> extra = new LinkedHashMap<>(it);
				extra.remove("id");
				if (r.method.equals("PUT")) store.links.add(map("a", m.api, "aid", id, "b", rm.api, "bid", other, "extra", extra));
			}
			out.add(status("SUCCESS", r.method.equals("PUT") ? "relation updated" : "relation removed", map("id", other)));
		}
		return statuses("data", out, 200);
	}

	// ---------------------------------------------------------------- settings and users

	private Module moduleParam(Req r) {
		if (r.param("module") == null) throw missing("module");
		Module m = store.module(r.param("module"));
		if (m == null) throw error(400, "INVALID_MODULE", "the module name given seems to be invalid", map());
		return m;
	}

	private Object[] settings(Req r) {
		List<String> s = r.seg;
		String what = s.size() > 1 ? s.get(1) : "", id = s.size() > 2 ? s.get(2) : null;
		if (what.equals("pipeline")) return pipeline(r, id, s.size() > 3 ? s.get(3) : null);
		if (!r.method.equals("GET") || s.size() > 3) throw notFound();
		List<Map<String, Object>> l = new ArrayList<>();
		switch (what) {
		case "modules":
			for (Module m : store.modules.values())
				if (id == null || id.equalsIgnoreCase(m.api))
					l.add(map("id", m.id, "api_name", m.api, "module_name", m.plural, "singular_label", m.singular, "plural_label", m.plural,
							"api_supported", true, "creatable", m.can('c'), "editable", m.can('e'), "deletable", m.can('d'), "viewable", m.can('v'),
							"convertable", m.can('k'), "generated_type", "default", "sequence_number", (long) l.size() + 1, "visible", true));
			if (l.isEmpty()) throw error(400, "INVALID_MODULE", "the module name given seems to be invalid", map());
			return out(200, map("modules", l));
		case "fields": return one(r, "fields", "Stage_History".equalsIgnoreCase(r.param("module")) ? store.stageHistoryFields : moduleParam(r).fields, id);
		case "layouts": return one(r, "layouts", moduleParam(r).layouts, id);
		case "roles": return one(r, "roles", store.roles, id);
		case "profiles": return one(r, "profiles", store.profiles, id);
		case "territories": return one(r, "territories", store.territories, id);
		case "related_lists": case "custom_views":
			Module m = moduleParam(r);
			for (Map<String, Object> o : what.equals("related_lists") ? m.related : m.views) {
				Map<String, Object> c = new LinkedHashMap<>(o);
				c.keySet().removeIf(k -> k.startsWith("$") || k.equals("fields"));
				List<Object> fs = new ArrayList<>();
				for (String f : id != null && o.get("fields") != null ? (List<String>) o.get("fields") : List.<String>of())
					fs.add(r.version.equals("v2") ? f : map("api_name", f, "id", m.field(f).get("id")));
				if (!fs.isEmpty()) c.put("fields", fs); // one view carries its columns: names on v2, {api_name, id} later
				l.add(c);
			}
			return one(r, what, l, id);
		default: throw notFound();
		}
	}

	private Object[] users(Req r, String id) {
		String type = r.param("type") == null ? "AllUsers" : r.param("type");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> u : store.users) {
			boolean active = "active".equals(u.get("status")), confirmed = Boolean.TRUE.equals(u.get("confirm")),
					admin = "Administrator".equals(((Map<?, ?>) u.get("profile")).get("name"));
			Boolean keep = Map.of("AllUsers", !"deleted".equals(u.get("status")), "ActiveUsers", active, "DeactiveUsers", "disabled".equals(u.get("status")),
					"ConfirmedUsers", confirmed, "NotConfirmedUsers", !confirmed, "DeletedUsers", "deleted".equals(u.get("status")),
					"ActiveConfirmedUsers", active && confirmed, "AdminUsers", admin, "ActiveConfirmedAdmins", active && confirmed && admin,
					"CurrentUser", u == store.users.get(0)).get(type);
			if (keep == null) throw error(400, "INVALID_DATA", "invalid data", map("param_name", "type"));
			if (keep || id != null) rows.add(u);
		}
		return one(r, "users", rows, id);
	}

	/**
	 * Reads and writes a settings list answered under its own root key (currencies, contact roles,
	 * pipelines): GET lists, POST adds, PUT updates by id, DELETE removes by id or ?ids=.
	 */
	private Object[] table(Req r, String root, List<Map<String, Object>> rows, String pathId, String mandatory, String unique, String noun) {
		if (r.method.equals("GET")) return one(r, root, rows, pathId);
		List<Map<String, Object>> out = new ArrayList<>();
		boolean post = r.method.equals("POST");
		if (r.method.equals("DELETE")) {
			List<String> ids = pathId != null ? List.of(pathId) : r.list("ids");
			if (ids == null) throw missing("ids");
			for (String id : ids)
				out.add(rows.remove(find(rows, id)) ? status("SUCCESS", noun + " deleted", map("id", id)) : status("INVALID_DATA", "the id given seems to be invalid", map("id", id)));
			return statuses(root, out, 200);
		}
		if (!post && !r.method.equals("PUT")) throw notFound();
		next: for (Map<String, Object> in : r.data(root)) {
			String id = pathId != null ? pathId : in.get("id") == null ? null : RecordQuery.text(in.get("id"));
			Map<String, Object> old = post ? null : find(rows, id);
			if (!post && old == null) {
				out.add(id == null ? status("MANDATORY_NOT_FOUND", "required field not found", map("api_name", "id")) : status("INVALID_DATA", "the id given seems to be invalid", map("id", id)));
				continue;
			}
			for (String f : mandatory.split(","))
				if (RecordQuery.empty(in.get(f)) && (post || in.containsKey(f))) {
					out.add(status("MANDATORY_NOT_FOUND", "required field not found", map("api_name", f)));
					continue next;
				}
			for (Map<String, Object> o : rows)
				if (o != old && in.get(unique) != null && RecordQuery.compare(o.get(unique), in.get(unique)) == 0) {
					out.add(status("DUPLICATE_DATA", "duplicate data", map("api_name", unique, "id", o.get("id"))));
					continue next;
				}
			Map<String, Object> rec = old != null ? old : map("id", store.nextId());
			for (Map.Entry<String, Object> e : in.entrySet())
				if (e.getValue() instanceof Map && rec.get(e.getKey()) instanceof Map) ((Map<String, Object>) rec.get(e.getKey())).putAll((Map<String, Object>) e.getValue());
				else if (!e.getKey().equals("id")) rec.put(e.getKey(), e.getValue());
			if (root.equals("currencies")) rec.putAll(map("created_by", rec.getOrDefault("created_by", store.me()), "created_time",
					rec.getOrDefault("created_time", store.now()), "modified_by", store.me(), "modified_time", store.now()));
			if (post) rows.add(rec);
			out.add(status("SUCCESS", noun + (post ? " added" : " updated"), map("id", rec.get("id"))));
		}
		return statuses(root, out, post ? 201 : 200);
	}

	/** Deals pipelines of a layout (?layout_id=) through table(), and POST /settings/pipeline/actions/transfer. */
	private Object[] pipeline(Req r, String id, String action) {
		String layout = r.param("layout_id");
		for (Map.Entry<String, List<Map<String, Object>>> e : store.pipelines.entrySet()) // a pipeline named by id is found in its layout
			if (layout == null && id != null && find(e.getValue(), id) != null) layout = e.getKey();
		if (layout == null) throw missing("layout_id");
		List<Map<String, Object>> rows = store.pipelines.get(layout), deals = store.module("Deals").records, out = new ArrayList<>();
		if (rows == null) throw error(400, "INVALID_DATA", "Invalid layoutid", map("param_name", "layout_id"));
		if (!"actions".equals(id) || !"transfer".equals(action) || !r.method.equals("POST")) {
			if (action != null) throw notFound();
			for (String pid : r.method.equals("DELETE") ? (id != null ? List.of(id) : r.list("ids") != null ? r.list("ids") : List.<String>of()) : List.<String>of())
				for (Map<String, Object> d : deals)
					if (find(rows, pid) != null && find(rows, pid).get("display_value").equals(d.get("Pipeline")))
						throw new ApiError(400, map("pipeline", List.of(status("NOT_ALLOWED", "the pipeline has deals, transfer them first", map("id", pid)))));
			Map<Object, Object> names = new IdentityHashMap<>();
			for (Map<String, Object> p : rows) names.put(p, p.get("display_value"));
			Object[] res = table(r, "pipeline", rows, id, "display_value", "display_value", "pipeline");
			for (Map<String, Object> p : rows) {
				p.putIfAbsent("actual_value", p.get("display_value"));
				for (Map<String, Object> d : deals) // a renamed pipeline keeps its deals
					if (names.containsKey(p) && names.get(p).equals(d.get("Pipeline"))) d.put("Pipeline", p.get("display_value"));
				for (Object st : p.get("maps") instanceof List ? (List<Object>) p.get("maps") : List.of())
					if (st instanceof Map) ((Map<String, Object>) st).putIfAbsent("id", store.nextId());
			}
			return res;
		}
		for (Map<String, Object> t : r.data("transfer_pipeline")) {
			Map<?, ?> pp = t.get("pipeline") instanceof Map ? (Map<?, ?>) t.get("pipeline") : Map.of();
			Map<String, Object> from = find(rows, String.valueOf(pp.get("from"))), to = find(rows, String.valueOf(pp.get("to")));
			if (from == null || to == null || from == to) {
				out.add(status("INVALID_DATA", "invalid data", map("api_name", "pipeline")));
				continue;
			}
			Map<String, String> stageMap = new HashMap<>();
			for (Object o : t.get("stages") instanceof List ? (List<Object>) t.get("stages") : List.of())
				stageMap.put(stageName(from, ((Map<?, ?>) o).get("from")), stageName(to, ((Map<?, ?>) o).get("to")));
			for (Map<String, Object> d : deals)
				if (from.get("display_value").equals(d.get("Pipeline"))) {
					d.put("Pipeline", to.get("display_value"));
					if (stageMap.get(d.get("Stage")) != null) d.put("Stage", stageMap.get(d.get("Stage")));
				}
			rows.remove(from);
			out.add(status("SUCCESS", "Pipeline transferred successfully", map("id", to.get("id"))));
		}
		return statuses("transfer_pipeline", out, 200);
	}

	private static String stageName(Map<String, Object> pipeline, Object stageId) {
		for (Object o : (List<Object>) pipeline.get("maps"))
			if (String.valueOf(((Map<?, ?>) o).get("id")).equals(String.valueOf(stageId))) return (String) ((Map<?, ?>) o).get("display_value");
		return null;
	}
}
