/*
 * Stand-in for the phone camera in front of a printed QR code: it writes the text as a QR code with zxing's
 * writer and hands the app's open Camera one preview frame (NV21, the camera's preview size) holding it, through
 * Robolectric's camera shadow.
 */
package com.welbefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

public final class DoorCamera {

	private DoorCamera() {
	}

	/** Delivers a frame showing the QR code of text (or, for null, a blank wall) to the camera's preview callback. */
	public static void show(Camera camera, String text) throws WriterException {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] frame = new byte[w * h * 3 / 2];
		// luminance: white paper; chroma: neutral
		Arrays.fill(frame, (byte) 0xC8);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (text != null) {
			int side = Math.min(w, h) * 2 / 3;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * w + left + x] = 0x10;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
