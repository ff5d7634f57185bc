/*
 * Tests the five order lists and badge counts of OrdersMainActivity1 on fixture orders. The first
 * test makes eleven orders for one seller and customer pair, one per listed status. It opens the
 * customer's applications view, then the seller's orders view with isOrder true, and checks the
 * seller's view again after a recreate. The second test changes a stored order's status and checks
 * that a reload empties the wait-send tab and hides its badge. rows counts data rows only and is
 * shared with MyListsTest.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** OrdersMainActivity1: my orders by state in five tabs, with badge counts. */
public class OrdersListTest extends OrdersFixtures {

	private static ListView list(OrdersMainActivity1 a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static int rows(ListView l) {
		// Pull-to-refresh lists add header and footer views to getCount, so only adapter data rows
		// remain here.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/**
	 * Reads the adapter item directly, so the row need not be on screen, unlike clicks that go
	 * through getChildAt.
	 */
	private static String orderNo(ListView l, int row) {
		return ((Order) l.getAdapter().getItem(row)).getOrderNo();
	}

	@Test
	public void eachTabListsItsOrdersPagedWithBadgesAndARowOpensTheDetail() {
		String seller = newUser("卖家甲", 2), customer = newUser("买家甲", 1);
		// Status 4 appears three times; the tab sizes in the wait below come from how the app
		// groups these statuses, with ten rows on the first page of the all tab.
		int[] statuses = { -2, 0, 1, 2, 3, 4, 4, 4, 5, 6, 7 };
		JsonObject[] orders = new JsonObject[statuses.length];
		for (int i = 0; i < statuses.length; i++)
			orders[i] = newOrder(seller, customer, statuses[i], 100, 20, 0);
		login(customer);
		OrdersMainActivity1 a = Robolectric.buildActivity(OrdersMainActivity1.class).setup().get();
		idle(600);
		ListView all = list(a, R.id.order_all_listview), pay = list(a, R.id.order_wait_pay_listview),
				send = list(a, R.id.order_wait_send_listview), receive = list(a, R.id.order_wait_receive_listview),
				finished = list(a, R.id.order_has_finished_listview);
		waitFor(() -> rows(all) == 10 && rows(pay) == 3 && rows(send) == 1 && rows(receive) == 1 && rows(finished) == 3);
		assertEquals("我的申请", ((TextView) a.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		// newOrder stamps each order with a later applyTimeStamp, so the newest order, orders[10],
		// leads the all tab.
		assertEquals(Json.str(orders[10], "orderNo"), orderNo(all, 0));
		assertEquals(Json.str(orders[2], "orderNo"), orderNo(pay, 0));
		assertEquals(Json.str(orders[4], "orderNo"), orderNo(receive, 0));
		waitFor(() -> "3".contentEquals(((TextView) a.findViewById(R.id.orders_wait_pay_count)).getText()));
		assertEquals("1", ((TextView) a.findViewById(R.id.orders_wait_send_count)).getText().toString());
		assertEquals("1", ((TextView) a.findViewById(R.id.orders_wait_receive_count)).getText().toString());
		// the end of the list loads page 2
		all.setSelection(all.getCount() - 2);
		waitFor(() -> rows(all) == 11);
		assertEquals(Json.str(orders[0], "orderNo"), orderNo(all, 10));

		// Row 1 of the wait-pay tab is orders[1]; the click opens the detail with that order's
		// number as order_num.
		pay.performItemClick(pay.getChildAt(1), 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity1.class.getName(), next.getComponent().getClassName());
		assertEquals(Json.str(orders[1], "orderNo"), next.getStringExtra("order_num"));

		// the seller's side: the orders he sold
		login(seller);
		ActivityController<OrdersMainActivity1> c = Robolectric
				.buildActivity(OrdersMainActivity1.class, new Intent().putExtra("isOrder", true)).setup();
		OrdersMainActivity1 sold = c.get();
		idle(600);
		ListView soldAll = list(sold, R.id.order_all_listview);
		waitFor(() -> rows(soldAll) == 10);
		assertEquals("我的订单", ((TextView) sold.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		assertEquals(Json.str(orders[10], "orderNo"), orderNo(soldAll, 0));

		// recreated (a rotation), the restored tabs still ask for the seller's orders
		c.recreate();
		// Checking the finished tab as well shows that every restored tab, not only the first,
		// asks for the seller's orders.
		idle(600);
		ListView again = list(c.get(), R.id.order_all_listview),
				againFinished = list(c.get(), R.id.order_has_finished_listview);
		waitFor(() -> rows(again) == 10 && rows(againFinished) == 3);
		assertEquals(Json.str(orders[10], "orderNo"), orderNo(again, 0));
	}

	@Test
	public void theTabEmptiesAndItsBadgeGoesWhenTheLastOrderLeavesItsState() {
		String seller = newUser("卖家乙", 2), customer = newUser("买家乙", 1);
		// One fully paid order with no deposit, in a status the seller's wait-send tab counts.
		JsonObject order = newOrder(seller, customer, 2, 100, 0, 100);
		login(seller);
		ActivityController<OrdersMainActivity1> c = Robolectric
				.buildActivity(OrdersMainActivity1.class, new Intent().putExtra("isOrder", true)).setup();
		TextView badge = c.get().findViewById(R.id.orders_wait_send_count);
		ListView send = list(c.get(), R.id.order_wait_send_listview);
		idle(600);
		waitFor(() -> badge.getVisibility() == View.VISIBLE && rows(send) == 1);
		assertEquals("1", badge.getText().toString());
		// the seller ships it in the detail screen; back on the tabs they reload
		order.addProperty("orderStatus", 3);
		c.pause().resume();
		idle(600);
		waitFor(() -> badge.getVisibility() == View.GONE, 10000);
		// The emptied wait-send list has no data rows left.
		assertEquals(0, rows(send));
	}
}
