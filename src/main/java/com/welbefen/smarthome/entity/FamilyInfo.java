/*
 * Shape of one family in the families JSON that FamilyStore parses.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class FamilyInfo {
    public int idFamily;
    public String familyName;
    public ArrayList<DeviceGroup.GroupInfo> groups;
    public ArrayList<SceneGroup> scenes;
}
