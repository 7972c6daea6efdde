/*
 * Holds the working state of one family: gateways, members, pending join requests, device groups,
 * devices, messages and scene groups. Each load method rebuilds one list from a server reply
 * shape. It clears the list only when the reply is non-empty, so an empty reply leaves the earlier
 * entries in place. FamilyStore creates these objects and refills names, groups and scenes on each
 * save.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class FamilyDetail {

    String name;
    int id;

    public ArrayList<Gateway> gatewayList;
    public ArrayList<UserInfo> userList;
    public ArrayList<UserInfo> requestUserList;

    public ArrayList<DeviceGroup> deviceGroupList;
    public ArrayList<Device> deviceList;
    public ArrayList<Object> talkMsgList;

    public ArrayList<SceneGroup> sceneGroupList;


    /**
     * Every other list starts empty; groupList is kept as the same object when given. FamilyStore
     * later overwrites sceneGroupList with the parsed scenes, which are null when the JSON omits
     * them.
     */
    public FamilyDetail(String name, int id, ArrayList<DeviceGroup> groupList) {
        gatewayList = new ArrayList<>();
        userList = new ArrayList<>();
        requestUserList = new ArrayList<>();
        deviceList = new ArrayList<>();
        talkMsgList = new ArrayList<>();

        sceneGroupList = new ArrayList<>();

        this.name = name;
        this.id = id;
        if (groupList != null) {
            deviceGroupList = groupList;
        } else {
            deviceGroupList = new ArrayList<DeviceGroup>();
        }

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGatewayCount() {
        return gatewayList.size();
    }


    /**
     * Each entry's first field is three spaces, then the country code, then the phone: code 44 and
     * phone 123 give "   44123". The reply's message is passed through as well. The list must be
     * non-null, because size() is read first.
     */
    public void loadRequestUsers(ArrayList<UserInfo.AccountResult> apiUserList) {
        int length = apiUserList.size();
        if (length > 0) {
            requestUserList.clear();
            for (int i = 0; i < length; i++) {
                requestUserList.add(new UserInfo("   " + apiUserList.get(i).countryCode + apiUserList.get(i).phone, apiUserList.get(i).nickname, apiUserList.get(i).username, apiUserList.get(i).msg));
            }
        }

    }

    /**
     * Same mapping as loadRequestUsers but without the message, filling userList.
     */
    public void loadUsers(ArrayList<UserInfo.AccountResult> apiUserList) {
        int length = apiUserList.size();
        if (length > 0) {
            userList.clear();
            for (int i = 0; i < length; i++) {
                userList.add(new UserInfo("   " + apiUserList.get(i).countryCode + apiUserList.get(i).phone, apiUserList.get(i).nickname, apiUserList.get(i).username));
            }
        }

    }


    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each gateway gets a null device list, which Gateway turns into an empty one, so devices are
     * not carried over from before a reload.
     */
    public void loadGateways(ArrayList<Gateway.GatewayInfo> apiGatewayList) {

        int length = apiGatewayList.size();
        if (length > 0) {
            gatewayList.clear();
            for (int i = 0; i < length; i++) {
                gatewayList.add(new Gateway(apiGatewayList.get(i).getNameGateway(), apiGatewayList.get(i).getIdGateway(), apiGatewayList.get(i).getState(), null));
            }
        }
    }

    /**
     * Each group takes the reply's device list as is; a group whose reply has no list gets an
     * empty one.
     */
    public void loadDeviceGroups(ArrayList<DeviceGroup.GroupInfo> apiGroupList) {
        int length = apiGroupList.size();
        if (length > 0) {
            deviceGroupList.clear();
            for (int i = 0; i < length; i++) {
                deviceGroupList.add(new DeviceGroup(apiGroupList.get(i).nameGroup, apiGroupList.get(i).idGroup, apiGroupList.get(i).appGetDevFromGroups));
            }
        }
    }


}
