/*
 * Robolectric tests for the login, register, check code and reset-password forms against the
 * shared test server. Each test types into EditTexts, clicks, then polls with StandIn.waitUntil
 * for a toast or the activity finishing, and checks the server's state with direct HTTP calls.
 * Helpers register users directly, read the sent code from /sms_outbox and broadcast fake SMS.
 * Each test uses its own phone number because the server keeps users across tests in the JVM.
 */
package com.bravenix.otzhe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bravenix.applib.UserManager;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.component.CheckCodeView;
import com.bravenix.otzhe.utils.Baidu;
import com.bravenix.standin.DealServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private DealServer server;

	@Before
	public void setUp() {
		// Must precede building activities so they use this server.
		server = StandIn.point();
	}

	@After
	public void tearDown() {
		// Login reads the static bind, which would leak into later tests.
		Baidu.bindResult = null;
	}

	/** Job 19: a registered phone logs in, is stored, and its push binding is reported to /baidu_user. */
	@Test
	public void login() throws Exception {
		String phone = "13900000019";
		register(phone, "secret19");
		// A preset bind lets the test find "u19" in the report.
		Baidu.bindResult = new JSONObject("{\"response_params\":{\"user_id\":\"u19\"}}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, phone);
		type(login, R.id.password, "secret19");
		login.findViewById(R.id.login).performClick();
		StandIn.waitUntil("the login", login::isFinishing);
		assertEquals(text(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(phone, UserManager.getInstance(login).getUsername());
		// The server keeps other tests' requests, so any matching one suffices.
		StandIn.waitUntil("the push report", () -> server.requests("/baidu_user").stream()
				.anyMatch(r -> phone.equals(r.get("username")) && r.get("baidu_result").contains("u19")));
	}

	/** Job 19 rules: a password under 6 keeps the button off, a phone under 11 digits is refused unsent, a wrong password fails. */
	@Test
	public void loginChecks() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = (Button) login.findViewById(R.id.login);
		// Five characters keep the button off; six turn it on.
		type(login, R.id.password, "12345");
		assertFalse(button.isEnabled());
		type(login, R.id.password, "123456");
		assertTrue(button.isEnabled());
		type(login, R.id.phone, "1390000002");
		button.performClick();
		// The ten-digit phone is refused locally, so the toast is there without waiting.
		assertEquals(text(R.string.input_phonenumber), ShadowToast.getTextOfLatestToast());
		// An eleven-digit number never registered, so the server refuses it.
		type(login, R.id.phone, "13900000020");
		button.performClick();
		StandIn.waitUntil("the refusal", () -> text(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		// Confirms the ten-digit attempt never reached /login.
		assertTrue(server.requests("/login").stream().noneMatch(r -> "1390000002".equals(r.get("username"))));
		assertFalse(login.isFinishing());
		assertNull(UserManager.getInstance(login).getUsername());
	}

	/** Job 20: the login's register link opens the form; the check code arrives by SMS and /register stores the user. */
	@Test
	public void register() throws Exception {
		String phone = "13900000021";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_link_text).performClick();
		// Builds the form from the intent the link started.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		String code = sendCode(reg, phone);
		// The message names the app in brackets, so the receiver fills the code field.
		sms("【" + text(R.string.app_name) + "】验证码" + code);
		assertEquals(code, ((EditText) reg.findViewById(R.id.checkcode)).getText().toString());
		type(reg, R.id.password, "secret21");
		reg.findViewById(R.id.register).performClick();
		StandIn.waitUntil("the registration", reg::isFinishing);
		assertEquals(text(R.string.register_success), ShadowToast.getTextOfLatestToast());
		assertEquals(phone, UserManager.getInstance(reg).getUsername());
		// Logging in directly proves the server stored the password.
		assertEquals("ok", new JSONObject(StandIn.askServer("/login", new JSONObject().put("username", phone).put("password", "secret21"))).getString("status"));
	}

	/** Job 20 rules: the local checks (agree box, phone, code length) and the server's wrong-code and failure answers. */
	@Test
	public void registerChecks() throws Exception {
		String phone = "13900000022";
		// Already registered, so the last case, with a correct code, still gets register_fail.
		register(phone, "secret22");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Button submit = (Button) reg.findViewById(R.id.register);
		String code = sendCode(reg, phone);
		((CheckBox) reg.findViewById(R.id.agree_rule)).setChecked(false);
		assertFalse(submit.isEnabled());
		type(reg, R.id.password, "secret22");
		submit.performClick();
		assertEquals(text(R.string.pls_agree), ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.agree_rule)).setChecked(true);
		// Cases: short phone; code missing its first digit; same length but wrong, the first digit
		// moved to a differing last one (482917 becomes 829179); correct code for a taken phone.
		String[][] cases = { { "1390000002", code, "input_phonenumber" }, { phone, code.substring(1), "input_validate_code" },
				{ phone, code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'), "check_code_fail" }, { phone, code, "register_fail" } };
		for (String[] c : cases) {
			type(reg, R.id.phone, c[0]);
			type(reg, R.id.checkcode, c[1]);
			submit.performClick();
			// Looks up the string id by the case's resource name.
			String want = text(reg.getResources().getIdentifier(c[2], "string", reg.getPackageName()));
			StandIn.waitUntil(c[2], () -> want.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(reg.isFinishing());
		// The original password still works, so the failed attempts changed nothing.
		assertEquals("ok", new JSONObject(StandIn.askServer("/login", new JSONObject().put("username", phone).put("password", "secret22"))).getString("status"));
	}

	/** Job 20 rules: the 60 s countdown of the code button, and SmsValidateReceiver taking the first six digits of an SMS naming the app. */
	@Test
	public void checkCodeRules() throws Exception {
		String phone = "13900000024";
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Button get = (Button) reg.findViewById(R.id.get_checkcode);
		// Ten digits keep the code button off.
		type(reg, R.id.phone, "1390000002");
		assertFalse(get.isEnabled());
		sendCode(reg, phone);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten seconds after sending, the button counts 60 down to 50 and stays off.
		assertEquals("50", get.getText().toString());
		assertFalse(get.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		// After the full 60 seconds its label and state are back.
		assertEquals(text(R.string.get_checkcode), get.getText().toString());
		assertTrue(get.isEnabled());
		sendCode(reg, phone);
		sms("验证码123456，请勿泄露");
		// An SMS not naming the app is ignored.
		assertEquals("", ((EditText) reg.findViewById(R.id.checkcode)).getText().toString());
		sms(text(R.string.app_name) + "验证码 654321，订单 111111");
		// Only the first six-digit run is taken: 654321, not 111111.
		assertEquals("654321", ((EditText) reg.findViewById(R.id.checkcode)).getText().toString());
		// A received code ends the countdown without waiting 60 seconds.
		assertTrue(get.isEnabled());
		assertEquals(text(R.string.get_checkcode), get.getText().toString());
	}

	/** Job 21: forget-password on the login opens the reset form; unequal passwords are refused, equal ones reset by /repassword. */
	@Test
	public void repassword() throws Exception {
		String phone = "13900000023";
		register(phone, "secret23");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Forget-password is the action bar's right view; opening the reset form finishes the
		// login.
		login.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertTrue(login.isFinishing());
		RepasswordActivity re = Robolectric.buildActivity(RepasswordActivity.class, next).setup().get();
		type(re, R.id.checkcode, sendCode(re, phone));
		type(re, R.id.password, "newpass23");
		type(re, R.id.password2, "newpass2x");
		re.findViewById(R.id.submit).performClick();
		// Unequal passwords are refused locally, so the toast is there at once.
		assertEquals(text(R.string.input_pw_error), ShadowToast.getTextOfLatestToast());
		type(re, R.id.password2, "newpass23");
		re.findViewById(R.id.submit).performClick();
		StandIn.waitUntil("the reset", re::isFinishing);
		assertEquals(text(R.string.repassword_success), ShadowToast.getTextOfLatestToast());
		assertEquals("ok", new JSONObject(StandIn.askServer("/login", new JSONObject().put("username", phone).put("password", "newpass23"))).getString("status"));
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Asks the form's check code for phone and returns the code the server sent it. */
	private String sendCode(Activity a, String phone) throws Exception {
		// The form's view keeps the id of the last code sent.
		CheckCodeView view = a.findViewById(R.id.checkcode_view);
		String before = view.getCheckCodeId();
		type(a, R.id.phone, phone);
		a.findViewById(R.id.get_checkcode).performClick();
		// Waits for a new id, so a second request on the same form is not mistaken for the first.
		StandIn.waitUntil("the check code", () -> view.getCheckCodeId() != null && !view.getCheckCodeId().equals(before));
		return get("/sms_outbox?phone=" + phone);
	}

	/**
	 * Bypasses the forms so a test starts with an existing user.
	 */
	private void register(String phone, String password) throws Exception {
		String id = new JSONObject(get("/send_checkcode?phone=" + phone)).getString("id");
		StandIn.askServer("/register", new JSONObject().put("username", phone).put("password", password).put("checkcode_id", id)
				.put("checkcode", get("/sms_outbox?phone=" + phone)));
	}

	private String get(String path) throws Exception {
		// Trimmed so trailing whitespace, such as a newline, stays out of typed codes and JSON
		// fields.
		return StandIn.askServer(path).trim();
	}

	/** Broadcasts an incoming SMS as the system does: a GSM deliver PDU with UCS-2 text in the "pdus" extra. */
	private static void sms(String body) {
		// UTF-16BE matches UCS-2 for all characters these tests send.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The last header byte is the text's byte count: "验证码123456，请勿泄露" has 14 characters, so
		// 28.
		pdu.writeBytes(new byte[] { 0, 4, 4, (byte) 0x81, 0x01, 0x69, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length });
		pdu.writeBytes(text);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }));
		// Runs the receiver before returning, so the next assertion sees the filled field.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
