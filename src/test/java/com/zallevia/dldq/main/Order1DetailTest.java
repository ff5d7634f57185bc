/*
 * Exercises OrderDetailActivity1 on seeded orders from both the customer side and the seller side.
 * detail logs a user in, opens the order by number and waits until a status text shows. Each test
 * then clicks the bottom buttons and follows the started intents into the price, pay, complaint,
 * rating and refund screens through open. It checks toasts, labels and the orderStatus kept in the
 * backend's orders row. reload pauses and resumes the detail so that it fetches the order again.
 * PaidPayTask is a Robolectric shadow of the Alipay PayTask that one test installs so that paying
 * succeeds.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The order detail (OrderDetailActivity1) by status for customer and seller, and the screens it opens. */
public class Order1DetailTest extends GoodsTestBase {

	/** Alipay answering paid, for the success page. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		public String pay(String orderInfo) {
			// Echoes the order info inside a reply whose resultStatus is 9000, the answer that
			// makes the app treat the order as paid, as the success-page test shows.
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
	}

	private static ActivityController<OrderDetailActivity1> detail(String userId, String orderNo) {
		// The user is logged in before the activity is built, so the first load already runs as
		// that user; the wait ends once the status view has text.
		login(userId);
		ActivityController<OrderDetailActivity1> c = Robolectric.buildActivity(OrderDetailActivity1.class,
				intent(OrderDetailActivity1.class).putExtra("order_num", orderNo)).setup();
		waitFor(() -> text(c.get(), R.id.orders_detail_status).length() > 0);
		return c;
	}

	/** Comes back to the detail, which loads the order again. */
	private static void reload(ActivityController<OrderDetailActivity1> c) {
		// The reload is triggered by pause and resume; the wait assumes the progress dialog is
		// showing during that request and ends when it is hidden.
		c.pause().resume();
		waitFor(() -> !c.get().mProgressDialog.isShowing());
	}

	private static String status(String orderNo) {
		return Json.str(row("orders", orderNo), "orderStatus");
	}

	private static String button(OrderDetailActivity1 a, int id) {
		View b = a.findViewById(id);
		// Returns null for a button that is not visible, so one assertion checks both visibility
		// and label.
		return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : null;
	}

	private static void ok() {
		// In these screens the confirming action sits on the negative button of the latest alert
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void theSellerSetsThePriceThenClosesTheOrder() {
		String no = "20241201000005";
		ActivityController<OrderDetailActivity1> c = detail("1", no);
		OrderDetailActivity1 a = c.get();
		assertEquals("待确认", text(a, R.id.orders_detail_status));
		// Until the seller quotes a price, the total shows a waiting text and the only actions are
		// closing the order and quoting.
		assertEquals("等待买手报价", text(a, R.id.orders_detail_price_total));
		assertEquals("关闭订单", button(a, R.id.order_detail_middle));
		assertEquals("报价", button(a, R.id.order_detail_right));

		a.findViewById(R.id.order_detail_right).performClick();
		// The intent is kept so that a second price screen can be opened later from the same order
		// data, which will be stale by then.
		Intent priceIntent = shadowOf(a).getNextStartedActivity();
		OrderSetPriceActivity p = open(OrderSetPriceActivity.class, priceIntent);
		((TextView) p.findViewById(R.id.order_price_total)).setText(".");
		((TextView) p.findViewById(R.id.order_price_blance)).setText("100");
		p.findViewById(R.id.dldq_actionbar_right).performClick();
		// A total of "." is not a number, so the screen answers with a toast and sends nothing.
		assertEquals("请输入总金额...", ShadowToast.getTextOfLatestToast());
		((TextView) p.findViewById(R.id.order_price_total)).setText("400");
		((TextView) p.findViewById(R.id.order_price_blance)).setText("100");
		// The remainder shows total minus deposit with two decimals: 400 - 100 gives "300.00",
		// recomputed as the fields change.
		assertEquals("300.00", text(p, R.id.order_price_left));
		p.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(p::isFinishing);
		assertEquals("价格已更新", ShadowToast.getTextOfLatestToast());
		// A quoted order is stored with orderStatus "0"; after the reload the detail shows it as
		// awaiting payment and offers to change the price.
		assertEquals("0", status(no));

		reload(c);
		assertEquals("待付款", text(a, R.id.orders_detail_status));
		assertEquals("总价：￥ 400", text(a, R.id.orders_detail_price_total));
		assertEquals("定金：￥ 100", text(a, R.id.orders_detail_price_balance));
		assertEquals("修改价格", button(a, R.id.order_detail_right));
		assertTrue(((TextView) a.findViewById(R.id.orders_detail_edit_history)).getHint().toString()
				.contains("买手确认价格：总价400.00元，订金100.00元"));

		// the price screen still holds the old order: the server refuses it as stale
		OrderSetPriceActivity stale = open(OrderSetPriceActivity.class, priceIntent);
		((TextView) stale.findViewById(R.id.order_price_total)).setText("500");
		stale.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "订单信息已更新，请刷新后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The refused screen stays open, so the user can go back and refresh.
		assertFalse(stale.isFinishing());

		a.findViewById(R.id.order_detail_middle).performClick();
		// Confirms the close; the row ends in orderStatus "6" and the right-hand button is hidden.
		ok();
		waitFor(() -> "已关闭".equals(text(a, R.id.orders_detail_status)));
		assertEquals("6", status(no));
		assertNull(button(a, R.id.order_detail_right));
	}

	@Test
	public void alipayAnswersUnpaidSoTheOrderStaysUnpaid() {
		String no = "20241130000006";
		OrderDetailActivity1 a = detail("6", no).get();
		assertEquals("付款", button(a, R.id.order_detail_right));
		a.findViewById(R.id.order_detail_right).performClick();
		// deposit or the full amount: the deposit
		LinearLayout menu = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// Child 0 of the choice list is the deposit, which puts 300.0 on the pay screen.
		menu.getChildAt(0).performClick();
		PayActivity pay = open(PayActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("支付定金", text(pay, R.id.pay_type_des));
		assertEquals("300.0", text(pay, R.id.pay_type_count));
		pay.findViewById(R.id.pay_alipay).performClick();
		// With no shadow installed, PayTask gives no paid answer, so the app shows a failure
		// toast, the order stays at "0" and the pay screen stays open.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// lastCall returns the last recorded request to that api; here it shows the query carried
		// payType=1.
		assertTrue(lastCall("pay.alipay.query").contains("payType=1"));
		assertEquals("0", status(no));
		assertFalse(pay.isFinishing());
	}

	@Test
	@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
	public void aPaidAnswerOpensTheSuccessPageWithTheOrderNumber() {
		String no = "20241127000008";
		OrderDetailActivity1 a = detail("7", no).get();
		a.findViewById(R.id.order_detail_right).performClick();
		// For this order the click starts the pay screen straight away, with the full 680.0.
		PayActivity pay = open(PayActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("680.0", text(pay, R.id.pay_type_count));
		pay.findViewById(R.id.pay_alipay).performClick();
		// The paid answer finishes the pay screen and starts PaySuccessActivity with the order
		// number.
		waitFor(pay::isFinishing);
		Intent success = shadowOf(pay).getNextStartedActivity();
		PaySuccessActivity s = open(PaySuccessActivity.class, success);
		assertEquals("订单号：" + no, text(s, R.id.pay_success_order_no));
	}

	@Test
	public void remindShipAndConfirmReceiptThenComplainAndRate() {
		String no = "20241128000001";
		OrderDetailActivity1 a = detail("6", no).get();
		assertEquals("待发货", text(a, R.id.orders_detail_status));
		a.findViewById(R.id.order_detail_right).performClick();
		// The toast comes at once, but the remind request reaches the backend later, so the
		// recorded call is polled until it carries its message.
		assertEquals("已提醒卖家发货...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> lastCall("order.status.remind") != null && lastCall("order.status.remind").contains("已提醒买手发货"));
		a.findViewById(R.id.order_detail_chat).performClick();
		// Chat opens with the seller's chat id, dldq1 for user 1.
		assertEquals("dldq1", shadowOf(a).getNextStartedActivity().getStringExtra("userId"));

		// login switches to seller user 1 and opens a second detail on the same order; the
		// customer's screen is left as it is.
		OrderDetailActivity1 seller = detail("1", no).get();
		assertEquals("发货", button(seller, R.id.order_detail_right));
		// Shipping has no confirm step and moves the row to "3".
		seller.findViewById(R.id.order_detail_right).performClick();
		waitFor(() -> "已发货".equals(text(seller, R.id.orders_detail_status)));
		assertEquals("3", status(no));

		OrderDetailActivity1 customer = detail("6", no).get();
		assertEquals("确认收货", button(customer, R.id.order_detail_right));
		// Confirming receipt goes through ok(); the order reaches "4" and then offers a complaint
		// and a rating.
		customer.findViewById(R.id.order_detail_right).performClick();
		ok();
		waitFor(() -> "已完成".equals(text(customer, R.id.orders_detail_status)));
		assertEquals("4", status(no));
		assertEquals("投诉", button(customer, R.id.order_detail_middle));
		assertEquals("去评价", button(customer, R.id.order_detail_right));
	}

	@Test
	public void theCustomerComplainsAndRatesAFinishedOrder() {
		String no = "20241110000004";
		ActivityController<OrderDetailActivity1> c = detail("6", no);
		OrderDetailActivity1 a = c.get();
		a.findViewById(R.id.order_detail_middle).performClick();
		ComplaineActivity complain = open(ComplaineActivity.class, shadowOf(a).getNextStartedActivity());
		// An empty complaint is refused with a toast before anything is sent.
		complain.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(() -> "投诉内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) complain.findViewById(R.id.dldq_complaine_content)).setText("东西和描述不一样");
		complain.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(complain::isFinishing);
		// A sent complaint sets isComplained to "1" on the order row and finishes the screen.
		assertEquals("1", Json.str(row("orders", no), "isComplained"));

		a.findViewById(R.id.order_detail_right).performClick();
		DldqPointActivity point = open(DldqPointActivity.class, shadowOf(a).getNextStartedActivity());
		waitFor(() -> text(point, R.id.star_point_nickname).length() > 0);
		assertEquals("大阪阿健", text(point, R.id.star_point_nickname));
		((RatingBar) point.findViewById(R.id.star_point_ratingbar)).setRating(4);
		((TextView) point.findViewById(R.id.star_point_content)).setText("发货很快");
		point.findViewById(R.id.star_point_btn).performClick();
		waitFor(point::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// The rating of 4 is stored as starPoint on user 5, the seller named on the rating screen.
		assertEquals("4", Json.str(row("users", "5"), "starPoint"));

		reload(c);
		// Once the order has been complained about and rated, the reloaded detail shows neither
		// action button.
		assertNull(button(a, R.id.order_detail_middle));
		assertNull(button(a, R.id.order_detail_right));
	}

	@Test
	public void theSellerRefundsNoMoreThanWasPaid() {
		String no = "20241128000001";
		ActivityController<OrderDetailActivity1> c = detail("1", no);
		OrderDetailActivity1 a = c.get();
		assertEquals("申请退款", button(a, R.id.order_detail_middle));
		a.findViewById(R.id.order_detail_middle).performClick();
		RebackMoneyActivity r = open(RebackMoneyActivity.class, shadowOf(a).getNextStartedActivity());
		// The refund cap is what the customer has paid on this order, 680.0.
		assertEquals("最多可退 ￥680.0", text(r, R.id.refind_has_count));
		r.findViewById(R.id.refind_choose_reason).performClick();
		// Item 0 of the reason dialog fills the reason field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("买手缺货", text(r, R.id.refind_reason));
		((TextView) r.findViewById(R.id.refind_count)).setText(".");
		r.findViewById(R.id.dldq_actionbar_right).performClick();
		// A refund of "." cannot be parsed, so only a toast appears.
		assertEquals("请填写退款金额...", ShadowToast.getTextOfLatestToast());
		((TextView) r.findViewById(R.id.refind_count)).setText("700");
		r.findViewById(R.id.dldq_actionbar_right).performClick();
		// 700 is more than the 680 paid, so it is refused with a toast and the screen stays open.
		waitFor(() -> "退款金额不能超过买家已付金额680.00元".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(r.isFinishing());
		((TextView) r.findViewById(R.id.refind_count)).setText("680");
		r.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(r::isFinishing);
		// Refunding the full 680 stores orderStatus "7"; after the reload the detail shows the
		// refund as pending, with 680 left to refund.
		assertEquals("7", status(no));

		reload(c);
		assertEquals("退款中", text(a, R.id.orders_detail_status));
		assertEquals("待退款：￥ 680", text(a, R.id.orders_detail_price_left));
	}
}
