/*
 * Stand-in for the smart-home backend: the endpoints of the door area (see Backend). It issues the door key of
 * each house (17 random bytes sent as 23 characters of unpadded URL-safe Base64, valid for a day; DoorLock asks
 * checkDoorKey whether a key opens), the host QR codes, and the visitor passes and QR codes with their records.
 * (The notices are CallApi's, the current house is the one CallApi keeps.)
 */
package com.welbefen.stubs;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DoorApi {

	/** Door keys open for this long after they are issued. */
	public static final long KEY_VALIDITY_MS = 24L * 3600 * 1000;
	/** Host QR codes and visitor passes are valid for this many minutes. */
	public static final int HOST_QR_MINUTES = 5;
	public static final int PASS_MINUTES = 24 * 60;

	/** Key checks: the lock's answer byte. */
	public static final int KEY_BAD = 0, KEY_OPENS = 1, KEY_EXPIRED = 2;

	public static final class DoorKey {
		public final String house;
		public final String token;
		public volatile long issuedAt;

		DoorKey(String house, String token, long issuedAt) {
			this.house = house;
			this.token = token;
			this.issuedAt = issuedAt;
		}
	}

	public static final class Pass {
		public final String id;
		public final String username;
		public final String guestName;
		public final String tempPass;
		public final int isQRorTemPass;
		public final String carNumber;
		public final String identityCard;
		public final String address;
		public final long createdAt;
		/** 1 valid, 2 timed out, 3 used. */
		public volatile int state = 1;

		Pass(String id, String username, String guestName, String tempPass, int isQRorTemPass, String carNumber,
				String identityCard, String address, long createdAt) {
			this.id = id;
			this.username = username;
			this.guestName = guestName;
			this.tempPass = tempPass;
			this.isQRorTemPass = isQRorTemPass;
			this.carNumber = carNumber;
			this.identityCard = identityCard;
			this.address = address;
			this.createdAt = createdAt;
		}
	}

	/** While set, door keys are handed out only once it is released (a slow network). */
	public static volatile CountDownLatch keyHeld;
	/** While set, door keys are answered with this reply instead (a faulty server). */
	public static volatile Backend.Reply keyReply;
	private static final SecureRandom random = new SecureRandom();
	private static final AtomicInteger ids = new AtomicInteger(5000);
	/** estatecode + housecode -> the house's current door key. */
	public static final Map<String, DoorKey> currentKeys = new ConcurrentHashMap<>();
	/** token -> every key ever issued. */
	private static final Map<String, DoorKey> issuedKeys = new ConcurrentHashMap<>();
	/** username -> tempass -> expiry, of the host QR codes issued. */
	public static final Map<String, Map<String, Long>> hostCodes = new ConcurrentHashMap<>();
	public static final List<Pass> passes = new CopyOnWriteArrayList<>();

	/** The estatecode and housecode of the user's current house (CallApi keeps the choice), or null. */
	public static String[] houseOf(String username) {
		String chosen = CallApi.currentHouse.get(username);
		if (chosen != null) {
			return chosen.split(",");
		}
		AccountsApi.Account account = AccountsApi.accounts.get(username);
		return account == null ? null : new String[]{account.estatecode, account.housecode};
	}

	/** The key of a house, a new one when it has none or its key has run out. */
	public static synchronized DoorKey keyOf(String estatecode, String housecode) {
		String house = estatecode + housecode;
		DoorKey key = currentKeys.get(house);
		long now = System.currentTimeMillis();
		if (key == null || now - key.issuedAt >= KEY_VALIDITY_MS) {
			byte[] bytes = new byte[17];
			random.nextBytes(bytes);
			key = new DoorKey(house, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), now);
			currentKeys.put(house, key);
			issuedKeys.put(key.token, key);
		}
		return key;
	}

	/** Ages the house's key past its validity, as a day passing would. */
	public static void ageKey(String estatecode, String housecode) {
		DoorKey key = currentKeys.get(estatecode + housecode);
		if (key != null) {
			key.issuedAt -= KEY_VALIDITY_MS;
		}
	}

	/**
	 * The rule the locks apply to the 17 key bytes they receive: KEY_OPENS for a current key of a house in the
	 * lock's building (its 4-character number, "0000" serving every house), KEY_EXPIRED for one that has run out
	 * or been replaced, KEY_BAD otherwise.
	 */
	public static int checkDoorKey(byte[] key, String building) {
		DoorKey issued = issuedKeys.get(Base64.getUrlEncoder().withoutPadding().encodeToString(key));
		if (issued == null) {
			return KEY_BAD;
		}
		// the house is estatecode (8) + housecode, whose first 4 characters are the building
		if (!"0000".equals(building) && !issued.house.startsWith(building, 8)) {
			return KEY_BAD;
		}
		if (currentKeys.get(issued.house) != issued || System.currentTimeMillis() - issued.issuedAt >= KEY_VALIDITY_MS) {
			return KEY_EXPIRED;
		}
		return KEY_OPENS;
	}

	static void register(Backend backend) {
		backend.on("findhouseCodesByEstateAndHouse", req -> {
			CountDownLatch held = keyHeld;
			if (held != null) {
				held.await(10, TimeUnit.SECONDS);
			}
			if (keyReply != null) {
				return keyReply;
			}
			String user = backend.user(req);
			String[] house = houseOf(user);
			if (house == null) {
				return new Backend.Reply(false, "1202", "用户不存在", "");
			}
			AccountsApi.Account account = AccountsApi.accounts.get(user);
			if (account != null && account.isCdoor != 1) {
				return new Backend.Reply(false, "1506", "用户不在该房屋", "");
			}
			Map<String, String> data = new LinkedHashMap<>();
			data.put("encryptEstateHouse", keyOf(house[0], house[1]).token);
			return Backend.Reply.ok(data);
		});
		backend.on("findQRCodeForHost", req -> {
			String user = backend.user(req);
			String tempass = "H" + req.p("estatecode") + req.p("housecode") + String.format("%08d", random.nextInt(100000000));
			hostCodes.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
					.put(tempass, System.currentTimeMillis() + HOST_QR_MINUTES * 60000L);
			Map<String, String> data = new LinkedHashMap<>();
			data.put("tempass", tempass);
			data.put("valiateTime", String.valueOf(HOST_QR_MINUTES));
			return Backend.Reply.ok(data);
		});
		backend.on("getTempPassAndQRCode", req -> {
			String user = backend.user(req);
			if (req.p("guestName").trim().isEmpty()) {
				return Backend.Reply.fail("访客姓名不能为空");
			}
			int type = "2".equals(req.p("isQRorTemPass")) ? 2 : 1;
			// keypad codes are 6 digits, QR codes carry a longer token
			String tempPass = type == 1 ? String.format("%06d", random.nextInt(1000000))
					: "V" + String.format("%012d", Math.abs(random.nextLong() % 1000000000000L));
			Pass pass = new Pass(String.valueOf(ids.incrementAndGet()), user, req.p("guestName"), tempPass, type,
					req.p("CarNumber"), req.p("identityCard"), req.p("estatecode") + req.p("housecode"),
					System.currentTimeMillis());
			passes.add(pass);
			Map<String, Object> data = passJson(pass);
			data.put("isQRorTemPass", type);
			data.put("hasCar", "1".equals(req.p("hasCar")));
			return Backend.Reply.ok("生成成功", data);
		});
		backend.on("getTempQRPassRecode", req -> {
			String user = backend.user(req);
			List<Map<String, Object>> list = new ArrayList<>();
			for (Pass pass : passes) {
				if (pass.username.equals(user) && pass.address.equals(req.p("estatecode") + req.p("housecode"))) {
					Map<String, Object> record = passJson(pass);
					record.put("isQRorTP", pass.isQRorTemPass);
					list.add(0, record);
				}
			}
			return Backend.Reply.ok(list);
		});
		backend.on("deleteTempPassRecode", req -> {
			String user = backend.user(req);
			for (Pass pass : passes) {
				if (pass.id.equals(req.p("id")) && pass.username.equals(user)) {
					passes.remove(pass);
					return Backend.Reply.ok("删除成功", "");
				}
			}
			return Backend.Reply.fail("记录不存在");
		});
	}

	private static Map<String, Object> passJson(Pass pass) {
		long validUntil = pass.createdAt + PASS_MINUTES * 60000L;
		if (pass.state == 1 && System.currentTimeMillis() > validUntil) {
			pass.state = 2;
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", pass.id);
		data.put("guestName", pass.guestName);
		data.put("tempPass", pass.tempPass);
		data.put("valiateTime", time(validUntil).substring(0, 16));
		data.put("createTime", time(pass.createdAt));
		data.put("state", pass.state);
		data.put("carNumber", pass.carNumber);
		data.put("identityCard", pass.identityCard);
		data.put("address", pass.address);
		return data;
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
