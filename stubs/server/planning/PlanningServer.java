package planning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the planning server, which can't be had here: a small working replacement on
 * 127.0.0.1, reached through the JVM's http.proxyHost/http.proxyPort (see useAsProxy), so it
 * answers both hosts the app names: the API host (link, sync) and the picto host. It serves the
 * accounts, clients and day plans of a plan file, with the picto files beside it, and keeps the
 * events it is sent in memory. It knows no licences.
 */
public class PlanningServer {
	public static final String PICTO_HOST = "cdn.viewer-images.example";

	private final File directory;
	private final JSONObject plan;
	private final String loaded;
	private final Map<String, List<JSONObject>> events = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> lastEvent = new HashMap<String, String>();
	private HttpServer server;

	public PlanningServer(File planFile) throws IOException, JSONException {
		directory = planFile.getAbsoluteFile().getParentFile();
		plan = new JSONObject(new String(Files.readAllBytes(planFile.toPath()), "UTF-8"));
		loaded = format("yyyy-MM-dd HH:mm:ss", new Date());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's standard proxy settings at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			String path = uri.getPath().substring(1);
			if (PICTO_HOST.equals(host)) {
				File picto = new File(directory, path);
				if (picto.isFile()) {
					send(exchange, 200, Files.readAllBytes(picto.toPath()));
				} else {
					send(exchange, 404, null);
				}
			} else if (path.equals("link")) {
				link(exchange, form(exchange));
			} else if (path.equals("sync")) {
				sync(exchange, form(exchange));
			} else {
				send(exchange, 404, null);
			}
		} catch (JSONException e) {
			send(exchange, 400, null);
		} finally {
			exchange.close();
		}
	}

	/** 200 with the account's clients, 401 when email and password match no account. */
	private void link(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		JSONArray accounts = plan.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("email").equals(form.get("email")) && account.getString("password").equals(form.get("password"))) {
				JSONArray clients = new JSONArray();
				JSONArray ids = account.getJSONArray("clients");
				for (int j = 0; j < ids.length(); j++) {
					JSONObject client = client("id", ids.getString(j));
					clients.put(new JSONObject().put("id", client.getLong("id")).put("name", client.getString("name"))
							.put("viewer_access_key", client.getString("viewer_access_key")));
				}
				send(exchange, 200, clients.toString().getBytes("UTF-8"));
				return;
			}
		}
		send(exchange, 401, null);
	}

	/**
	 * Stores the events sent for the client of the access key (403 when none), then answers 304
	 * when nothing came and the request's marks equal the server's, else today's plan and events.
	 */
	private void sync(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		String key = form.get("access_key");
		JSONObject client = client("viewer_access_key", key);
		if (client == null) {
			send(exchange, 403, null);
			return;
		}
		if (!events.containsKey(key)) {
			events.put(key, new ArrayList<JSONObject>());
			lastEvent.put(key, loaded);
		}

		JSONArray sent = new JSONArray(form.containsKey("events") ? form.get("events") : "[]");
		for (int i = 0; i < sent.length(); i++) {
			events.get(key).add(sent.getJSONObject(i));
			lastEvent.put(key, format("yyyy-MM-dd HH:mm:ss", new Date()));
		}
		if (sent.length() == 0 && loaded.equals(form.get("last_modified_activity")) && lastEvent.get(key).equals(form.get("last_modified_event"))) {
			send(exchange, 304, null);
			return;
		}

		String today = format("yyyy-MM-dd", new Date());
		JSONArray activities = new JSONArray();
		stamp(client.getJSONArray("activities"), 0, today, activities);
		JSONArray todays_events = new JSONArray();
		for (JSONObject event : events.get(key)) {
			if (event.getString("date").startsWith(today)) {
				todays_events.put(event);
			}
		}

		JSONObject result = new JSONObject().put("last_modified_activity", loaded).put("last_modified_event", lastEvent.get(key))
				.put("activities", activities).put("events", todays_events);
		send(exchange, 200, result.toString().getBytes("UTF-8"));
	}

	/** Puts the plan's activities on today's date, each followed by its children. */
	private void stamp(JSONArray plan_activities, long parent_id, String today, JSONArray out) throws JSONException {
		for (int i = 0; i < plan_activities.length(); i++) {
			JSONObject planned = plan_activities.getJSONObject(i);
			JSONArray children = planned.optJSONArray("children");
			out.put(new JSONObject()
					.put("id", planned.getLong("id"))
					.put("order", i)
					.put("parent_id", parent_id)
					.put("child_count", children == null ? 0 : children.length())
					.put("date", today + " 00:00:00")
					.put("starts", planned.has("time") ? today + " " + planned.getString("time") + ":00" : JSONObject.NULL)
					.put("description", planned.getString("description"))
					.put("picto", planned.getString("picto"))
					.put("repeat", planned.optBoolean("repeat", false))
					.put("instruction", planned.opt("instruction"))
					.put("instruction_resource", planned.opt("instruction_resource")));
			if (children != null) {
				stamp(children, planned.getLong("id"), today, out);
			}
		}
	}

	private JSONObject client(String field, String value) throws JSONException {
		JSONArray clients = plan.getJSONArray("clients");
		for (int i = 0; i < clients.length(); i++) {
			if (clients.getJSONObject(i).getString(field).equals(value)) {
				return clients.getJSONObject(i);
			}
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0) {
			body.write(buffer, 0, read);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
