/*
 * Drives MainActivity under Robolectric against the test backend that AppTestBase exposes as
 * backend, logging a seeded user in first with login. Each test builds the activity and reads the
 * two fragments in the support fragment manager, the found tab at index 0 and the me tab at index
 * 1. It then waits with waitFor until the me tab shows data from its asynchronous user request,
 * and checks labels and the intents that clicks push onto the ShadowActivity queue. Broadcast
 * tests send intents to the activity and check that it refreshes the user or logs off and clears
 * the stored user.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the found tab, the me tab and what it opens, and the broadcasts meant for it. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void meTabShowsTheUserAndOpensHisScreens() {
		login("6");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Fragment order is relied on here: index 0 is the found tab, shown first, and index 1 is
		// the me tab, so a change of order in MainActivity would swap these views.
		View found = main.getSupportFragmentManager().getFragments().get(0).getView();
		View me = main.getSupportFragmentManager().getFragments().get(1).getView();
		assertTrue(found.isShown());
		assertFalse(me.isShown());
		main.findViewById(R.id.btn_me).performClick();
		// The tab switch runs through a fragment transaction, so pending transactions are executed
		// before the isShown checks can see the change.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(me.isShown());
		assertFalse(found.isShown());
		// The title is filled only once the user-info reply arrives, so it is polled rather than
		// asserted straight after the click; the fields below come from the same reply.
		waitFor(() -> "小米粒".equals(text(me, R.id.dldq_userinfo_title)));
		assertEquals("关注 2", text(me, R.id.dldq_userinfo_like));
		assertEquals("粉丝 0", text(me, R.id.dldq_userinfo_follow));
		assertEquals("编号：DL100006", ((TextView) me.findViewById(R.id.dldq_userinfo_code)).getHint().toString());
		// For this user the orders entry is gone and the upgrade label offers an upgrade, unlike
		// the buyer account in the next test.
		assertEquals(View.GONE, me.findViewById(R.id.dldq_userinfo_my_orders_view).getVisibility());
		assertEquals("升级为买手", text(me, R.id.dldq_userinfo_upgrade));

		ShadowActivity shadow = shadowOf(main);
		// Each opened call clicks once and pops the next started intent, so these checks depend on
		// no other activity start happening in between.
		assertEquals(SettingsMainActiviy.class, opened(shadow, me, R.id.dldq_userinfo_settings));
		assertEquals(PersonalInfoActivity.class, opened(shadow, me, R.id.dldq_userinfo_view));
		assertEquals(MyFollowActivity.class, opened(shadow, me, R.id.dldq_userinfo_like));
		assertEquals(MyFansActivity.class, opened(shadow, me, R.id.dldq_userinfo_follow));
		assertEquals(MyReleaseActivity.class, opened(shadow, me, R.id.dldq_userinfo_my_release));
		assertEquals(MyWishesActivity.class, opened(shadow, me, R.id.dldq_userinfo_my_wishes));
		assertEquals(UpgradeToBuyerActivity.class, opened(shadow, me, R.id.dldq_userinfo_upgrade_view));
		me.findViewById(R.id.dldq_userinfo_my_apply).performClick();
		Intent applies = shadow.getNextStartedActivity();
		assertEquals(OrdersMainActivity1.class.getName(), applies.getComponent().getClassName());
		// Applications reuse OrdersMainActivity1 with isOrder false; the default of true makes a
		// missing extra fail the check.
		assertFalse(applies.getBooleanExtra("isOrder", true));
		me.findViewById(R.id.dldq_userinfo_avatar_view).performClick();
		Intent avatar = shadow.getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), avatar.getComponent().getClassName());
		// The avatar url is the backend base url, then the stored image path, then a "!500"
		// suffix.
		assertEquals(backend.baseUrl() + "/img/avatar_3.png!500", avatar.getStringArrayExtra("image_urls")[0]);
		// sharing asks the WeChat stand-in's app, which isn't installed
		me.findViewById(R.id.dldq_userinfo_add_weixin_friends).performClick();
		// Only a toast appears, and the null check below confirms that no activity was started.
		assertEquals("您还没有安装微信，无法邀请好友", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void aBuyerSeesOrdersHisStarHistoryAndCertification() {
		// User 2 is a buyer account, so the orders entry is visible and the upgrade row reads as
		// certification.
		login("2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_me).performClick();
		View me = main.getSupportFragmentManager().getFragments().get(1).getView();
		waitFor(() -> "首尔小金".equals(text(me, R.id.dldq_userinfo_title)));
		assertEquals(View.VISIBLE, me.findViewById(R.id.dldq_userinfo_my_orders_view).getVisibility());
		assertEquals("认证买手", text(me, R.id.dldq_userinfo_upgrade));
		ShadowActivity shadow = shadowOf(main);
		me.findViewById(R.id.dldq_userinfo_my_orders).performClick();
		// Orders, as opposed to applications, open with isOrder true; the default of false makes a
		// missing extra fail.
		assertTrue(shadow.getNextStartedActivity().getBooleanExtra("isOrder", false));
		me.findViewById(R.id.dldq_userinfo_star).performClick();
		Intent stars = shadow.getNextStartedActivity();
		assertEquals(StarHistoryActivity.class.getName(), stars.getComponent().getClassName());
		assertEquals("2", stars.getStringExtra("user_id"));
		assertEquals(UpgradeToVBuyeMainActivity.class, opened(shadow, me, R.id.dldq_userinfo_upgrade_view));
		// documents under review: no second application
		DldqApplication.getInstance().getLoginUser().setConfirmStatus(0);
		me.findViewById(R.id.dldq_userinfo_upgrade_view).performClick();
		assertEquals("您的资料正在审核中...", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void userInfoUpdateRefreshesTheMeTabAndLogOffReturnsToTheIndexScreen() {
		// The row is inserted without a userId; the insert adds one to this same object, which is
		// then read back to log in.
		JsonObject row = new JsonObject();
		row.addProperty("nickName", "旧名字");
		row.addProperty("roleType", 1);
		row.addProperty("userCode", "DL900001");
		row.addProperty("hxUId", "dldq900001");
		row.addProperty("hxPwd", "pw");
		backend.store().table("users").insert(row);
		// The user is also saved to preferences, so the log-off checks at the end can see that the
		// stored info is cleared.
		PreferenceUtils.getInstance(DldqApplication.getInstance()).saveCurrentUserInfo(login(row.get("userId").getAsString()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View me = main.getSupportFragmentManager().getFragments().get(1).getView();
		waitFor(() -> "旧名字".equals(text(me, R.id.dldq_userinfo_title)));
		// The edited row is the one the store holds, so the next user request returns the new name
		// without another insert.
		row.addProperty("nickName", "新名字");
		main.sendBroadcast(new Intent(MainActivity.UPDATE_USERINFO_ACTION));
		waitFor(() -> "新名字".equals(text(me, R.id.dldq_userinfo_title)));

		// Log-off is sent by its action string; idle(0) runs the queued receiver before the checks
		// that the activity finishes, WXEntryActivity is started and the user is cleared from the
		// application and preferences.
		main.sendBroadcast(new Intent("com.zallevia.dldq.LoginOff"));
		idle(0);
		assertTrue(main.isFinishing());
		assertEquals(WXEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(DldqApplication.getInstance().getLoginUser());
		assertNull(DldqApplication.getInstance().getUserName());
		assertNull(PreferenceUtils.getInstance(main).getCurrentUserInfo());
	}

	@Test
	public void aUserInfoReplyAfterTheMainScreenClosedIsStillKept() {
		login("6");
		backend.store().table("users").get("6").addProperty("nickName", "新昵称");
		// the server answers the me tab's request only once the main screen is closed
		synchronized (backend.store()) {
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		}
		// The late reply still updates the application's login user even though its fragment is
		// gone.
		waitFor(() -> "新昵称".equals(DldqApplication.getInstance().getLoginUser().getNickName()));
	}

	/**
	 * Clicks the view with the given id under root and returns the class of the activity that the
	 * click started; an unknown class name becomes an AssertionError, and a click that starts
	 * nothing fails on the null intent.
	 */
	private static Class<?> opened(ShadowActivity shadow, View root, int id) throws AssertionError {
		root.findViewById(id).performClick();
		try {
			return Class.forName(shadow.getNextStartedActivity().getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
