/*
 * Stand-in for the smart-home backend: the endpoints of the intercom and push area (see Backend):
 * the houses of each user and the current one (showUserEstateMsgs, updateUserEstateMsg), the push
 * registration id (returnJPushRegID), the message lists paged by start/end (getNotices,
 * getToAlarmRecord, getAlarmingRecord) and their read states (setNoticeReadState,
 * setAlarmingRecordReadState).
 */
package com.welbefen.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallApi {

	/** A house of a user, as showUserEstateMsgs sends it. */
	public static final class House {
		public String estatename;
		public String estatecode;
		public String buildName;
		public String housecode;
		public int isCtalk;
		public int isCdoor;

		public House(String estatename, String estatecode, String buildName, String housecode, int isCdoor, int isCtalk) {
			this.estatename = estatename;
			this.estatecode = estatecode;
			this.buildName = buildName;
			this.housecode = housecode;
			this.isCdoor = isCdoor;
			this.isCtalk = isCtalk;
		}
	}

	/** A message record: notice, alarm record or alarming record. */
	public static final class Msg {
		public int id;
		public String title;
		public String content;
		public String type;
		public String createTime;
		public int isRead;
	}

	public static final String NOTICES = "getNotices", ALARM_RECORDS = "getToAlarmRecord", ALARMING = "getAlarmingRecord";
	private static final AtomicInteger ids = new AtomicInteger(1);
	private static final Map<String, List<House>> houses = new ConcurrentHashMap<>();
	/** username -> "estatecode,housecode" of the current house. */
	public static final Map<String, String> currentHouse = new ConcurrentHashMap<>();
	public static final Map<String, String> regIds = new ConcurrentHashMap<>();
	/** list name (the apiPath that reads it) -> username -> records, newest first. */
	private static final Map<String, Map<String, List<Msg>>> messages = new ConcurrentHashMap<>();

	static void register(Backend backend) {
		backend.on("showUserEstateMsgs", req -> Backend.Reply.ok(housesOf(backend.user(req))));
		backend.on("updateUserEstateMsg", req -> {
			String user = backend.user(req);
			for (House h : housesOf(user)) {
				if (h.estatecode.equals(req.p("estatecode")) && h.housecode.equals(req.p("housecode"))) {
					currentHouse.put(user, h.estatecode + "," + h.housecode);
					return Backend.Reply.ok("");
				}
			}
			return Backend.Reply.fail("house not found");
		});
		backend.on("returnJPushRegID", req -> {
			regIds.put(backend.user(req), req.p("jpushRegID"));
			return Backend.Reply.ok("");
		});
		for (String list : new String[]{NOTICES, ALARM_RECORDS, ALARMING}) {
			backend.on(list, req -> {
				List<Msg> all = list(list, backend.user(req));
				int start = Math.min(Integer.parseInt(req.p("start")), all.size());
				int end = Math.min(Math.max(Integer.parseInt(req.p("end")), start), all.size());
				return Backend.Reply.ok(new ArrayList<>(all.subList(start, end)));
			});
		}
		backend.on("setNoticeReadState", req -> markRead(list(NOTICES, backend.user(req)), req.p("id")));
		backend.on("setAlarmingRecordReadState", req -> markRead(list(ALARMING, backend.user(req)), req.p("id")));
	}

	/** The houses of a user; an account starts with the house the property register gave it. */
	public static List<House> housesOf(String user) {
		return houses.computeIfAbsent(user, u -> {
			List<House> list = new CopyOnWriteArrayList<>();
			AccountsApi.Account a = AccountsApi.accounts.get(u);
			if (a != null) {
				list.add(new House(a.estatename, a.estatecode, a.buildName, a.housecode, a.isCdoor, a.isCtalk));
			}
			return list;
		});
	}

	private static Backend.Reply markRead(List<Msg> list, String id) {
		for (Msg m : list) {
			if (String.valueOf(m.id).equals(id)) {
				m.isRead = 1;
				return Backend.Reply.ok("");
			}
		}
		return Backend.Reply.fail("no such message");
	}

	public static List<Msg> list(String list, String user) {
		return messages.computeIfAbsent(list, k -> new ConcurrentHashMap<>()).computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
	}

	/** Adds a record to a user's list (as the alarm system or the property office would). */
	public static Msg add(String list, String user, String title, String type) {
		Msg m = new Msg();
		m.id = ids.getAndIncrement();
		m.title = title;
		m.content = title + " (details)";
		m.type = type;
		m.createTime = String.format("2026-12-16 10:%02d:00", m.id % 60);
		list(list, user).add(0, m);
		return m;
	}
}
