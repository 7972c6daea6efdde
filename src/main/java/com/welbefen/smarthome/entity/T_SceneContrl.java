/*
 * Extends T_Group with a list of T_Scene entries and a public select index that starts at -1.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;
import java.util.List;

public class T_SceneContrl extends T_Group implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<T_Scene> scenes;
	public int select = -1;
	
	
	public List<T_Scene> getScenes() {
		return scenes;
	}

	public void setScenes(List<T_Scene> scenes) {
		this.scenes = scenes;
	}

}
