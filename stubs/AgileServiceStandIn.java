/*
 * Stand-in for the hosted agile web service, written from what AgileMethodUtils sends; it is not
 * the real service. It keeps seeded users and user stories in memory on 127.0.0.1, answers the
 * token, query, read, update and create requests of the client with one line of JSON each, and
 * prints one line for each stored change.
 *
 * Start: java -cp target/backend.jar stubs/AgileServiceStandIn.java PORT stubs/seed.json
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves an in-memory HTTP imitation of the agile service under BASE on the loopback address,
 * seeded from a JSON file whose top-level keys are type names; each seeded Password is taken out
 * of its user and checked by Basic auth on every request, and one shared counter numbers objects
 * of all types. A GET to security/authorize issues a token, a GET of a stored path returns that
 * object, and a GET with a query of the form (Field = value) returns refs of that type whose field
 * equals the value as a string. Other methods write, and need a key that is an issued token: a
 * path ending in /create stores a new object and prints a line, while any other path merges the
 * fields into the stored object and prints one line per field. Writes reject a ScheduleState
 * outside STATES and LINKS fields that name no stored object, and store links as ref strings.
 * Write errors come back in the Errors array with status 200.
 */
public class AgileServiceStandIn {

	static final String BASE = "/slm/webservice/v2.0/";
	static final List<String> STATES = Arrays.asList("Defined", "In-Progress", "Completed", "Accepted");
	// Fields of a create body that name another stored object by ref.
	static final List<String> LINKS = Arrays.asList("Requirement", "Artifact", "Content", "User");
	static final Pattern QUERY = Pattern.compile("\\((\\w+) = (.*)\\)");

	final Map<String, String> passwords = new HashMap<>();
	// Stored objects by "type/ObjectID", the path of their ref below BASE.
	final Map<String, JSONObject> objects = new LinkedHashMap<>();
	final Set<String> tokens = new HashSet<>();
	final HttpServer server;
	final String url;
	long nextId = 1;

	public static void main(String[] args) throws Exception {
		System.out.println("Listening on " + new AgileServiceStandIn(Integer.parseInt(args[0]), args[1]).url);
	}

	public AgileServiceStandIn(int port, String seedFile) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		JSONObject seed = (JSONObject) new JSONParser().parse(Files.readString(Paths.get(seedFile)));
		for (Object type : seed.keySet()) {
			for (Object fields : (JSONArray) seed.get(type)) {
				JSONObject object = (JSONObject) fields;
				if (object.containsKey("Password")) {
					passwords.put((String) object.get("UserName"), (String) object.remove("Password"));
				}
				store((String) type, ((String) type).toLowerCase(), object);
			}
		}
		server.createContext(BASE, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored objects of one type, such as "defect", whose field has the given value. */
	public synchronized List<JSONObject> find(String type, String field, Object value) {
		List<JSONObject> found = new ArrayList<>();
		for (Map.Entry<String, JSONObject> entry : objects.entrySet()) {
			if (entry.getKey().startsWith(type + "/") && value.equals(entry.getValue().get(field))) {
				found.add(entry.getValue());
			}
		}
		return found;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] user = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (user.length < 2 || !user[1].equals(passwords.get(user[0]))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		String method = exchange.getRequestMethod();
		JSONObject answer = method.equals("GET") ? read(path, params)
				: write(method.equals("PUT") ? "CreateResult" : "OperationResult", path, params.get("key"), body);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	JSONObject read(String path, Map<String, String> params) {
		JSONObject result = wrap("Errors", new JSONArray());
		if (path.equals("security/authorize")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			result.put("SecurityToken", token);
			return wrap("OperationResult", result);
		}
		if (objects.containsKey(path)) {
			JSONObject object = objects.get(path);
			return wrap((String) object.get("_type"), object);
		}
		if (!params.containsKey("query")) {
			return null;
		}
		Matcher matcher = QUERY.matcher(params.get("query"));
		JSONArray results = new JSONArray();
		if (!matcher.matches()) {
			((JSONArray) result.get("Errors")).add("Could not parse query " + params.get("query"));
		} else {
			for (JSONObject object : find(path, matcher.group(1), matcher.group(2))) {
				results.add(wrap("_ref", object.get("_ref")));
			}
		}
		result.put("Results", results);
		return wrap("QueryResult", result);
	}

	JSONObject write(String resultName, String path, String key, byte[] body) {
		JSONArray errors = new JSONArray();
		JSONObject result = wrap("Errors", errors);
		try {
			if (!tokens.contains(key)) {
				throw new IllegalArgumentException("Not authorized to perform action: Invalid key");
			}
			JSONObject request = (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
			String type = (String) request.keySet().iterator().next();
			JSONObject fields = (JSONObject) request.get(type);
			Object state = fields.get("ScheduleState");
			if (state != null && !STATES.contains(state)) {
				throw new IllegalArgumentException("Could not set ScheduleState to " + state + ": allowed are " + STATES);
			}
			// The Content of an AttachmentContent is the Base64 data itself, not a ref.
			for (String link : type.equals("AttachmentContent") ? new ArrayList<String>() : LINKS) {
				Object value = fields.get(link);
				if (value instanceof JSONObject) {
					value = ((JSONObject) value).get("_ref");
				}
				if (value == null) {
					continue;
				}
				if (!objects.containsKey(refPath(value.toString()))) {
					throw new IllegalArgumentException("Could not read " + link + " " + value + ": no such object");
				}
				fields.put(link, value);
			}
			if (path.endsWith("/create")) {
				JSONObject object = store(type, path.substring(0, path.length() - 7), fields);
				printCreated(object);
				result.put("Object", wrap("_ref", object.get("_ref")));
				return wrap(resultName, result);
			}
			JSONObject object = objects.get(path);
			if (object == null) {
				throw new IllegalArgumentException("Cannot find object to update: " + path);
			}
			object.putAll(fields);
			for (Object field : fields.keySet()) {
				System.out.println("Story " + object.get("FormattedID") + ": " + field + " = "
						+ String.valueOf(fields.get(field)).replace("\n", "\\n"));
			}
		} catch (Exception ex) {
			errors.add(String.valueOf(ex.getMessage()));
		}
		return wrap(resultName, result);
	}

	JSONObject store(String type, String typePath, JSONObject fields) {
		long id = nextId++;
		fields.put("_type", type);
		fields.put("ObjectID", id);
		fields.put("_ref", url + BASE + typePath + "/" + id);
		if (type.equals("AttachmentContent")) {
			fields.put("Content", Base64.getDecoder().decode((String) fields.get("Content")));
		}
		if (type.equals("Attachment")) {
			fields.put("Size", ((byte[]) object(fields, "Content").get("Content")).length);
		}
		objects.put(typePath + "/" + id, fields);
		return fields;
	}

	void printCreated(JSONObject object) {
		if (object.get("_type").equals("Defect")) {
			System.out.println("Defect " + object.get("Name") + " on story " + object(object, "Requirement").get("FormattedID"));
		} else if (object.get("_type").equals("Attachment")) {
			System.out.println("Attachment " + object.get("Name") + " of " + object.get("Size") + " bytes on story "
					+ object(object, "Artifact").get("FormattedID") + " by " + object(object, "User").get("UserName"));
		} else {
			System.out.println(object.get("_type") + " " + object.get("ObjectID"));
		}
	}

	/** The stored object that a link field of the given object names by ref. */
	JSONObject object(JSONObject object, String link) {
		return objects.get(refPath((String) object.get(link)));
	}

	static String refPath(String ref) {
		int at = ref.indexOf(BASE);
		return at < 0 ? ref : ref.substring(at + BASE.length());
	}

	static JSONObject wrap(String name, Object value) {
		JSONObject object = new JSONObject();
		object.put(name, value);
		return object;
	}
}
