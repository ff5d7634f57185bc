package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.view.FlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests the label screens. HobbyLabelActivity is run in hobby mode and in brand mode: it must show
 * the stored choice, and a save must write the new choice to the user row, survive a fresh login,
 * and appear on PersonalInfoActivity. ProductLabelActivity is checked adding hot and typed labels
 * up to five, with its validation toasts, removal by click, and the comma-joined result it
 * returns. A button counts as selected when its background was created from the hobby_pressed
 * drawable, and sets are kept sorted so click order does not affect comparisons.
 */
public class LabelsTest extends ProfileTestBase {

	/** The label buttons in the order of the seed's label lists. */
	private static final int[] BUTTONS = { R.id.dldq_hobby_scp, R.id.dldq_hobby_zbwb, R.id.dldq_hobby_sscp,
			R.id.dldq_hobby_fsxb, R.id.dldq_hobby_yenf, R.id.dldq_hobby_myjj, R.id.dldq_hobby_jkbj,
			R.id.dldq_hobby_mzhf, R.id.dldq_hobby_mslz, R.id.dldq_hobby_smjd };

	/**
	 * Reads selection from the resource each button's background was created from; the TreeSet
	 * sorts the texts, so the result does not depend on button order.
	 */
	private static Set<String> selected(Activity screen) {
		Set<String> out = new TreeSet<String>();
		for (int id : BUTTONS) {
			Button b = (Button) screen.findViewById(id);
			if (shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.hobby_pressed)
				out.add(b.getText().toString());
		}
		return out;
	}

	/**
	 * Copies a JSON array field of the logged-in user's stored row into a sorted set; the cast
	 * fails if the field is not an array.
	 */
	private static Set<String> stored(String field) {
		Set<String> out = new TreeSet<String>();
		for (JsonElement e : (JsonArray) me().get(field))
			out.add(e.getAsString());
		return out;
	}

	private static Set<String> set(String... values) {
		return new TreeSet<String>(java.util.Arrays.asList(values));
	}

	/** Opens the label screen, checks the stored choice shows, flips two buttons and saves. */
	private static void choose(boolean hobby, String field, Set<String> before, int flip1, int flip2, Set<String> after) {
		// The chooseHobby extra picks hobby mode (true) or brand mode (false) on the same
		// activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HobbyLabelActivity.class);
		intent.putExtra("chooseHobby", hobby);
		HobbyLabelActivity screen = Robolectric.buildActivity(HobbyLabelActivity.class, intent).setup().get();
		// The wait ends only once some button shows as selected, so the stored choice must not be
		// empty.
		waitFor(() -> !selected(screen).isEmpty());
		assertEquals(before, selected(screen));
		// flip1 and flip2 index BUTTONS; for example, a flip that selects index 0 and deselects
		// index 7 turns {美妆护肤, 婴儿奶粉} into {奢侈品, 婴儿奶粉}.
		screen.findViewById(BUTTONS[flip1]).performClick();
		screen.findViewById(BUTTONS[flip2]).performClick();
		assertEquals(after, selected(screen));
		// The action bar's right button saves; the test waits until the screen finishes before
		// checking the toast and the stored field.
		screen.findViewById(R.id.dldq_actionbar_right).performClick();
		waitFor(screen::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(after, stored(field));
	}

	@Test
	public void hobbyAndBrandLabelsShowTheUsersChoiceAndSaveTheNewOne() {
		loginCopyOf("6");
		// user 6 likes 美妆护肤 and 婴儿奶粉 (positions 7 and 4) and the brand 奢侈品 (0)
		choose(true, "xqTags", set("美妆护肤", "婴儿奶粉"), 0, 7, set("奢侈品", "婴儿奶粉"));
		// Brand mode starts from {奢侈品}; flipping indices 9 and 1 adds two labels, which gives
		// three.
		choose(false, "brands", set("奢侈品"), 9, 1, set("奢侈品", "数码家电", "珠宝腕表"));
		profileShows(set("奢侈品", "婴儿奶粉"), set("奢侈品", "数码家电", "珠宝腕表"));

		// a new login brings the stored choice
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(Json.str(me(), "phone"));
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		// Clearing the user first means the wait below passes only once the new login has set a
		// user again.
		DldqApplication.getInstance().setUser(null);
		login.findViewById(R.id.dldq_login_confirm).performClick();
		waitFor(() -> login.isFinishing() && DldqApplication.getInstance().getLoginUser() != null);
		profileShows(set("奢侈品", "婴儿奶粉"), set("奢侈品", "数码家电", "珠宝腕表"));
	}

	/** The profile's 兴趣标签 and 关注品牌 rows list the chosen labels. */
	private static void profileShows(Set<String> hobbies, Set<String> brands) {
		PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		// The rows hold comma-joined labels; splitting them into sets makes the check ignore their
		// order.
		assertEquals(hobbies, set(((TextView) profile.findViewById(R.id.dldq_person_info_detail_hobby)).getText().toString().split(",")));
		assertEquals(brands, set(((TextView) profile.findViewById(R.id.dldq_person_info_products)).getText().toString().split(",")));
	}

	private static Intent productLabels(String plabels) {
		return new Intent(RuntimeEnvironment.getApplication(), ProductLabelActivity.class).putExtra("plabels", plabels);
	}

	/**
	 * Joins the child buttons' texts with commas, without a leading comma; children "a" and "b"
	 * give "a,b".
	 */
	private static String labels(FlowLayout layout) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++)
			s.append(i == 0 ? "" : ",").append(((Button) layout.getChildAt(i)).getText());
		return s.toString();
	}

	@Test
	public void goodsLabelsAddHotAndTypedLabelsUpToFiveAndReturnThem() {
		loginCopyOf("2");
		ProductLabelActivity screen = Robolectric.buildActivity(ProductLabelActivity.class, productLabels("韩国代购,限量"))
				.setup().get();
		FlowLayout chosen = (FlowLayout) screen.findViewById(R.id.product_label_flowLayout);
		FlowLayout hot = (FlowLayout) screen.findViewById(R.id.system_label_flowLayout);
		// The labels passed in through plabels show up as the starting chosen labels.
		assertEquals("韩国代购,限量", labels(chosen));
		waitFor(() -> hot.getChildCount() > 0);
		// the seeded tags ranked by how many goods carry them, at most 12
		assertEquals(12, hot.getChildCount());
		assertEquals("日本代购", ((Button) hot.getChildAt(0)).getText().toString());

		hot.getChildAt(0).performClick();
		EditText typed = (EditText) screen.findViewById(R.id.product_label_edit);
		// An empty entry is refused with a toast.
		typed.setText("");
		screen.findViewById(R.id.product_label_ok).performClick();
		assertEquals("请输入标签内容", ShadowToast.getTextOfLatestToast());
		// Eleven characters exceed the 10-character limit and are refused.
		typed.setText("一二三四五六七八九十一");
		screen.findViewById(R.id.product_label_ok).performClick();
		assertEquals("标签不能超过10个字", ShadowToast.getTextOfLatestToast());
		// A valid typed label is added and the input box is cleared.
		typed.setText("首尔直邮");
		screen.findViewById(R.id.product_label_ok).performClick();
		assertEquals("", typed.getText().toString());
		hot.getChildAt(1).performClick();
		// Two starting labels, two hot ones and one typed one make five.
		assertEquals("韩国代购,限量,日本代购,首尔直邮," + ((Button) hot.getChildAt(1)).getText(), labels(chosen));
		// a sixth is refused, typed or hot
		typed.setText("免税");
		// A sixth label is refused, whether typed or taken from the hot list, and the count stays
		// at 5.
		screen.findViewById(R.id.product_label_ok).performClick();
		assertEquals("最多只能添加5个标签", ShadowToast.getTextOfLatestToast());
		hot.getChildAt(2).performClick();
		assertEquals(5, chosen.getChildCount());
		// a chosen label is removed by a click
		chosen.getChildAt(1).performClick();

		// Saving finishes with RESULT_OK and returns the remaining labels comma-joined; the label
		// removed at index 1 is missing from the result.
		screen.findViewById(R.id.dldq_actionbar_right).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("韩国代购,日本代购,首尔直邮," + ((Button) hot.getChildAt(1)).getText(),
				shadowOf(screen).getResultIntent().getStringExtra("labels"));
	}
}
