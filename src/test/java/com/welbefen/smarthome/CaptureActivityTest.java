/*
 * Drives the QR scanner from the add-device screen. The scan button starts CaptureActivity for a
 * result, the camera permission is granted, and the preview surface's callbacks are fired by hand
 * so the camera manager opens the camera and starts the preview. DoorCamera.show then feeds frames
 * to the camera. A frame with no code leaves the scanner open, while a frame holding an id
 * finishes it with that id under "idScan". The result is handed back to the add screen, whose
 * field shows the id in upper case.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.welbefen.smarthome.activity.AddDeviceActivity;
import com.welbefen.smarthome.scan.CameraManager;
import com.welbefen.smarthome.scan.CaptureActivity;
import com.welbefen.stubs.DoorCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner the gateway and device screens open: the camera's preview decoded, the text handed back. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void scannedDeviceIdFillsTheAddDeviceField() throws Exception {
		DevicesFixture f = new DevicesFixture();
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, new Intent(f.app, AddDeviceActivity.class)
				.putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0)).setup().get();
		add.findViewById(R.id.btn_scan_device).performClick();
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		// The permission is granted before CaptureActivity is built, so the scanner can open the
		// camera during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The preview SurfaceView is the first child of the content view. Robolectric never
		// creates a real surface, so surfaceCreated is called on each registered callback to start
		// the camera.
		SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// cameraManager is a private field, read through reflection to reach the Camera it opened.
		Camera camera = ((CameraManager) ReflectionHelpers.getField(capture, "cameraManager")).getCamera();
		assertTrue(shadowOf(camera).isPreviewing());

		DoorCamera.show(camera, null);
		assertFalse(capture.isFinishing());
		DoorCamera.show(camera, "0a12345678901234");
		assertTrue(capture.isFinishing());
		assertEquals("0a12345678901234", shadowOf(capture).getResultIntent().getStringExtra("idScan"));
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The scanner returned "0a…" and the field shows "0A…", so the add screen upper-cases the
		// id. Spaces are stripped before the comparison, so the field may group the characters.
		assertEquals("0A12345678901234", ShellSteps.text(add, R.id.et_device_id).replace(" ", ""));
	}
}
