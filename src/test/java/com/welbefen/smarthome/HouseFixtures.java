package com.welbefen.smarthome;

import android.app.Activity;
import android.view.View;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.FamilyStore;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.stubs.AccountsApi;
import com.welbefen.stubs.Backend;
import com.welbefen.stubs.HousesApi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the houses tests: a signed-in user with unique names, families on the stand-in. */
final class HouseFixtures {

	private static final AtomicInteger seq = new AtomicInteger();

	static final String PASSWORD = "secret1";

	final MyApp app;
	final AccountsApi.Account account;
	final String user;
	final String token;

	/** Signs a new account in: the stand-in knows its token and the app holds its session. */
	HouseFixtures() {
		TestSupport.backend();
		account = AccountsApi.register("86", "139" + (System.nanoTime() % 100000000 + seq.incrementAndGet()),
				PasswordEncoder.encode(PASSWORD));
		user = account.username;
		token = "tok-" + user;
		TestSupport.backend().tokens.put(token, user);
		app = MyApp.getInstance();
		T_CurrentData2 session = new T_CurrentData2();
		session.setUsername(user);
		session.setToken(token);
		T_CurrentData info = new T_CurrentData();
		info.setEstatecode(account.estatecode);
		info.setHousecode(account.housecode);
		info.setIsCtalk(1);
		info.setFamilyName("");
		session.setUserMsg(info);
		app.currentData = session;
		SessionStore.saveCurrentData(app, session);
		app.families = FamilyStore.getInstance(app).getFamilyList();
		app.families.clear();
	}

	/** A unique name of at most 10 characters. */
	static String name(String prefix) {
		return prefix + seq.incrementAndGet();
	}

	/** A family of another user (or of this one), on the stand-in only. */
	static HousesApi.Family family(String owner, String name) {
		HousesApi.Family family = new HousesApi.Family(HousesApi.ids.incrementAndGet(), name, owner);
		HousesApi.families.put(family.idFamily, family);
		return family;
	}

	/** A family of this user, on the stand-in and in the app's list, as the house tab loads it; returns its index. */
	int myFamily(HousesApi.Family family) {
		app.families.add(new FamilyDetail(family.familyName, family.idFamily, null));
		return app.families.size() - 1;
	}

	/** Makes the family the user's current one, on the stand-in and in the session. */
	void current(HousesApi.Family family) {
		HousesApi.currentFamily.put(user, family.idFamily);
		app.currentData.getUserMsg().setIdFamily(family.idFamily);
		app.currentData.getUserMsg().setFamilyName(family.familyName);
		SessionStore.saveCurrentData(app, app.currentData);
	}

	/** Gives the family a gateway and a one-channel switch, added through the devices endpoints. */
	void addLamp(HousesApi.Family family) throws Exception {
		String unique = ("" + System.nanoTime()).substring(0, 10);
		String gateway = ("GW" + unique + "000000").substring(0, 16);
		family.gateways.add(new HousesApi.Gateway(gateway, "Hall"));
		post("addDevice", "{\"req_token\":\"" + token + "\",\"username\":\"" + user + "\",\"terminal_code\":\"" + gateway
				+ "\",\"equipment_list\":{\"EQUIPMENTLIST\":[{\"equipment_code\":\"010111" + unique
				+ "\",\"name_device\":\"Lamp\",\"num_channel\":\"1\",\"name_channel\":\"Lamp\"}]}}");
	}

	/** Posts to the stand-in as another client would (seeding devices through the devices endpoints). */
	static String post(String apiPath, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + Backend.HOST + ":" + Backend.PORT + "/smarthome/" + apiPath).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The header's right button (delete or save). */
	static void clickHeaderRight(Activity activity) {
		activity.findViewById(R.id.header_layout_rightview_container).findViewById(R.id.header_layout_buttonlayout).performClick();
	}

	static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}
}
