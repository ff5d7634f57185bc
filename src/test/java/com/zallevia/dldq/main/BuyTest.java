/*
 * Runs the purchase flow: the shopping screen is reached the way a user reaches it, through a
 * goods detail's more-menu buy entry. The tests then set quantity, message and address, confirm,
 * and check the stored order and the order detail screen. Screens opened for a result are built
 * from the intent their starter queued, and their answer is relayed with answer() once they have
 * finished. The other tests cover an empty form being refused, a default address prefilling the
 * form, and editing and deleting addresses on the management screen.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.PostAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Buying: ShoppingActivity with quantity, message and address (choose, manage, add), then order.save. */
public class BuyTest extends GoodsTestBase {

	/** The shopping screen as the goods detail's "buy" opens it. */
	private static ShoppingActivity shopping(String userId, String goodsId) {
		// Opens the goods detail with goodsCount 2 and waits until the seller's nickname shows, so
		// the detail's data has arrived before the more-menu is used; the buy tap then queues the
		// intent that builds the shopping screen.
		login(userId);
		CommentsActivity goods = open(CommentsActivity.class,
				intent(CommentsActivity.class).putExtra("goodsId", goodsId).putExtra("goodsCount", 2));
		idle(600);
		waitFor(() -> ((TextView) goods.findViewById(R.id.comments_nickname)).length() > 0);
		goods.findViewById(R.id.comments_more).performClick();
		// The popup is reached as the latest dialog because it is not part of the activity's view
		// tree.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.popup_text_buy).performClick();
		return open(ShoppingActivity.class, shadowOf(goods).getNextStartedActivity());
	}

	private static ListView addresses(Activity a) {
		return a.findViewById(R.id.postaladdresses_list);
	}

	/** Hands the answer of a screen started for a result back to its starter. */
	private static void answer(Activity from, Intent request, Activity to) {
		shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	@Test
	public void buyWithQuantityMessageAndANewAddress() {
		ShoppingActivity s = shopping("6", "1");
		// Prices and the chosen values are shown as hints, so hint() reads them.
		assertEquals("680", hint(s, R.id.shopping_price));
		// Two adds and one remove ending at 2 means the quantity starts at 1.
		s.findViewById(R.id.shopping_add).performClick();
		s.findViewById(R.id.shopping_add).performClick();
		s.findViewById(R.id.shopping_del).performClick();
		assertEquals("2", ((TextView) s.findViewById(R.id.shopping_number)).getText().toString());

		s.findViewById(R.id.shopping_content_view).performClick();
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		LeaveMsgActivity msg = open(LeaveMsgActivity.class, request);
		type(msg, R.id.leave_message, "要红色的");
		// The action bar's right button saves the message and finishes with it as the result.
		msg.findViewById(R.id.dldq_actionbar_right).performClick();
		answer(s, request, msg);
		assertEquals("要红色的", hint(s, R.id.shopping_content));

		// choose → manage → add a new address, back to the choice, which shows it
		s.findViewById(R.id.shopping_area_view).performClick();
		request = shadowOf(s).getNextStartedActivityForResult().intent;
		// The controller is kept so the choice screen can be paused and resumed later, which makes
		// it list the address added on another screen.
		ActivityController<ChooseAddressesActivity> cc = Robolectric.buildActivity(ChooseAddressesActivity.class,
				request).setup();
		ChooseAddressesActivity choose = cc.get();
		waitFor(() -> addresses(choose).getAdapter().getCount() == 1);
		choose.findViewById(R.id.dldq_actionbar_right).performClick();
		AddressesActivity manage = open(AddressesActivity.class, shadowOf(choose).getNextStartedActivity());
		// The management list counts its add footer as an item, so one address gives a count of 2.
		waitFor(() -> addresses(manage).getAdapter().getCount() == 2); // one address and the footer
		manage.findViewById(R.id.add_address_footer).performClick();
		AddNewAddressActivity add = open(AddNewAddressActivity.class, shadowOf(manage).getNextStartedActivity());
		type(add, R.id.add_new_address_name, "小米");
		type(add, R.id.add_new_address_phone, "13900000006");
		type(add, R.id.add_new_address_address, "北京市朝阳区建国路1号");
		add.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(add::isFinishing);
		assertEquals("地址添加成功", ShadowToast.getTextOfLatestToast());
		cc.pause().resume();
		waitFor(() -> addresses(choose).getAdapter().getCount() == 2);
		// The new address comes after the existing one, at position 1.
		PostAddress added = (PostAddress) addresses(choose).getAdapter().getItem(1);
		assertEquals("小米", added.getRealName());
		addresses(choose).performItemClick(null, 1, 1);
		answer(s, request, choose);
		assertEquals("小米", hint(s, R.id.shopping_area_name));
		assertEquals("北京市朝阳区建国路1号", hint(s, R.id.shopping_area_area));

		s.findViewById(R.id.shopping_confirm).performClick();
		waitFor(s::isFinishing);
		// Confirming starts the order detail screen; its "order_num" extra is the key of the new
		// row in the orders table.
		Intent detail = shadowOf(s).getNextStartedActivity();
		String orderNo = detail.getStringExtra("order_num");
		JsonObject order = row("orders", orderNo);
		assertEquals("1", Json.str(order, "goodsId"));
		assertEquals("6", Json.str(order, "applyUserId"));
		assertEquals("2", Json.str(order, "orderNum"));
		assertEquals("要红色的", Json.str(order, "leaveMessage"));
		assertEquals("小米", Json.str(order, "consignee"));

		OrderDetailActivity1 d = open(OrderDetailActivity1.class, detail);
		waitFor(() -> ((TextView) d.findViewById(R.id.orders_detail_status)).length() > 0);
		assertEquals("待确认", ((TextView) d.findViewById(R.id.orders_detail_status)).getText().toString());
		assertEquals("x2", ((TextView) d.findViewById(R.id.orders_detail_count)).getText().toString());
	}

	@Test
	public void theDefaultAddressFillsTheFormAndAnIncompleteFormIsRefused() {
		ShoppingActivity s = shopping("7", "1");
		// With no address chosen and none saved as default, confirming is refused and the screen
		// stays open.
		s.findViewById(R.id.shopping_confirm).performClick();
		assertEquals(s.getString(R.string.order_error_str), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());

		// an address saved as default fills the next form
		AddNewAddressActivity add = open(AddNewAddressActivity.class, intent(AddNewAddressActivity.class));
		type(add, R.id.add_new_address_name, "阿花");
		type(add, R.id.add_new_address_phone, "13900000007");
		type(add, R.id.add_new_address_address, "杭州市滨江区江南大道2号");
		((CheckBox) add.findViewById(R.id.add_new_address_default)).setChecked(true);
		add.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(add::isFinishing);
		// A fresh shopping screen reads the default address when it opens.
		s = shopping("7", "1");
		assertEquals("阿花", hint(s, R.id.shopping_area_name));
		assertEquals("杭州市滨江区江南大道2号", hint(s, R.id.shopping_area_area));
	}

	@Test
	public void editAndDeleteAnAddressAndTheServersRefusal() throws InterruptedException {
		login("6");
		ActivityController<AddressesActivity> mc = Robolectric.buildActivity(AddressesActivity.class,
				intent(AddressesActivity.class)).setup();
		AddressesActivity manage = mc.get();
		// the reply still arrives when memory is collected while it waits for the main thread
		while (lastCall("user.address.list") == null)
			Thread.sleep(10);
		for (int i = 0; i < 20; i++) {
			System.gc();
			Thread.sleep(50);
		}
		waitFor(() -> addresses(manage).getAdapter().getCount() == 2);
		// Tapping a row opens the edit screen prefilled with that address.
		addresses(manage).performItemClick(null, 0, 0);
		AddNewAddressActivity edit = open(AddNewAddressActivity.class, shadowOf(manage).getNextStartedActivity());
		assertEquals("米莉", ((TextView) edit.findViewById(R.id.add_new_address_name)).getText().toString());
		type(edit, R.id.add_new_address_phone, "电话");
		edit.findViewById(R.id.dldq_actionbar_right).performClick();
		// The refusal arrives as a toast and the edit screen stays open, so the next attempt can
		// reuse it.
		waitFor(() -> "联系电话格式不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		type(edit, R.id.add_new_address_phone, "13911112222");
		edit.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(edit::isFinishing);
		assertEquals("13911112222", Json.str(row("addresses", "1"), "phone"));

		mc.pause().resume();
		// After pause and resume the list reloads and row 0 shows the saved phone.
		waitFor(() -> "13911112222".equals(((PostAddress) addresses(manage).getAdapter().getItem(0)).getPhone()));
		// The long-click listener is called directly to pick position 0 for the context menu; the
		// menu item with id 0 then deletes that address.
		addresses(manage).getOnItemLongClickListener().onItemLongClick(addresses(manage), null, 0, 0);
		manage.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> addresses(manage).getAdapter().getCount() == 1);
		assertEquals("地址已删除", ShadowToast.getTextOfLatestToast());
		assertNull(row("addresses", "1"));
		// a long press on the add row (the list's own long-press path) opens no delete menu
		ListView l = addresses(manage);
		// The latest alert dialog is remembered so assertSame can prove the long press on the
		// footer opened none.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// performLongPress is not public in AbsListView, so it is called by reflection on the last
		// child, the add footer, at position 1 with id -1.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, l, "performLongPress",
				from(View.class, l.getChildAt(l.getChildCount() - 1)), from(int.class, 1), from(long.class, -1L));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
}
