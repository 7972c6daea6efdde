/*
 * Serializable scene with an id, a name, a picture number and an int state. Its action method runs
 * the scene through a server call off the calling thread. action sets state to 1 and keeps the
 * previous value in oldState; SceneRunnable then posts the form body to "sceneControl". When the
 * reply arrives, it sets state to 1 or 0 from the reply's status and sends the Handler a Bundle
 * with idScene and issuccess.
 */
package com.welbefen.smarthome.entity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welbefen.smarthome.utlis.HttpPoster;
import com.google.gson.Gson;

import java.io.Serializable;

public class T_Scene implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int idScene;
	private String nameScene;
	private int scenePicture;
	public int state = 0;
	
	public transient int oldState;
	
	public void action(Handler handler,String username, String reqToken,int msgWhat)
	{
		// oldState is public and transient and holds the state from before this call, for callers
		// to read.
		oldState = state;
		state = 1;
		
		// Values are joined as given; for example, username "u", reqToken "t" and idScene 5 give
		// "username=u&reqToken=t&idScene=5".
		String body = "username=" + username;
		body += "&reqToken=" + reqToken;
		body += "&idScene=" + idScene;
		Thread scenecmd = new Thread(new SceneRunnable(body,handler,msgWhat));
		scenecmd.start();
	}

	public int getIdScene() {
		return idScene;
	}

	public String getNameScene() {
		return nameScene;
	}

	public int getScenePicture() {
		return scenePicture;
	}

	public int getState() {
		return state;
	}

	public void setIdScene(int idScene) {
		this.idScene = idScene;
	}

	public void setNameScene(String nameScene) {
		this.nameScene = nameScene;
	}

	public void setScenePicture(int scenePicture) {
		this.scenePicture = scenePicture;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	class SceneRunnable implements Runnable {
		
		String param;
		Handler handler;
		int     msgWhat;
		
		public SceneRunnable(String param, Handler handler,int msgWhat) {
			super();
			this.param = param;
			this.handler = handler;
			this.msgWhat = msgWhat;
		}

		@Override
		public void run() {
			
			String json = new HttpPoster(6000).post("sceneControl", param);
			SceneResult results = new Gson().fromJson(json, SceneResult.class);
			Message msg = handler.obtainMessage();
			msg.what = msgWhat;
			
			Bundle bd = new Bundle();
			// idScene is read from the enclosing T_Scene when the reply arrives, not when action
			// was called.
			bd.putInt("idScene", idScene);
			
			if (results.status) {
				state = 1;
				bd.putBoolean("issuccess",true);
			} else {
				state = 0;
				bd.putBoolean("issuccess",false);
			}
			
			msg.obj = bd;
			
			handler.sendMessage(msg);
			
		}
		
		class SceneResult {
			public String code;
			public String data;
			public String msg;
			public boolean status;
		}
	}

}
