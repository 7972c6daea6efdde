/*
 * A scene's name, id, picture and state; the constructor sets nothing, so values come from setting
 * fields directly or by reflection. getDisplayName and getNameScene return the same name.
 */
package com.welbefen.smarthome.entity;

public class Scene {
    private String nameScene;
    private int idScene;
    private int scenePicture;
    public int state;

    public Scene() {

    }

    public int getIdScene() {
        return idScene;
    }

    public String getNameScene() {
        return nameScene;
    }

    public String getDisplayName(){
        return nameScene;
    }



}
