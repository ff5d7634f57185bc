/*
 * Tests the user profile screen (PersonInfoDetailActivity) and the screens it opens: the user's
 * goods with paging, the follow toggle and its counts, the fans and follows lists, the star
 * history page, and chat. Each test logs in as a viewer, opens another user's profile, and waits
 * for the title. It then checks the views and, for follows, the backend's follows table.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.FollowFans;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile (PersonInfoDetailActivity): header, goods by page, follow, fans and follows, star history, chat. */
public class GoodsProfileTest extends GoodsTestBase {

	/**
	 * Finds the pull-to-refresh wrapper with this id in any activity and returns its inner
	 * ListView.
	 */
	private static ListView list(android.app.Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static int rows(ListView lv) {
		// Counts data rows only, without header and footer views.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static PersonInfoDetailActivity profile(String viewer, String userId) {
		login(viewer);
		PersonInfoDetailActivity a = open(PersonInfoDetailActivity.class,
				intent(PersonInfoDetailActivity.class).putExtra("userId", userId));
		idle(600);
		// A non-empty title means the profile has loaded, so header fields can be read once this
		// returns.
		waitFor(() -> text(a, R.id.dldq_actionbar_title).length() > 0);
		return a;
	}

	private static boolean follows(String userId, String followUserId) {
		// True when at least one row records that userId follows followUserId; the direction
		// matters, so swapping the arguments asks a different question.
		return !backend.store().table("follows").where(r -> userId.equals(Json.str(r, "userId"))
				&& followUserId.equals(Json.str(r, "followUserId"))).isEmpty();
	}

	@Test
	public void theProfileShowsTheUserAndHisGoodsPageByPage() {
		// Nine goods for user 1, each with a distinct createTime; with the user's two existing
		// goods this makes 11 rows.
		for (int i = 0; i < 9; i++)
			backend.store().table("goods").insert(Json.obj("userId", "1", "description", "新品" + i,
					"goodsImages", "/img/goods_1.png", "price", "100", "isShowPrice", 1, "createTime", 1700000000000L + i));
		PersonInfoDetailActivity a = profile("6", "1");
		assertEquals("樱花酱", text(a, R.id.dldq_actionbar_title));
		assertEquals("粉丝 3", text(a, R.id.dldq_person_info_follow));
		assertEquals("关注 0", text(a, R.id.dldq_person_info_like));
		assertEquals("已关注", text(a, R.id.dldq_person_info_follow_btn));
		ListView lv = list(a, R.id.ta_release_list);
		// The page size of 10 holds back the eleventh row until the scroll; the seeded goods with
		// the smallest createTime ends up last, at index 10.
		assertEquals(10, rows(lv));
		assertEquals(1, ((ProductItem) lv.getAdapter().getItem(0)).getGoodsId());
		scrollToEnd(lv);
		waitFor(() -> rows(lv) == 11);
		assertEquals("新品0", ((ProductItem) lv.getAdapter().getItem(10)).getDescription());

		// a goods opens its detail
		lv.performItemClick(null, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("goodsId"));
	}

	@Test
	public void followAndUnfollow() {
		PersonInfoDetailActivity a = profile("7", "3");
		assertEquals("+ 关注", text(a, R.id.dldq_person_info_follow_btn));
		// The fan count changes from 1 to 2 straight after the click, while the viewer's own
		// follow count is updated later, hence the wait.
		a.findViewById(R.id.dldq_person_info_follow_btn).performClick();
		assertEquals("粉丝 2", text(a, R.id.dldq_person_info_follow));
		waitFor(() -> "2".equals(a.getLoginUser().getFollowCount()));
		assertTrue(follows("7", "3"));

		// A second click unfollows: the button text returns, the viewer's count drops to 1, and
		// the follows row is gone.
		a.findViewById(R.id.dldq_person_info_follow_btn).performClick();
		assertEquals("+ 关注", text(a, R.id.dldq_person_info_follow_btn));
		waitFor(() -> "1".equals(a.getLoginUser().getFollowCount()));
		assertFalse(follows("7", "3"));
	}

	@Test
	public void hisFansAndFollowsWithTheirOwnFollowButtons() {
		PersonInfoDetailActivity a = profile("7", "1");
		// Tapping the fan count opens TaFansActivity, which lists user 1's three fans, the latest
		// first.
		a.findViewById(R.id.dldq_person_info_follow).performClick();
		Intent fansIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(TaFansActivity.class.getName(), fansIntent.getComponent().getClassName());
		TaFansActivity fans = open(TaFansActivity.class, fansIntent);
		idle(600);
		ListView lv = list(fans, R.id.my_follow_fans_list);
		waitFor(() -> rows(lv) == 3);
		// fans of 1 latest first: 6, 7 (me), 2
		assertEquals("小米粒", ((FollowFans) lv.getAdapter().getItem(0)).getNickName());
		// getView with a null convertView builds a fresh row, and its follow button still acts on
		// that row's user.
		TextView follow = lv.getAdapter().getView(0, null, lv).findViewById(R.id.follow_fans_follow);
		assertEquals("+ 关注", follow.getText().toString());
		follow.performClick();
		waitFor(() -> follows("7", "6"));

		// whom 小米粒 follows (1, 3), as 阿花 (following 1 and now 6) sees them
		PersonInfoDetailActivity b = profile("7", "6");
		// Tapping the follow count opens the list of whom user 6 follows; followStatus is 1 for a
		// user the viewer follows and 0 otherwise.
		b.findViewById(R.id.dldq_person_info_like).performClick();
		TaFollowActivity followed = open(TaFollowActivity.class, shadowOf(b).getNextStartedActivity());
		idle(600);
		ListView fl = list(followed, R.id.my_follow_fans_list);
		waitFor(() -> rows(fl) == 2);
		assertEquals("樱花酱", ((FollowFans) fl.getAdapter().getItem(0)).getNickName());
		assertEquals(1, ((FollowFans) fl.getAdapter().getItem(0)).getFollowStatus());
		assertEquals(0, ((FollowFans) fl.getAdapter().getItem(1)).getFollowStatus());
	}

	@Test
	public void starHistoryAndChat() {
		PersonInfoDetailActivity a = profile("6", "3");
		a.findViewById(R.id.dldq_person_info_star).performClick();
		StarHistoryActivity star = open(StarHistoryActivity.class, shadowOf(a).getNextStartedActivity());
		// The star history screen loads a web page whose url ends with the viewed user's id; the
		// url is passed as the failure message.
		String url = shadowOf((WebView) star.findViewById(R.id.star_history_webview)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("markscore?userId=3"));

		// On another user's profile the action bar's right button reads 私聊 and starts ChatActivity
		// with the dldq-prefixed user id.
		assertEquals("私聊", text(a, R.id.dldq_actionbar_right));
		a.findViewById(R.id.dldq_actionbar_right).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("dldq3", chat.getStringExtra("userId"));
		ChatActivity c = open(ChatActivity.class, chat);
		assertEquals("纽约Amy", text(c, R.id.dldq_actionbar_title));
	}
}
