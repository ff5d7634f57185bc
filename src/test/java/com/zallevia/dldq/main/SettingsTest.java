/*
 * Checks the settings screens, logged in as seeded user 6 or, for log off, as a new account. Each
 * test builds SettingsMainActiviy, taps one entry and checks the dialog, started intent or stored
 * state that follows. The update check swaps the backend's appChannels value to reach the
 * up-to-date case and puts it back in finally.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings: picture cache, update check, feedback, about, agreement, log off. */
public class SettingsTest extends AppTestBase {

	@Test
	public void clearingThePictureCacheDeletesItsFilesAfterConfirming() throws Exception {
		login("6");
		// One 2048-byte file makes the dialog report one picture taking 2KB.
		File dir = new File(DldqUtils.getPictruePath());
		dir.mkdirs();
		File picture = new File(dir, "cached.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[2048]);
		}
		SettingsMainActiviy settings = Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
		settings.findViewById(R.id.dldq_settings_clear_view).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片缓存共1张，占用2KB，确定要清除吗？",
				((TextView) dialog.findViewById(R.id.dldq_clear_memory_content)).getText().toString());
		// The negative button confirms, and idle(0) lets the deletion run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(picture.exists());
	}

	@Test
	public void updateCheckOffersTheDownloadOfANewerVersionElseSaysLatest() {
		login("6");
		SettingsMainActiviy settings = Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
		settings.findViewById(R.id.dldq_settings_update_view).performClick();
		// The update check is asynchronous, so the test waits for its dialog; the seeded channels
		// offer a newer version, and confirming queues exactly one DownloadManager request.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		DownloadManager downloads = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());

		// Saves the channels, swaps in version 1 so the installed app counts as current, and
		// restores them in finally so later tests see the seed.
		JsonElement channels = backend.store().value("appChannels");
		backend.store().value("appChannels", JsonParser.parseString("{\"官网\":{\"version\":1,\"apkVersion\":\"1.0\"}}"));
		try {
			// reset empties the latest dialog, so null after the toast shows no new dialog was
			// opened.
			ShadowAlertDialog.reset();
			settings.findViewById(R.id.dldq_settings_update_view).performClick();
			waitFor(() -> "当前版本已是最新...".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			backend.store().value("appChannels", channels);
		}
	}

	@Test
	public void feedbackAboutAndAgreementOpenTheirScreens() {
		login("6");
		SettingsMainActiviy settings = Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
		ShadowActivity shadow = shadowOf(settings);
		// Feedback reuses EditSignatureActivity with type 1; the about screen's about-us entry
		// also starts its screen with type 1.
		settings.findViewById(R.id.dldq_settings_suggestion_view).performClick();
		Intent feedback = shadow.getNextStartedActivity();
		assertEquals(EditSignatureActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(1, feedback.getIntExtra("type", 0));
		settings.findViewById(R.id.dldq_settings_agreement_view).performClick();
		assertEquals(AgreementActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.dldq_settings_about_view).performClick();
		SettingsAboutActiviy about = Robolectric.buildActivity(SettingsAboutActiviy.class, shadow.getNextStartedActivity())
				.setup().get();
		assertEquals("关于我们", text(about, R.id.dldq_actionbar_title));
		about.findViewById(R.id.dldq_settings_about_us_view).performClick();
		assertEquals(1, shadowOf(about).getNextStartedActivity().getIntExtra("type", 0));
	}

	@Test
	public void logOffEndsTheSessionOnTheServerAndTheMainScreenOpensTheIndex() {
		// A new account with a sendId set lets the test see log off clear it on the server.
		JsonObject user = AccountTest.addUser("13900000004");
		user.addProperty("sendId", "device-1");
		login(user.get("userId").getAsString());
		// MainActivity is built first so the test can see log off finish it and open the index
		// screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsMainActiviy settings = Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
		settings.findViewById(R.id.dldq_login_off).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出登录", shadowOf(dialog).getTitle().toString());
		// Confirming log off finishes settings, empties the stored sendId, finishes main, starts
		// WXEntryActivity and leaves the app with no login user.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(settings::isFinishing);
		assertEquals("", user.get("sendId").getAsString());
		assertTrue(main.isFinishing());
		assertEquals(WXEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(DldqApplication.getInstance().getLoginUser());
	}
}
