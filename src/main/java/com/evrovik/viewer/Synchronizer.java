/*
 * Talks to the planning server over form-encoded HTTP POSTs and turns each reply status into
 * either a parsed result or one of the app's exceptions. linkClient sends the account's email and
 * password and returns the reply body as a JSON array. synchronize reads today's Sync marks and
 * the unsynced events from the Store and sends them. On success it marks those events synced,
 * stores the server's activities and any new events, downloads each stored activity's picto, and
 * records a new Sync. Both public methods use post to send the request and read to collect the
 * reply body.
 */
package com.evrovik.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import database.Store;
import database.models.Activity;
import database.models.Event;
import database.models.Sync;

import exceptions.APIFailure;
import exceptions.AlreadyInSync;
import exceptions.InvalidAccessCode;
import exceptions.InvalidUsernameOrPassword;
import exceptions.LicenseRequiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the planning server: links an account to its clients, and synchronises today's
 * activities and events both ways.
 */
public class Synchronizer {
	/**
	 * post appends the path directly to this base, so it must end with a slash, e.g. "sync" gives
	 * ".../sync".
	 */
	private final String API_URL = "http://api.viewer.example/";
	private static final String TAG = "Main::Synchronizer";

	private Context context;
	private BitmapCacher cache;
	private Store store;

	public Synchronizer(Context context, BitmapCacher cache){
		this.context = context;
		this.store = new Store(context);
		// A missing cache is replaced here, so synchronize always has a BitmapCacher to download
		// pictos with.
		if (cache == null){ cache = new BitmapCacher(context); }
		this.cache = cache;
	}

	/**
	 * Returns the clients of the account as a JSON array of {id, name, viewer_access_key}.
	 */
	public JSONArray linkClient(String email, String password) throws InvalidUsernameOrPassword, APIFailure {
		// LinkedHashMap keeps insertion order, so post writes email before password in the body.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("email", email);
		params.put("password", password);

		try {
			HttpURLConnection conn = post("link", params);
			int status = conn.getResponseCode();
			// A 401 is reported on its own so the caller can tell bad credentials from other
			// failures.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED){ throw new InvalidUsernameOrPassword(); }
			if (status != HttpURLConnection.HTTP_OK){ throw new APIFailure(); }

			return new JSONArray(read(conn));
		} catch (IOException e) {
			Log.e(TAG, "Error: Link failed: " + e.toString());
			throw new APIFailure();
		} catch (JSONException e) {
			throw new APIFailure();
		}
	}

	/**
	 * Sends the unsynced events and replaces the stored activities with today's plan from the
	 * server, downloading every picto.
	 */
	public void synchronize() throws APIFailure, LicenseRequiredException, InvalidAccessCode, AlreadyInSync {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Null means no Sync is stored for today, and then both marks below are sent as empty
		// strings.
		Sync last_sync = store.get_sync(new Date());

		Map<String, String> params = new LinkedHashMap<String, String>();
		// A device with no saved access code sends an empty key.
		params.put("access_key", settings.getString("accessCode", ""));
		params.put("last_modified_activity", last_sync == null ? "" : last_sync.last_modified_activity);
		params.put("last_modified_event", last_sync == null ? "" : last_sync.last_modified_event);

		try {
			JSONArray events = new JSONArray();
			// Each unsynced event becomes {activity_id, date, type}, with its date in the same
			// format that is used to parse the server's dates.
			for (Event event : store.get_unsynced_events()) {
				JSONObject json = new JSONObject();
				json.put("activity_id", event.activity_id);
				json.put("date", formatter.format(event.date));
				json.put("type", event.type);
				events.put(json);
			}
			// All events go as one form field holding JSON text, so nothing pending sends
			// "events=[]" in encoded form.
			params.put("events", events.toString());

			HttpURLConnection conn = post("sync", params);
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_FORBIDDEN){ throw new InvalidAccessCode(); }
			if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED){ throw new LicenseRequiredException(); }
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED){
				// Today counts as synced, with the marks the server agreed with.
				store.persist(new Sync(new Date(), true, params.get("last_modified_activity"), params.get("last_modified_event")));
				// The Sync is stored before throwing, so an unchanged day still counts as synced
				// even though the method ends in an exception.
				throw new AlreadyInSync();
			}
			if (status != HttpURLConnection.HTTP_OK){ throw new APIFailure(); }

			// The reply is read and parsed before any local change, so an unreadable body leaves
			// the events unsynced for the next call.
			JSONObject result = new JSONObject(read(conn));
			store.mark_events_synced();
			// clean runs before the new activities are persisted, so nothing it removes can be one
			// of them.
			store.clean();

			JSONArray activities = result.getJSONArray("activities");
			for (int i = 0; i < activities.length(); i++) {
				JSONObject json = activities.getJSONObject(i);
				// A missing parent_id becomes 0 and a missing repeat becomes false; JSON nulls for
				// starts, instruction and instruction_resource become Java null.
				Activity activity = new Activity(
						json.getLong("id"),
						json.getLong("order"),
						json.optLong("parent_id", 0),
						json.getInt("child_count"),
						formatter.parse(json.getString("date")),
						json.isNull("starts") ? null : formatter.parse(json.getString("starts")),
						json.getString("description"),
						json.getString("picto"),
						json.optBoolean("repeat", false),
						null,
						json.isNull("instruction") ? null : json.getString("instruction"),
						json.isNull("instruction_resource") ? null : json.getString("instruction_resource"));
				store.persist(activity);
			}

			JSONArray server_events = result.getJSONArray("events");
			for (int i = 0; i < server_events.length(); i++) {
				JSONObject json = server_events.getJSONObject(i);
				Date date = formatter.parse(json.getString("date"));
				// An event is added only if none is stored with the same activity, type and date,
				// so repeated syncs do not duplicate it; new ones are stored with id -1 and
				// flagged as synced.
				if (!store.event_exists(json.getInt("activity_id"), json.getString("type"), date)){
					store.persist(new Event(-1, json.getLong("activity_id"), date, json.getString("type"), true));
				}
			}

			// Pictos are fetched only after every activity is persisted, so the whole of today's
			// stored plan is covered.
			for (Activity activity : store.get_activities()) {
				cache.downloadImage(activity);
			}

			// This is stored last, so the server's new marks are sent on the next call only if
			// everything above succeeded.
			store.persist(new Sync(new Date(), true, result.getString("last_modified_activity"), result.getString("last_modified_event")));
		} catch (IOException e) {
			Log.e(TAG, "Error: Sync failed: " + e.toString());
			throw new APIFailure();
		} catch (JSONException e) {
			throw new APIFailure();
		} catch (ParseException e) {
			throw new APIFailure();
		}
	}

	/**
	 * Pairs are form-encoded in map order, with a null value sent empty; for example {"email": "a
	 * b"} becomes "email=a+b".
	 */
	private HttpURLConnection post(String path, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0){ body.append('&'); }
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(API_URL + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return conn;
	}

	/**
	 * The bytes are gathered whole and decoded once as UTF-8, so a multi-byte character split
	 * across two 1024-byte reads still decodes correctly.
	 */
	private String read(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		int read;
		byte[] buffer = new byte[1024];
		while((read = in.read(buffer)) > 0) {
			result.write(buffer, 0, read);
		}
		in.close();
		return result.toString("UTF-8");
	}
}
