/*
 * Stand-in for the smart-home backend: the device, group and control endpoints (see Backend). It keeps, in memory, the
 * devices on the gateways of the houses stand-in, typed from their id as the app's DeviceCatalog reads it
 * (characters 2-5; channels = subtype % 10, each with its own idCtrl), their names, channel names, IR key names,
 * scene-panel and wired-panel bindings and the per-channel states that singleControl sets and the poll returns
 * (255 = offline in lists, 254 = offline in a control reply; a device is offline when its gateway is, or when it
 * is not reachable). Groups are the houses stand-in's; this one fills and empties them.
 */
package com.welbefen.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welbefen.smarthome.entity.DeviceInfo;
import com.welbefen.smarthome.utlis.DeviceCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class DevicesApi {

	/** Devices by their 16-character id. */
	public static final Map<String, Dev> devices = new ConcurrentHashMap<>();
	/** Channels by idCtrl. */
	public static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
	private static final AtomicInteger ctrlIds = new AtomicInteger(5000);

	public static final class Dev {
		/** Order of adding. */
		final int seq = ctrlIds.incrementAndGet();
		public volatile String idDevice;
		public volatile String nameDevice;
		public final String typeDevice;
		/** 1 channel device, 2 scene panel, 3 IR transponder, 4 wired panel. */
		public final int appType;
		public final int subtype;
		public final HousesApi.Family family;
		public final HousesApi.Gateway gateway;
		public final List<Channel> channels = new CopyOnWriteArrayList<>();
		public volatile List<String> keyNames = new ArrayList<>();
		/** Scene ids a scene panel triggers. */
		public volatile List<Integer> scenes = new ArrayList<>();
		/** Wired panel: button number -> idCtrl of a wired module channel. */
		public final Map<Integer, Integer> bindings = new ConcurrentSkipListMap<>();
		/** False while the device itself does not answer its gateway. */
		public volatile boolean reachable = true;

		Dev(String idDevice, String nameDevice, DeviceInfo info, HousesApi.Family family, HousesApi.Gateway gateway) {
			this.idDevice = idDevice;
			this.nameDevice = nameDevice;
			this.typeDevice = info.getDeviceType();
			this.appType = info.getAppType();
			this.subtype = Integer.parseInt(info.getSubtype());
			this.family = family;
			this.gateway = gateway;
		}

		boolean online() {
			return reachable && gateway.state != 0;
		}
	}

	public static final class Channel {
		public final int idCtrl;
		/** 1-based within the device. */
		public final int idChannel;
		public volatile String nameChannel;
		public volatile int state;
		public final Dev device;

		Channel(Dev device, int idChannel, String nameChannel) {
			this.idCtrl = ctrlIds.incrementAndGet();
			this.device = device;
			this.idChannel = idChannel;
			this.nameChannel = nameChannel;
		}
	}

	static void register(Backend backend) {
		HousesApi.devices = new HousesApi.Devices() {
			@Override
			public List<?> ofFamily(HousesApi.Family family) {
				return channelsJson(channelsOf(family));
			}

			@Override
			public List<?> ofChannels(List<Integer> idCtrls) {
				List<Channel> list = new ArrayList<>();
				for (Integer id : idCtrls) {
					if (channels.containsKey(id)) {
						list.add(channels.get(id));
					}
				}
				return channelsJson(list);
			}
		};

		backend.on("getDeviceType", req -> {
			String id = req.p("idDevice");
			DeviceInfo info = id.length() == 16 ? DeviceCatalog.devices.get(id.substring(2, 6)) : null;
			if (info == null) {
				return Backend.Reply.fail("unknown device type");
			}
			if (devices.containsKey(id)) {
				return Backend.Reply.fail("the device is already added");
			}
			return Backend.Reply.ok(info.getDeviceType(), Integer.valueOf(info.getSubtype()));
		});
		backend.on("readAllDeviceState", req -> {
			String user = user(backend, req);
			HousesApi.Gateway gateway = gateway(req.p("idGateway"));
			if (gateway == null || !member(familyOf(gateway), user)) {
				return Backend.Reply.fail("no such gateway");
			}
			List<Object> list = new ArrayList<>();
			List<Dev> ordered = new ArrayList<>(devices.values());
			ordered.sort((a, b) -> a.seq - b.seq);
			for (Dev dev : ordered) {
				if (dev.gateway == gateway) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("idDevice", dev.idDevice);
					m.put("nameDevice", dev.nameDevice);
					m.put("typeDevice", dev.typeDevice);
					m.put("state", dev.online() ? (dev.channels.isEmpty() ? 0 : dev.channels.get(0).state) : 255);
					m.put("isActive", dev.online());
					list.add(m);
				}
			}
			return Backend.Reply.ok(list);
		});
		backend.on("addDevice", req -> {
			String user = user(backend, req);
			HousesApi.Gateway gateway = gateway(req.p("terminal_code"));
			HousesApi.Family family = gateway == null ? null : familyOf(gateway);
			if (!member(family, user)) {
				return Backend.Reply.fail("no such gateway");
			}
			if (gateway.state == 0) {
				return Backend.Reply.fail("the gateway is offline");
			}
			Dev dev = null;
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonObject("equipment_list").getAsJsonArray("EQUIPMENTLIST")) {
				JsonObject o = e.getAsJsonObject();
				String id = o.get("equipment_code").getAsString();
				if (dev == null) {
					DeviceInfo info = id.length() == 16 ? DeviceCatalog.devices.get(id.substring(2, 6)) : null;
					if (info == null || devices.containsKey(id)) {
						return Backend.Reply.fail(info == null ? "unknown device type" : "the device is already added");
					}
					dev = new Dev(id, o.get("name_device").getAsString(), info, family, gateway);
					int count = dev.appType == 1 ? dev.subtype % 10 : dev.appType == 3 ? 1 : 0;
					for (int i = 1; i <= count; i++) {
						dev.channels.add(new Channel(dev, i, dev.appType == 3 ? dev.nameDevice : "" + i));
					}
				}
				int number = Integer.parseInt(o.get("num_channel").getAsString());
				if (dev.appType == 1 && number >= 1 && number <= dev.channels.size()) {
					dev.channels.get(number - 1).nameChannel = o.get("name_channel").getAsString();
				}
			}
			if (dev == null) {
				return Backend.Reply.fail("no device");
			}
			devices.put(dev.idDevice, dev);
			for (Channel c : dev.channels) {
				channels.put(c.idCtrl, c);
			}
			return Backend.Reply.ok("device added", null);
		});
		backend.on("changeDeviceID", req -> {
			Dev dev = device(backend, req, req.p("oldIdDevice"));
			String id = req.p("idDevice");
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			if (id.length() != 16 || !id.substring(2, 6).equals(dev.idDevice.substring(2, 6))) {
				return Backend.Reply.fail("the new device is of another type");
			}
			if (devices.containsKey(id)) {
				return Backend.Reply.fail("the device is already added");
			}
			devices.remove(dev.idDevice);
			dev.idDevice = id;
			devices.put(id, dev);
			return Backend.Reply.ok("device replaced", null);
		});
		backend.on("getOneDevMsg", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			List<Object> list = new ArrayList<>();
			for (Channel c : dev.channels) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idChannel", c.idChannel);
				m.put("nameChannel", c.nameChannel);
				list.add(m);
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("idDevice", dev.idDevice);
			m.put("nameDevice", dev.nameDevice);
			m.put("typeDevice", dev.typeDevice);
			m.put("listChannel", list);
			return Backend.Reply.ok(m);
		});
		backend.on("updateOneDevMsg", req -> {
			Dev dev = device(backend, req, req.p("equipment_code"));
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			dev.nameDevice = req.p("name_device");
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("channel_list")) {
				JsonObject o = e.getAsJsonObject();
				for (Channel c : dev.channels) {
					if (o.get("num_channel").getAsString().equals("" + c.idChannel)) {
						c.nameChannel = o.get("name_channel").getAsString();
					}
				}
			}
			return Backend.Reply.ok("saved", null);
		});
		backend.on("deleteDevice", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			devices.remove(dev.idDevice);
			for (Channel c : dev.channels) {
				channels.remove(c.idCtrl);
				for (HousesApi.Group g : dev.family.groups) {
					g.channels.remove(Integer.valueOf(c.idCtrl));
				}
				for (Dev panel : devices.values()) {
					panel.bindings.values().removeIf(v -> v == c.idCtrl);
				}
			}
			return Backend.Reply.ok("device deleted", null);
		});
		backend.on("getMsgForScenePannel", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			return dev == null ? Backend.Reply.fail("no such device") : Backend.Reply.ok(dev.scenes);
		});
		backend.on("updateScenePanelMsg", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null || dev.appType != 2) {
				return Backend.Reply.fail("no such scene panel");
			}
			List<Integer> ids = new ArrayList<>();
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("info_id")) {
				ids.add(e.getAsInt());
			}
			if (ids.size() > 32) {
				return Backend.Reply.fail("at most 32 scenes");
			}
			for (Integer id : ids) {
				if (dev.family.scenes.stream().noneMatch(s -> s.idScene == id)) {
					return Backend.Reply.fail("no such scene " + id);
				}
			}
			dev.scenes = ids;
			dev.nameDevice = req.p("DeviceName");
			return Backend.Reply.ok("saved", null);
		});
		backend.on("getMsgForWIRMessAge", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			return dev == null ? Backend.Reply.fail("no such device") : Backend.Reply.ok(dev.keyNames);
		});
		backend.on("updateWIRMessAge", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null || dev.appType != 3) {
				return Backend.Reply.fail("no such IR transponder");
			}
			List<String> names = new ArrayList<>();
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("keyNames")) {
				names.add(e.getAsString());
			}
			if (names.size() != 6) {
				return Backend.Reply.fail("six key names are needed");
			}
			dev.keyNames = names;
			dev.nameDevice = req.p("DeviceName");
			return Backend.Reply.ok("saved", null);
		});
		backend.on("listWiredSwitchChoosed", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			List<Object> list = new ArrayList<>();
			for (Map.Entry<Integer, Integer> e : dev.bindings.entrySet()) {
				Channel c = channels.get(e.getValue());
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("number", "" + e.getKey());
				m.put("idCtrl", "" + c.idCtrl);
				m.put("nameChannel", c.device.nameDevice + "-" + c.nameChannel);
				list.add(m);
			}
			return Backend.Reply.ok(list.isEmpty() ? "no button is bound" : "success", list);
		});
		backend.on("listWiredSwitchDevice", req -> {
			// the family is the panel's (the app's idFamily is not relied on)
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null) {
				return Backend.Reply.fail("no such device");
			}
			List<Object> list = new ArrayList<>();
			for (Channel c : channelsOf(dev.family)) {
				if (c.device.idDevice.startsWith("43", 2)) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("idCtrl", "" + c.idCtrl);
					m.put("nameChannel", c.device.nameDevice + "-" + c.nameChannel);
					list.add(m);
				}
			}
			return Backend.Reply.ok(list.isEmpty() ? "no wired module channel" : "success", list);
		});
		backend.on("UpdateWiredpanel", req -> {
			Dev dev = device(backend, req, req.p("PanneldeviceId"));
			if (dev == null || dev.appType != 4) {
				return Backend.Reply.fail("no such wired panel");
			}
			Channel c = channels.get(Integer.valueOf(req.p("idCtrl")));
			int number = Integer.parseInt(req.p("number"));
			if (c == null || c.device.family != dev.family || !c.device.idDevice.startsWith("43", 2)) {
				return Backend.Reply.fail("no such module channel");
			}
			if (number < 1 || number > dev.subtype % 10) {
				return Backend.Reply.fail("no such button");
			}
			dev.bindings.put(number, c.idCtrl);
			return Backend.Reply.ok("bound", null);
		});
		backend.on("unbundlingPannel", req -> {
			Dev dev = device(backend, req, req.p("idDevice"));
			if (dev == null || dev.bindings.remove(Integer.valueOf(req.p("number"))) == null) {
				return Backend.Reply.fail("the button is not bound");
			}
			return Backend.Reply.ok("unbound", null);
		});
		Backend.Handler ungrouped = req -> {
			HousesApi.Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			List<Channel> list = channelsOf(family);
			for (HousesApi.Group g : family.groups) {
				list.removeIf(c -> g.channels.contains(c.idCtrl));
			}
			return Backend.Reply.ok(channelsJson(list));
		};
		backend.on("listNoGroupDevice", ungrouped);
		backend.on("listNoGroupDeviceV2", ungrouped);
		backend.on("getDevicefromGroup", req -> {
			HousesApi.Group group = group(backend, req, req.p("idGroup"));
			if (group == null) {
				return Backend.Reply.fail("no such group");
			}
			List<Channel> list = new ArrayList<>();
			for (Integer id : group.channels) {
				list.add(channels.get(id));
			}
			return Backend.Reply.ok(channelsJson(list));
		});
		backend.on("addDeviceGroup", req -> {
			HousesApi.Family family = family(backend, req, req.p("idFamily"));
			if (family == null) {
				return Backend.Reply.fail("no such family");
			}
			HousesApi.Group group = new HousesApi.Group(HousesApi.ids.incrementAndGet(), req.p("nameGroup"));
			addChannels(family, group, req.json.getAsJsonObject());
			family.groups.add(group);
			return Backend.Reply.ok("group added", group.idGroup);
		});
		backend.on("updateGroupName", req -> {
			HousesApi.Group group = group(backend, req, req.p("idGroup"));
			if (group == null) {
				return Backend.Reply.fail("no such group");
			}
			group.nameGroup = req.p("nameGroup");
			return Backend.Reply.ok("saved", group.idGroup);
		});
		backend.on("deleteGroup", req -> {
			HousesApi.Group group = group(backend, req, req.p("idGroup"));
			if (group == null) {
				return Backend.Reply.fail("no such group");
			}
			for (HousesApi.Family f : HousesApi.families.values()) {
				f.groups.remove(group);
				f.scenes.removeIf(s -> s.idGroup == group.idGroup);
			}
			return Backend.Reply.ok("group deleted", group.idGroup);
		});
		backend.on("addDeviceToGroup", req -> {
			HousesApi.Group group = group(backend, req, req.p("idGroup"));
			if (group == null) {
				return Backend.Reply.fail("no such group");
			}
			addChannels(familyOf(group), group, req.json.getAsJsonObject());
			return Backend.Reply.ok("devices added", null);
		});
		backend.on("deleteDevicefromGroup", req -> {
			HousesApi.Group group = group(backend, req, req.p("idGroup"));
			if (group == null) {
				return Backend.Reply.fail("no such group");
			}
			for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("listDelDevice")) {
				group.channels.remove(Integer.valueOf(e.getAsJsonObject().get("idCtrl").getAsInt()));
			}
			return Backend.Reply.ok("devices removed", null);
		});
		backend.on("showOneFamilySingCtrlMess", req -> {
			HousesApi.Family family = currentFamily(backend, req);
			if (family == null) {
				return Backend.Reply.fail("no current family");
			}
			List<Object> list = new ArrayList<>();
			List<Channel> rest = channelsOf(family);
			for (HousesApi.Group g : family.groups) {
				List<Channel> in = new ArrayList<>();
				for (Integer id : g.channels) {
					if (channels.containsKey(id)) {
						in.add(channels.get(id));
					}
				}
				rest.removeAll(in);
				list.add(singleCtrl(g.idGroup, g.nameGroup, in));
			}
			list.add(0, singleCtrl(0, "", rest));
			return Backend.Reply.ok(list);
		});
		backend.on("listFamilyDeviceStateV2", req -> {
			HousesApi.Family family = currentFamily(backend, req);
			if (family == null) {
				return Backend.Reply.fail("no current family");
			}
			List<Object> list = new ArrayList<>();
			for (Channel c : channelsOf(family)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("idCtrl", c.idCtrl);
				m.put("state", c.device.online() ? c.state : 255);
				list.add(m);
			}
			return Backend.Reply.ok(list);
		});
		backend.on("singleControl", req -> {
			String user = user(backend, req);
			Channel c = channels.get(Integer.valueOf(req.p("idCtrl")));
			if (c == null || !member(c.device.family, user)) {
				return Backend.Reply.fail("no such device");
			}
			int state = Integer.parseInt(req.p("state"));
			if (c.device.online()) {
				c.state = state;
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("idCtrl", c.idCtrl);
			m.put("state", c.device.online() ? state : 254);
			return Backend.Reply.ok(m);
		});
	}

	private static Map<String, Object> singleCtrl(int idGroup, String name, List<Channel> in) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("idGroup", idGroup);
		m.put("nameGroup", name);
		m.put("appGetDevNewAndOldFromGroup", channelsJson(in));
		return m;
	}

	private static void addChannels(HousesApi.Family family, HousesApi.Group group, JsonObject body) {
		for (JsonElement e : body.getAsJsonArray("deviceList")) {
			JsonObject o = e.getAsJsonObject();
			Dev dev = devices.get(o.get("idDevice").getAsString());
			if (dev == null || dev.family != family) {
				continue;
			}
			for (Channel c : dev.channels) {
				if (o.has("idChannel") && o.get("idChannel").getAsString().equals("" + c.idChannel)
						&& !group.channels.contains(c.idCtrl)) {
					group.channels.add(c.idCtrl);
				}
			}
		}
	}

	/** The channels as entity/Device (and T_Device) JSON objects. */
	static List<Object> channelsJson(List<Channel> list) {
		List<Object> out = new ArrayList<>();
		for (Channel c : list) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("idDevice", c.device.idDevice);
			m.put("nameDevice", c.device.nameDevice);
			m.put("typeDevice", c.device.typeDevice);
			m.put("idCtrl", c.idCtrl);
			m.put("idChannel", "" + c.idChannel);
			m.put("nameChannel", c.nameChannel);
			m.put("state", c.device.online() ? c.state : 255);
			m.put("isActive", c.device.online());
			m.put("keyNames", c.device.keyNames);
			out.add(m);
		}
		return out;
	}

	static List<Channel> channelsOf(HousesApi.Family family) {
		List<Channel> list = new ArrayList<>();
		for (Dev dev : devices.values()) {
			if (dev.family == family && family.gateways.contains(dev.gateway)) {
				list.addAll(dev.channels);
			}
		}
		list.sort((a, b) -> a.idCtrl - b.idCtrl);
		return list;
	}

	/** The username of the request's reqToken (or req_token of a JSON body); an unknown token answers "9999". */
	static String user(Backend backend, Backend.Request req) {
		String token = req.p("reqToken").isEmpty() ? req.p("req_token") : req.p("reqToken");
		String user = backend.tokens.get(token);
		if (user == null) {
			throw new Backend.UnknownToken();
		}
		return user;
	}

	private static boolean member(HousesApi.Family family, String user) {
		return family != null && family.members.contains(user);
	}

	private static HousesApi.Gateway gateway(String id) {
		for (HousesApi.Family f : HousesApi.families.values()) {
			for (HousesApi.Gateway g : f.gateways) {
				if (g.idGateway.equals(id)) {
					return g;
				}
			}
		}
		return null;
	}

	private static HousesApi.Family familyOf(HousesApi.Gateway gateway) {
		for (HousesApi.Family f : HousesApi.families.values()) {
			if (f.gateways.contains(gateway)) {
				return f;
			}
		}
		return null;
	}

	private static HousesApi.Family familyOf(HousesApi.Group group) {
		for (HousesApi.Family f : HousesApi.families.values()) {
			if (f.groups.contains(group)) {
				return f;
			}
		}
		return null;
	}

	/** The device, if the signed-in user is a member of its family. */
	private static Dev device(Backend backend, Backend.Request req, String id) {
		String user = user(backend, req);
		Dev dev = devices.get(id);
		return dev != null && member(dev.family, user) ? dev : null;
	}

	private static HousesApi.Family family(Backend backend, Backend.Request req, String id) {
		String user = user(backend, req);
		HousesApi.Family family = id.matches("\\d+") ? HousesApi.families.get(Integer.valueOf(id)) : null;
		return member(family, user) ? family : null;
	}

	private static HousesApi.Group group(Backend backend, Backend.Request req, String id) {
		String user = user(backend, req);
		for (HousesApi.Family f : HousesApi.families.values()) {
			for (HousesApi.Group g : f.groups) {
				if (("" + g.idGroup).equals(id) && member(f, user)) {
					return g;
				}
			}
		}
		return null;
	}

	private static HousesApi.Family currentFamily(Backend backend, Backend.Request req) {
		String user = user(backend, req);
		Integer id = HousesApi.currentFamily.get(user);
		HousesApi.Family family = id == null ? null : HousesApi.families.get(id);
		return member(family, user) ? family : null;
	}
}
