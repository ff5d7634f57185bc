/*
 * Checks the list of buyers grouped by channel, one channel's own buyer list, and BuyerAdapter
 * alone with a recycled row. Both list tests store the pull-to-refresh view's inner ListView in
 * the shared field. row() then scrolls that list to reach a position, and
 * scrollToTheEndAsksForPage2 drags it to request the second page. Every count subtracts one for a
 * footer item.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.BuyerAdapter;
import com.zallevia.dldq.model.Buyer;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Buyers by channel (BuyerFragment, BuyerAdapter) and one channel's buyers (MoreBuyersActivity). */
public class BuyersTest extends AppTestBase {
	/**
	 * Set by each list test before row() or the drag helper is used.
	 */
	private ListView list;

	/**
	 * Scrolls down 100 pixels at a time until the position is laid out, then turns it into a child
	 * index, because children exist only for visible rows. For example, position 1 with first
	 * visible position 0 gives child 1. It never scrolls up.
	 */
	private View row(int position) {
		while (position > list.getLastVisiblePosition()) {
			list.scrollListBy(100);
			idle(10);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static CharSequence hint(View row, int id) {
		return ((TextView) row.findViewById(id)).getHint();
	}

	/** The list fits on the screen: a finger drags it up and lets go. */
	private void scrollToTheEndAsksForPage2(String method) {
		// The gesture starts at the list's centre and moves 40 pixels up every 10 ms over four
		// steps, then lifts 160 pixels above the start at 50 ms.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y - 160, 0));
		// Waits until the log shows this method asking for page 2, then idles so the answer is
		// applied before counts are checked.
		waitFor(() -> backend.store().log().stream().anyMatch(l -> l.contains(method) && l.contains("currentPage=2")));
		idle(10);
	}

	@Test
	public void eachChannelShowsUpToThreeBuyersWhoOpenTheirPages() {
		// 首尔小金 and 纽约Amy move to 日本, which then has four buyers; 韩国 and 美国 have none left
		backend.store().table("users").get("2").addProperty("channelId", "1");
		backend.store().table("users").get("3").addProperty("channelId", "1");
		login("6");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		BuyerFragment f = new BuyerFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		list = ((PullToRefreshListView) f.getView().findViewById(R.id.buyer_listview)).getRefreshableView();
		idle(500);
		// Two channels have buyers left, plus the footer.
		waitFor(() -> list.getCount() - 1 == 2);

		View japan = row(0);
		assertEquals("日本", hint(japan, R.id.buyer_area));
		assertEquals("樱花酱", hint(japan, R.id.buyer_nickname_first));
		assertEquals("纽约Amy", hint(japan, R.id.buyer_nickname_second));
		assertEquals("首尔小金", hint(japan, R.id.buyer_nickname_third));
		// The authenticate badge is decided for each buyer: it is shown in the second slot and
		// hidden in the third.
		assertEquals(View.VISIBLE, japan.findViewById(R.id.buyer_avatar_second_authenticate).getVisibility());
		assertEquals(View.GONE, japan.findViewById(R.id.buyer_avatar_third_authenticate).getVisibility());
		assertEquals(View.VISIBLE, japan.findViewById(R.id.buyer_third_view).getVisibility());

		// Tapping an avatar opens that buyer's profile with their userId.
		japan.findViewById(R.id.buyer_avatar_second).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("userId"));

		// The channel header opens the channel's full list with its area name and channel id as
		// extras.
		japan.findViewById(R.id.buyer_header).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreBuyersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("日本", next.getStringExtra("areaTag"));
		assertEquals("1", next.getStringExtra("channel_id"));

		View france = row(1);
		assertEquals("法国", hint(france, R.id.buyer_area));
		assertEquals("巴黎Lily", hint(france, R.id.buyer_nickname_first));
		// A channel with one buyer hides the second and third slots.
		assertEquals(View.GONE, france.findViewById(R.id.buyer_second_view).getVisibility());
		assertEquals(View.GONE, france.findViewById(R.id.buyer_third_view).getVisibility());

		// the next page is empty: the list stays
		scrollToTheEndAsksForPage2("buyer.classify.list");
		// The empty second page leaves the two channels in place.
		assertEquals(2, list.getCount() - 1);
	}

	@Test
	public void moreBuyersListsTheChannelsBuyersWithTheirFollowState() {
		login("6"); // follows 樱花酱
		Intent intent = new Intent().putExtra("areaTag", "日本").putExtra("channel_id", "1");
		MoreBuyersActivity activity = Robolectric.buildActivity(MoreBuyersActivity.class, intent).setup().get();
		list = ((PullToRefreshListView) activity.findViewById(R.id.buyer_listview)).getRefreshableView();
		idle(500);
		waitFor(() -> list.getCount() - 1 == 2);
		assertEquals("日本", ((TextView) activity.findViewById(R.id.dldq_actionbar_title)).getText().toString());

		View first = row(0), second = row(1);
		assertEquals("樱花酱", ((TextView) first.findViewById(R.id.search_item_nickName)).getText().toString());
		// The follow button's text follows whether the logged-in user already follows that buyer.
		assertEquals("已关注", ((Button) first.findViewById(R.id.search_item_follow)).getText().toString());
		assertEquals("大阪阿健", ((TextView) second.findViewById(R.id.search_item_nickName)).getText().toString());
		assertEquals("+ 关注", ((Button) second.findViewById(R.id.search_item_follow)).getText().toString());

		// Tapping a row opens the profile of that row's buyer.
		list.performItemClick(second, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5", next.getStringExtra("userId"));

		scrollToTheEndAsksForPage2("channel.buyer.list");
		assertEquals(2, list.getCount() - 1);
	}

	@Test
	public void aChannelWithNoBuyersShowsNoneOfTheRecycledRowsBuyers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Gson gson = new Gson();
		// Gson's fromJson accepts the unquoted keys and single quotes; one channel has a buyer and
		// the other an empty userList.
		BuyerAdapter adapter = new BuyerAdapter(activity, Arrays.asList(
				gson.fromJson("{channelId:1,channelName:'日本',userList:[{userId:'1',nickName:'樱花酱',roleType:3,avatar:'"
						+ backend.baseUrl() + "/img/avatar_1.png'}]}", Buyer.class),
				gson.fromJson("{channelId:2,channelName:'韩国',userList:[]}", Buyer.class)));
		// The first channel's row is passed back as the convertView for the second, so the empty
		// channel must clear everything the row showed before: the nickname hint is null, the
		// badge is hidden, and an avatar tap starts nothing.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("韩国", hint(row, R.id.buyer_area));
		assertNull(hint(row, R.id.buyer_nickname_first));
		assertEquals(View.GONE, row.findViewById(R.id.buyer_avatar_first_authenticate).getVisibility());
		row.findViewById(R.id.buyer_avatar_first).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
