/*
 * A named group of scenes with a selection field for the screen. Gson fills it from the families
 * JSON that FamilyStore parses, so scenes is null when that JSON omits it.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class SceneGroup {
    private String nameGroup;
    private int idGroup;
    public int select;
    private ArrayList<Scene> scenes;

    public SceneGroup() {

    }

    public int getIdGroup() {
        return idGroup;
    }

    public String getNameGroup() {
        return nameGroup;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public void setNameGroup(String nameGroup) {
        this.nameGroup = nameGroup;
    }
}
