package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Backend;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Register, phone login, WeChat login, forgotten and changed password, against the backend stand-in. */
public class AccountTest extends AppTestBase {

	@Test
	public void registerWithCountryAgreementAndSmsCodeEndsOnTheMainScreen() {
		RegisterMainActivity reg = Robolectric.buildActivity(RegisterMainActivity.class).setup().get();
		ShadowActivity shadowReg = shadowOf(reg);
		// country: ChooseCountryActivity, filtered by name, answers the picked one
		reg.findViewById(R.id.dldq_reg_area_view).performClick();
		// The country picker is started for a result; its intent is replayed into
		// ChooseCountryActivity, and that screen's result intent is handed back through
		// receiveResult.
		ShadowActivity.IntentForResult pick = shadowReg.getNextStartedActivityForResult();
		// Clearing the started list means the next getNextStartedActivity returns the agreement
		// screen and not the country picker again.
		shadowReg.clearNextStartedActivities();
		ChooseCountryActivity countries = Robolectric.buildActivity(ChooseCountryActivity.class, pick.intent).setup().get();
		((EditText) countries.findViewById(R.id.filter_edit)).setText("日本");
		ListView list = (ListView) countries.findViewById(R.id.country_lvcountry);
		// After filtering by name, row 0 is the only match the test relies on, and the pick shows
		// as "日本 +81" on the register screen.
		list.performItemClick(null, 0, 0);
		assertTrue(countries.isFinishing());
		shadowReg.receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
		assertEquals("日本 +81", text(reg, R.id.dldq_reg_choose_area));
		// agreement: readable, and "next" works only while it is ticked
		reg.findViewById(R.id.dldq_reg_user_agreement).performClick();
		assertEquals(AgreementActivity.class.getName(), shadowReg.getNextStartedActivity().getComponent().getClassName());
		View next = reg.findViewById(R.id.dldq_actionbar_right);
		reg.findViewById(R.id.dldq_reg_check).performClick();
		// Unticking the agreement makes "next" unclickable, and ticking it again restores it.
		assertFalse(next.isClickable());
		reg.findViewById(R.id.dldq_reg_check).performClick();
		assertTrue(next.isClickable());

		String phone = "13900000001";
		type(reg, R.id.dldq_reg_phone, phone);
		type(reg, R.id.dldq_reg_passwd, "abc123");
		next.performClick();
		waitFor(() -> shadowReg.peekNextStartedActivity() != null);
		Intent toCode = shadowReg.getNextStartedActivity();
		assertEquals(VertifyCodeActivity.class.getName(), toCode.getComponent().getClassName());
		// The country code taken from the picked country travels to the code screen without its
		// plus sign.
		assertEquals("81", toCode.getStringExtra("countryCode"));
		// the code goes to the phone only, never to the app
		assertNull(toCode.getStringExtra("smsCode"));

		VertifyCodeActivity code = Robolectric.buildActivity(VertifyCodeActivity.class, toCode).setup().get();
		// a wrong code is refused by the server, which checks the typed code
		String sent = backend.smsCode(phone);
		// Picks a code that surely differs from the one the backend sent: "111111" if the sent
		// code is "000000", otherwise "000000".
		type(code, R.id.dldq_reg_vertify_code, sent.equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(code).getNextStartedActivity());
		// A refused code must not create the account.
		assertNull(backend.store().table("users").first("phone", phone));
		// resend: a new code, which the screen then takes
		code.findViewById(R.id.dldq_no_vertify_code).performClick();
		// Row 0 of the menu opened by the no-code link is the one the test expects to resend the
		// code.
		clickMenuItem(0);
		waitFor(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// The backend is asked again for the code, since resending replaces the earlier one.
		type(code, R.id.dldq_reg_vertify_code, backend.smsCode(phone));
		code.findViewById(R.id.dldq_actionbar_right).performClick();
		ShadowActivity shadowCode = shadowOf(code);
		waitFor(() -> shadowCode.peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowCode.getNextStartedActivity().getComponent().getClassName());

		JsonObject user = backend.store().table("users").first("phone", phone);
		assertEquals("81", user.get("countryCode").getAsString());
		// The stored password is the MD5 of what was typed, and the chat user name and logged-in
		// user id come from the new row.
		assertEquals(Backend.md5("abc123"), user.get("password").getAsString());
		assertEquals(user.get("hxUId").getAsString(), DldqApplication.getInstance().getUserName());
		assertEquals(user.get("userId").getAsString(), DldqApplication.getInstance().getLoginUser().getUserId());
	}

	@Test
	public void registeringATakenPhoneShowsTheServersMessage() {
		RegisterMainActivity reg = Robolectric.buildActivity(RegisterMainActivity.class).setup().get();
		type(reg, R.id.dldq_reg_phone, "13800000006");
		type(reg, R.id.dldq_reg_passwd, "abc123");
		reg.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "该手机号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void phoneLoginFromTheIndexScreenOpensTheMainScreenAndClosesTheIndex() {
		Activity index = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		index.findViewById(R.id.index_phone).performClick();
		// The login screen is started for a result, which the index screen needs before it closes.
		ShadowActivity.IntentForResult toLogin = shadowOf(index).getNextStartedActivityForResult();
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class, toLogin.intent).setup().get();
		type(login, R.id.dldq_login_phone, "13800000007");
		type(login, R.id.dldq_login_passwd, "123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("阿花", DldqApplication.getInstance().getLoginUser().getNickName());
		assertEquals("dldq7", DldqApplication.getInstance().getUserName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Only when RESULT_OK is handed back does the index screen finish.
		shadowOf(index).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		assertTrue(index.isFinishing());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		type(login, R.id.dldq_login_phone, "13800000007");
		type(login, R.id.dldq_login_passwd, "654321");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A refused login leaves no chat user name set.
		assertNull(DldqApplication.getInstance().getUserName());
	}

	@Test
	public void weChatReplyLogsInAlsoWhenItReachesTheOpenIndexScreen() {
		// The WeChat reply arrives as the launch intent of the index screen; its code c0de42 leads
		// to the account whose weixinOpenId is "wx_c0de42".
		Intent reply = new Intent().putExtra("_wxapi_sendauth_resp_url", "wx_app://oauth?code=c0de42&state=dldq.org.dldq");
		Activity index = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		waitFor(index::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		JsonObject user = backend.store().table("users").first("weixinOpenId", "wx_c0de42");
		assertEquals(user.get("userId").getAsString(), DldqApplication.getInstance().getLoginUser().getUserId());
		assertEquals(user.get("hxUId").getAsString(), DldqApplication.getInstance().getUserName());

		// the reply arriving at an index screen already open (onNewIntent) logs in the same account
		DldqApplication.getInstance().setUserName(null);
		ActivityController<WXEntryActivity> open = Robolectric.buildActivity(WXEntryActivity.class).setup();
		// The reply comes in through onNewIntent and without a state parameter, yet the same
		// account is logged in.
		open.newIntent(new Intent().putExtra("_wxapi_sendauth_resp_url", "wx_app://oauth?code=c0de42"));
		waitFor(open.get()::isFinishing);
		assertEquals(user.get("hxUId").getAsString(), DldqApplication.getInstance().getUserName());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCodeThenLoginOpens() {
		String phone = "13900000002";
		JsonObject user = addUser(phone);
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		login.findViewById(R.id.dldq_login_forget_passwd).performClick();
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(forget, R.id.dldq_forget_password_phone, phone);
		forget.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
		Intent toCode = shadowOf(forget).getNextStartedActivity();
		// from = 1 marks the password-reset flow, while the register flow at 708 passes from = 0.
		assertEquals(1, toCode.getIntExtra("from", 0));

		VertifyCodeActivity code = Robolectric.buildActivity(VertifyCodeActivity.class, toCode).setup().get();
		assertEquals("重置密码", text(code, R.id.dldq_actionbar_title));
		type(code, R.id.dldq_reg_vertify_code, backend.smsCode(phone));
		code.findViewById(R.id.dldq_actionbar_right).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				shadowOf(code).getNextStartedActivity()).setup().get();
		// In the reset flow the old-password field is hidden; the settings flow at 670 passes
		// password = 1 and asks for it.
		assertEquals(View.GONE, reset.findViewById(R.id.dldq_old_password_view).getVisibility());
		type(reset, R.id.dldq_reset_password_first, "newpass1");
		type(reset, R.id.dldq_reset_password_second, "newpass2");
		reset.findViewById(R.id.dldq_actionbar_right).performClick();
		// Mismatched entries are refused on the screen itself, with no wait for the server.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.dldq_reset_password_second, "newpass1");
		reset.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(reset::isFinishing);
		assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginMainActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		// Checked on the object that addUser returned, which the test expects the store to have
		// updated in place.
		assertEquals(Backend.md5("newpass1"), user.get("password").getAsString());
	}

	@Test
	public void changePasswordFromSettingsNeedsTheOldOneAndSurvivesAFailedRequest() {
		JsonObject user = addUser("13900000003");
		login(user.get("userId").getAsString());
		SettingsMainActiviy settings = Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
		settings.findViewById(R.id.dldq_settings_reset_passwd_view).performClick();
		Intent toReset = shadowOf(settings).getNextStartedActivity();
		assertEquals(1, toReset.getIntExtra("password", 0));
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
		assertEquals("修改密码", text(reset, R.id.dldq_actionbar_title));
		type(reset, R.id.dldq_old_password, "wrong1");
		type(reset, R.id.dldq_reset_password_first, "changed1");
		type(reset, R.id.dldq_reset_password_second, "changed1");
		reset.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reset.isFinishing());

		// no answer from the server: the screen stays, with its progress dialog closed
		type(reset, R.id.dldq_old_password, "123456");
		// Stops the backend so the request gets no reply; serveAgain in finally brings it back
		// even if the wait times out.
		backend.stopServing();
		try {
			reset.findViewById(R.id.dldq_actionbar_right).performClick();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			backend.serveAgain();
		}
		// After the failed request the same screen sends again and succeeds with the old password
		// 123456 that addUser set.
		assertFalse(reset.isFinishing());

		reset.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(reset::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Backend.md5("changed1"), user.get("password").getAsString());
	}

	@Test
	public void eachStepClosesItsProgressDialogWhenNoReplyComes() {
		// Every request in this test is made while the backend is stopped, so each screen must
		// close its own dialog without a reply.
		String phone = "13800000007";
		backend.stopServing();
		try {
			RegisterMainActivity reg = Robolectric.buildActivity(RegisterMainActivity.class).setup().get();
			type(reg, R.id.dldq_reg_phone, "13900000005");
			type(reg, R.id.dldq_reg_passwd, "abc123");
			reg.findViewById(R.id.dldq_actionbar_right).performClick();
			waitForDialogClosed();

			// The code and reset screens are fed hand-built intents, because with no replies the
			// earlier screens never start them.
			Intent toCode = new Intent().putExtra("from", 0).putExtra("phone", "13900000005")
					.putExtra("password", "abc123").putExtra("countryCode", "86");
			VertifyCodeActivity code = Robolectric.buildActivity(VertifyCodeActivity.class, toCode).setup().get();
			type(code, R.id.dldq_reg_vertify_code, "123456");
			code.findViewById(R.id.dldq_actionbar_right).performClick();
			waitForDialogClosed();

			LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
			type(login, R.id.dldq_login_phone, phone);
			type(login, R.id.dldq_login_passwd, "123456");
			login.findViewById(R.id.dldq_login_confirm).performClick();
			waitForDialogClosed();

			ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
			type(forget, R.id.dldq_forget_password_phone, phone);
			forget.findViewById(R.id.dldq_actionbar_right).performClick();
			waitForDialogClosed();

			Intent toReset = new Intent().putExtra("password", 0).putExtra("phone", phone).putExtra("imcode", "86")
					.putExtra("vCode", "123456");
			ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
			type(reset, R.id.dldq_reset_password_first, "newpass1");
			type(reset, R.id.dldq_reset_password_second, "newpass1");
			reset.findViewById(R.id.dldq_actionbar_right).performClick();
			waitForDialogClosed();

			Intent reply = new Intent().putExtra("_wxapi_sendauth_resp_url", "wx_app://oauth?code=c0de42");
			Activity index = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// With no reply the index screen stays open instead of logging in.
			assertFalse(index.isFinishing());
		} finally {
			backend.serveAgain();
		}
	}

	private static void waitForDialogClosed() {
		// Each earlier step waited until its dialog closed, so a showing latest dialog must be the
		// one this step opened; without this check, the wait below could pass on an old dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A user of its own (password 123456), so that changing passwords leaves the seed alone. */
	static JsonObject addUser(String phone) {
		JsonObject u = new JsonObject();
		u.addProperty("phone", phone);
		u.addProperty("countryCode", "86");
		u.addProperty("password", Backend.md5("123456"));
		// Fields are derived from the phone; for "13900000002", the nickname ends in "0002" and
		// the chat user id is "t13900000002".
		u.addProperty("nickName", "测试" + phone.substring(7));
		u.addProperty("userCode", "T" + phone);
		u.addProperty("roleType", 1);
		u.addProperty("hxUId", "t" + phone);
		u.addProperty("hxPwd", "pw" + phone);
		return backend.store().table("users").insert(u);
	}

	/** Taps a row of the DldqAlert menu that is showing. */
	static void clickMenuItem(int which) {
		// Rows are the children of content_list in the latest dialog, so which is a zero-based row
		// index.
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		rows.getChildAt(which).performClick();
	}
}
