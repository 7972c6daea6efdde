/*
 * Sets up a signed-in user for the device tests, on the backend and in the app at once. It
 * registers the token, creates a family over HTTP, adds one gateway and makes that family current,
 * then writes the same session into SessionStore and MyApp.currentData and mirrors the family and
 * gateway into app.families. All ids come from one shared counter, so each fixture gets fresh
 * ones. call posts form bodies carrying the user's credentials, addDevice posts a JSON body, and
 * both go through post, which turns any failure into an AssertionError.
 */
package com.welbefen.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.stubs.Backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;

/** For the devices tests: a signed-in user with a family (current) and one online gateway, on the stand-in and in the app. */
public final class DevicesFixture {

	/**
	 * Seeded from nanoTime modulo 10^9, so separate runs start at different values. The atomic
	 * increment gives every fixture in the JVM distinct ids.
	 */
	private static final AtomicLong seq = new AtomicLong(System.nanoTime() % 1000000000L);

	public final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	/**
	 * "1390" plus seven digits makes an 11-character user name.
	 */
	public final String user = "1390" + next(7);
	public final String token = "devtok" + next(8);
	public final int idFamily;
	public final String idGateway = "0A" + next(14);
	public final Gateway gateway;

	public DevicesFixture() {
		Backend backend = TestSupport.backend();
		// The token is registered first, because every call below sends it.
		backend.tokens.put(token, user);
		// The reply's data field is the new family id, which the next two calls use.
		idFamily = call("createToFamily", "familyName=Home").get("data").getAsInt();
		call("addGateway", "idFamily=" + idFamily + "&idGateway=" + idGateway + "&nameGateway=Gw");
		call("updateUserFamilyMsg", "idFamily=" + idFamily);
		T_CurrentData2 session = new T_CurrentData2();
		session.setUsername(user);
		session.setToken(token);
		T_CurrentData userMsg = new T_CurrentData();
		userMsg.setIdFamily(idFamily);
		userMsg.setFamilyName("Home");
		session.setUserMsg(userMsg);
		// The session is stored and also set on app.currentData, so the stored copy and the
		// in-memory copy agree.
		SessionStore.saveCurrentData(app, session);
		app.currentData = session;
		FamilyDetail house = new FamilyDetail("Home", idFamily, null);
		gateway = new Gateway("Gw", idGateway, 1, null);
		house.gatewayList.add(gateway);
		// The list is cleared so this house is the only family, at index 0, which the tests pass
		// as the "house" extra.
		app.families.clear();
		app.families.add(house);
	}

	private static String next(int digits) {
		// The counter is left-padded with fifteen zeros, and the last digits are kept. For
		// example, counter 123 with 7 digits gives "0000123". If the counter has more digits than
		// requested, its high digits are dropped.
		String s = "000000000000000" + seq.incrementAndGet();
		return s.substring(s.length() - digits);
	}

	/** A new 16-character device id of the catalog's type key. */
	public static String newId(String typeKey) {
		// 2 + key length + 10 = 16, so the documented length holds only for a four-character type
		// key.
		return "01" + typeKey + next(10);
	}

	/** Posts a form body (this user's name and token added) to the stand-in; the reply must have status true. */
	public JsonObject call(String path, String form) {
		// The credentials go first, and the form is appended unchanged, so its values must already
		// be form-encoded.
		JsonObject reply = post(path, "username=" + user + "&reqToken=" + token + "&" + form);
		if (!reply.get("status").getAsBoolean()) {
			throw new AssertionError(path + ": " + reply);
		}
		return reply;
	}

	/** Adds a device on the gateway through the stand-in (addDevice), one entry per channel name. */
	public String addDevice(String typeKey, String name, String... channelNames) {
		String id = newId(typeKey);
		StringBuilder list = new StringBuilder();
		// Math.max keeps at least one entry. With no names, one entry is sent for channel 1 with
		// an empty name. With names "A" and "B", two entries are sent, with num_channel 1 and 2.
		for (int i = 0; i < Math.max(1, channelNames.length); i++) {
			list.append(i == 0 ? "" : ",").append("{\"equipment_code\":\"").append(id).append("\",\"name_device\":\"")
					.append(name).append("\",\"num_channel\":\"").append(i + 1).append("\",\"name_channel\":\"")
					.append(channelNames.length == 0 ? "" : channelNames[i]).append("\"}");
		}
		// This endpoint takes JSON, so the token and user name travel inside the body as req_token
		// and username.
		JsonObject reply = post("addDevice", "{\"req_token\":\"" + token + "\",\"username\":\"" + user + "\",\"terminal_code\":\""
				+ idGateway + "\",\"equipment_list\":{\"EQUIPMENTLIST\":[" + list + "]}}");
		if (!reply.get("status").getAsBoolean()) {
			throw new AssertionError(reply.toString());
		}
		return id;
	}

	public static JsonObject post(String path, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + Backend.HOST + ":" + Backend.PORT + "/smarthome/" + path)
					.openConnection();
			// Enabling output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// getInputStream throws on an error status, so a 4xx or 5xx reply also ends in the
			// AssertionError below, as does a reply that is not a JSON object.
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(out);
			}
			return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the header's right button (HeaderLayout). */
	public static void clickHeaderRight(Activity activity) {
		ViewGroup right = activity.findViewById(R.id.header_layout_rightview_container);
		right.findViewById(R.id.header_layout_buttonlayout).performClick();
	}

	/** Waits until the activity has finished; returns its result code. */
	public static int resultOf(Activity activity) {
		// Waiting for finish ensures the result code read is the one the activity set before
		// closing.
		TestSupport.idleUntil(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}
}
