/*
 * Stand-in for the smart-home backend: the endpoints of the accounts area (see Backend). It keeps the accounts
 * in memory (username = country code + phone, the password as the app encodes it, nickname and the house the
 * property register gives each new account), the last verification code sent to each phone (readable by tests,
 * as an SMS would be), the adverts with their images, and the two portal pages.
 */
package com.welbefen.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AccountsApi {

	public static final class Account {
		public final String username;
		public final String countryCode;
		public final String phone;
		public volatile String password;
		public volatile String nickName;
		public final String estatename;
		public final String estatecode;
		public final String buildName;
		public final String housecode;
		/** 1 = door functions on. */
		public volatile int isCdoor = 1;
		public volatile int isCtalk = 1;

		Account(String countryCode, String phone, String password, int room) {
			this.username = countryCode + phone;
			this.countryCode = countryCode;
			this.phone = phone;
			this.password = password;
			this.nickName = phone;
			this.estatename = "Garden Court";
			this.estatecode = "44010001";
			this.buildName = " Block 1 Room " + room;
			this.housecode = String.format("01%04d", room);
		}
	}

	/** username -> account. */
	public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** country code + phone -> the last verification code sent to it. */
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final AtomicInteger rooms = new AtomicInteger(100);
	private static final SecureRandom random = new SecureRandom();
	/** Advert image paths, in banner order. */
	private static final List<String> adverts = new ArrayList<>();

	/** The last verification code the stand-in sent to this phone, or null. */
	public static String lastCode(String countryCode, String phone) {
		return codes.get(countryCode + phone);
	}

	/** Opens an account, as a successful appRegister does; the password is given as the app encodes it. */
	public static Account register(String countryCode, String phone, String password) {
		Account account = new Account(countryCode, phone, password, rooms.incrementAndGet());
		accounts.put(account.username, account);
		return account;
	}

	static void register(Backend backend) {
		backend.on("appGetVerifyForRegister", req -> {
			if (accounts.containsKey(req.p("countryCode") + req.p("phone"))) {
				return Backend.Reply.fail("该手机号已注册");
			}
			return sendCode(req);
		});
		backend.on("appRegister", req -> {
			String key = req.p("countryCode") + req.p("phone");
			if (!req.p("verifyCode").equals(codes.get(key))) {
				return Backend.Reply.fail("验证码错误");
			}
			if (accounts.containsKey(key)) {
				return Backend.Reply.fail("该手机号已注册");
			}
			codes.remove(key);
			register(req.p("countryCode"), req.p("phone"), req.p("password"));
			return Backend.Reply.ok("注册成功", "");
		});
		backend.on("appGetVerifyForForget", req -> {
			if (!accounts.containsKey(req.p("countryCode") + req.p("phone"))) {
				return Backend.Reply.fail("用户不存在");
			}
			return sendCode(req);
		});
		backend.on("forgetPassword", req -> {
			String key = req.p("countryCode") + req.p("phone");
			if (req.p("verifyCode").isEmpty()) {
				return Backend.Reply.fail("验证码不能为空，请先获取验证码填写后提交！");
			}
			Account account = accounts.get(key);
			if (account == null) {
				return Backend.Reply.fail("用户不存在");
			}
			if (!req.p("verifyCode").equals(codes.get(key))) {
				return Backend.Reply.fail("验证码错误");
			}
			codes.remove(key);
			account.password = req.p("newPassword");
			return Backend.Reply.ok("重置密码成功", "");
		});
		backend.on("appLogin", req -> {
			Account account = accounts.get(req.p("countryCode") + req.p("phone"));
			if (account == null || !account.password.equals(req.p("password"))) {
				return Backend.Reply.fail("用户名或者密码错误");
			}
			// as the real server's: unique, ending in the 13-digit issue time that the app compares on a forced logout
			String token = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
			backend.tokens.put(token, account.username);
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("token", token);
			data.put("username", account.username);
			data.put("userMsg", userMsg(account));
			return Backend.Reply.ok("登录成功", data);
		});
		Backend.Handler userInfo = req -> Backend.Reply.ok(userMsg(accounts.get(backend.user(req))));
		backend.on("returnUserMsg", userInfo);
		backend.on("returnUserMess", userInfo);
		backend.on("appChangeNickname", req -> {
			Account account = accounts.get(backend.user(req));
			account.nickName = req.p("nickname");
			return Backend.Reply.ok("更改昵称成功", "");
		});
		backend.on("appExit", req -> {
			backend.user(req);
			backend.tokens.remove(req.p("reqToken"));
			return Backend.Reply.ok("");
		});
		backend.on("getAdvertis", req -> {
			List<Map<String, String>> list = new ArrayList<>();
			for (String path : adverts) {
				Map<String, String> advert = new LinkedHashMap<>();
				advert.put("url", "http://" + Backend.HOST + ":" + Backend.PORT + path);
				list.add(advert);
			}
			return Backend.Reply.ok(list);
		});
		addAdvert(backend, "/adverts/1.png", new Color(0x42A5F5));
		addAdvert(backend, "/adverts/2.png", new Color(0x66BB6A));
		page(backend, "/portal/privacyGuideline.html", "Privacy policy",
				"The app keeps your phone number, house and devices only to run the services you use.");
		page(backend, "/portal/agreement.html", "User agreement",
				"Use the app only for your own home and keep your password to yourself.");
	}

	private static Backend.Reply sendCode(Backend.Request req) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(req.p("countryCode") + req.p("phone"), code);
		return Backend.Reply.ok("验证码已发送", "");
	}

	/** The user info (entity T_CurrentData) of an account; the family is the user's current one in the houses stand-in. */
	private static Map<String, Object> userMsg(Account account) {
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("estatename", account.estatename);
		msg.put("estatecode", account.estatecode);
		msg.put("buildName", account.buildName);
		msg.put("housecode", account.housecode);
		msg.put("nickName", account.nickName);
		msg.put("houseName", account.buildName.trim());
		msg.put("isCtalk", account.isCtalk);
		msg.put("isCdoor", account.isCdoor);
		Integer idFamily = HousesApi.currentFamily.get(account.username);
		HousesApi.Family family = idFamily == null ? null : HousesApi.families.get(idFamily);
		msg.put("idFamily", family == null ? 0 : family.idFamily);
		msg.put("familyName", family == null ? "" : family.familyName);
		return msg;
	}

	private static void addAdvert(Backend backend, String path, Color color) {
		BufferedImage image = new BufferedImage(320, 140, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 320, 140);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		backend.serveFile(path, "image/png", out.toByteArray());
		adverts.add(path);
	}

	private static void page(Backend backend, String path, String title, String text) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3><p>" + text + "</p></body></html>";
		backend.serveFile(path, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
