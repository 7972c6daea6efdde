/*
 * Wraps a list of EquipmentInfo in a single field, keeping the given list.
 */
package com.welbefen.smarthome.entity;

import java.util.List;

public class EquipmentList {

    private List<EquipmentInfo> EQUIPMENTLIST;

    public EquipmentList(List<EquipmentInfo> list){
        EQUIPMENTLIST = list;
    }
}
