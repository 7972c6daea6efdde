/*
 * Stand-in for the smart-home backend: the endpoints of the houses area (see Backend). It keeps, in memory,
 * families with their members, join requests, gateways, device groups and scenes (group 0 = the whole house),
 * each user's current family, the defence zones and arming state of each estate + house, and each user's
 * system messages. The devices stand-in reads the families, gateways and groups below (and adds to a group's
 * channels); it tells this one about devices through HousesApi.devices. Member names and the disarm password
 * (the login password) come from the accounts stand-in.
 */
package com.welbefen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each family, gateway, scene, zone and message endpoint from the static maps above, with
 * every handler first resolving the caller through user(), so an unknown token ends the request
 * before any state changes. The family, gateway, group and scene lookups return null unless the
 * caller belongs to the owning family, and the handlers turn that null into a failure reply. One
 * shared counter numbers families, scenes and messages, so the version that showFamilyMess reports
 * goes up with any of them. Until DevicesApi replaces devices, the device lists come back empty.
 */
public final class HousesApi {

	/** Ids of families, groups, scenes, zones rows and messages. */
	public static final AtomicInteger ids = new AtomicInteger(100);
	/** Families by idFamily. */
	public static final Map<Integer, Family> families = new ConcurrentHashMap<>();
	/** username -> idFamily of the user's current family. */
	public static final Map<String, Integer> currentFamily = new ConcurrentHashMap<>();
	/** estatecode + "/" + housecode -> alarm panel. */
	public static final Map<String, Panel> panels = new ConcurrentHashMap<>();
	/** username -> system messages, oldest first. */
	public static final Map<String, List<Message>> messages = new ConcurrentHashMap<>();

	/** What the devices stand-in tells this one; DevicesApi sets it. Each element is an entity/Device JSON object. */
	public interface Devices {
		/** Every device channel on the family's gateways. */
		List<?> ofFamily(Family family);

		/** The device channels with these idCtrl, in that order. */
		List<?> ofChannels(List<Integer> idCtrls);
	}

	public static volatile Devices devices = new Devices() {
		@Override
		public List<?> ofFamily(Family family) {
			return new ArrayList<>();
		}

		@Override
		public List<?> ofChannels(List<Integer> idCtrls) {
			return new ArrayList<>();
		}
	};

	public static final class Family {
		public final int idFamily;
		public volatile String familyName;
		/** The administrator's username. */
		public volatile String owner;
		/** Usernames of the members, the owner included. */
		public final List<String> members = new CopyOnWriteArrayList<>();
		/** Pending join requests: username -> message. */
		public final Map<String, String> requests = new ConcurrentHashMap<>();
		public final List<Gateway> gateways = new CopyOnWriteArrayList<>();
		public final List<Group> groups = new CopyOnWriteArrayList<>();
		public final List<Scene> scenes = new CopyOnWriteArrayList<>();

		public Family(int idFamily, String familyName, String owner) {
			this.idFamily = idFamily;
			this.familyName = familyName;
			this.owner = owner;
			members.add(owner);
		}
	}

	public static final class Gateway {
		/** 16 characters [A-Z0-9]. */
		public volatile String idGateway;
		public volatile String nameGateway;
		/** 1 online, 0 offline. */
		public volatile int state = 1;

		public Gateway(String idGateway, String nameGateway) {
			this.idGateway = idGateway;
			this.nameGateway = nameGateway;
		}
	}

	public static final class Group {
		public final int idGroup;
		public volatile String nameGroup;
		/** idCtrl of the device channels in the group. */
		public final List<Integer> channels = new CopyOnWriteArrayList<>();

		public Group(int idGroup, String nameGroup) {
			this.idGroup = idGroup;
			this.nameGroup = nameGroup;
		}
	}

	public static final class Scene {
		public final int idScene;
		public volatile String nameScene;
		/** 0-7. */
		public volatile int picture;
		/** 0 = the whole house. */
		public volatile int idGroup;
		/** idCtrl -> state the scene sets. */
		public final Map<Integer, Integer> states = new ConcurrentHashMap<>();

		public Scene(int idScene) {
			this.idScene = idScene;
		}
	}

	public static final class Panel {
		/** numDefence (1-32) -> name. */
		public final Map<Integer, String> zones = new ConcurrentSkipListMap<>();
		/** 0 leave, 1 home, 2 stay-out, 3 disarmed. */
		public volatile int state = 3;
	}

	public static final class Message {
		public final int id;
		public volatile int isRead;
		public final String context;
		public final String date;

		public Message(int id, String context, String date) {
			this.id = id;
			this.context = context;
			this.date = date;
		}
	}

	static void register(Backend backend) {
		// families
		backend.on("createToFamily", req -> {
			String user = user(backend, req);
			String name = req.p("familyName");
			if (name.isEmpty()) {
				return Backend.Reply.fail("enter a family name");
			}
			Family family = new Family(ids.incrementAndGet(), name, user);
			families.put(family.idFamily, family);
			currentFamily.putIfAbsent(user, family.idFamily);
			return Backend.Reply.ok("family created", family.idFamily);
		});
		backend.on("updateFamilyName", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			if (req.p("nameFamily").isEmpty()) {
				return Backend.Reply.fail("enter a family name");
			}
			family.familyName = req.p("nameFamily");
			return Backend.Reply.ok("family renamed", null);
		});
		backend.on("deleteFamily", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			families.remove(family.idFamily);
			currentFamily.values().removeIf(id -> id == family.idFamily);
			return Backend.Reply.ok("family deleted", null);
		});
		backend.on("showUserAllFamily", req -> {
			String user = user(backend, req);
			List<Object> list = new ArrayList<>();
			for (Family f : familiesOf(user)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idFamily", f.idFamily);
				m.put("familyName", f.familyName);
				list.add(m);
			}
			return Backend.Reply.ok(list);
		});
		backend.on("updateUserFamilyMsg", req -> {
			String user = user(backend, req);
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			currentFamily.put(user, family.idFamily);
			return Backend.Reply.ok("current family set", null);
		});
		backend.on("showFamilyMess", req -> {
			String user = user(backend, req);
			List<Object> list = new ArrayList<>();
			for (Family f : familiesOf(user)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idFamily", f.idFamily);
				m.put("familyName", f.familyName);
				m.put("groups", groupsJson(f));
				m.put("scenes", sceneGroupsJson(f));
				list.add(m);
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("familyAllMessages", list);
			data.put("version", ids.get());
			return Backend.Reply.ok(data);
		});

		// members and join requests
		backend.on("requestToFamily", req -> {
			String user = user(backend, req);
			Family family = req.p("idFamily").matches("\\d+") ? families.get(Integer.valueOf(req.p("idFamily"))) : null;
			if (family == null) {
				return Backend.Reply.fail("this family does not exist");
			}
			if (family.members.contains(user)) {
				return Backend.Reply.fail("you are already a member");
			}
			family.requests.put(user, req.p("msg"));
			inform(family.owner, user + " asks to join " + family.familyName + ": " + req.p("msg"));
			return Backend.Reply.ok("request sent", null);
		});
		backend.on("watchToFamily", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, String> e : family.requests.entrySet()) {
				list.add(account(e.getKey(), e.getValue()));
			}
			return Backend.Reply.ok(list);
		});
		backend.on("showFamilyuser", req -> {
			String user = user(backend, req);
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			List<Object> list = new ArrayList<>();
			for (String member : family.members) {
				if (!member.equals(user)) {
					list.add(account(member, null));
				}
			}
			return Backend.Reply.ok(list);
		});
		backend.on("responseToFamily", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			String asker = req.p("addUsername");
			if (family == null || family.requests.remove(asker) == null) {
				return Backend.Reply.fail("no such request");
			}
			if ("1".equals(req.p("state"))) {
				family.members.add(asker);
				currentFamily.putIfAbsent(asker, family.idFamily);
				inform(asker, "You joined " + family.familyName);
				return Backend.Reply.ok("request accepted", null);
			}
			inform(asker, "Your request to join " + family.familyName + " was declined");
			return Backend.Reply.ok("request declined", null);
		});
		backend.on("controlToFamily", req -> {
			String user = user(backend, req);
			Family family = family(backend, req, req.p("idFamily"));
			String member = req.p("moveusername");
			if (family == null || member.equals(user) || !family.members.contains(member)) {
				return Backend.Reply.fail("no such member");
			}
			if ("1".equals(req.p("state"))) {
				// the administrator hands the family over and leaves it
				family.owner = member;
				family.members.remove(user);
				currentFamily.remove(user, family.idFamily);
				inform(member, "You are now the administrator of " + family.familyName);
				return Backend.Reply.ok("administrator changed", null);
			}
			family.members.remove(member);
			currentFamily.remove(member, family.idFamily);
			inform(member, "You were removed from " + family.familyName);
			return Backend.Reply.ok("member deleted", null);
		});

		// gateways
		backend.on("addGateway", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			String id = req.p("idGateway");
			if (!id.matches("[A-Z0-9]{16}")) {
				return Backend.Reply.fail("the gateway ID is 16 letters or digits");
			}
			if (gateway(id) != null) {
				return Backend.Reply.fail("this gateway is already added");
			}
			family.gateways.add(new Gateway(id, req.p("nameGateway")));
			return Backend.Reply.ok("gateway added", null);
		});
		backend.on("listGatewayAndState", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			List<Object> list = new ArrayList<>();
			for (Gateway g : family.gateways) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idGateway", g.idGateway);
				m.put("nameGateway", g.nameGateway);
				m.put("state", g.state);
				list.add(m);
			}
			return Backend.Reply.ok(list);
		});
		backend.on("updateGatewayName", req -> {
			Gateway gateway = gateway(backend, req, req.p("idGateway"));
			if (gateway == null) {
				return Backend.Reply.fail("no such gateway");
			}
			gateway.nameGateway = req.p("nameGateway");
			return Backend.Reply.ok("gateway renamed", null);
		});
		backend.on("updateGateway", req -> {
			Gateway gateway = gateway(backend, req, req.p("oldIdGateway"));
			String id = req.p("idGateway");
			if (gateway == null) {
				return Backend.Reply.fail("no such gateway");
			}
			if (!id.matches("[A-Z0-9]{16}")) {
				return Backend.Reply.fail("the gateway ID is 16 letters or digits");
			}
			if (gateway(id) != null) {
				return Backend.Reply.fail("this gateway is already added");
			}
			gateway.idGateway = id;
			return Backend.Reply.ok("gateway replaced", null);
		});
		backend.on("deleteGateway", req -> {
			Gateway gateway = gateway(backend, req, req.p("idGateway"));
			if (gateway == null) {
				return Backend.Reply.fail("no such gateway");
			}
			for (Family f : families.values()) {
				f.gateways.remove(gateway);
			}
			return Backend.Reply.ok("gateway deleted", null);
		});

		// groups and their devices
		backend.on("getGroupList", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			return family == null ? Backend.Reply.fail("no such family") : Backend.Reply.ok(groupsJson(family));
		});
		backend.on("listFamilyDeviceV2", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			return family == null ? Backend.Reply.fail("no such family") : Backend.Reply.ok(devices.ofFamily(family));
		});
		backend.on("getDevicefromGroupV2", req -> {
			Group group = group(backend, req, req.p("idGroup"));
			return group == null ? Backend.Reply.fail("no such group") : Backend.Reply.ok(devices.ofChannels(group.channels));
		});

		// scenes
		backend.on("getSceneControlID", req -> {
			Family family = family(backend, req, req.p("idFamily"));
			return family == null ? Backend.Reply.fail("no such family") : Backend.Reply.ok(sceneGroupsJson(family));
		});
		backend.on("getUserSceneControlID", req -> {
			String user = user(backend, req);
			Integer id = currentFamily.get(user);
			Family family = id == null ? null : families.get(id);
			if (family == null || !family.members.contains(user)) {
				return Backend.Reply.fail("choose a family first");
			}
			return Backend.Reply.ok(sceneGroupsJson(family));
		});
		backend.on("AddSceneControl", req -> {
			JsonObject body = req.json.getAsJsonObject();
			Family family = family(backend, req, req.p("id_family"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			int picture = body.get("picture").getAsInt();
			JsonArray content = body.getAsJsonArray("scene_content");
			if (req.p("info_name").isEmpty() || picture < 0 || picture > 7 || content == null || content.size() == 0) {
				return Backend.Reply.fail("incomplete scene");
			}
			int idScene = body.get("info_id").getAsInt();
			Scene scene = idScene == 0 ? new Scene(ids.incrementAndGet()) : scene(family, idScene);
			if (scene == null) {
				return Backend.Reply.fail("no such scene");
			}
			JsonObject groupContent = content.get(0).getAsJsonObject();
			scene.nameScene = req.p("info_name");
			scene.picture = picture;
			scene.idGroup = groupContent.get("id_group").getAsInt();
			scene.states.clear();
			for (JsonElement e : groupContent.getAsJsonArray("info_content")) {
				JsonObject c = e.getAsJsonObject();
				scene.states.put(c.get("id_channel").getAsInt(), c.get("state").getAsInt());
			}
			if (idScene == 0) {
				family.scenes.add(scene);
			}
			return Backend.Reply.ok("scene saved", scene.idScene);
		});
		backend.on("readOneSceneCtrlDev", req -> {
			Scene scene = scene(backend, req, req.p("idScene"));
			if (scene == null) {
				return Backend.Reply.fail("no such scene");
			}
			List<Object> list = new ArrayList<>();
			for (Object d : devices.ofChannels(new ArrayList<>(scene.states.keySet()))) {
				JsonObject o = backend.gson.toJsonTree(d).getAsJsonObject();
				Map<String, Object> m = new LinkedHashMap<>();
				for (String key : new String[] {"idDevice", "idChannel", "nameChannel", "nameDevice", "typeDevice"}) {
					m.put(key, o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null);
				}
				int idCtrl = o.get("idCtrl").getAsInt();
				m.put("status", scene.states.get(idCtrl));
				m.put("id_channel", idCtrl);
				list.add(m);
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("idScene", scene.idScene);
			data.put("idGroup", scene.idGroup);
			data.put("nameGroup", groupName(scene));
			data.put("sceneName", scene.nameScene);
			data.put("scenePicture", scene.picture);
			data.put("listSceneDevice", list);
			return Backend.Reply.ok(data);
		});
		backend.on("deleteSceneControl", req -> {
			Scene scene = scene(backend, req, req.p("idScene"));
			if (scene == null) {
				return Backend.Reply.fail("no such scene");
			}
			for (Family f : families.values()) {
				f.scenes.remove(scene);
			}
			return Backend.Reply.ok("scene deleted", scene.idScene);
		});
		backend.on("sceneControl", req -> {
			Scene scene = scene(backend, req, req.p("idScene"));
			if (scene == null) {
				return Backend.Reply.fail("no such scene");
			}
			for (Map.Entry<Integer, Integer> e : scene.states.entrySet()) {
				DevicesApi.Channel channel = DevicesApi.channels.get(e.getKey());
				if (channel != null) {
					channel.state = e.getValue();
				}
			}
			return Backend.Reply.ok("scene run", null);
		});

		// defence zones and arming, per estate and house
		backend.on("getDefenceList", req -> {
			user(backend, req);
			Panel panel = panel(req);
			if (panel == null) {
				return Backend.Reply.fail("choose an estate and house first");
			}
			List<Object> list = new ArrayList<>();
			for (Map.Entry<Integer, String> e : panel.zones.entrySet()) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("gid", e.getKey());
				m.put("nameDefence", e.getValue());
				m.put("numDefence", e.getKey());
				list.add(m);
			}
			return Backend.Reply.ok(list);
		});
		backend.on("addDefence", req -> {
			user(backend, req);
			Panel panel = panel(req);
			String number = req.p("numDefence");
			if (panel == null || !number.matches("\\d+") || Integer.parseInt(number) < 9 || Integer.parseInt(number) > 32) {
				return Backend.Reply.fail("zone numbers are 9 to 32");
			}
			if (panel.zones.putIfAbsent(Integer.valueOf(number), req.p("defenceName")) != null) {
				return Backend.Reply.fail("this zone number is in use");
			}
			return Backend.Reply.ok("zone added", Integer.valueOf(number));
		});
		backend.on("deleteDefences", req -> {
			user(backend, req);
			Panel panel = panel(req);
			if (panel == null) {
				return Backend.Reply.fail("choose an estate and house first");
			}
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("numDefences")) {
				panel.zones.remove(e.getAsInt());
			}
			return Backend.Reply.ok("zones deleted", null);
		});
		backend.on("updateDefenceName", req -> {
			user(backend, req);
			Panel panel = panel(req);
			String number = req.p("numDefence");
			if (panel == null || !number.matches("\\d+") || !panel.zones.containsKey(Integer.valueOf(number))) {
				return Backend.Reply.fail("no such zone");
			}
			panel.zones.put(Integer.valueOf(number), req.p("newDefenceName"));
			return Backend.Reply.ok("zone renamed", null);
		});
		backend.on("getAlarmState", req -> {
			user(backend, req);
			Panel panel = panel(req);
			return panel == null ? Backend.Reply.fail("choose an estate and house first") : Backend.Reply.ok(panel.state);
		});
		backend.on("alarmControl", req -> {
			user(backend, req);
			Panel panel = panel(req);
			if (panel == null) {
				return Backend.Reply.fail("choose an estate and house first");
			}
			if (!req.p("state").matches("[0-3]")) {
				return Backend.Reply.fail("choose a mode first");
			}
			panel.state = Integer.parseInt(req.p("state"));
			return Backend.Reply.ok(panel.state == 3 ? "disarmed" : "armed", panel.state);
		});
		backend.on("verifyDelAlarmPassword", req -> {
			String user = user(backend, req);
			AccountsApi.Account account = AccountsApi.accounts.get(user);
			return account != null && account.password.equals(req.p("password")) ? Backend.Reply.ok("password accepted", null)
					: Backend.Reply.fail("wrong password");
		});

		// system messages
		backend.on("getInform", req -> {
			List<Object> list = new ArrayList<>();
			for (Message m : inbox(user(backend, req))) {
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("id", m.id);
				o.put("isRead", m.isRead);
				o.put("context", m.context);
				o.put("date", m.date);
				list.add(o);
			}
			return Backend.Reply.ok(list);
		});
		backend.on("setInformReadState", req -> {
			for (Message m : inbox(user(backend, req))) {
				if (String.valueOf(m.id).equals(req.p("id"))) {
					m.isRead = 1;
					return Backend.Reply.ok("read", null);
				}
			}
			return Backend.Reply.fail("no such message");
		});
		backend.on("deleteInform", req -> {
			List<Message> inbox = inbox(user(backend, req));
			return inbox.removeIf(m -> String.valueOf(m.id).equals(req.p("id"))) ? Backend.Reply.ok("deleted", null)
					: Backend.Reply.fail("no such message");
		});
	}

	/** Sends a system message to a user. */
	public static void inform(String username, String text) {
		inbox(username).add(new Message(ids.incrementAndGet(), text, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
	}

	static List<Message> inbox(String username) {
		return messages.computeIfAbsent(username, u -> new CopyOnWriteArrayList<>());
	}

	/** The username of the request's reqToken (req_token in a JSON body); an unknown token answers "9999". */
	static String user(Backend backend, Backend.Request req) {
		String token = req.params.containsKey("reqToken") ? req.p("reqToken") : req.p("req_token");
		String user = backend.tokens.get(token);
		if (user == null) {
			throw new Backend.UnknownToken();
		}
		return user;
	}

	static List<Family> familiesOf(String user) {
		List<Family> list = new ArrayList<>();
		for (Family f : families.values()) {
			if (f.members.contains(user)) {
				list.add(f);
			}
		}
		list.sort((a, b) -> a.idFamily - b.idFamily);
		return list;
	}

	/** The family, if the signed-in user is a member. */
	static Family family(Backend backend, Backend.Request req, String id) {
		String user = user(backend, req);
		Family family = id.matches("\\d+") ? families.get(Integer.valueOf(id)) : null;
		return family != null && family.members.contains(user) ? family : null;
	}

	static Gateway gateway(String id) {
		for (Family f : families.values()) {
			for (Gateway g : f.gateways) {
				if (g.idGateway.equals(id)) {
					return g;
				}
			}
		}
		return null;
	}

	/** The gateway, if the signed-in user is a member of its family. */
	static Gateway gateway(Backend backend, Backend.Request req, String id) {
		String user = user(backend, req);
		for (Family f : familiesOf(user)) {
			for (Gateway g : f.gateways) {
				if (g.idGateway.equals(id)) {
					return g;
				}
			}
		}
		return null;
	}

	static Group group(Backend backend, Backend.Request req, String id) {
		for (Family f : familiesOf(user(backend, req))) {
			for (Group g : f.groups) {
				if (String.valueOf(g.idGroup).equals(id)) {
					return g;
				}
			}
		}
		return null;
	}

	static Scene scene(Family family, int idScene) {
		for (Scene s : family.scenes) {
			if (s.idScene == idScene) {
				return s;
			}
		}
		return null;
	}

	static Scene scene(Backend backend, Backend.Request req, String id) {
		for (Family f : familiesOf(user(backend, req))) {
			for (Scene s : f.scenes) {
				if (String.valueOf(s.idScene).equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	/** The panel of the request's estate and house, made with the eight fixed zones on first use; null without codes. */
	static Panel panel(Backend.Request req) {
		if (req.p("estatecode").isEmpty() || req.p("housecode").isEmpty()) {
			return null;
		}
		return panels.computeIfAbsent(req.p("estatecode") + "/" + req.p("housecode"), k -> {
			Panel panel = new Panel();
			for (int i = 1; i <= 8; i++) {
				panel.zones.put(i, "Zone " + i);
			}
			return panel;
		});
	}

	static Map<String, Object> account(String username, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("username", username);
		m.put("msg", msg);
		AccountsApi.Account account = AccountsApi.accounts.get(username);
		m.put("nickname", account == null ? username : account.nickName);
		m.put("phone", account == null ? username : account.phone);
		m.put("countryCode", account == null ? "" : account.countryCode);
		return m;
	}

	static List<Object> groupsJson(Family family) {
		List<Object> list = new ArrayList<>();
		for (Group g : family.groups) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("idGroup", g.idGroup);
			m.put("nameGroup", g.nameGroup);
			m.put("appGetDevFromGroups", devices.ofChannels(g.channels));
			list.add(m);
		}
		return list;
	}

	static String groupName(Scene scene) {
		for (Family f : families.values()) {
			for (Group g : f.groups) {
				if (g.idGroup == scene.idGroup) {
					return g.nameGroup;
				}
			}
		}
		return "Whole house";
	}

	/** The scenes by group: the whole house (0) first, then the device groups, each group that has scenes. */
	static List<Object> sceneGroupsJson(Family family) {
		List<Integer> groupIds = new ArrayList<>();
		groupIds.add(0);
		for (Group g : family.groups) {
			groupIds.add(g.idGroup);
		}
		List<Object> list = new ArrayList<>();
		for (Integer idGroup : groupIds) {
			List<Object> scenes = new ArrayList<>();
			String name = null;
			for (Scene s : family.scenes) {
				if (s.idGroup == idGroup) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("idScene", s.idScene);
					m.put("nameScene", s.nameScene);
					m.put("scenePicture", s.picture);
					m.put("state", 0);
					scenes.add(m);
					name = groupName(s);
				}
			}
			if (!scenes.isEmpty()) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idGroup", idGroup);
				m.put("nameGroup", name);
				m.put("select", -1);
				m.put("scenes", scenes);
				list.add(m);
			}
		}
		return list;
	}
}
