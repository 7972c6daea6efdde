/*
 * Wraps one control id, the element type of DeleteDeviceRequest's device list.
 */
package com.welbefen.smarthome.entity;

public class ControlId {
    public int idCtrl;

    public ControlId(int idctr){
        this.idCtrl=idctr;
    }
}
