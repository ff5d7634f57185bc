/*
 * Tests the seller's release list against the test backend, creating a new seller and goods
 * through OrdersFixtures. seller makes 11 goods over two days, so the first page holds 10 and the
 * day headers can be checked. list waits until the pull-to-refresh list's inner ListView shows the
 * expected row count. The pager test runs the same checks on two activities that hold the list in
 * a ViewPager.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My releases: the list screen, its fragment and the two pagers that hold it. */
public class ReleaseTest extends OrdersFixtures {
	/**
	 * DAY2 is two DAY units after DAY1, which keeps the two groups of goods on separate days.
	 */
	private static final long DAY1 = 1734500000000L, DAY2 = DAY1 + 2 * DAY;

	/** 11 goods of a new seller: 3 released on one day, 8 two days later. */
	private static String seller(String[] goods) {
		String me = newUser("发布者", 2);
		for (int i = 0; i < goods.length; i++)
			goods[i] = newGoods(me, "宝贝" + i, (i < 3 ? DAY1 : DAY2) + i * 60000);
		return me;
	}

	private static ListView list(Activity a, int id, int rows) {
		ListView l = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		// Waits on the row count because the list fills from backend replies.
		await(() -> OrdersListTest.rows(l) == rows);
		return l;
	}

	private static TextView day(ListView l, int row) {
		return (TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.list_item_time);
	}

	private static Intent clickRow(Activity a, ListView l, int row) {
		// Position and id are both the row index; getChildAt needs the row laid out, which is why
		// the test scrolls back to 0 before clicking.
		l.performItemClick(l.getChildAt(row), row, row);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void deleteRow(ListView l, int row) {
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
		// The long-click menu's first entry followed by the dialog's negative button confirms the
		// delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void myReleasesArePagedGroupedByDayOpenTheirCommentsAndCanBeDeleted() {
		String[] goods = new String[11];
		login(seller(goods));
		Activity a = Robolectric.buildActivity(MyReleaseActivity.class).setup().get();
		idle(600);
		ListView l = list(a, R.id.my_release_list, 10);
		assertEquals("宝贝10", ((ProductItem) l.getItemAtPosition(0)).getDescription());
		// the day shows on the first goods of each day
		assertEquals(View.VISIBLE, day(l, 0).getVisibility());
		// Row 0 is 宝贝10 at DAY2 plus 10 minutes. Rows 0 to 7 are goods 10 down to 3, all on DAY2,
		// so row 7 hides its day and row 8 (goods 2) shows DAY1.
		assertEquals(new SimpleDateFormat("M月dd").format(new Date(DAY2 + 10 * 60000)), day(l, 0).getText().toString());
		assertEquals(View.INVISIBLE, day(l, 7).getVisibility());
		assertEquals(View.VISIBLE, day(l, 8).getVisibility());
		assertEquals(new SimpleDateFormat("M月dd").format(new Date(DAY1)), day(l, 8).getText().toString());
		// Scrolling near the end loads the second page, which brings the eleventh row.
		l.setSelection(l.getCount() - 2);
		await(() -> OrdersListTest.rows(l) == 11);

		l.setSelection(0);
		idle(100);
		// Row 1 is goods[9]; the intent to CommentsActivity carries its id and a goodsCount of 2.
		Intent next = clickRow(a, l, 1);
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(goods[9], next.getStringExtra("goodsId"));
		assertEquals(2, next.getIntExtra("goodsCount", 0));

		// Deleting row 0 takes goods[10] out of the goods table, and the list drops back to 10
		// rows.
		deleteRow(l, 0);
		await(() -> OrdersListTest.rows(l) == 10);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(table("goods", "goodsId").get(goods[10]));
	}

	@Test
	public void goodsWithAnOpenOrderStayListed() {
		String me = newUser("发布者", 2);
		// The goods has an order on it, so the delete is refused with a toast, and the row stays
		// both in the list and in the table.
		String goods = newOrder(me, newUser("买家", 1), 2, 100, 0, 100).get("goodsId").getAsString();
		login(me);
		Activity a = Robolectric.buildActivity(MyReleaseActivity.class).setup().get();
		idle(600);
		ListView l = list(a, R.id.my_release_list, 1);
		deleteRow(l, 0);
		await(() -> "删除失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, OrdersListTest.rows(l));
		assertNotNull(table("goods", "goodsId").get(goods));
	}

	private static void pagerShowsMyReleases(Class<? extends Activity> screen) {
		String[] goods = new String[11];
		login(seller(goods));
		Activity a = Robolectric.buildActivity(screen).setup().get();
		idle(600);
		ViewPager pager = a.findViewById(R.id.my_release_view_pager);
		// Both pagers open on item 1, the list page.
		assertEquals(1, pager.getCurrentItem());
		ListView l = list(a, R.id.my_release_list_list, 10);
		Intent next = clickRow(a, l, 0);
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(goods[10], next.getStringExtra("goodsId"));

		// Tapping the grid tab moves to page 0 and moves the selected state from the list tab to
		// the grid tab.
		a.findViewById(R.id.release_grid_view).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(a.findViewById(R.id.release_grid).isSelected());
		assertFalse(a.findViewById(R.id.release_list).isSelected());
	}

	@Test
	public void bothPagersHoldTheReleaseList() {
		pagerShowsMyReleases(MyReleaseActivity1.class);
		// Each call logs in as a new seller, so the two runs share no goods.
		pagerShowsMyReleases(PersonInfoDetailActivity1.class);
	}
}
