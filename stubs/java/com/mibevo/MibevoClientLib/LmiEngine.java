package com.mibevo.MibevoClientLib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.ConfigInfo;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.entities.VideoCapabilities;
import com.mibevo.MibevoClient.settings.VideoCapability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the conferencing engine behind the native library libMibevoMobileApp.so: every
 * native method of ApplicationJni lands, through stubs/native, in the static method of the same
 * name here, with the app object first. It keeps the engine's state (the portal and account
 * signed in to, the updates asked for, the call, its attendees, chat and shares) against the
 * portal data of LmiPortal, and answers as the engine does: getters at once, everything else
 * later on the main thread (its work queue here, in order), through the callbacks registered by
 * class path and method name and through the app's own update methods, called by name.
 *
 * Codes are the app's: login states 1 logging in, 2 logged out, 3 completed (reason 0, 1002
 * failed, 1003 incorrect), 4 and 5 for the end of a guest's call, 7 the portal prefix; conference
 * states 101 joined (reason 0, or 5 locked, 7 wrong PIN, 8 user not found, 9 endpoint not found,
 * 10 member not online, 11 direct call failed), 102 join progress, 103 guest join failed (4
 * locked, 6 wrong PIN, 3 general), 104 call ended, 105 incoming call, 107 calling ended; share
 * events 1211 added and 1212 removed; message ids 401 (credentials refused) and 408 (portal not
 * reached).
 */
public class LmiEngine {
	private static final String TAG = "LmiEngine";
	private static final int SEARCH_CACHE = 50;

	static LmiAndroidAppJni app;
	static LmiAndroidJniLoginCallbacks loginCallbacks;
	static LmiAndroidJniConferenceCallbacks conferenceCallbacks;
	static LmiAndroidJniChatCallbacks chatCallbacks;
	static LmiAndroidJniMessageCallbacks messageCallbacks;

	// Sign-in
	static JSONObject portal;
	static JSONObject account;
	static String guestName;
	static boolean guestSecure;
	static boolean loggedIn;
	static boolean loggedInWithToken;
	static int loginState = 2;
	/** Counts sign-ins, sign-outs and cancels: work queued for an earlier one is dropped. */
	static int loginSession = 0;
	static List<String> history = new ArrayList<String>();
	/** The last password sign-in while automatic login was on: the engine signs in with it when it starts. */
	static String[] remembered;
	/** Where the engine keeps the EULA flag, portal history and automatic login across starts: its disk folder. */
	static File kept;
	static String language = "";

	// Updates asked for
	static boolean portalUpdates;
	static String entityWatched;
	static String participantsWatched;
	static String memberRoomsWatched;
	static List<JSONObject> searchResults = new ArrayList<JSONObject>();
	static int searchLoaded;
	static boolean attendeeUpdates;

	// The call
	static boolean inCall;
	/** Counts calls entered and ended: what a participant does later belongs to one call. */
	static int callSession = 0;
	static boolean directCall;
	static boolean feccActive;
	static Set<JSONObject> greeted = new HashSet<JSONObject>();
	/** Counts joins and cancels: a join cancelled before it completes is dropped. */
	static int joinSession = 0;
	static boolean joining;
	static JSONObject incomingCaller;
	static List<AttendeeEntity> attendees = new ArrayList<AttendeeEntity>();
	static Set<String> mutedParticipants = new HashSet<String>();
	static List<String> chat = new ArrayList<String>();
	static StringBuilder dtmf = new StringBuilder();
	static List<Integer> feccCommands = new ArrayList<Integer>();
	static boolean handRaised;
	static boolean onHold;
	static boolean microphoneMutedServer;
	static List<String> shares = new ArrayList<String>();
	/** The shares of others in the call, by share id, as the room's data gives them. */
	static java.util.Map<String, JSONObject> othersShares = new java.util.HashMap<String, JSONObject>();
	static byte[] shareFrame;
	static int shareWidth;
	static int shareHeight;
	static String watching;
	static boolean shareEvents;
	static boolean statistics;
	static int encoderWidth = 640;
	static int encoderHeight = 360;
	static boolean hasCamera = true;
	static double pixelDensity = 1.0;
	static boolean labelsVisible = true;
	private static int scheduledRooms = 0;
	private static Random random = new Random();

	// ---- how results go back

	static void later(Runnable work) {
		new Handler(Looper.getMainLooper()).post(work);
	}

	/**
	 * After ms, while the same call (or, outside a call, the same sign-in) is on; a portal's
	 * answers come after its latency in the portal data.
	 */
	static void later(final Runnable work, long ms) {
		final int call = callSession, session = loginSession;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (call == callSession && session == loginSession)
					work.run();
			}
		}, ms);
	}

	private static void invoke(String classPath, String name, Class<?>[] types, Object... args) {
		try {
			Method m = null;
			for (Class<?> c = Class.forName(classPath.replace('/', '.'), true, app.getClass().getClassLoader()); m == null && c != null; c = c.getSuperclass()) {
				try {
					m = c.getDeclaredMethod(name, types);
				} catch (NoSuchMethodException e) {
				}
			}
			if (m == null)
				throw new NoSuchMethodError(classPath + "." + name);
			m.setAccessible(true);
			m.invoke(app, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** One of the app's own methods that the engine calls. */
	private static void call(String name, Class<?>[] types, Object... args) {
		invoke(app.getClass().getName(), name, types, args);
	}

	private static final Class<?>[] STATUS = { int.class, int.class, String.class };

	static void loginStatus(int state, int reason, String details) {
		loginState = (state == 1 || state == 2 || state == 3) ? state : loginState;
		invoke(loginCallbacks.classPath, loginCallbacks.loginStatusCallback, STATUS, state, reason, details);
	}

	static void conferenceStatus(int state, int reason, String details) {
		invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceStatusCallback, STATUS, state, reason, details);
	}

	static void participantsChanged() {
		invoke(conferenceCallbacks.classPath, conferenceCallbacks.notifyParticipantsChanged, new Class<?>[] { int.class }, attendees.size());
	}

	static void shareEvent(int state, String participantId) {
		if (shareEvents)
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceShareEventCallback, new Class<?>[] { int.class, String.class }, state, participantId);
	}

	static void messageId(int id) {
		invoke(messageCallbacks.classPath, messageCallbacks.messageOutMsgIdCallback, new Class<?>[] { int.class }, id);
	}

	// ---- records

	static boolean mine(JSONObject o) {
		return account != null && (o == account || account.optString("user").equalsIgnoreCase(o.optString("owner")));
	}

	static PortalEntity entity(JSONObject o) {
		return LmiPortal.entity(portal, o, mine(o));
	}

	static PortalEntity[] entities(List<JSONObject> records) {
		PortalEntity[] result = new PortalEntity[records.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = entity(records.get(i));
		return result;
	}

	static PortalEntity me() {
		if (account != null)
			return entity(account);
		return new PortalEntity("", PortalEntity.Type.MEMBER, guestName == null ? "" : guestName,
				"", portal == null ? "" : portal.optString("tenant"), "online", "");
	}

	/** The member's default room first, then the rooms it owns, the scheduled ones left out. */
	static List<JSONObject> roomsOf(JSONObject member) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		result.add(member);
		for (JSONObject r : LmiPortal.rooms(portal)) {
			if (r.optString("owner").equalsIgnoreCase(member.optString("user")) && !r.optBoolean("scheduled"))
				result.add(r);
		}
		return result;
	}

	static List<JSONObject> contacts() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray ids = account.optJSONArray("contacts");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject o = LmiPortal.byExtension(portal, ids.optString(i));
			if (o != null)
				result.add(o);
		}
		LmiPortal.sortByName(result);
		return result;
	}

	static PortalEntity[] contactEntities() {
		PortalEntity[] result = entities(contacts());
		for (PortalEntity e : result)
			e.isContact = true;
		return result;
	}

	static String pid(JSONObject member) {
		return member.optString("user") + ";" + member.optString("extension");
	}

	static String myPid() {
		return account != null ? pid(account) : "guest;" + guestName;
	}

	/**
	 * After a record changed: whoever watches it, and the lists it is in, get it again.
	 */
	static void changed(final JSONObject o) {
		later(new Runnable() {
			public void run() {
				if (!loggedIn)
					return;
				if (o.optString("extension").equals(entityWatched))
					call("updateEntity", new Class<?>[] { PortalEntity.class }, entity(o));
				deliverPortal();
			}
		});
	}

	static void deliverPortal() {
		if (!portalUpdates || account == null)
			return;
		call("updateRooms", new Class<?>[] { PortalEntity.class, PortalEntity[].class, boolean.class }, me(), entities(roomsOf(account)), true);
		call("updateContacts", new Class<?>[] { PortalEntity[].class, boolean.class }, contactEntities(), true);
	}

	static void deliverAttendees() {
		if (attendeeUpdates)
			call("updateAttendees", new Class<?>[] { AttendeeEntity[].class, boolean.class }, attendees.toArray(new AttendeeEntity[0]), true);
		participantsChanged();
	}

	// ---- the Java face's calls

	static long construct(LmiAndroidAppJni newApp, String diskDir) {
		app = newApp;
		LmiPortal.load();
		restore(diskDir);
		endSession();
		if (LmiAndroidAppJni.automaticLogin && remembered != null)
			login(newApp, remembered[0], remembered[1], remembered[2]);
		return 1L;
	}

	static void dispose() {
		endSession();
	}

	/** A new process's engine finds what it kept on the phone's storage (none on a first start). */
	static void restore(String diskDir) {
		kept = diskDir == null ? null : new File(diskDir, "engine-kept.json");
		if (kept == null || !kept.exists())
			return;
		try {
			JSONObject o = new JSONObject(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
			JSONArray h = o.getJSONArray("history"), r = o.optJSONArray("remembered");
			LmiAndroidAppJni.eulaAgreed = o.getBoolean("eulaAgreed");
			LmiAndroidAppJni.automaticLogin = o.getBoolean("automaticLogin");
			history.clear();
			for (int i = 0; i < h.length(); i++)
				history.add(h.getString(i));
			remembered = r == null ? null : new String[] { r.getString(0), r.getString(1), r.getString(2) };
		} catch (IOException | JSONException e) {
			Log.e(TAG, "kept state unreadable in " + kept + ": " + e);
		}
	}

	/** Writes what the engine keeps across starts, after it changed. */
	static void keep() {
		if (kept == null)
			return;
		try {
			JSONObject o = new JSONObject().put("eulaAgreed", LmiAndroidAppJni.eulaAgreed).put("automaticLogin", LmiAndroidAppJni.automaticLogin)
					.put("history", new JSONArray(history)).put("remembered", remembered == null ? null : new JSONArray(Arrays.asList(remembered)));
			Files.write(kept.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "kept state not written to " + kept + ": " + e);
		}
	}

	/**
	 * Drops the session, the call and every update asked for, telling no one.
	 */
	static void endSession() {
		loginSession++;
		joinSession++;
		portal = null;
		account = null;
		guestName = null;
		loggedIn = false;
		loggedInWithToken = false;
		loginState = 2;
		portalUpdates = false;
		entityWatched = participantsWatched = memberRoomsWatched = null;
		searchResults.clear();
		incomingCaller = null;
		endCall();
	}

	static void endCall() {
		callSession++;
		inCall = false;
		microphoneMutedServer = false;
		feccActive = false;
		greeted.clear();
		joining = false;
		attendees.clear();
		attendeeUpdates = false;
		mutedParticipants.clear();
		shares.clear();
		othersShares.clear();
		watching = null;
		handRaised = false;
		onHold = false;
	}

	static void login(LmiAndroidAppJni a, final String portalAddress, final String user, final String password) {
		app = a;
		final int session = ++loginSession;
		JSONObject slow = LmiPortal.portal(portalAddress);
		later(new Runnable() {
			int tries = 0;

			public void run() {
				if (session != loginSession)
					return;
				WebProxyJniEntity w = LmiAndroidAppJni.webProxySettings;
				boolean pac = w != null && !w.useSettingsFromOS && w.useAutoConfigScript && w.configScript != null && w.configScript.length() > 0;
				if (pac && !portalAddress.equals(w.pacDestURL) && tries++ < 3) {
					// The app evaluates the auto-config script for this address; the sign-in goes on after.
					if (tries == 1)
						call("updateWebProxyEvent", new Class<?>[] { String.class }, portalAddress);
					later(this);
					return;
				}
				String via = w == null ? "" : pac ? (w.pacHosts != null && w.pacHosts.length > 0 ? w.pacHosts[0] : "")
						: w.useSettingsFromOS ? (w.osAddress == null || w.osAddress.isEmpty() ? "" : w.osAddress + ":" + w.osPort)
						: w.useProxyServer ? w.address + ":" + w.port : "";
				JSONObject proxy = via.isEmpty() ? null : LmiPortal.proxy(via);
				if (!via.isEmpty() && proxy == null) {
					loginFailed(1002, 408);
					return;
				}
				if (proxy != null && proxy.has("user") && !(proxy.optString("user").equals(w.username) && proxy.optString("password").equals(w.password))) {
					endSession();
					call("failedWebProxyAuthenticationEvent", new Class<?>[0]);
					return;
				}
				loginStatus(1, 0, null);
				JSONObject p = LmiPortal.portal(portalAddress);
				JSONObject member = (p == null) ? null : LmiPortal.account(p, user);
				if (p == null) {
					loginFailed(1002, 408);
				} else if (p.has("certificateError") && !LmiAndroidAppJni.acceptedPortalCertFailure.equals(portalAddress + "/services/;" + user)) {
					endSession();
					loginStatus(3, 1001, p.optString("certificateError"));
				} else if (member == null || !member.has("password") || !member.optString("password").equals(password)) {
					loginFailed(1003, 401);
				} else {
					signedIn(p, member, false);
					remembered = LmiAndroidAppJni.automaticLogin ? new String[] { portalAddress, user, password } : null;
					keep();
				}
			}
		}, slow == null ? 0 : slow.optInt("latency"));
	}

	static void loginWeb(LmiAndroidAppJni a, final SamlEntity saml) {
		app = a;
		final int session = ++loginSession;
		later(new Runnable() {
			public void run() {
				if (session != loginSession)
					return;
				loginStatus(1, 0, null);
				JSONObject p = LmiPortal.portal(saml.portal);
				JSONObject member = (p == null) ? null : LmiPortal.account(p, saml.user);
				if (p == null) {
					loginFailed(1002, 408);
				} else if (member == null || p.optInt("loginType", 1) != 3) {
					loginFailed(1003, 401);
				} else {
					signedIn(p, member, true);
				}
			}
		});
	}

	static void loginFailed(int reason, int message) {
		endSession();
		loginStatus(3, reason, null);
		messageId(message);
	}

	static void signedIn(JSONObject p, JSONObject member, boolean token) {
		endSession();
		portal = p;
		account = member;
		loggedIn = true;
		loggedInWithToken = token;
		history.remove(p.optString("address"));
		history.add(0, p.optString("address"));
		keep();
		if (p.optString("prefix").length() > 0)
			loginStatus(7, 0, p.optString("prefix"));
		loginStatus(3, 0, null);
		call("connectStateChange", new Class<?>[] { int.class }, 1);
		call("updateMyEntity", new Class<?>[] { PortalEntity.class }, me());
		final JSONObject caller = LmiPortal.byExtension(p, member.optString("calledBy"));
		if (caller != null && caller.optString("status").equals("online"))
			later(new Runnable() {
				public void run() {
					ring(caller);
				}
			}, 1000);
	}

	/** A member calls (a moment after sign-in, once the main page is up); one who hangs up gives up. */
	static void ring(final JSONObject caller) {
		if (inCall || joining)
			return;
		incomingCaller = caller;
		conferenceStatus(105, 0, LmiPortal.name(caller));
		if (caller.has("hangsUpAfter"))
			later(new Runnable() {
				public void run() {
					if (incomingCaller == caller && !inCall && !joining) {
						incomingCaller = null;
						conferenceStatus(106, 0, null);
					}
				}
			}, caller.optLong("hangsUpAfter"));
	}

	static void loginCancel(LmiAndroidAppJni a) {
		final boolean call = inCall || joining;
		endSession();
		if (call) {
			later(new Runnable() {
				public void run() {
					conferenceStatus(104, 0, null);
				}
			});
		}
	}

	/**
	 * Ends the session; a sign-in still under way is dropped, and only a signed-in session is
	 * reported logged out.
	 */
	static void logout(LmiAndroidAppJni a) {
		remembered = null;
		keep();
		final boolean call = inCall || joining;
		boolean signedIn = loggedIn;
		endSession();
		if (!signedIn)
			return;
		later(new Runnable() {
			public void run() {
				if (call)
					conferenceStatus(104, 0, null);
				loginStatus(2, 0, null);
				call("connectStateChange", new Class<?>[] { int.class }, 0);
			}
		});
	}

	static void getLoginType(LmiAndroidAppJni a, final String portalAddress) {
		app = a;
		later(new Runnable() {
			public void run() {
				JSONObject p = LmiPortal.portal(portalAddress);
				call("getLoginTypeCallback", new Class<?>[] { int.class }, p == null ? 0 : p.optInt("loginType", 1));
			}
		});
	}

	static PortalHistoryEntity[] portalHistory() {
		PortalHistoryEntity[] result = new PortalHistoryEntity[history.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new PortalHistoryEntity(history.get(i));
		return result;
	}

	static String portalAddress() {
		return portal == null ? "" : portal.optString("address");
	}

	static String userId() {
		return account != null ? account.optString("user") : (guestName != null ? guestName : "");
	}

	static String portalVersion() {
		return portal == null ? "" : portal.optString("version");
	}

	static boolean secureConnection() {
		return guestName != null ? guestSecure : (portal != null && portal.optBoolean("secure", true));
	}

	static int participantsNumber() {
		return inCall ? attendees.size() : 0;
	}

	/**
	 * A guest signs in to the link's portal for this one call, with the PIN GuestLinkHandler asked
	 * for.
	 */
	static void handleGuestLink(LmiAndroidAppJni a, final String host, int port, final String key, final String displayName, final String pin, final boolean secure) {
		app = a;
		final int session = ++loginSession;
		later(new Runnable() {
			public void run() {
				if (session != loginSession)
					return;
				loginStatus(1, 0, null);
				JSONObject p = LmiPortal.portal(host);
				JSONObject room = (p == null) ? null : LmiPortal.byKey(p, key);
				int fault = (room == null) ? 3 : guestFault(roomCheck(room, pin));
				if (fault != 0) {
					loginState = 2;
					conferenceStatus(103, fault, null);
					return;
				}
				endSession();
				portal = p;
				guestName = displayName;
				guestSecure = secure;
				loggedIn = true;
				loginStatus(3, 0, null);
				join(room, 0, true);
			}
		});
	}

	static int guestFault(int reason) {
		switch (reason) {
		case 0:
			return 0;
		case 5:
			return 4;
		case 7:
			return 6;
		default:
			return 3;
		}
	}

	/**
	 * 0 when the room may be entered with this PIN, 5 when it is locked, 7 when the PIN is wrong.
	 * The owner enters without either.
	 */
	static int roomCheck(JSONObject room, String pin) {
		if (mine(room))
			return 0;
		if (room.optBoolean("locked"))
			return 5;
		String roomPin = room.optString("pin");
		if (roomPin.length() > 0 && !roomPin.equals(pin))
			return 7;
		return 0;
	}

	/** 0 when the member takes a direct call, 10 when not online, 11 when busy or oneself. */
	static int callCheck(JSONObject member) {
		if (member == account)
			return 11;
		String status = member.optString("status");
		return status.equals("online") ? 0 : (status.equals("offline") ? 10 : 11);
	}

	/**
	 * Sends a join: it completes, or fails with the reason, later. A guest join reports progress
	 * first and a failure as a guest link failure. Returns false while a call is on or being
	 * joined.
	 */
	static boolean join(final JSONObject target, final int reason, final boolean guest) {
		return join(target, reason, guest, false);
	}

	static boolean join(final JSONObject target, final int reason, final boolean guest, final boolean direct) {
		if (inCall || joining)
			return false;
		joining = true;
		final int session = ++joinSession;
		// a member called directly answers after answerAfter ms; one who calls us has answered
		long ringing = (direct && reason == 0 && target != incomingCaller) ? target.optLong("answerAfter") : 0;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (session != joinSession)
					return;
				joining = false;
				if (guest && reason != 0) {
					conferenceStatus(103, guestFault(reason), null);
					return;
				}
				if (guest)
					conferenceStatus(102, 0, null);
				if (reason == 0)
					enterCall(target, direct);
				conferenceStatus(101, reason, null);
				if (reason == 0) {
					participantsChanged();
					roomEvents(target);
					serverMutes(target);
					for (AttendeeEntity at : new ArrayList<AttendeeEntity>(attendees))
						present(LmiPortal.account(portal, at.getUri().split(";")[0]));
					for (String share : new ArrayList<String>(shares))
						shareEvent(1211, shareId(share));
				}
			}
		}, ringing);
		return true;
	}

	/**
	 * A room that mutes those who join (its owner aside), and a lecture its listeners: the server
	 * turns their microphone (and camera) off and keeps them off.
	 */
	static void serverMutes(JSONObject room) {
		Class<?>[] event = { int.class, boolean.class };
		if (mine(room))
			return;
		JSONObject presenter = LmiPortal.account(portal, room.optString("presenter"));
		if (room.optBoolean("muteMicrophone") || (presenter != null && presenter != account)) {
			microphoneMutedServer = true;
			LmiAndroidAppJni.microphoneMuted = true;
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, event, 1205, false);
		}
		if (room.optBoolean("muteCamera")) {
			LmiAndroidAppJni.cameraMuted = true;
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, event, 1203, true);
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, event, 1204, false);
		}
	}

	/**
	 * Another member now in the call: one who greets says so, and one who leaves after a while
	 * does, ending a direct call.
	 */
	static void present(final JSONObject member) {
		if (member == null || member == account)
			return;
		greet(member);
		if (member.has("leavesAfter"))
			later(new Runnable() {
				public void run() {
					attendees.remove(attending(member));
					if (directCall && attendees.size() < 2) {
						leave(app);
						return;
					}
					deliverAttendees();
				}
			}, member.optLong("leavesAfter"));
	}

	/** A member who greets says so to all, once a call, when the call's screen watches its attendees. */
	static void greet(JSONObject member) {
		if (member != null && member != account && member.has("greets") && attendeeUpdates && greeted.add(member))
			chatReceived(true, member, member.optString("greets"));
	}

	static void chatReceived(boolean group, JSONObject member, String msg) {
		invoke(chatCallbacks.classPath, chatCallbacks.chatMsgRcvCallback, new Class<?>[] { boolean.class, String.class, String.class, String.class },
				group, pid(member), LmiPortal.name(member), msg);
	}

	/**
	 * What the room's data says of it: recorded, webcast, or a lecture given by its presenter,
	 * which others join listening.
	 */
	static void roomEvents(JSONObject room) {
		Class<?>[] event = { int.class, boolean.class };
		if (room.optBoolean("recording"))
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, event, 1201, true);
		if (room.optBoolean("webcast"))
			invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, event, 1202, true);
		JSONObject presenter = LmiPortal.account(portal, room.optString("presenter"));
		if (presenter != null && presenter != account) {
			invoke(conferenceCallbacks.lectureModeClassPath, conferenceCallbacks.lecturePresenterChangedCallback, new Class<?>[] { String.class }, LmiPortal.name(presenter));
			invoke(conferenceCallbacks.lectureModeClassPath, conferenceCallbacks.lectureModeStageCallback, new Class<?>[] { int.class }, 1);
		}
	}

	/**
	 * The attendees: oneself, then the member called directly, or the members in the room.
	 */
	static void enterCall(JSONObject target, boolean direct) {
		inCall = true;
		attendees.clear();
		attendees.add(attendee(account, guestName));
		List<JSONObject> others = direct ? java.util.Collections.singletonList(target) : LmiPortal.participants(portal, target);
		for (JSONObject m : others) {
			if (m != account)
				attendees.add(attendee(m, null));
		}
		JSONArray roomShares = direct ? null : target.optJSONArray("shares");
		for (int i = 0; roomShares != null && i < roomShares.length(); i++) {
			JSONObject share = roomShares.optJSONObject(i);
			JSONObject by = LmiPortal.account(portal, share.optString("by"));
			if (by != null && by != account && others.contains(by)) {
				shares.add(pid(by) + ":s" + (i + 1) + ":" + share.optString("name"));
				othersShares.put(pid(by) + ":s" + (i + 1), share);
			}
		}
		incomingCaller = null;
		directCall = direct;
		LmiAndroidAppJni.cameraMuted = !LmiAndroidAppJni.autoStartCamera || !hasCamera;
		LmiAndroidAppJni.microphoneMuted = !LmiAndroidAppJni.autoStartMicrophone;
		speakerMutedTold = LmiAndroidAppJni.speakerMuted = !LmiAndroidAppJni.autoStartSpeaker;
	}

	static AttendeeEntity attending(JSONObject member) {
		for (AttendeeEntity at : attendees) {
			if (at.Equals(attendee(member, null)))
				return at;
		}
		return null;
	}

	static AttendeeEntity attendee(JSONObject member, String guest) {
		AttendeeEntity a = new AttendeeEntity(member != null ? pid(member) : "guest;" + guest, member != null ? LmiPortal.name(member) : guest);
		a.setIsGuest(member == null);
		return a;
	}

	static void acceptCall(LmiAndroidAppJni a) {
		if (incomingCaller != null)
			join(incomingCaller, 0, false, true);
	}

	static void rejectCall(LmiAndroidAppJni a) {
		incomingCaller = null;
	}

	static void cancelCall(LmiAndroidAppJni a) {
		if (joining) {
			joining = false;
			joinSession++;
			later(new Runnable() {
				public void run() {
					conferenceStatus(107, 0, null);
				}
			});
		} else if (inCall) {
			leave(a);
		}
	}

	/**
	 * The call ends; a guest's sign-in ends with it.
	 */
	static void leave(LmiAndroidAppJni a) {
		if (!inCall)
			return;
		endCall();
		final boolean guest = guestName != null;
		if (guest)
			endSession();
		later(new Runnable() {
			public void run() {
				conferenceStatus(104, 0, null);
				if (guest) {
					loginStatus(5, 0, null);
					loginStatus(4, 0, null);
				}
			}
		});
	}

	/** Whether the speaker was off when the conference screen was last told of it, or as the call began. */
	static boolean speakerMutedTold;

	/**
	 * In a call the conference screen is told when the speaker goes on or off (event 1206): once
	 * what the app asked meanwhile is done, and only when that changed the speaker's state.
	 */
	static void speakerChanged() {
		if (inCall)
			later(new Runnable() {
				public void run() {
					if (LmiAndroidAppJni.speakerMuted == speakerMutedTold)
						return;
					speakerMutedTold = LmiAndroidAppJni.speakerMuted;
					invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, new Class<?>[] { int.class, boolean.class }, 1206, !speakerMutedTold);
				}
			}, 0);
	}

	/**
	 * In a call the conference screen is told which camera now sends: 1 is the front one.
	 */
	static void cameraSwitched(final int camera) {
		if (!inCall)
			return;
		later(new Runnable() {
			public void run() {
				invoke(conferenceCallbacks.classPath, conferenceCallbacks.cameraSwitchCallback, new Class<?>[] { String.class },
						camera == 1 ? "FrontCamera" : "BackCamera");
			}
		});
	}

	/**
	 * A message to all, or to one attendee by its uri; members who answer chat reply to it, to
	 * all or to the sender alone.
	 */
	static void sendChat(final String uri, String msg) {
		if (!inCall)
			return;
		chat.add((uri == null ? "all" : uri) + ": " + msg);
		for (AttendeeEntity at : attendees) {
			final JSONObject member = LmiPortal.account(portal, at.getUri().split(";")[0]);
			if (member != null && member != account && member.has("answers") && (uri == null || uri.equals(at.getUri())))
				later(new Runnable() {
					public void run() {
						chatReceived(uri == null, member, member.optString("answers"));
					}
				}, 0);
		}
	}

	/** The far end's camera is controlled through a PTZ camera of an attendee. */
	static JSONObject farCamera() {
		for (AttendeeEntity at : attendees) {
			JSONObject member = LmiPortal.account(portal, at.getUri().split(";")[0]);
			if (inCall && member != null && member != account && "ptz".equals(member.optString("camera")))
				return member;
		}
		return null;
	}

	/**
	 * Where the video view shows the far-end camera control button (its top right corner), or
	 * null while no attendee has a camera to control.
	 */
	public static android.graphics.Rect feccButton(int width, int height) {
		int side = Math.min(width, height) / 5;
		return farCamera() == null ? null : new android.graphics.Rect(width - side, 0, width, side);
	}

	/** A tap lifted on the video view: on the control button it starts or stops far-end control. */
	static void touched(int x, int y) {
		android.graphics.Rect button = feccButton(LmiAndroidAppJni.viewWidth, LmiAndroidAppJni.viewHeight);
		if (button == null || !button.contains(x, y))
			return;
		feccActive = !feccActive;
		later(new Runnable() {
			public void run() {
				invoke(conferenceCallbacks.classPath, conferenceCallbacks.conferenceEventCallback, new Class<?>[] { int.class, boolean.class }, 1208, feccActive);
			}
		});
	}

	/** The far-end camera carries out the command and reports it back with its sequence number. */
	static void feccCommand(final int command) {
		feccCommands.add(command);
		if (!feccActive || farCamera() == null)
			return;
		final String id = String.valueOf(feccCommands.size());
		later(new Runnable() {
			public void run() {
				invoke(conferenceCallbacks.classPath, conferenceCallbacks.feccCameraControl, new Class<?>[] { String.class, int.class }, id, command);
			}
		});
	}

	// ---- ApplicationJni's native methods

	static VideoCapabilities GetVideoCapabilities(LmiAndroidAppJni a, int index) {
		if (index < 0 || index > 1)
			return null;
		VideoCapabilities caps = new VideoCapabilities(VideoCapability.VIDEOQUALITY_LIMITED, VideoCapability.VIDEOQUALITY_GOOD, VideoCapability.VIDEOQUALITY_BEST);
		caps.device = index;
		caps.setFrontCamera(index == 1);
		caps.setNumberCapabilities(3);
		caps.setCapability(0, 320, 180, 15, VideoCapability.VIDEOQUALITY_LIMITED);
		caps.setCapability(1, 640, 360, 30, VideoCapability.VIDEOQUALITY_GOOD);
		caps.setCapability(2, 1280, 720, 30, VideoCapability.VIDEOQUALITY_BEST);
		return caps;
	}

	static int GetVideoCapabilitiesCount(LmiAndroidAppJni a) {
		return 2;
	}

	static void SetHasCamera(LmiAndroidAppJni a, boolean has, boolean enabled) {
		hasCamera = has && enabled;
	}

	static boolean GetLoggedInWithToken(LmiAndroidAppJni a) {
		return loggedInWithToken;
	}

	static int GetLoginState(LmiAndroidAppJni a) {
		return loginState;
	}

	static String GetMyPID(LmiAndroidAppJni a) {
		return loggedIn ? myPid() : "";
	}

	/**
	 * Fills the record's fields, as the engine sets them by name.
	 */
	static void GetSelfAccountData(LmiAndroidAppJni a, PortalEntity entity) {
		PortalEntity me = me();
		try {
			for (Field f : PortalEntity.class.getFields()) {
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					f.set(entity, f.get(me));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** The signed-in member's own record (its default room or a room it owns) for this entity. */
	static JSONObject myRecord(PortalEntity entity) {
		JSONObject o = (portal == null || entity == null) ? null : LmiPortal.byExtension(portal, entity.getId());
		return (o != null && mine(o)) ? o : null;
	}

	static void setRoom(PortalEntity entity, String key, Object value) {
		JSONObject o = myRecord(entity);
		if (o == null)
			return;
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		changed(o);
	}

	static void UnlockRoom(LmiAndroidAppJni a, PortalEntity entity) {
		setRoom(entity, "locked", false);
	}

	static void LockRoom(LmiAndroidAppJni a, PortalEntity entity) {
		setRoom(entity, "locked", true);
	}

	static void ClearRoomPin(LmiAndroidAppJni a, PortalEntity entity) {
		setRoom(entity, "pin", "");
	}

	static void SetRoomPin(LmiAndroidAppJni a, PortalEntity entity, String pin) {
		setRoom(entity, "pin", pin);
	}

	/**
	 * The invitation to a room, by its record id, as the portal words it.
	 */
	static void GetRoomEmailInviteContent(LmiAndroidAppJni a, final String roomId) {
		later(new Runnable() {
			public void run() {
				JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, roomId);
				if (o == null || !loggedIn) {
					call("getInviteContentsFailedCallback", new Class<?>[0]);
					return;
				}
				call("getInviteContentsCallback", new Class<?>[] { String.class, String.class }, invite(o), "Invitation to " + LmiPortal.name(o));
			}
		});
	}

	/** The invitation to a room, as the portal words it. */
	static String invite(JSONObject o) {
		return me().getDisplayName() + " invites you to a meeting in "
				+ LmiPortal.name(o) + ".\n\nJoin: " + o.optString("url") + "\nExtension: " + o.optString("extension")
				+ (mine(o) && o.optString("pin").length() > 0 ? "\nPIN: " + o.optString("pin") : "");
	}

	static String myShare() {
		for (String s : shares) {
			if (s.startsWith(myPid() + ":"))
				return s;
		}
		return null;
	}

	static String shareId(String share) {
		return share.substring(0, share.lastIndexOf(':'));
	}

	/**
	 * Watching a share delivers its last frame, raw, as the engine hands frames on: one's own as
	 * sent, another's as a plain page of the colour and size its data gives.
	 */
	static void StartWatch(LmiAndroidAppJni a, final String pid) {
		watching = pid;
		later(new Runnable() {
			public void run() {
				String own = myShare();
				JSONObject other = othersShares.get(pid);
				if (pid.equals(watching) && own != null && shareId(own).equals(pid) && shareFrame != null)
					call("frameReveivedCallback", new Class<?>[] { int.class, int.class, String.class, Object.class }, shareWidth, shareHeight, pid, shareFrame);
				else if (pid.equals(watching) && other != null)
					call("frameReveivedCallback", new Class<?>[] { int.class, int.class, String.class, Object.class },
							other.optInt("width", 320), other.optInt("height", 240), pid, page(other));
			}
		});
	}

	/** The pixels of a page of the share's colour ("#rrggbb"), as a Bitmap's are copied out. */
	static byte[] page(JSONObject share) {
		android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(share.optInt("width", 320), share.optInt("height", 240), android.graphics.Bitmap.Config.ARGB_8888);
		page.eraseColor(android.graphics.Color.parseColor(share.optString("color", "#ffffff")));
		java.nio.ByteBuffer frame = java.nio.ByteBuffer.allocate(page.getByteCount());
		page.copyPixelsToBuffer(frame);
		return frame.array();
	}

	static void StopWatch(LmiAndroidAppJni a, String pid) {
		if (pid != null && pid.equals(watching))
			watching = null;
	}

	static void SetParticipantAudioMute(LmiAndroidAppJni a, PortalEntity entity) {
		mutedParticipants.add(entity.getDisplayName());
	}

	static void SetParticipantAudioUnmute(LmiAndroidAppJni a, PortalEntity entity) {
		mutedParticipants.remove(entity.getDisplayName());
	}

	static void DropParticipant(LmiAndroidAppJni a, PortalEntity entity) {
		for (AttendeeEntity at : new ArrayList<AttendeeEntity>(attendees)) {
			if (at.Equals(entity) && attendees.indexOf(at) > 0) {
				attendees.remove(at);
				later(new Runnable() {
					public void run() {
						deliverAttendees();
					}
				});
			}
		}
	}

	static void CallOnHold(LmiAndroidAppJni a, boolean enable) {
		onHold = enable;
	}

	static void SetLanguage(LmiAndroidAppJni a, String languageCode) {
		language = languageCode;
	}

	static void setContact(final PortalEntity entity, final boolean add) {
		if (account == null)
			return;
		JSONArray ids = account.optJSONArray("contacts");
		JSONArray kept = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (!ids.optString(i).equals(entity.getId()))
				kept.put(ids.optString(i));
		}
		if (add && LmiPortal.byExtension(portal, entity.getId()) != null)
			kept.put(entity.getId());
		try {
			account.put("contacts", kept);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		later(new Runnable() {
			public void run() {
				call(add ? "addContactCallback" : "removeContactCallback", new Class<?>[] { int.class }, 0);
				if (portalUpdates)
					call("updateContacts", new Class<?>[] { PortalEntity[].class, boolean.class }, contactEntities(), true);
			}
		});
	}

	static boolean AddContact(LmiAndroidAppJni a, PortalEntity entity) {
		if (account == null)
			return false;
		setContact(entity, true);
		return true;
	}

	static void RemoveContact(LmiAndroidAppJni a, PortalEntity entity) {
		setContact(entity, false);
	}

	/**
	 * The cache of results, from the first one, grows by shiftNumber records up to its maximum;
	 * false when it cannot grow.
	 */
	static boolean ShiftSearch(LmiAndroidAppJni a, int shiftNumber) {
		int loaded = Math.min(Math.min(searchResults.size(), searchCache()), searchLoaded + Math.max(0, shiftNumber));
		if (loaded == searchLoaded)
			return false;
		searchLoaded = loaded;
		deliverSearch();
		return true;
	}

	/** The cache's maximum, SEARCH_CACHE unless the setting mibevo.search.cache says otherwise. */
	static int searchCache() {
		return Integer.getInteger("mibevo.search.cache", SEARCH_CACHE);
	}

	static void deliverSearch() {
		final int start = 0;
		final List<JSONObject> window = new ArrayList<JSONObject>(searchResults.subList(0, searchLoaded));
		final int total = searchResults.size();
		final int cache = searchCache();
		later(new Runnable() {
			public void run() {
				if (!loggedIn)
					return;
				call("updateSearch", new Class<?>[] { PortalEntity[].class, boolean.class }, entities(window), true);
				call("setSearchCounts", new Class<?>[] { int.class, int.class, int.class, int.class, int.class },
						total, window.size(), cache, start, start + window.size() - 1);
			}
		});
	}

	static void StartPortalUpdates(LmiAndroidAppJni a) {
		portalUpdates = true;
		later(new Runnable() {
			public void run() {
				if (loggedIn)
					deliverPortal();
			}
		});
	}

	static void StopPortalUpdates(LmiAndroidAppJni a) {
		portalUpdates = false;
	}

	/**
	 * Members and rooms whose name or extension holds the text, in any case, by name.
	 */
	static void StartSearch(LmiAndroidAppJni a, String searchStr) {
		searchResults.clear();
		searchLoaded = 0;
		if (portal == null)
			return;
		String text = searchStr.toLowerCase();
		List<JSONObject> all = LmiPortal.accounts(portal);
		all.addAll(LmiPortal.rooms(portal));
		for (JSONObject o : all) {
			if (!o.optBoolean("scheduled") && (LmiPortal.name(o).toLowerCase().contains(text) || o.optString("extension").contains(text)))
				searchResults.add(o);
		}
		LmiPortal.sortByName(searchResults);
		// The first page: mibevo.search.page records (the whole cache by default)
		searchLoaded = Math.min(searchResults.size(), Math.min(searchCache(), Integer.getInteger("mibevo.search.page", SEARCH_CACHE)));
		deliverSearch();
	}

	static void StopSearch(LmiAndroidAppJni a) {
		searchResults.clear();
		searchLoaded = 0;
	}

	static void StartRoomParticipantsUpdates(LmiAndroidAppJni a, final PortalEntity entity) {
		participantsWatched = entity.getId();
		later(new Runnable() {
			public void run() {
				JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, entity.getId());
				if (o != null && entity.getId().equals(participantsWatched))
					call("updateRoomParticipants", new Class<?>[] { PortalEntity.class, PortalEntity[].class, boolean.class },
							entity, entities(LmiPortal.participants(portal, o)), true);
			}
		});
	}

	static void StopRoomParticipantsUpdates(LmiAndroidAppJni a) {
		participantsWatched = null;
	}

	static void StartEntityUpdates(LmiAndroidAppJni a, PortalEntity entity) {
		entityWatched = entity.getId();
		JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, entity.getId());
		if (o != null)
			changed(o);
	}

	static void StopEntityUpdates(LmiAndroidAppJni a) {
		entityWatched = null;
	}

	/**
	 * An online member invited into the call joins it (after its answerAfter ms); others get the
	 * invitation only.
	 */
	static void InviteEntity(LmiAndroidAppJni a, PortalEntity entity) {
		final JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, entity.getId());
		if (!inCall || o == null)
			return;
		later(new Runnable() {
			public void run() {
				call("notifyDBChanged", new Class<?>[] { int.class }, 802);
				if (LmiPortal.isMember(o) && callCheck(o) == 0)
					later(new Runnable() {
						public void run() {
							if (attending(o) != null)
								return;
							attendees.add(attendee(o, null));
							deliverAttendees();
							present(o);
						}
					}, o.optLong("answerAfter"));
			}
		});
	}

	static String nextExtension() {
		int ext = 2000;
		List<JSONObject> all = LmiPortal.accounts(portal);
		all.addAll(LmiPortal.rooms(portal));
		for (JSONObject o : all)
			ext = Math.max(ext, o.optInt("extension"));
		return String.valueOf(ext + 1);
	}

	static JSONObject newRoom(String name, String extension, String pin, boolean scheduled) {
		try {
			String key = Long.toString(Math.abs(random.nextLong()), 36);
			JSONObject room = new JSONObject().put("owner", account.optString("user")).put("name", name)
					.put("extension", extension).put("pin", pin).put("scheduled", scheduled)
					.put("url", "https://" + portal.optString("address") + "/flex.html?roomdirect.html&key=" + key);
			portal.getJSONArray("rooms").put(room);
			return room;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static void CreateRoom(LmiAndroidAppJni a, String roomName, String roomDescription) {
		if (account == null)
			return;
		final JSONObject room = newRoom(roomName, nextExtension(), "", false);
		later(new Runnable() {
			public void run() {
				call("roomCreated", new Class<?>[] { String.class, boolean.class }, room.optString("url"), true);
			}
		});
		changed(room);
	}

	static void DestroyRoom(LmiAndroidAppJni a, PortalEntity entity) {
		final JSONObject room = myRecord(entity);
		if (room == null || room == account)
			return;
		JSONArray rooms = portal.optJSONArray("rooms");
		for (int i = 0; i < rooms.length(); i++) {
			if (rooms.optJSONObject(i) == room)
				rooms.remove(i);
		}
		later(new Runnable() {
			public void run() {
				call("roomDestroyed", new Class<?>[] { String.class, boolean.class }, room.optString("url"), true);
			}
		});
		changed(account);
	}

	/**
	 * A scheduled room gets the next extension after the portal's prefix and, when asked, a PIN; the
	 * app takes the third value, the invitation, as the mail text and the event's description.
	 */
	static void CreateScheduledRoom(LmiAndroidAppJni a, final boolean useDefaultRoommode) {
		later(new Runnable() {
			public void run() {
				if (account == null || !portal.optJSONObject("features").optBoolean("scheduledRooms")) {
					call("createScheduledRoomFailedCallback", new Class<?>[] { int.class }, 1);
					return;
				}
				String extension = portal.optString("prefix") + String.format("%04d", ++scheduledRooms);
				String pin = useDefaultRoommode ? String.format("%04d", random.nextInt(10000)) : "";
				JSONObject room = newRoom(LmiPortal.name(account) + "'s meeting", extension, pin, true);
				String url = room.optString("url");
				call("createScheduledRoomCallback", new Class<?>[] { String.class, String.class, String.class, String.class, String.class },
						extension, pin, invite(room), url, room.optString("name"));
			}
		});
	}

	static void StartShare(LmiAndroidAppJni a) {
		if (!inCall || myShare() != null)
			return;
		final String share = myPid() + ":s1:" + me().getDisplayName();
		shares.add(share);
		shareFrame = null;
		later(new Runnable() {
			public void run() {
				shareEvent(1211, shareId(share));
			}
		});
	}

	static void StopShare(LmiAndroidAppJni a) {
		final String share = myShare();
		if (share == null)
			return;
		shares.remove(share);
		later(new Runnable() {
			public void run() {
				shareEvent(1212, shareId(share));
			}
		});
	}

	static String[] GetActiveShares(LmiAndroidAppJni a) {
		return shares.toArray(new String[0]);
	}

	static void SendShareFrame(LmiAndroidAppJni a, byte[] videoFrame, int width, int height) {
		if (myShare() == null)
			return;
		shareFrame = videoFrame;
		shareWidth = width;
		shareHeight = height;
		if (watching != null)
			StartWatch(a, watching);
	}

	static void EnableStatistics(LmiAndroidAppJni a) {
		statistics = true;
	}

	static void DisableStatistics(LmiAndroidAppJni a) {
		statistics = false;
	}

	static void EnableShareEvents(LmiAndroidAppJni a) {
		shareEvents = true;
	}

	static void DisableShareEvents(LmiAndroidAppJni a) {
		shareEvents = false;
	}

	static int GetAttendeeCount(LmiAndroidAppJni a) {
		return attendees.size();
	}

	static boolean SetEncoderConfiguration(LmiAndroidAppJni a, boolean conferenceSharing, int maxWidth, int maxHeight) {
		encoderWidth = maxWidth;
		encoderHeight = maxHeight;
		return true;
	}

	static int GetNumProcessorCores(LmiAndroidAppJni a) {
		return Runtime.getRuntime().availableProcessors();
	}

	static boolean ProcessorHasNeon(LmiAndroidAppJni a) {
		String arch = System.getProperty("os.arch", "");
		return arch.startsWith("arm") || arch.startsWith("aarch64");
	}

	/**
	 * The device stand-in's microphone, speaker and two cameras, back first.
	 */
	static ConfigInfo GetConfigInfo(LmiAndroidAppJni a) {
		ConfigInfo info = new ConfigInfo();
		info.setAllFields(new String[] { "Microphone" }, 0, new String[] { "Speaker" }, 0,
				new String[] { "Back Camera", "Front Camera" }, LmiAndroidAppJni.cameraDevice,
				new int[] { ConfigInfo.BACK_CAMERA, ConfigInfo.FRONT_CAMERA });
		return info;
	}

	static void setPixelDensity(LmiAndroidAppJni a, double density) {
		pixelDensity = density;
	}

	static void switchVisibleStats(LmiAndroidAppJni a) {
		statistics = !statistics;
	}

	static void setStatsVisibility(LmiAndroidAppJni a, boolean enabled) {
		statistics = enabled;
	}

	static void setLabelsVisibility(LmiAndroidAppJni a, boolean enabled) {
		labelsVisible = enabled;
	}

	static String stringFromJNI(LmiAndroidAppJni a) {
		return "MibevoMobileApp engine stand-in";
	}

	static boolean CallByNameDirect(LmiAndroidAppJni a, String objectId) {
		JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, objectId);
		if (account == null)
			return false;
		return join(o, (o == null || !LmiPortal.isMember(o)) ? 8 : callCheck(o), false, true);
	}

	/**
	 * A member with audioOnly is called directly; any other record is a room entered, its owner
	 * passing lock and PIN.
	 */
	static boolean Join(LmiAndroidAppJni a, PortalEntity entity, boolean audioOnly, String pin) {
		if (account == null)
			return false;
		JSONObject o = LmiPortal.byExtension(portal, entity.getId());
		if (o == null)
			return join(null, 9, false);
		if (LmiPortal.isMember(o) && audioOnly)
			return join(o, callCheck(o), false, true);
		return join(o, roomCheck(o, pin), false);
	}

	static boolean JoinByName(LmiAndroidAppJni a, String extension, String pin) {
		if (account == null)
			return false;
		JSONObject o = LmiPortal.byExtension(portal, extension);
		return join(o, o == null ? 9 : roomCheck(o, pin), false);
	}

	/**
	 * An address "extension@portal" reaches a room of another portal in the data; anything else
	 * is an endpoint not found.
	 */
	static boolean JoinIPC(LmiAndroidAppJni a, PortalEntity entity, String pin) {
		if (account == null)
			return false;
		String[] address = entity.getId().split("@", 2);
		JSONObject p = (address.length == 2) ? LmiPortal.portal(address[1]) : null;
		JSONObject o = (p == null) ? null : LmiPortal.byExtension(p, address[0]);
		return join(o, o == null ? 9 : roomCheck(o, pin), false);
	}

	static boolean JoinSchedRoomExtension(LmiAndroidAppJni a, String inviteURL, String pin) {
		if (account == null)
			return false;
		JSONObject o = LmiPortal.byExtension(portal, inviteURL);
		if (o == null)
			o = LmiPortal.byKey(portal, Uri.parse(inviteURL).getQueryParameter("key"));
		return join(o, o == null ? 9 : roomCheck(o, pin), false);
	}

	static void StartAttendeeUpdates(LmiAndroidAppJni a) {
		attendeeUpdates = inCall;
		for (AttendeeEntity at : new ArrayList<AttendeeEntity>(attendees))
			greet(LmiPortal.account(portal, at.getUri().split(";")[0]));
	}

	static void StopAttendeeUpdates(LmiAndroidAppJni a) {
		attendeeUpdates = false;
	}

	static boolean GetAttendee(LmiAndroidAppJni a, int index, AttendeeEntity obj) {
		if (!inCall || index < 0 || index >= attendees.size())
			return false;
		AttendeeEntity at = attendees.get(index);
		obj.setUri(at.getUri());
		obj.setDisplayName(at.getDisplayName());
		obj.setIsGuest(at.getIsGuest());
		return true;
	}

	static void StartMemberRoomsUpdates(LmiAndroidAppJni a, final PortalEntity entity) {
		memberRoomsWatched = entity.getId();
		later(new Runnable() {
			public void run() {
				JSONObject o = (portal == null) ? null : LmiPortal.byExtension(portal, entity.getId());
				if (o != null && LmiPortal.isMember(o) && entity.getId().equals(memberRoomsWatched))
					call("updateMemberRooms", new Class<?>[] { PortalEntity.class, PortalEntity[].class, boolean.class },
							entity, entities(roomsOf(o)), true);
			}
		});
	}

	static void StopMemberRoomsUpdates(LmiAndroidAppJni a) {
		memberRoomsWatched = null;
	}

	static void GetControlMeetingURL(LmiAndroidAppJni a, final String roomKey) {
		later(new Runnable() {
			public void run() {
				if (portal != null && portal.optJSONObject("features").optBoolean("controlMeeting"))
					call("getControlMeetingURLCallback", new Class<?>[] { String.class },
							"https://" + portal.optString("address") + "/control?room=" + Uri.encode(roomKey));
			}
		});
	}

	static void GetPortalFeatures(LmiAndroidAppJni a) {
		later(new Runnable() {
			public void run() {
				JSONObject features = (portal == null) ? new JSONObject() : portal.optJSONObject("features");
				call("setSchedRoomCapableCallback", new Class<?>[] { int.class }, features.optBoolean("scheduledRooms") ? 1 : 0);
				call("setControlMeetingCapableCallback", new Class<?>[] { int.class }, features.optBoolean("controlMeeting") ? 1 : 0);
			}
		});
	}

	static boolean LmiMibevoMobileJniInitialize(LmiAndroidAppJni a) {
		app = a;
		return true;
	}

	/**
	 * What the call sends: audio unless the microphone is muted, video at the encoder's size
	 * unless the camera is, per other attendee received, and the processors counted.
	 */
	static boolean GetBandwidthInfo(LmiAndroidAppJni a, int[] array) {
		if (!inCall || array.length < 27)
			return false;
		int others = attendees.size() - 1;
		boolean video = !LmiAndroidAppJni.cameraMuted && hasCamera;
		array[1] = video ? encoderWidth * encoderHeight * 3 / 1000 : 0;
		array[2] = LmiAndroidAppJni.microphoneMuted ? 0 : 64;
		array[4] = array[1] + array[2];
		array[0] = array[4];
		array[6] = others * 512;
		array[7] = LmiAndroidAppJni.speakerMuted ? 0 : others * 64;
		array[9] = array[6] + array[7];
		array[5] = array[9];
		array[10] = video ? encoderWidth : 0;
		array[11] = video ? encoderHeight : 0;
		array[22] = Math.min(4, Runtime.getRuntime().availableProcessors());
		return true;
	}

	/**
	 * A signed-in member joins a room of a portal by the key of its link; failures come back as
	 * guest link failures, to the guest link screen that asked.
	 */
	static void handleJoinWithRoomKey(LmiAndroidAppJni a, String server, int port, String key, String pin) {
		JSONObject p = LmiPortal.portal(server);
		JSONObject room = (p == null || p != portal) ? null : LmiPortal.byKey(p, key);
		if (!join(room, room == null ? 9 : roomCheck(room, pin), true))
			Log.d(TAG, "handleJoinWithRoomKey: a call is on");
	}
}
