/*
 * Serializable scene record with a scene id, a group id and name, a scene name, a picture number
 * and an ArrayList of SceneDevice entries. It only stores values, with a plain getter and setter
 * for every field. The list is handed out as the same reference, so callers edit it in place. The
 * int fields default to 0, and the strings and the list stay null until set.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SceneData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int idScene;
	private int idGroup;
	private String nameGroup;
	private String sceneName;
	private int scenePicture;
	private ArrayList<SceneDevice> listSceneDevice;
	
	public int getIdGroup() {
		return idGroup;
	}



	public int getIdScene() {
		return idScene;
	}



	public ArrayList<SceneDevice> getListSceneDevice() {
		return listSceneDevice;
	}



	public String getNameGroup() {
		return nameGroup;
	}



	public String getSceneName() {
		return sceneName;
	}



	public int getScenePicture() {
		return scenePicture;
	}



	public void setIdGroup(int idGroup) {
		this.idGroup = idGroup;
	}



	public void setIdScene(int idScene) {
		this.idScene = idScene;
	}



	public void setListSceneDevice(ArrayList<SceneDevice> listSceneDevice) {
		this.listSceneDevice = listSceneDevice;
	}



	public void setNameGroup(String nameGroup) {
		this.nameGroup = nameGroup;
	}



	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}



	public void setScenePicture(int scenePicture) {
		this.scenePicture = scenePicture;
	}

}
