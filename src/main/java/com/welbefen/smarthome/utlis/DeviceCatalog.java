/*
 * Holds a static table from four-character device type codes to device descriptions and answers
 * lookups on it: subtype, application type, image id and whether the device is wired. Lookups by
 * device ID cut the type code out of characters 2 to 5, and IDs of exactly 18 characters bypass
 * the table.
 */
package com.welbefen.smarthome.utlis;

import androidx.collection.ArrayMap;

import com.welbefen.smarthome.entity.DeviceInfo;

public class DeviceCatalog {
	/**
	 * Public and mutable, so entries put here from elsewhere take part in every lookup; several
	 * codes share one description, such as the three wireless scene panel keys.
	 */
	public static ArrayMap<String, DeviceInfo> devices = new ArrayMap<>();

	static {
		devices.put("0111", new DeviceInfo("0111","一位智能开关","11",1,9));
		devices.put("0112", new DeviceInfo("0112","二位智能开关","12",1,9));
		devices.put("0113", new DeviceInfo("0113","三位智能开关","13",1,9));
		devices.put("0121", new DeviceInfo("0121","一位双联开关","21",1,9));
		devices.put("0122", new DeviceInfo("0122","二位双联开关","22",1,9));
		devices.put("0131", new DeviceInfo("0131","一位调光开关","31",1,8));
		devices.put("0132", new DeviceInfo("0132","二位调光开关","32",1,8));
		devices.put("0141", new DeviceInfo("0141","一路窗帘开关","41",1,1));
		devices.put("0142", new DeviceInfo("0142","二路窗帘开关","42",1,1));
		devices.put("0411", new DeviceInfo("0411","10A插座","51",1,7));
		devices.put("0412", new DeviceInfo("0412","16A插座","51",1,7));
		devices.put("0441", new DeviceInfo("0441","无线情景面板","61",2,0));
		devices.put("0442", new DeviceInfo("0442","无线情景面板","61",2,0));
		devices.put("0443", new DeviceInfo("0443","无线情景面板","61",2,0));

		devices.put("0421", new DeviceInfo("0421","无线红外转发器","71",3,10));

		devices.put("4111", new DeviceInfo("4111","一位有线智能开关","81",4,9));
		devices.put("4112", new DeviceInfo("4112","二位有线智能开关","82",4,9));
		devices.put("4131", new DeviceInfo("4131","一位有线调光开关","91",4,8));
		devices.put("4132", new DeviceInfo("4132","二位有线调光开关","92",4,8));
		devices.put("4141", new DeviceInfo("4141","一路有线窗帘开关","101",4,1));
		devices.put("4142", new DeviceInfo("4142","二路有线窗帘开关","102",4,1));
		devices.put("4311", new DeviceInfo("4311","二路有线开关模块","112",1,9));
		devices.put("4314", new DeviceInfo("4314","二路有线开关模块","112",1,9));
		devices.put("4312", new DeviceInfo("4312","四路有线开关模块","114",1,9));
		devices.put("4315", new DeviceInfo("4315","四路有线开关模块","114",1,9));
		devices.put("4313", new DeviceInfo("4313","八路有线开关模块","118",1,9));
		devices.put("4316", new DeviceInfo("4316","八路有线开关模块","118",1,9));
		devices.put("4321", new DeviceInfo("4321","单路有线调光模块","121",1,8));
		devices.put("4322", new DeviceInfo("4322","单路有线调光模块","121",1,8));
		devices.put("4323", new DeviceInfo("4323","两路有线调光模块","122",1,8));
		devices.put("4331", new DeviceInfo("4331","单路有线窗帘控制模块","131",1,1));
		devices.put("4332", new DeviceInfo("4332","两路有线窗帘控制模块","132",1,1));

	}

	public static int getSubtype(String typeKey){
		if(devices.containsKey(typeKey)){
			// Integer.valueOf parses the entry's subtype text, so a non-numeric subtype throws
			// NumberFormatException; a code missing from the table gives -1.
			return Integer.valueOf(devices.get(typeKey).getSubtype());
		}else{
			return -1;
		}
	}
	public static int getImageId(String deviceID){
		String devicetype = new String();
		// IDs of exactly 18 characters never reach the table: the character at index 2 picks image
		// 2 for "1", 11 for "2" and 10 for anything else.
		if (deviceID.length()==18){
			String s = deviceID.substring(2, 3);
			if("1".equals(s)){
				return 2;
			}else if("2".equals(s)){
				return 11;
			}else{
				return 10;
			}
		}else{
			// Other IDs use characters 2 to 5 as the type code, so "AB0112CD" looks up "0112"; an
			// ID shorter than six characters makes substring throw.
			devicetype = deviceID.substring(2, 6);
		}
		if(devices.containsKey(devicetype)){
			return devices.get(devicetype).getImageId();
		}else{
			// Unknown type codes fall back to image id 0, as getAppType does for its result.
			return 0;
		}
	}

	public static int getAppType(String typeKey) {
		if (devices.containsKey(typeKey)) {
			return devices.get(typeKey).getAppType();
		} else {
			return 0;
		}
	}
    public static boolean isWired(String deviceID) {
		boolean wired = false;
		// An 18-character ID is never wired; otherwise the code's entry must exist and its device
		// type text must contain "有线".
		if (deviceID.length() != 18) {
			String typeKey = deviceID.substring(2, 6);
			if (devices.containsKey(typeKey)) {
				DeviceInfo deviceInfo = devices.get(typeKey);
				String deviceType = deviceInfo.getDeviceType();
				if (deviceType.contains("有线")) {
					wired = true;
				}
			}
		}
		return wired;
	}
}
