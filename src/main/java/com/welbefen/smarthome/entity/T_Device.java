/*
 * Represents one controllable channel of a device, with its ids, names, key names and last known
 * state, and sends single control requests off the calling thread. action either starts a
 * ControlRunnable at once or, while a request is running or another is deferred, schedules one
 * through a ControlTimeoutTask 1.5 s later. onCtrol counts the requests in flight and isFreeze
 * marks a deferred one. Both are shared with the worker threads and the timer, and getState
 * reports stateCtrl instead of state while either is set.
 */
package com.welbefen.smarthome.entity;

import android.os.Handler;
import android.os.Message;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.DeviceCatalog;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class T_Device implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final int[] imageId = {R.mipmap.img_tv,R.mipmap.img_curtain,
		R.mipmap.img_ari_conditioning,R.mipmap.img_ari_conditioning2,R.mipmap.img_large_light,
		R.mipmap.img_light,
		R.mipmap.img_monitor,R.mipmap.img_socket,R.mipmap.img_dimmer,
		R.mipmap.img_switch,R.mipmap.img_vent,R.mipmap.img_dry};
	
	private String idChannel;
	private int idCtrl;
	private String idDevice;
	private String nameChannel;
	private String[] keyNames;
	private String typeDevice;
	private String nameDevice;
	private boolean isActive;
	
	/**
	 * Last state confirmed by the server or set by a caller; ControlRunnable overwrites it with
	 * each accepted reply except 254.
	 */
	private int state = 0;
	
	/**
	 * Transient, so not serialized; after Java deserialization these take their default values,
	 * which leaves isSendErr false rather than true until a request completes.
	 */
	private transient int onCtrol = 0;
	private transient boolean isFreeze = false;
	private transient boolean isSendErr = true;
	private transient Timer timer;
	private transient TimerTask task;
	
	private int  stateCtrl = 0;// result of the asynchronous control request

	public String getIdChannel() {
		return idChannel;
	}


	public int getIdCtrl() {
		return idCtrl;
	}


	public String getIdDevice() {
		return idDevice;
	}


	public String getNameDevice() {
		return nameDevice;
	}
	
	
	public String[] getKeyNames() {
		return keyNames;
	}


	public String getNameChannel() {
		return nameChannel;
	}

	public int getImageId() {
		return DeviceCatalog.getImageId(idDevice);
	}

	/**
	 * Example: after setCtrlState(1) and then action(...), getState returns 1 until onCtrol drops
	 * to 0 and no deferred request is pending, and afterwards returns state.
	 */
	public int getState() {

		if (isFreeze || onCtrol > 0) {// return asynchronous result
			return stateCtrl;
		} else {
			return state;
		}
		
	}
	
	public int getStateNotOnCtol()
	{
		return state;
	}


	public String getTypeDevice() {
		return typeDevice;
	}


	public boolean isActive() {
		return isActive;
	}


	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	

	public void setCtrlState(int state)
	{
		this.stateCtrl = state;
	}

	public void setIdChannel(String idChannel) {
		this.idChannel = idChannel;
	}

	
	public void setIdCtrl(int idCtrl) {
		this.idCtrl = idCtrl;
	}


	public void setIdDevice(String idDevice) {
		this.idDevice = idDevice;
	}


	public void setKeyNames(String[] keyNames) {
		this.keyNames = keyNames;
	}


	public void setNameChannel(String nameChannel) {
		this.nameChannel = nameChannel;
	}



	public void setNameDevice(String nameDevice) {
		this.nameDevice = nameDevice;
	}



	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Ignored while a request is in flight, so an outside update cannot replace the state that the
	 * running request will set; isFreeze is not checked here.
	 */
	public void setStateNotOnCtol(int state) {
		if(onCtrol==0)
		{
			this.state = state;
		}
	}



	public void setTypeDevice(String typeDevice) {
		this.typeDevice = typeDevice;
	}
	

	/**
	 * Sends one control request. A new call always cancels any still-pending deferred request, so
	 * only the latest deferred request runs. Synchronized, as the other changes of onCtrol are, so
	 * that none of them is lost.
	 */
	public synchronized void action(String param,Handler handler,int msgWhat){
		
		if(task != null)
		{
			task.cancel();
			task = null;
		}
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		// isFreeze stays true from scheduling until the deferred task runs, so calls made in that
		// window also defer, even when no request is still running.
		if(isFreeze||onCtrol>0){
			// a control request is still running: defer this one by 1.5 s
			isFreeze = true;
			task = new ControlTimeoutTask(new Thread(new ControlRunnable(param,handler,msgWhat)));
			timer = new Timer(true);
			timer.schedule(task, 1500);
			
		}else{	
				onCtrol++;
				isFreeze = false;
				new Thread(new ControlRunnable(param,handler,msgWhat)).start();
		}
	}
	
	class ControlTimeoutTask extends TimerTask
	{
		private Thread toDo = null;
		
		ControlTimeoutTask(Thread toDo)
		{
			this.toDo = toDo;
		}

		@Override
		public void run() {
		
			if(task != null)
			{
				task.cancel();
				task = null;
			}
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}
			
			if(toDo != null)
			{
				// onCtrol is raised under the same lock that action uses, and before the thread
				// starts, so getState keeps returning stateCtrl across the hand-over from
				// isFreeze.
				synchronized (T_Device.this) {
					onCtrol++;
				}
				toDo.start();
			}
			
			isFreeze = false;
		}
		
		
	}
	
	
	

	class ControlRunnable implements Runnable {

		String param;
		Handler handler;
		int     msgWhat;
		HttpPoster poster;
		public ControlRunnable(String param,Handler handler,int msgWhat) {
			super();
			this.param = param;
			this.handler = handler;
			this.msgWhat = msgWhat;
			poster = new HttpPoster(8000);
		}
		@Override
		public void run() {
			String jsonData = poster.post("singleControl", param);
			Gson gson = new Gson();
			// A reply that is not such JSON leaves results null, and is handled as a failure below.
			Device.ApiResponse results = null;
			try {
				results = gson.fromJson(
						jsonData,
						Device.ApiResponse.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			msg.what = msgWhat;
			if (results != null && results.status && results.data != null) {
				int newState = results.data.state;
				// 254 is passed to the handler instead of being stored, so state keeps its
				// previous value; any other value becomes the new state.
				if (newState == 254) {
					msg.arg1 = 254;
					msg.obj  = T_Device.this.nameDevice + "-" + T_Device.this.nameChannel;
				} else {
					T_Device.this.state = newState;
				}
				
			} else {
				// isSendErr was set by the previous completion: with two requests in flight, the
				// first to finish leaves onCtrol at 1 and isSendErr false, so a failure of the
				// second is not reported.
				if(isSendErr){
					// Code 2 is reported as arg1 = -1 with no text. Any other failure puts
					// "device-channel:msg" in obj, with the unknown-error text for an unreadable reply.
					if(results != null && results.code == 2){
						msg.arg1 = -1;
					}else{
						
						msg.obj = T_Device.this.nameDevice + "-" + T_Device.this.nameChannel + ":"
								+ (results == null || results.status ? MyApp.getInstance().getString(R.string.unknown_error) : results.msg);
						
					}
				}
			}
			
			// Sent even when a failure goes unreported, carrying only what with arg1 0 and obj
			// null, so the handler still learns the request ended.
			handler.sendMessage(msg);
			
			
			// Locked like action and ControlTimeoutTask so the decrement is not lost; it stops at
			// 0, and isSendErr turns true again only when no request remains.
			synchronized (T_Device.this) {
				if(onCtrol > 0)
				{
					onCtrol--;
				}		
				if(onCtrol > 0){
					isSendErr = false;
				}else{
					isSendErr = true;
				}
			}
		}
	}
}
