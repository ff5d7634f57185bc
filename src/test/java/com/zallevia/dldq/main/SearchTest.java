/*
 * Exercises SearchActivity against the test backend as seeded user 6. search types a keyword, taps
 * the search button and waits until both the empty view and the adapter count match the expected
 * rows, so callers can pass 0 to expect no match. follows queries the backend's follows table to
 * confirm that follow taps reached the server. requests counts the backend's request log, which
 * shows whether a request was sent.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.SearchUserAdapter;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.view.ClearEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SearchActivity: users (SearchUserAdapter) and goods (SearchReleaseAdapter) by keyword. */
public class SearchTest extends AppTestBase {
	private SearchActivity activity;

	private void open() {
		login("6");
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	private int requests() {
		// Compared before and after an action to show that no request went out.
		return backend.store().log().size();
	}

	/** Types the keyword, taps search and waits for the list to hold that many rows. */
	private ListView search(String keyword, int listId, int rows) {
		((ClearEditText) activity.findViewById(R.id.search_edit)).setText(keyword);
		// search_cancel is the button that sends the search on this screen.
		activity.findViewById(R.id.search_cancel).performClick();
		ListView list = (ListView) activity.findViewById(listId);
		// Both conditions must hold: the empty view is VISIBLE exactly when rows is 0 and GONE
		// otherwise.
		waitFor(() -> activity.findViewById(R.id.search_empty).getVisibility() == (rows == 0 ? View.VISIBLE : View.GONE)
				&& list.getAdapter().getCount() == rows);
		// A short idle lets the list lay out its children so getChildAt can reach them.
		idle(100);
		return list;
	}

	private static Button follow(ListView users) {
		// Reads the button from the first laid-out child, so the list must already show a row.
		return (Button) users.getChildAt(0).findViewById(R.id.search_item_follow);
	}

	private static boolean follows(String userId, String followUserId) {
		// Any matching row in follows means the relation is stored.
		return !backend.store().table("follows", "id").where(f -> userId.equals(f.get("userId").getAsString())
				&& followUserId.equals(f.get("followUserId").getAsString())).isEmpty();
	}

	@Test
	public void usersTabFindsByNicknameAndFollowsAndUnfollows() {
		open();
		// 大阪 matches one user, 大阪阿健 (id 5), who is shown as not followed.
		ListView users = search("大阪", R.id.search_buyer_listview, 1);
		assertEquals("大阪阿健", ((TextView) users.getChildAt(0).findViewById(R.id.search_item_nickName)).getText().toString());
		assertEquals("+ 关注", follow(users).getText().toString());

		// The tap changes the button and the cached follow count (2 to 3) at once; waitFor then
		// checks that the server stored the follow.
		follow(users).performClick();
		idle(10);
		assertEquals("已关注", follow(users).getText().toString());
		assertEquals("3", activity.getLoginUser().getFollowCount());
		waitFor(() -> follows("6", "5"));

		// A second tap undoes it: the button goes back, the count returns to 2 and the row leaves
		// follows.
		follow(users).performClick();
		idle(10);
		assertEquals("+ 关注", follow(users).getText().toString());
		assertEquals("2", activity.getLoginUser().getFollowCount());
		waitFor(() -> !follows("6", "5"));

		// Tapping the row opens the profile with userId 5.
		users.performItemClick(users.getChildAt(0), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5", next.getStringExtra("userId"));
	}

	@Test
	public void goodsTabFindsByDescriptionWithTheFeedsRowActions() {
		open();
		// Switching to the goods tab before searching sends the keyword to the goods list.
		activity.findViewById(R.id.search_release).performClick();
		ListView goods = search("直邮", R.id.search_release_listview, 2);
		assertEquals(View.VISIBLE, goods.getVisibility());
		View row = goods.getChildAt(0);
		Product p = (Product) goods.getItemAtPosition(0);
		assertTrue(p.getDescription().contains("直邮"));

		// The comment button passes the goods id as a string to CommentsActivity.
		row.findViewById(R.id.dldq_product_item_comment).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(p.getGoodsId() + "", next.getStringExtra("goodsId"));

		// The buy entry of the more dialog passes the whole Product to ShoppingActivity.
		row.findViewById(R.id.dldq_product_item_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_text_buy).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShoppingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(p.getGoodsId(), ((Product) next.getSerializableExtra("product")).getGoodsId());

		row.findViewById(R.id.dldq_product_item_more).performClick();
		// The complaint must be confirmed with the negative button; the toast shows the server
		// accepted it.
		ShadowDialog.getLatestDialog().findViewById(R.id.product_more_complaint).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

		// sharing before the first picture is loaded
		idle(100);
		// Clearing the memory cache makes sharing run with no loaded picture; the test only
		// requires that this does not throw.
		ImageLoader.getInstance().clearMemoryCache();
		row.findViewById(R.id.dldq_product_item_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.product_more_weixin_friend).performClick();
		idle(10);
	}

	@Test
	public void aReplyGoesToTheTabItWasAskedOnAndIsDroppedAfterTheScreenCloses() {
		login("6");
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
		activity = screen.get();
		((ClearEditText) activity.findViewById(R.id.search_edit)).setText("大阪");
		// The search is sent on the users tab and the tab is switched straight after, so the reply
		// must still land in the users list.
		activity.findViewById(R.id.search_cancel).performClick();
		activity.findViewById(R.id.search_release).performClick();
		ListView users = (ListView) activity.findViewById(R.id.search_buyer_listview);
		ListView goods = (ListView) activity.findViewById(R.id.search_release_listview);
		// Waits for either list to fill: users gets user 5, goods stays empty, and the empty view
		// shows for the goods tab now in front.
		waitFor(() -> users.getAdapter().getCount() + goods.getAdapter().getCount() > 0);
		assertEquals("5", ((User) users.getAdapter().getItem(0)).getUserId());
		assertEquals(0, goods.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_empty).getVisibility());

		// the reply (logged as it is handed on) comes after the screen is gone
		activity.findViewById(R.id.search_cancel).performClick();
		// A second search is sent and the screen destroyed before its reply; a rise in netlog
		// entries shows the reply was still handled.
		int logged = ShadowLog.getLogsForTag("netlog").size();
		screen.pause().stop().destroy();
		waitFor(() -> ShadowLog.getLogsForTag("netlog").size() > logged);
	}

	@Test
	public void noMatchShowsTheEmptyViewAndAnEmptyKeywordIsNotSent() {
		open();
		// 小米粒 is user 6's own nickname; expecting 0 rows shows the searcher is left out.
		search("小米粒", R.id.search_buyer_listview, 0); // only the searcher himself

		int before = requests();
		((ClearEditText) activity.findViewById(R.id.search_edit)).setText("");
		activity.findViewById(R.id.search_cancel).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		idle(500);
		assertEquals(before, requests());
	}

	@Test
	public void aUserShownAsFollowedWithAnotherFollowStatusIsUnfollowed() {
		open(); // 6 follows 樱花酱
		// The user is built with Gson and followStatus 2; the adapter still shows it as followed,
		// and one tap unfollows it, taking user 6's count from 2 to 1.
		User mutual = new Gson().fromJson("{userId:'1',nickName:'樱花酱',followStatus:2,avatar:'" + backend.baseUrl() + "/img/avatar_1.png'}", User.class);
		Button follow = (Button) new SearchUserAdapter(activity, Arrays.asList(mutual)).getView(0, null, null).findViewById(R.id.search_item_follow);
		assertEquals("已关注", follow.getText().toString());
		follow.performClick();
		assertEquals("1", activity.getLoginUser().getFollowCount());
		waitFor(() -> !follows("6", "1"));
	}
}
