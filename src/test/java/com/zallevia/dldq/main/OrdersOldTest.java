/*
 * Robolectric tests for the older order screens, run against the backend from OrdersFixtures. Each
 * test creates users and orders on the server, logs one user in, builds an activity with setup()
 * and polls with await until the asynchronous load has filled a view. The helpers unwrap the
 * pull-to-refresh lists and click rows to read the Intent a screen starts next. They also drive
 * the detail screens' buttons and price dialog, after which the test reads the order's stored
 * JSON. Tests that stop the backend switch it on again in a finally block, so a failed assertion
 * cannot leave later tests without a server.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older order screens: counts, lists by status, the old detail and the seller's detail. */
public class OrdersOldTest extends OrdersFixtures {

	/**
	 * findViewById returns the pull-to-refresh wrapper, but rows and item clicks live in the
	 * ListView it holds, so callers always go through this.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * The row index is used as the child index, the position and the id, so the row must already
	 * be laid out as a child. The result is null when the click started no activity.
	 */
	private static Intent clickRow(Activity a, ListView l, int row) {
		l.performItemClick(l.getChildAt(row), row, row);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Passes the order's "orderNo" as the "order_num" extra that every detail screen here reads.
	 * It returns only once the status view has text, that is once the first load has answered, so
	 * callers can press buttons at once.
	 */
	private static <T extends Activity> T detail(Class<T> screen, JsonObject order, int statusView) {
		T a = Robolectric.buildActivity(screen, new Intent().putExtra("order_num", Json.str(order, "orderNo")))
				.setup().get();
		await(() -> text(a, statusView).length() > 0);
		return a;
	}

	/** Fills in the price dialog and presses its OK (the dialog's negative button). */
	private static void setPrice(String total, String bail, String remark) {
		// Takes the newest alert dialog, so it must run right after the click that opened the
		// price dialog. If any other dialog had opened since, the field lookups would return null.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.total_price_edit)).setText(total);
		((EditText) d.findViewById(R.id.bail_price_edit)).setText(bail);
		((EditText) d.findViewById(R.id.reason_edit)).setText(remark);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	@Test
	public void countsOpenTheListsOfAStateAndARowOpensItsDetail() {
		// Four orders for one customer: two at status 3, one at 0 and one at 6. The expected
		// counts 4, 2, 1, 1 and 0 below follow from that mix.
		String seller = newUser("卖家丙", 2), customer = newUser("买家丙", 1);
		JsonObject sent = newOrder(seller, customer, 3, 100, 0, 100);
		newOrder(seller, customer, 3, 100, 0, 100);
		JsonObject unpaid = newOrder(seller, customer, 0, 100, 20, 0);
		newOrder(seller, customer, 6, 0, 0, 0);
		login(customer);
		Activity counts = Robolectric.buildActivity(OrdersMainActivity.class).setup().get();
		// The counts are shown as hints, which stay null until the count request answers, so a
		// non-null hint marks the end of the load.
		await(() -> hint(counts, R.id.orders_all_count) != null);
		assertEquals("我的订单", text(counts, R.id.dldq_actionbar_title));
		assertEquals("4", hint(counts, R.id.orders_all_count));
		assertEquals("2", hint(counts, R.id.orders_has_send_count));
		assertEquals("1", hint(counts, R.id.orders_wait_money_count));
		assertEquals("1", hint(counts, R.id.orders_closed_count));
		assertEquals("0", hint(counts, R.id.orders_finished_count));
		counts.findViewById(R.id.orders_has_send_item).performClick();
		Intent next = shadowOf(counts).getNextStartedActivity();
		assertEquals(MyAppliesActivity.class.getName(), next.getComponent().getClassName());
		// The list screen gets the status as a String extra, "3" for the has-send row.
		assertEquals("3", next.getStringExtra("order_status"));

		Activity applies = Robolectric.buildActivity(MyAppliesActivity.class, next).setup().get();
		ListView l = list(applies, R.id.my_applies_list);
		await(() -> OrdersListTest.rows(l) == 2);
		assertEquals("已发货", text(applies, R.id.dldq_actionbar_title));
		// Row 1 must carry the first-created order, so the list is expected to put the newer of
		// the two status-3 orders at row 0.
		next = clickRow(applies, l, 1);
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Json.str(sent, "orderNo"), next.getStringExtra("order_num"));

		// the seller's counts open his orders
		login(seller);
		// With "isOrder" set, the same counts screen works for the seller: its title changes, its
		// rows open MyOrdersActivity and its rows' details open OrderDetailActivity1.
		Activity sold = Robolectric.buildActivity(OrdersMainActivity.class, new Intent().putExtra("isOrder", true))
				.setup().get();
		await(() -> hint(sold, R.id.orders_all_count) != null);
		assertEquals("我的接单", text(sold, R.id.dldq_actionbar_title));
		sold.findViewById(R.id.orders_wait_money_item).performClick();
		next = shadowOf(sold).getNextStartedActivity();
		assertEquals(MyOrdersActivity.class.getName(), next.getComponent().getClassName());
		Activity orders = Robolectric.buildActivity(MyOrdersActivity.class, next).setup().get();
		ListView ol = list(orders, R.id.my_orders_list);
		// Only the status-0 order is waiting for money, so exactly one row is expected.
		await(() -> OrdersListTest.rows(ol) == 1);
		next = clickRow(orders, ol, 0);
		assertEquals(OrderDetailActivity1.class.getName(), next.getComponent().getClassName());
		assertEquals(Json.str(unpaid, "orderNo"), next.getStringExtra("order_num"));
	}

	/** Back from a detail while the server can't be reached: the cleared list must show no order. */
	private static void backWithoutServer(ActivityController<? extends Activity> c, int listId) {
		// The rows must appear while the server is still up. The pause and resume then reload
		// without a server, and requestLayout plus idle(100) redraw the list from its emptied
		// adapter. A child holding an order_status view would mean a stale order was still drawn.
		ListView l = list(c.get(), listId);
		await(() -> OrdersListTest.rows(l) > 0);
		backend.stopServing();
		try {
			c.pause().resume();
			l.requestLayout();
			idle(100);
			for (int i = 0; i < l.getChildCount(); i++)
				assertNull(l.getChildAt(i).findViewById(R.id.order_status));
		} finally {
			backend.serveAgain();
		}
	}

	@Test
	public void backFromADetailTheClearedListsShowNoStaleOrder() {
		String seller = newUser("卖家丁", 2), customer = newUser("买家丁", 1);
		// One status-2 order belongs to both users, so it fills both the customer's list and the
		// seller's list.
		newOrder(seller, customer, 2, 100, 0, 100);
		login(customer);
		backWithoutServer(Robolectric.buildActivity(MyAppliesActivity.class).setup(), R.id.my_applies_list);
		login(seller);
		backWithoutServer(Robolectric.buildActivity(MyOrdersActivity.class).setup(), R.id.my_orders_list);
	}

	@Test
	public void withoutTheServerTheDetailsIgnoreTheTapsThatNeedTheOrder() {
		String seller = newUser("卖家壬", 2), customer = newUser("买家壬", 1);
		// The order is created before the server stops, so it exists, but neither screen can load
		// it and both stay without order data.
		Intent open = new Intent().putExtra("order_num", Json.str(newOrder(seller, customer, -2, 0, 0, 0), "orderNo"));
		login(seller);
		backend.stopServing();
		try {
			BuyerOrderDetailActivity a = Robolectric.buildActivity(BuyerOrderDetailActivity.class, open).setup().get();
			OrderDetailActivity b = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
			// A hidden progress dialog on both screens means their failed loads have finished, so
			// the taps below hit screens with no order.
			await(() -> !a.mProgressDialog.isShowing() && !b.mProgressDialog.isShowing());
			for (int id : new int[] { R.id.buyer_close_order_btn, R.id.buyer_set_price_btn, R.id.buyer_orders_detail_img,
					R.id.buyer_orders_detail_avatar })
				a.findViewById(id).performClick();
			b.findViewById(R.id.orders_detail_img).performClick();
			b.findViewById(R.id.orders_detail_avatar).performClick();
			// Each of the six taps needs the loaded order, so none may start an activity.
			assertNull(shadowOf(a).getNextStartedActivity());
			assertNull(shadowOf(b).getNextStartedActivity());
		} finally {
			backend.serveAgain();
		}
	}

	@Test
	public void theOldDetailLetsTheSellerPriceCloseAndShip() {
		String seller = newUser("卖家戊", 2), customer = newUser("买家戊", 1);
		JsonObject order = newOrder(seller, customer, -2, 0, 0, 0), paid = newOrder(seller, customer, 2, 100, 0, 100);
		login(seller);
		// back on the screen before its first load answers: the dialogs of both loads close
		OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("order_num", Json.str(order, "orderNo"))).setup().pause().resume().get();
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals("待确认", text(a, R.id.orders_detail_status));
		a.findViewById(R.id.buyer_set_price_btn).performClick();
		// A total of "." is refused with a toast. The button is pressed again because the dialog
		// has to be reopened for the next try.
		setPrice(".", "100", "");
		assertEquals("请务必输入总价格...", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.buyer_set_price_btn).performClick();
		// A valid total of 300 with a bail of 100 moves the order to status 0. Both amounts are
		// stored, and the remark shows up in the edit history hint.
		setPrice("300", "100", "含国际运费");
		await(() -> text(a, R.id.orders_detail_status).equals("待付款"));
		assertEquals(0, status(order));
		assertEquals(300, Json.dbl(order, "totalAmount", 0), 0);
		assertEquals(100, Json.dbl(order, "totalBailAmount", 0), 0);
		assertTrue(hint(a, R.id.orders_detail_edit_history).contains("含国际运费"));

		a.findViewById(R.id.buyer_close_order_btn).performClick();
		await(() -> text(a, R.id.orders_detail_status).equals("已关闭"));
		assertEquals(6, status(order));

		// The second order is at status 2. Shipping it moves it to status 3.
		OrderDetailActivity b = detail(OrderDetailActivity.class, paid, R.id.orders_detail_status);
		b.findViewById(R.id.buyer_send_object_btn).performClick();
		await(() -> text(b, R.id.orders_detail_status).equals("已发货"));
		assertEquals(3, status(paid));
	}

	@Test
	public void aRefundShowsTheServersAnswerAndKeepsTheScreen() {
		String seller = newUser("卖家己", 2), customer = newUser("买家己", 1);
		JsonObject order = newOrder(seller, customer, 2, 100, 0, 100);
		login(seller);
		OrderDetailActivity a = detail(OrderDetailActivity.class, order, R.id.orders_detail_status);
		assertEquals("全额退款", text(a, R.id.buyer_refund_money_btn));
		// the order changed meanwhile (another device): the refund is refused
		order.addProperty("dataVN", 2);
		a.findViewById(R.id.buyer_refund_money_btn).performClick();
		await(() -> "订单信息已更新，请刷新后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal keeps the screen open and leaves the status at 2.
		assertFalse(a.isFinishing());
		assertEquals(2, status(order));
		// the screen reloaded the order, so the retry goes through
		await(() -> !a.mProgressDialog.isShowing());
		a.findViewById(R.id.buyer_refund_money_btn).performClick();
		await(() -> text(a, R.id.orders_detail_status).equals("退款中"));
		assertEquals("退款申请已提交，款项将原路退回", ShadowToast.getTextOfLatestToast());
		assertEquals(7, status(order));
		// The refund amount equals the 100 paid on this order, matching the button's full-refund
		// label.
		assertEquals(100, Json.dbl(order, "totalRefundAmount", 0), 0);
	}

	@Test
	public void theOldDetailLetsTheCustomerPayRemindAndConfirmReceipt() {
		String seller = newUser("卖家庚", 2), customer = newUser("买家庚", 1);
		JsonObject unpaid = newOrder(seller, customer, 0, 300, 100, 0), paid = newOrder(seller, customer, 2, 100, 0, 100),
				sent = newOrder(seller, customer, 3, 100, 0, 100);
		login(customer);
		OrderDetailActivity a = detail(OrderDetailActivity.class, unpaid, R.id.orders_detail_status);
		a.findViewById(R.id.order_detail_pay_btn).performClick();
		// The first dialog picks item 0 (deposit) and the dialog it opens picks item 1 (Alipay),
		// as the trailing comments name them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 付定金
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 支付宝支付
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// Even though the payment fails here, a payment row has been written with payType 1 and
		// the amount 100, and the order itself stays at status 0.
		JsonObject payment = table("payments", "id").first("orderNo", Json.str(unpaid, "orderNo"));
		assertEquals(1, Json.integer(payment, "payType", 0));
		assertEquals(100, Json.dbl(payment, "amount", 0), 0);
		assertEquals(0, status(unpaid));

		OrderDetailActivity b = detail(OrderDetailActivity.class, paid, R.id.orders_detail_status);
		// On a status-2 order the receipt button is labelled as a shipping reminder. Pressing it
		// adds a reminder entry to optLogList instead of changing the status.
		assertEquals("提醒发货", text(b, R.id.confirm_receice_object_btn));
		b.findViewById(R.id.confirm_receice_object_btn).performClick();
		await(() -> Json.array(paid, "optLogList").toString().contains("买家提醒买手发货"));

		OrderDetailActivity c = detail(OrderDetailActivity.class, sent, R.id.orders_detail_status);
		// On a status-3 order the same button confirms receipt, which moves the order to status 4.
		c.findViewById(R.id.confirm_receice_object_btn).performClick();
		await(() -> text(c, R.id.orders_detail_status).equals("已完成"));
		assertEquals(4, status(sent));
	}

	@Test
	public void theSellersDetailSetsThePriceAndCloses() {
		String seller = newUser("卖家辛", 2), customer = newUser("买家辛", 1);
		JsonObject order = newOrder(seller, customer, -2, 0, 0, 0);
		login(seller);
		// BuyerOrderDetailActivity is opened by the seller and shows the customer's nickname.
		BuyerOrderDetailActivity a = detail(BuyerOrderDetailActivity.class, order, R.id.buyer_orders_detail_status);
		assertEquals("买家辛", text(a, R.id.buyer_orders_detail_nickname));
		a.findViewById(R.id.buyer_set_price_btn).performClick();
		setPrice(".", "", "");
		assertEquals("请务必输入总价格...", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.buyer_set_price_btn).performClick();
		// An empty bail is accepted together with a total of 500. The screen shows the stored
		// double as "500.0".
		setPrice("500", "", "");
		await(() -> text(a, R.id.buyer_orders_detail_status).equals("待付款"));
		assertEquals(500, Json.dbl(order, "totalAmount", 0), 0);
		assertEquals("500.0", text(a, R.id.buyer_orders_detail_total_price));

		a.findViewById(R.id.buyer_close_order_btn).performClick();
		await(() -> text(a, R.id.buyer_orders_detail_status).equals("已关闭"));
		assertEquals(6, status(order));
	}
}
