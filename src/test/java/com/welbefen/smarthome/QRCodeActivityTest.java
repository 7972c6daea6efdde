/*
 * Opens the QR code screen from the main screen's open-door button and checks which of its two
 * image views carries the host code. It decodes the image shown and looks the text up in
 * DoorApi.hostCodes for the user. With no choice made, qr_code_image is used. Choosing the
 * clickandshake row in QrCodeSelectorActivity first switches the screen to qr_code_image2 and
 * shows a comment. Time is advanced on the main looper to drive the countdown and the validity
 * label.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.DoorSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welbefen.smarthome.main.QRCodeActivity;
import com.welbefen.smarthome.usercenter.QrCodeSelectorActivity;
import com.welbefen.stubs.DoorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The host's QR code for the door's reader, laid out for the reader type chosen in the chooser. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

	/**
	 * The time tip reading R.string.ewmsxts filled in with HOST_QR_MINUTES is the point at which
	 * open treats the code as fetched and drawn.
	 */
	private static QRCodeActivity open(DoorSteps user) {
		user.main.findViewById(R.id.opendoor_qrcode_open).performClick();
		QRCodeActivity qr = (QRCodeActivity) ShellSteps.next(user.main);
		String tip = String.format(string(R.string.ewmsxts), DoorApi.HOST_QR_MINUTES);
		DoorSteps.waitFor(() -> tip.equals(ShellSteps.text(qr, R.id.qr_code_time_tip_text)));
		return qr;
	}

	@Test
	public void infraredReaderGetsTheCodeAtFullBrightnessWithItsCountdown() throws Exception {
		DoorSteps user = new DoorSteps(false);
		QRCodeActivity qr = open(user);
		ImageView image = qr.findViewById(R.id.qr_code_image);
		assertEquals(View.GONE, qr.findViewById(R.id.qr_code_image2).getVisibility());
		// qrText decodes the bitmap shown; the text must be a key DoorApi issued for this
		// username.
		assertTrue(DoorApi.hostCodes.get(user.account.username).containsKey(DoorSteps.qrText(image)));
		// The window's brightness must be the full override exactly, with a tolerance of 0.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, qr.getWindow().getAttributes().screenBrightness, 0f);
		// Two seconds into the countdown the time reads R.string.djs then 4:5, e.g. 5:00 less 2 s
		// gives 4:58.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(string(R.string.tv_eff), ShellSteps.text(qr, R.id.tv_valid));
		assertTrue(ShellSteps.text(qr, R.id.tv_time).startsWith(string(R.string.djs) + "4:5"));
		// Idling another HOST_QR_MINUTES on top of those 2 seconds passes expiry, so the validity
		// label switches to R.string.tv_noeff.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(DoorApi.HOST_QR_MINUTES));
		assertEquals(string(R.string.tv_noeff), ShellSteps.text(qr, R.id.tv_valid));
	}

	@Test
	public void cameraReaderChosenInTheChooserGetsTheCentredCode() throws Exception {
		DoorSteps user = new DoorSteps(false);
		QrCodeSelectorActivity chooser = Robolectric.buildActivity(QrCodeSelectorActivity.class).setup().get();
		// The reader type is chosen before the QR screen opens; the tick becoming visible confirms
		// the chooser took the choice.
		chooser.findViewById(R.id.layout_clickandshake).performClick();
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.iv_clickandshake).getVisibility());
		chooser.finish();
		QRCodeActivity qr = open(user);
		// With that choice the first image is hidden, while the comment and the second image carry
		// the code.
		assertEquals(View.GONE, qr.findViewById(R.id.qr_code_image).getVisibility());
		assertEquals(View.VISIBLE, qr.findViewById(R.id.tv_comment).getVisibility());
		ImageView image = qr.findViewById(R.id.qr_code_image2);
		assertTrue(DoorApi.hostCodes.get(user.account.username).containsKey(DoorSteps.qrText(image)));
	}
}
