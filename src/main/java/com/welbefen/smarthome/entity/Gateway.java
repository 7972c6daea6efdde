/*
 * Holds one gateway's id, name, state and its devices. GatewayInfo is the reply shape that
 * FamilyDetail.loadGateways converts into Gateway objects.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class Gateway {
    String id;
    String name;
    int state;
    public ArrayList<Device> deviceList;

    /**
     * A null device list becomes a new empty list; otherwise the given list is kept as the same
     * object.
     */
    public Gateway(String name, String id,int state, ArrayList<Device> deviceList) {
        this.name = name;
        this.state = state;
        this.id=id;
        if (deviceList == null) {
            this.deviceList = new ArrayList<>();
        } else {
            this.deviceList = deviceList;
        }

    }

    public String getId(){
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState(){
        return state;
    }

    public void setId(String id){
        this.id=id;
    }

    public void setName(String name) {
        this.name=name;
    }


    /**
     * Fields are private with getters only, so something that uses reflection, such as Gson, fills
     * them.
     */
    public class GatewayInfo{
        private String idGateway;
        private String nameGateway;
        private int state;

        public String getIdGateway() {
            return idGateway;
        }

        public String getNameGateway() {
            return nameGateway;
        }

        public int getState() {
            return state;
        }
    }
}
