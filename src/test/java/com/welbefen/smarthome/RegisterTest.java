/*
 * Covers sign-up, password reset and the agreement pages reached from the login screen.
 * AccountsApi supplies the code that was texted and holds the stored accounts to check. Each flow
 * begins with ShellSteps.start and moves between screens with ShellSteps.next. It waits on toasts
 * by resource id, so each check blocks until that exact message shows. The helpers at the end find
 * the get-code and submit buttons by the ids both the register and reset screens use, and they
 * read a field's error text.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.ShellSteps.login;
import static com.welbefen.smarthome.ShellSteps.newPhone;
import static com.welbefen.smarthome.ShellSteps.start;
import static com.welbefen.smarthome.ShellSteps.text;
import static com.welbefen.smarthome.ShellSteps.toast;
import static com.welbefen.smarthome.ShellSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;

import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.login.RegisterActivity;
import com.welbefen.smarthome.login.ResetPasswordActivity;
import com.welbefen.smarthome.login.WebOrTextActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;
import com.welbefen.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Register and reset screens, reached from login, with the agreement and privacy pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerWithTheTextedCodeHandsThePhoneToLogin() throws Exception {
		String phone = newPhone();
		MloginActivity login = start();
		login.findViewById(R.id.img_register).performClick();
		RegisterActivity register = (RegisterActivity) ShellSteps.next(login);
		type(register, R.id.et_username, phone);
		// Asking for a code toasts R.string.xgmm_messg and disables the button, whose text becomes
		// a Resend ( countdown.
		Button getCode = verifyButton(register);
		getCode.performClick();
		toast(R.string.xgmm_messg);
		assertFalse(getCode.isEnabled());
		assertTrue(getCode.getText().toString().startsWith("Resend ("));
		// Read from AccountsApi under country code 44 and this phone, the pair the register screen
		// sent it for.
		String code = AccountsApi.lastCode("44", phone);
		assertNotNull(code);

		type(register, R.id.et_msg_verify, code);
		type(register, R.id.et_pwd, "secret_1");
		((CheckBox) register.findViewById(R.id.checked_read)).setChecked(true);
		submit(register);
		toast(R.string.Rigist_success);
		// On success the register screen finishes with a result intent; passing it to login as
		// result 1 for the register request fills login's phone field.
		assertTrue(register.isFinishing());
		Intent result = shadowOf(register).getResultIntent();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 1, result);
		assertEquals(phone, text(login, R.id.et_username));

		// The new account logs straight in and reaches the main screen.
		assertTrue(login(login, phone, "secret_1") instanceof MyMainActivity);
	}

	@Test
	public void registerNeedsTheAgreementAGoodPasswordAndTheRightCode() {
		String phone = newPhone();
		MloginActivity login = start();
		login.findViewById(R.id.img_register).performClick();
		RegisterActivity register = (RegisterActivity) ShellSteps.next(login);
		// 07700-900 fails the phone check, so the button sets R.string.phone_is_not as the field's
		// error instead of sending a code.
		type(register, R.id.et_username, "07700-900");
		verifyButton(register).performClick();
		assertEquals(register.getString(R.string.phone_is_not), error(register, R.id.et_username));

		type(register, R.id.et_username, phone);
		verifyButton(register).performClick();
		toast(R.string.xgmm_messg);
		// The x prefix makes the code wrong, but with the agreement still unticked the submit must
		// stop at the agreement toast first.
		type(register, R.id.et_msg_verify, "x" + AccountsApi.lastCode("44", phone));
		type(register, R.id.et_pwd, "secret_1");
		submit(register);
		toast(R.string.agree_user);
		((CheckBox) register.findViewById(R.id.checked_read)).setChecked(true);
		// With the agreement ticked, the five-letter password short is refused with a field error
		// on et_pwd.
		type(register, R.id.et_pwd, "short");
		submit(register);
		assertEquals(register.getString(R.string.xgmc_name_not), error(register, R.id.et_pwd));
		type(register, R.id.et_pwd, "secret_1");
		// Only now does the wrong code reach its check: the screen stays open and nothing is
		// stored under 44 plus the phone.
		submit(register);
		toast(R.string.vc_iserr);
		assertFalse(register.isFinishing());
		assertFalse(AccountsApi.accounts.containsKey("44" + phone));
	}

	@Test
	public void resetPasswordWithTheTextedCode() {
		String phone = newPhone();
		// Registered under country 86; the picker's item 1 must select that country, or the code
		// and account lookups below would miss.
		AccountsApi.register("86", phone, PasswordEncoder.encode("old_pass1"));
		MloginActivity login = start();
		type(login, R.id.et_username, phone);
		login.findViewById(R.id.find_pwd).performClick();
		ResetPasswordActivity reset = (ResetPasswordActivity) ShellSteps.next(login);
		// The phone typed on login is carried into the reset form.
		assertEquals(phone, text(reset, R.id.et_username));
		reset.findViewById(R.id.tv_country).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(picker.getListView()).performItemClick(1);
		verifyButton(reset).performClick();
		toast(R.string.xgmm_messg);

		type(reset, R.id.et_pwd, "new_pass1");
		// Submitting with no code gives R.string.rs_yzmbnwk, and then a wrong code gives
		// R.string.vc_iserr, before the real code resets the password.
		submit(reset);
		toast(R.string.rs_yzmbnwk);
		type(reset, R.id.et_msg_verify, "x");
		submit(reset);
		toast(R.string.vc_iserr);
		type(reset, R.id.et_msg_verify, AccountsApi.lastCode("86", phone));
		submit(reset);
		toast(R.string.rs_czmmcg);
		assertTrue(reset.isFinishing());
		// After the reset the saved passworld preference is emptied, MyApp holds the new plain
		// password, and the account stores its encoded form.
		assertEquals("", PrefsUtils.getPrefString(reset, "passworld"));
		assertEquals("new_pass1", MyApp.getInstance().password);
		assertEquals(PasswordEncoder.encode("new_pass1"), AccountsApi.accounts.get("86" + phone).password);
	}

	@Test
	public void agreementAndPrivacyPagesOpenFromLoginAndRegister() throws Exception {
		MloginActivity login = start();
		login.findViewById(R.id.tv_agreement).performClick();
		page(login, R.string.rjxk);
		login.findViewById(R.id.tv_privacy).performClick();
		page(login, R.string.about_user_private);

		login.findViewById(R.id.img_register).performClick();
		RegisterActivity register = (RegisterActivity) ShellSteps.next(login);
		register.findViewById(R.id.tv_agreement).performClick();
		// From the register screen the agreement loads the bundled asset page rather than a URL,
		// and its first byte must be positive.
		WebOrTextActivity web = page(register, R.string.rjxk);
		String url = shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl();
		assertEquals("file:///android_asset/agreement.html", url);
		try (InputStream in = web.getAssets().open("agreement.html")) {
			assertTrue(in.read() > 0);
		}
	}

	/** The page screen the activity opened: its title, and a page the WebView gets (served over HTTP when it is a URL). */
	private static WebOrTextActivity page(Activity from, int title) throws Exception {
		WebOrTextActivity web = (WebOrTextActivity) ShellSteps.next(from);
		assertEquals(web.getString(title), text(web, R.id.top_title));
		String url = shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl();
		// Only http URLs are fetched, so the file asset URL skips this; an http page must sit on
		// Backend.HOST port 8080 under /portal/ and answer 200.
		if (url.startsWith("http:")) {
			assertTrue(url.startsWith("http://" + Backend.HOST + ":8080/portal/"));
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, connection.getResponseCode());
			connection.disconnect();
		}
		return web;
	}

	private static Button verifyButton(Activity activity) {
		return activity.findViewById(R.id.btn_get_code);
	}

	private static void submit(Activity activity) {
		activity.findViewById(R.id.btn_submit).performClick();
	}

	private static String error(Activity activity, int id) {
		// Null when the field has no error, so comparing with an expected message fails as an
		// assertion rather than throwing.
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}
}
