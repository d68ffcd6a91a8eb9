package com.mibevo.MibevoClientLib;

import android.net.Uri;
import android.util.Log;

import com.mibevo.MibevoClient.entities.PortalEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the portal servers the conferencing engine talks to: portals, their accounts,
 * rooms and contacts, read from a JSON file named by the system property mibevo.portal.data
 * (default stubs/portal/portal.json, see the README there). Records are the file's JSON objects;
 * an account is a member with its default room, a room has an owner. What the user changes
 * (locks, PINs, contacts, new rooms) changes these objects in memory.
 */
class LmiPortal {
	private static final String TAG = "LmiPortal";
	static final String DATA_PROPERTY = "mibevo.portal.data";
	static final String DEFAULT_DATA = "stubs/portal/portal.json";

	private static JSONArray portals;

	/**
	 * Reads the data file again, dropping every change made in memory.
	 */
	static void load() {
		String file = System.getProperty(DATA_PROPERTY, DEFAULT_DATA);
		try {
			portals = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONArray("portals");
		} catch (IOException | JSONException e) {
			Log.e(TAG, "no portal data in " + file + ": " + e);
			portals = new JSONArray();
		}
	}

	/**
	 * The portal at an address given with or without scheme, port or path, in any case.
	 */
	static JSONObject portal(String address) {
		if (portals == null)
			load();
		if (address == null)
			return null;
		String host = address.trim().toLowerCase();
		host = Uri.parse(host.contains("://") ? host : "https://" + host).getHost();
		for (JSONObject p : list(portals)) {
			if (p.optString("address").equalsIgnoreCase(host))
				return p;
		}
		return null;
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++)
			result.add(array.optJSONObject(i));
		return result;
	}

	static List<JSONObject> accounts(JSONObject portal) {
		return list(portal.optJSONArray("accounts"));
	}

	static List<JSONObject> rooms(JSONObject portal) {
		return list(portal.optJSONArray("rooms"));
	}

	static JSONObject account(JSONObject portal, String user) {
		for (JSONObject a : accounts(portal)) {
			if (a.optString("user").equalsIgnoreCase(user))
				return a;
		}
		return null;
	}

	/**
	 * A member or room by extension, which is also its record id.
	 */
	static JSONObject byExtension(JSONObject portal, String extension) {
		List<JSONObject> all = accounts(portal);
		all.addAll(rooms(portal));
		for (JSONObject o : all) {
			if (o.optString("extension").equals(extension))
				return o;
		}
		return null;
	}

	/**
	 * A member's default room or a room by the key of its URL.
	 */
	static JSONObject byKey(JSONObject portal, String key) {
		List<JSONObject> all = accounts(portal);
		all.addAll(rooms(portal));
		for (JSONObject o : all) {
			if (key != null && key.equals(Uri.parse(o.optString("url")).getQueryParameter("key")))
				return o;
		}
		return null;
	}

	static boolean isMember(JSONObject o) {
		return o.has("user");
	}

	static String name(JSONObject o) {
		return o.optString(isMember(o) ? "displayName" : "name");
	}

	/**
	 * The members in a room now, by user name.
	 */
	static List<JSONObject> participants(JSONObject portal, JSONObject room) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray users = room.optJSONArray("participants");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject a = account(portal, users.optString(i));
			if (a != null)
				result.add(a);
		}
		return result;
	}

	/**
	 * The record as the engine hands it to the app. A room's PIN is shown to its owner only.
	 */
	static PortalEntity entity(JSONObject portal, JSONObject o, boolean owner) {
		PortalEntity e = new PortalEntity(o.optString("extension"), isMember(o) ? PortalEntity.Type.MEMBER : PortalEntity.Type.ROOM,
				name(o), o.optString("extension"), portal.optString("tenant", portal.optString("address")),
				o.optString("status"), "");
		e.roomUrl = o.optString("url");
		e.hasPin = o.optString("pin").length() > 0;
		e.roomPin = owner ? o.optString("pin") : "";
		e.locked = o.optBoolean("locked");
		e.roomStatus = participants(portal, o).isEmpty() ? PortalEntity.RoomStatus.EMPTY : PortalEntity.RoomStatus.OCCUPIED;
		return e;
	}

	static void sortByName(List<JSONObject> records) {
		Collections.sort(records, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return name(a).compareTo(name(b));
			}
		});
	}
}
