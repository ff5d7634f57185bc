/*
 * Robolectric tests for the profile screen PersonalInfoActivity and the editors it opens, run
 * against the backend from ProfileTestBase. The profile's controller is kept in a field. open
 * clicks a row, checks the Intent it starts, pauses the profile and builds the editor from that
 * Intent. save types a value, clicks save, waits until the editor finishes and resumes the
 * profile, after which the profile is expected to show the new value. So each save needs a
 * matching open before it. The other tests build editors straight from intents, and they check
 * three things: refusals made on the screen (no request logged), refusals made by the server, and
 * saves reaching the server's user record.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileEditTest extends ProfileTestBase {

	/**
	 * Set only by the two tests that go through open and save. shown, open and save would fail on
	 * a null field in any other test.
	 */
	private ActivityController<PersonalInfoActivity> profile;

	private String shown(int id) {
		return ((TextView) profile.get().findViewById(id)).getText().toString();
	}

	/** Clicks the profile row, checks the editor it starts and opens it. */
	private <T extends Activity> T open(int row, Class<T> editor) {
		profile.get().findViewById(row).performClick();
		Intent intent = shadowOf(profile.get()).getNextStartedActivity();
		assertEquals(editor.getName(), intent.getComponent().getClassName());
		// Pausing mirrors the profile going to the background while the editor is on top, so the
		// later resume in save is what refreshes the profile.
		profile.pause();
		return Robolectric.buildActivity(editor, intent).setup().get();
	}

	/** Types the value into the editor, saves and waits until the editor closes; back on the profile. */
	private void save(Activity editor, int field, String value, int saveButton) {
		((EditText) editor.findViewById(field)).setText(value);
		editor.findViewById(saveButton).performClick();
		// The editor finishes only after the server has answered, so the toast and the profile
		// refresh are checked after this wait.
		waitFor(editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		profile.resume();
	}

	@Test
	public void profileShowsTheUsersValuesAndEachRowOpensItsEditor() {
		// The expected values below are those of the stored user that loginCopyOf copies.
		loginCopyOf("6");
		profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		assertEquals("小米粒", shown(R.id.dldq_person_info_detail_nickname));
		assertEquals("米莉", shown(R.id.dldq_person_info_detail_realname));
		assertEquals("女", shown(R.id.dldq_person_info_detail_gender));
		assertEquals("中国 上海", shown(R.id.dldq_person_info_detail_area));
		assertEquals("mili@example.com", shown(R.id.dldq_person_info_detail_mail));
		assertEquals("爱买买买", shown(R.id.dldq_person_info_signatrue));
		TextView birthday = (TextView) profile.get().findViewById(R.id.dldq_person_info_detail_birthday);
		assertEquals("", birthday.getText().toString());
		// No birthday is stored, so the text is empty and only the placeholder hint shows.
		assertEquals("未填写", birthday.getHint().toString());
		assertEquals(View.GONE, profile.get().findViewById(R.id.dldq_actionbar_right).getVisibility());

		int[] rows = { R.id.dldq_person_info_detail_code_view, R.id.dldq_person_info_detail_nickname_view,
				R.id.dldq_person_info_detail_realname_view, R.id.dldq_person_info_detail_mail_view,
				R.id.dldq_person_info_detail_area_view, R.id.dldq_person_info_detail_hobby_view,
				R.id.dldq_person_info_detail_products_view, R.id.dldq_person_info_detail_signatrue_view,
				R.id.dldq_person_info_detail_newsletter_view, R.id.dldq_person_info_detail_bank_view,
				R.id.dldq_person_info_detail_gender_view, R.id.dldq_person_info_detail_birthday_view };
		// Each entry is the started class name without ".main." plus any extra it carries. For
		// example, the real-name row gives "EditNicknameActivity 1": one editor serves nickname,
		// real name and mail, told apart by editType 0 to 2. The gender and birthday rows start no
		// activity, so their entries are null.
		String[] opened = { "EditCodeActivity", "EditNicknameActivity 0", "EditNicknameActivity 1",
				"EditNicknameActivity 2", "ChooseAreaActivity", "HobbyLabelActivity true",
				"HobbyLabelActivity false", "EditSignatureActivity 0", "AddressesActivity", "BindBankActivity", null,
				null };
		for (int i = 0; i < rows.length; i++) {
			profile.get().findViewById(rows[i]).performClick();
			Intent intent = shadowOf(profile.get()).getNextStartedActivity();
			// getShortClassName is relative to the app package, so removing ".main." leaves the
			// bare class name.
			String what = intent == null ? null : intent.getComponent().getShortClassName().replace(".main.", "");
			if (intent != null && intent.hasExtra("editType"))
				what += " " + intent.getIntExtra("editType", -1);
			if (intent != null && intent.hasExtra("chooseHobby"))
				what += " " + intent.getBooleanExtra("chooseHobby", false);
			if (intent != null && intent.hasExtra("type"))
				what += " " + intent.getIntExtra("type", -1);
			assertEquals(opened[i], what);
		}
	}

	@Test
	public void eachEditorSavesThroughUserUpdateAndTheProfileShowsTheNewValue() {
		loginCopyOf("6");
		profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup();

		// The code editor saves through the action bar's right button. The new value must reach
		// both the server record and the profile view.
		save(open(R.id.dldq_person_info_detail_code_view, EditCodeActivity.class), R.id.dldq_edit_code, "mili_2025",
				R.id.dldq_actionbar_right);
		assertEquals("mili_2025", Json.str(me(), "userCode"));
		assertEquals("mili_2025", shown(R.id.dldq_person_info_detail_code));

		int[] rows = { R.id.dldq_person_info_detail_nickname_view, R.id.dldq_person_info_detail_realname_view,
				R.id.dldq_person_info_detail_mail_view };
		int[] shownIn = { R.id.dldq_person_info_detail_nickname, R.id.dldq_person_info_detail_realname,
				R.id.dldq_person_info_detail_mail };
		String[] keys = { "nickName", "realName", "email" };
		String[] values = { "米粒儿", "米小莉", "mili@dldq.cn" };
		// The three fields go through the same editor with the same input and confirm button. Only
		// the profile row, and so the editType it passes, differs.
		for (int i = 0; i < 3; i++) {
			save(open(rows[i], EditNicknameActivity.class), R.id.dldq_edit_nickname, values[i],
					R.id.dldq_edit_nickname_confirm);
			assertEquals(values[i], Json.str(me(), keys[i]));
			assertEquals(values[i], shown(shownIn[i]));
		}

		save(open(R.id.dldq_person_info_detail_signatrue_view, EditSignatureActivity.class), R.id.dldq_edit_signature,
				"周末逛免税店", R.id.dldq_actionbar_right);
		assertEquals("周末逛免税店", Json.str(me(), "signature"));
		assertEquals("周末逛免税店", shown(R.id.dldq_person_info_signatrue));

		ChooseAreaActivity area = open(R.id.dldq_person_info_detail_area_view, ChooseAreaActivity.class);
		ListView countries = (ListView) area.findViewById(R.id.dldq_list_country);
		// Position 21 in the country list and position 2 in the city list depend on the area data
		// the screen loads. The test expects them to give the country and city checked below.
		countries.performItemClick(null, 21, 21);
		ListView cities = (ListView) area.findViewById(R.id.dldq_list_city);
		assertEquals("京都", cities.getAdapter().getItem(2));
		cities.performItemClick(null, 2, 2);
		// Picking a city closes the area screen on its own, without a save button. The profile
		// then joins the country and city with a space.
		waitFor(area::isFinishing);
		profile.resume();
		assertEquals("日本", Json.str(me(), "countryName"));
		assertEquals("京都", Json.str(me(), "cityName"));
		assertEquals("日本 京都", shown(R.id.dldq_person_info_detail_area));
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Clicks and expects the toast at once, with no request made. */
	private static void refused(Activity screen, int field, String value, int button, String toast) {
		// Comparing the backend's request log before and after the click shows the refusal
		// happened on the screen, without any request being sent.
		int requests = backend.store().log().size();
		((EditText) screen.findViewById(field)).setText(value);
		screen.findViewById(button).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(requests, backend.store().log().size());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void emptyFieldsAreRefusedOnTheScreenAndServerRefusalsKeepTheOldValue() {
		String code = loginCopyOf("6").getUserCode();
		EditCodeActivity codeEditor = start(EditCodeActivity.class, intent(EditCodeActivity.class));
		assertEquals(code, ((EditText) codeEditor.findViewById(R.id.dldq_edit_code)).getText().toString());
		refused(codeEditor, R.id.dldq_edit_code, "", R.id.dldq_actionbar_right, "请输入编号");
		String[] errors = { "请输入昵称", "请输入真实姓名", "请输入邮箱地址" };
		// "  " is blank for all three edit types, and each type shows its own empty-field message.
		for (int type = 0; type < 3; type++)
			refused(start(EditNicknameActivity.class, intent(EditNicknameActivity.class).putExtra("editType", type)),
					R.id.dldq_edit_nickname, "  ", R.id.dldq_edit_nickname_confirm, errors[type]);
		refused(start(EditSignatureActivity.class, intent(EditSignatureActivity.class).putExtra("type", 0)),
				R.id.dldq_edit_signature, "", R.id.dldq_actionbar_right, "请输入个性签名");

		// a code someone else has: the server's message, the screen stays
		((EditText) codeEditor.findViewById(R.id.dldq_edit_code)).setText("DL100001");
		codeEditor.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "该用户编号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(codeEditor.isFinishing());
		assertEquals(code, Json.str(me(), "userCode"));
		assertEquals(code, DldqApplication.getInstance().getLoginUser().getUserCode());

		// a mail the server refuses: the screen's own failure message, the old mail kept
		EditNicknameActivity mail = start(EditNicknameActivity.class, intent(EditNicknameActivity.class).putExtra("editType", 2));
		((EditText) mail.findViewById(R.id.dldq_edit_nickname)).setText("mili-at-example");
		mail.findViewById(R.id.dldq_edit_nickname_confirm).performClick();
		waitFor(() -> "修改失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mail.isFinishing());
		assertEquals("mili@example.com", Json.str(me(), "email"));
		assertEquals("mili@example.com", DldqApplication.getInstance().getLoginUser().getEmail());
	}

	@Test
	public void feedbackIsSentWithTheMailAddress() {
		String me = loginCopyOf("7").getUserId();
		EditSignatureActivity feedback = start(EditSignatureActivity.class,
				intent(EditSignatureActivity.class).putExtra("type", 1));
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.suggestion_email_view).getVisibility());
		refused(feedback, R.id.dldq_edit_signature, "", R.id.dldq_actionbar_right, "请输入反馈内容");

		((EditText) feedback.findViewById(R.id.dldq_edit_signature)).setText("希望能按国家筛选买手");
		((EditText) feedback.findViewById(R.id.suggestion_email)).setText("ahua@example.com");
		feedback.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The feedback row is looked up by the logged-in user's id, and both the content and the
		// mail must arrive.
		JsonObject sent = backend.store().table("feedback").first("userId", me);
		assertEquals("希望能按国家筛选买手", Json.str(sent, "content"));
		assertEquals("ahua@example.com", Json.str(sent, "email"));
	}

	@Test
	public void moreInfoSavesTheWeixinWeiboAndTaobaoAccounts() {
		loginCopyOf("7");
		String[] titles = { "绑定微信", "绑定微博", "绑定淘宝" };
		String[] keys = { "weixinAccount", "weiboXL", "taobao" };
		String[] hints = { null, "请输入您的新浪微博账号", "请输入您的淘宝账号" };
		for (int type = 0; type < 3; type++) {
			// Only type 0 gets existing content, which prefills the field. The other types start
			// empty and show a hint, so hints[0] is never read.
			FixMoreInfoActivity screen = start(FixMoreInfoActivity.class, intent(FixMoreInfoActivity.class)
					.putExtra("type", type).putExtra("content", type == 0 ? "ahua_wx" : null));
			EditText field = (EditText) screen.findViewById(R.id.fix_more_edit_text);
			assertEquals(titles[type], ((TextView) screen.findViewById(R.id.dldq_actionbar_title)).getText().toString());
			if (type == 0)
				assertEquals("ahua_wx", field.getText().toString());
			else
				assertEquals(hints[type], field.getHint().toString());
			// Only the Taobao screen is checked for refusing a blank " ".
			if (type == 2)
				refused(screen, R.id.fix_more_edit_text, " ", R.id.fix_more_info_confirm, "请输入淘宝账号");
			field.setText("ahua" + type);
			screen.findViewById(R.id.fix_more_info_confirm).performClick();
			waitFor(screen::isFinishing);
			// Each type saves "ahua" plus its number under its own key, for example type 1 stores
			// "ahua1" as weiboXL.
			assertEquals("ahua" + type, Json.str(me(), keys[type]));
		}
	}

	@Test
	public void aReplyWaitingForTheMainThreadSurvivesAGarbageCollection() throws InterruptedException {
		loginCopyOf("7");
		EditSignatureActivity editor = start(EditSignatureActivity.class, intent(EditSignatureActivity.class));
		((EditText) editor.findViewById(R.id.dldq_edit_signature)).setText("杭州小姐姐");
		editor.findViewById(R.id.dldq_actionbar_right).performClick();
		// the server has answered and the reply waits for the main thread when memory is collected
		while (!"杭州小姐姐".equals(Json.str(me(), "signature")))
			Thread.sleep(10);
		// After the wait, System.gc() runs while the reply is still queued for the main thread.
		// The editor must still finish within 5000 ms and update the cached login user, so the
		// queued reply must still be reachable.
		Thread.sleep(500);
		System.gc();
		waitFor(editor::isFinishing, 5000);
		assertEquals("杭州小姐姐", DldqApplication.getInstance().getLoginUser().getSignature());
	}
}
