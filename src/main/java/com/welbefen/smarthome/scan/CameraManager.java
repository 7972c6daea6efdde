/*
 * Opens the device's default camera once and keeps that handle until close() releases it, handing
 * the reading of camera capabilities and the applying of desired settings to
 * CameraConfigurationManager. Each open() call, even one that reuses an already open camera,
 * applies the desired parameters again. If the camera rejects them, open() restores a snapshot of
 * the earlier parameters and tries once more with the flag set to true.
 */
package com.welbefen.smarthome.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

public final class CameraManager {

  private static final String TAG = "CameraManager";

  private final CameraConfigurationManager configManager;
  private Camera camera;
  private boolean initialized;

  public CameraManager(Context context) {
    configManager = new CameraConfigurationManager(context);
  }

  public synchronized void open() throws IOException {
	  Camera theCamera = camera;
	    if (theCamera == null) {
	      // Camera.open() returns null when the device has no back-facing camera, which is
	      // reported here as an IOException.
	      theCamera = Camera.open();
	      if (theCamera == null) {
	        throw new IOException();
	      }
	      camera = theCamera;
	    }
	    // Capabilities are read only on the first open; close() never clears this flag, so a
	    // reopened camera keeps the first values.
	    if (!initialized) {
	      initialized = true;
	      configManager.initFromCameraParameters(theCamera);
	    }

	    Camera.Parameters parameters = theCamera.getParameters();
	    // The snapshot is taken before any change so that rejected settings can be rolled back to
	    // exactly this state.
	    String parametersFlattened = parameters == null ? null : parameters.flatten();
	    try {
	      configManager.setDesiredCameraParameters(theCamera, false);
	    } catch (RuntimeException re) {
	      Log.w(TAG, "Camera rejected parameters. Setting only minimal safe-mode parameters");
	      Log.i(TAG, "Resetting to saved camera params: " + parametersFlattened);
	      // Reset:
	      if (parametersFlattened != null) {
	        parameters = theCamera.getParameters();
	        parameters.unflatten(parametersFlattened);
	        try {
	          theCamera.setParameters(parameters);
	          // Second attempt, made only after the snapshot has been accepted again; if this also
	          // fails the camera keeps the restored snapshot.
	          configManager.setDesiredCameraParameters(theCamera, true);
	        } catch (RuntimeException re2) {
	          // Well, darn. Give up
	          Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
	        }
	      }
	    }
  }

  public synchronized void close() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  public Camera getCamera() {
    return camera;
  }

  public Point getScreenResolution() {
	return configManager.getScreenResolution();
  }
}
