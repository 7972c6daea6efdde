/*
 * Holds one device channel: device id, gateway, names, type, control id, channel and state. The
 * icon index and wired check are looked up in DeviceCatalog by the device id. Devices arrive
 * inside the families JSON that FamilyStore parses with Gson. Gson and Java serialization both
 * skip the transient fields (timer, task and local flags), so only the plain fields travel.
 */
package com.welbefen.smarthome.entity;

import com.welbefen.smarthome.utlis.DeviceCatalog;

import java.util.Timer;
import java.util.TimerTask;

public class Device {

    private String idDevice;
    private int idGateway;
    private String nameDevice;
    private String typeDevice;
    private Integer stateCtrl = 0;
    /**
     * Field initializers run in order, so onCtrol starts as stateCtrl's value, 0.
     */
    private transient Integer onCtrol = stateCtrl;
    private transient TimerTask task;
    private transient Timer timer;
    private transient boolean isFreeze = false;
    private int idCtrl;
    private String idChannel;
    private String nameChannel;
    private Integer state;
    private transient boolean isSendErr = true;
    private boolean isActive;
    private String[] keyNames;  //may be null


    /**
     * Only ids, names, type and gateway are set; idCtrl, idChannel, nameChannel, state and
     * keyNames keep their defaults until set.
     */
    public Device(String n, String nd, String tp, int gw) {
        idDevice = n;
        nameDevice = nd;
        typeDevice = tp;
        idGateway = gw;
    }

    public void setState(int s) {
        state = s;
    }


    public void setNameDevice(String nd) {
        this.nameDevice = nd;
    }


    public String getIdDevice() {
        return idDevice;
    }

    /**
     * The icon index and the wired check both come from idDevice, so setIdDevice changes what they
     * return.
     */
    public int getImageId() {
        return DeviceCatalog.getImageId(idDevice);
    }

    public boolean isWired() {
        return DeviceCatalog.isWired(idDevice);
    }

    public String[] getKeyNames() {
        return keyNames;
    }

    public String getNameChannel() {
        return nameChannel;
    }

    public String getNameDevice() {
        return nameDevice;
    }

    public String getTypeDevice() {
        return typeDevice;
    }

    public void setIdDevice(String idDevice) {
        this.idDevice = idDevice;
    }


    public int getIdCtrl() {
        return idCtrl;
    }

    /**
     * Reply shape with status, code, message and a ControlState payload giving a control id and
     * its state. It is a non-static inner class, so each instance belongs to an enclosing Device.
     */
    class ApiResponse {
        public boolean status;
        public int code;
        public String msg;
        public ControlState data;
    }


    /**
     * Control id and the state reported for it.
     */
    class ControlState {
        public int idCtrl;
        public int state;
    }


    public String getIdChannel() { //no valid check
        return idChannel;
    }


}
