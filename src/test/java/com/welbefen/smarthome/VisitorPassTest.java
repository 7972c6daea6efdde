/*
 * Tests the visitor pass and visitor QR screens reached from the open-door tab. create fills in
 * the produce form and returns whichever detail screen follows. newest finds the pass the DoorApi
 * fake recorded for that user. share opens the send popup and picks a grid item, and confirmDelete
 * confirms the header delete and waits for the screen to finish. Tests compare what the detail
 * screen shows, saves and sends with the stored pass, then check that the pass is gone after the
 * delete.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.DoorSteps.string;
import static com.welbefen.smarthome.DoorSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.welbefen.smarthome.main.LstxzActivity;
import com.welbefen.smarthome.main.QRCodeDetailActivity;
import com.welbefen.smarthome.main.QrCodeProduceActivity;
import com.welbefen.stubs.DoorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** A visitor pass (keypad code) or visitor QR code: created, shown, shared, saved and deleted. */
@RunWith(RobolectricTestRunner.class)
public class VisitorPassTest {

	private static DoorApi.Pass newest(DoorSteps user) {
		DoorApi.Pass last = null;
		// Keeps the last match, so with passes in insertion order this is the user's latest pass.
		// It returns null if the user has none.
		for (DoorApi.Pass pass : DoorApi.passes) {
			if (pass.username.equals(user.account.username)) {
				last = pass;
			}
		}
		return last;
	}

	private static Activity create(DoorSteps user, int entry, String guest) {
		user.main.findViewById(entry).performClick();
		QrCodeProduceActivity produce = (QrCodeProduceActivity) ShellSteps.next(user.main);
		ShellSteps.type(produce, R.id.et_input_fkxm, guest);
		// The card id is fixed, and only the guest name varies between tests.
		ShellSteps.type(produce, R.id.et_card_id, "B12345");
		produce.findViewById(R.id.guest_qrcode_btn).performClick();
		return ShellSteps.next(produce);
	}

	private static void share(Activity activity, int item) {
		activity.findViewById(R.id.btn_send).performClick();
		// The send button opens a popup of share targets, which is the latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = popup.getContentView().findViewById(R.id.gridview);
		// The item's position is passed as both its position and its id.
		grid.performItemClick(null, item, item);
	}

	private static void confirmDelete(Activity activity) {
		// The header button called with true asks for the delete, and the confirm dialog's
		// positive button carries it out.
		ShellSteps.header(activity, true);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void passNeedsAGuestNameAndKeepsTheLengthLimits() {
		DoorSteps user = new DoorSteps(false);
		user.main.findViewById(R.id.opendoor_fk_passcard).performClick();
		QrCodeProduceActivity produce = (QrCodeProduceActivity) ShellSteps.next(user.main);
		produce.findViewById(R.id.guest_qrcode_btn).performClick();
		// Without a guest name, a toast asks for one and no detail screen starts.
		assertEquals(string(R.string.qsrfkxm), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(produce).getNextStartedActivity());
		ShellSteps.type(produce, R.id.et_card_id, "ABCDEFGHIJKLMNOPQRST");
		ShellSteps.type(produce, R.id.et_idcard_number, "12345678901234567890");
		// Twenty characters are typed into each field: the card id keeps 16 and the ID number
		// keeps 18.
		assertEquals(16, ((EditText) produce.findViewById(R.id.et_card_id)).length());
		assertEquals(18, ((EditText) produce.findViewById(R.id.et_idcard_number)).length());
	}

	@Test
	public void passIsShownSentAsMessageAndDeleted() {
		DoorSteps user = new DoorSteps(false);
		Activity detail = create(user, R.id.opendoor_fk_passcard, "Ann");
		assertTrue(detail instanceof LstxzActivity);
		DoorApi.Pass pass = newest(user);
		// 1 marks a keypad pass; the QR test expects 2.
		assertEquals(1, pass.isQRorTemPass);
		assertEquals("Ann", ShellSteps.text(detail, R.id.et_fkxm));
		// The code is shown prefixed with *#.
		assertEquals("*#" + pass.tempPass, ShellSteps.text(detail, R.id.et_kmyzm));
		assertEquals("B12345", ShellSteps.text(detail, R.id.et_cardid));

		// Item 2 is the SMS target here. It starts a chooser wrapping an smsto: intent whose body
		// carries the code.
		share(detail, 2);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("*#" + pass.tempPass));

		confirmDelete(detail);
		assertFalse(DoorApi.passes.contains(pass));
	}

	@Test
	public void guestNameWithAPercentSignIsKept() {
		Activity detail = create(new DoorSteps(false), R.id.opendoor_fk_passcard, "Ann 100%");
		// The name is shown verbatim, percent sign included.
		assertEquals("Ann 100%", ShellSteps.text(detail, R.id.et_fkxm));
	}

	@Test
	public void visitorQrIsShownSavedSharedAndDeleted() throws Exception {
		DoorSteps user = new DoorSteps(false);
		Activity detail = create(user, R.id.tv_fk_qrcode, "Bob");
		assertTrue(detail instanceof QRCodeDetailActivity);
		DoorApi.Pass pass = newest(user);
		assertEquals(2, pass.isQRorTemPass);
		assertEquals(string(R.string.fkxm) + "Bob", ShellSteps.text(detail, R.id.tv_name));
		// The QR image decodes back to the pass's tempPass.
		assertEquals(pass.tempPass, DoorSteps.qrText(detail.findViewById(R.id.qr_code_image)));

		// the phone's shared storage, with its Pictures folder
		Path storage = Files.createTempDirectory("sdcard");
		// Both the storage root and the public directory point at the temp dir, so Pictures
		// resolves inside it.
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		detail.findViewById(R.id.btn_save).performClick();
		// Saving without a file name gives the input_filename toast. After "gate" is typed, the
		// save writes gate.png into Pictures.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		assertEquals(string(R.string.input_filename), ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).setText("gate");
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		assertEquals(string(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The file is polled until it has content.
		waitFor(() -> new File(pictures, "gate.png").length() > 0);

		// a messaging app that takes pictures
		ResolveInfo mms = new ResolveInfo();
		mms.activityInfo = new ActivityInfo();
		mms.activityInfo.packageName = "com.android.mms";
		mms.activityInfo.name = "com.android.mms.ui.ComposeMessageActivity";
		// Registers a plain-text send target in the mms package. Share item 2 then sends the QR
		// code to that app as an image.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"), mms);
		share(detail, 2);
		Intent send = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.android.mms", send.getComponent().getPackageName());
		assertEquals("image/*", send.getType());

		confirmDelete(detail);
		// Deleting a QR code returns result code 1 to the caller.
		assertEquals(1, shadowOf(detail).getResultCode());
		assertFalse(DoorApi.passes.contains(pass));
	}
}
