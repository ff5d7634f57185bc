/*
 * Drives the bank-card binding screen for two logged-in users. The first already has a card that
 * prefills the form, chooses a new bank on the chooser screen and saves. The second has no card;
 * each check on the screen refuses the form, and then the server refuses a malformed number. The
 * chooser is built from the intent the binding screen started for a result, and its answer is
 * handed back by hand with receiveResult, so build, click and forward must happen in that order.
 * Outcomes are checked on screen and in the stored user record returned by me().
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BankCardTest extends ProfileTestBase {

	@Test
	public void theBoundCardShowsAndANewBankBranchAndNumberAreBound() {
		loginCopyOf("1");
		BindBankActivity bind = Robolectric.buildActivity(BindBankActivity.class).setup().get();
		// The form fills only after the profile answer arrives, so the assertions first wait for a
		// non-empty bank name.
		waitFor(() -> !text(bind, R.id.add_bank_name).isEmpty());
		assertEquals("中国银行", text(bind, R.id.add_bank_name));
		assertEquals("上海分行营业部", text(bind, R.id.add_bank_card_branch));
		assertEquals("6217850000001234567", text(bind, R.id.add_bank_card_num));
		// The cardholder's name is shown as a hint, not as text, so getHint is compared.
		assertEquals("林樱", ((TextView) bind.findViewById(R.id.add_bank_card_name)).getHint().toString());

		// the bank is chosen from the list, grouped by the first letter of its pinyin
		bind.findViewById(R.id.add_bank_name_view).performClick();
		// The queued request is reused both to build the chooser and to deliver its answer, so the
		// request code matches.
		ShadowActivity.IntentForResult chooser = shadowOf(bind).getNextStartedActivityForResult();
		assertEquals(ChooseBankActivity.class.getName(), chooser.intent.getComponent().getClassName());
		ChooseBankActivity banks = Robolectric.buildActivity(ChooseBankActivity.class, chooser.intent).setup().get();
		ListView list = (ListView) banks.findViewById(R.id.country_lvcountry);
		assertEquals(26, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("B", text(first, R.id.bank_catalog));
		assertEquals("渤海银行", text(first, R.id.bank_name));
		// Only the first row of a letter group shows the letter header; the next row of the same
		// group hides it.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.bank_catalog).getVisibility());
		// The position is found by scanning the items rather than fixed, so the test does not
		// depend on the list's order.
		int zhaoshang = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("招商银行".equals(list.getAdapter().getItem(i)))
				zhaoshang = i;
		list.performItemClick(null, zhaoshang, zhaoshang);
		assertTrue(banks.isFinishing());
		// Picking an item finishes the chooser; its result code and intent are forwarded to the
		// binding screen here.
		shadowOf(bind).receiveResult(chooser.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
		assertEquals("招商银行", text(bind, R.id.add_bank_name));

		type(bind, R.id.add_bank_card_branch, "深圳南山支行");
		// The number is typed with spaces and stored without them, as the last assertion shows.
		type(bind, R.id.add_bank_card_num, "6225 8801 2345 6789");
		bind.findViewById(R.id.add_bank_btn).performClick();
		waitFor(bind::isFinishing);
		assertEquals("银行卡绑定成功", ShadowToast.getTextOfLatestToast());
		JsonObject card = me().getAsJsonObject("bankCard");
		assertEquals("招商银行", Json.str(card, "bankName"));
		assertEquals("深圳南山支行", Json.str(card, "branchName"));
		assertEquals("6225880123456789", Json.str(card, "cardNo"));
	}

	@Test
	public void aMissingFieldIsRefusedOnTheScreenAndABadNumberByTheServer() {
		loginCopyOf("2");
		BindBankActivity bind = Robolectric.buildActivity(BindBankActivity.class).setup().get();
		// Nothing on screen changes for a user without a card, so the test waits for the server's
		// no-card answer in the request log instead.
		waitFor(() -> backend.store().log().stream().anyMatch(l -> l.contains("尚未绑定银行卡")));
		assertEquals("", text(bind, R.id.add_bank_name));
		// The request count is taken here so the later assertion proves the three refusals below
		// sent nothing to the server.
		int requests = backend.store().log().size();
		bind.findViewById(R.id.add_bank_btn).performClick();
		assertEquals("请选择开户银行", ShadowToast.getTextOfLatestToast());
		bind.findViewById(R.id.add_bank_name_view).performClick();
		// The chooser is skipped: a RESULT_OK answer carrying a "bank_name" extra is enough for
		// the binding screen to take the bank.
		shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("bank_name", "中国建设银行"));
		// A branch made only of a space is refused like an empty one.
		type(bind, R.id.add_bank_card_branch, " ");
		bind.findViewById(R.id.add_bank_btn).performClick();
		assertEquals("请填写开户支行", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.add_bank_card_branch, "首尔分行");
		bind.findViewById(R.id.add_bank_btn).performClick();
		assertEquals("请填写正确的银行卡号", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, backend.store().log().size());

		// This number passes the screen's own check, so the refusal comes back from the server as
		// a toast; the screen stays open and no card is stored.
		type(bind, R.id.add_bank_card_num, "6222-0000");
		bind.findViewById(R.id.add_bank_btn).performClick();
		waitFor(() -> "银行卡号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bind.isFinishing());
		assertNull(me().get("bankCard"));
	}
}
