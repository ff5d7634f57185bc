/*
 * Tests the fans, follows, picture-download grant and wish list screens on users, goods and
 * follows made through OrdersFixtures, which leaves the seeded rows as they are. Each test fills
 * backend tables and logs in. It opens a screen through open, which waits for an exact row count,
 * then clicks row buttons, whole rows or long-press menus. Afterwards it checks the labels, the
 * started intent and the backend tables. Rows are reached with getChildAt, so they must be laid
 * out on screen when they are clicked.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.FollowFans;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.model.Wishes;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My fans, my follows, the picture-download grants and my wishes. */
public class MyListsTest extends OrdersFixtures {

	/**
	 * Builds and sets up the screen, lets the first request go out with idle, then waits with the
	 * long fixture timeout until the inner ListView of the pull-to-refresh list holds exactly the
	 * given number of data rows.
	 */
	private static ListView open(Class<? extends Activity> screen, int listId, int rows) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		idle(600);
		ListView l = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		await(() -> OrdersListTest.rows(l) == rows);
		return l;
	}

	private static TextView button(ListView l, int row, int id) {
		// getChildAt indexes the views that are laid out, not adapter positions, so row must refer
		// to a visible row.
		return (TextView) l.getChildAt(row).findViewById(id);
	}

	private static Intent clickRow(ListView l, int row) {
		// Passes row as both position and id, then returns the intent the click started, or null
		// if there was none.
		l.performItemClick(l.getChildAt(row), row, row);
		return shadowOf((Activity) l.getContext()).getNextStartedActivity();
	}

	/** Long-presses a row and picks the first entry of its context menu. */
	private static void menuOnRow(ListView l, int row) {
		// Calls the long-click listener directly instead of simulating a press, then picks item 0
		// of the latest alert dialog.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	private static boolean follows(String userId, String followUserId) {
		// Only exactly one matching follow row counts, so a missing row and a duplicated row both
		// give false.
		return table("follows", "id").where(f -> userId.equals(Json.str(f, "userId"))
				&& followUserId.equals(Json.str(f, "followUserId"))).size() == 1;
	}

	@Test
	public void myFansCanBeFollowedBackAndUnfollowed() {
		String me = newUser("买手甲", 2), fan1 = newUser("粉丝一", 1), fan2 = newUser("粉丝二", 3);
		// follow stamps each row with a createTime later than the one before, so fan2's follow is
		// the newest and fan2 is listed first.
		follow(fan1, me);
		follow(fan2, me);
		// Following fan1 back makes row 1 show the followed label, while row 0 still offers to
		// follow.
		follow(me, fan1);
		User user = login(me);
		ListView l = open(MyFansActivity.class, R.id.my_follow_fans_list, 2);
		assertEquals("粉丝二", ((FollowFans) l.getItemAtPosition(0)).getNickName());
		assertEquals("+ 关注", button(l, 0, R.id.follow_fans_follow).getText().toString());
		assertEquals("已关注", button(l, 1, R.id.follow_fans_follow).getText().toString());

		button(l, 0, R.id.follow_fans_follow).performClick();
		// The follow count lives on the logged-in User object: it goes from 1 to 2 after following
		// fan2 and back to 1 after unfollowing fan1.
		await(() -> "2".equals(user.getFollowCount()));
		assertTrue(follows(me, fan2));
		assertEquals("已关注", button(l, 0, R.id.follow_fans_follow).getText().toString());
		button(l, 1, R.id.follow_fans_follow).performClick();
		await(() -> "1".equals(user.getFollowCount()));
		assertFalse(follows(me, fan1));
		assertEquals("+ 关注", button(l, 1, R.id.follow_fans_follow).getText().toString());

		// Row 1 is fan1, so the click opens that fan's detail with fan1's id as userId.
		Intent next = clickRow(l, 1);
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(fan1, next.getStringExtra("userId"));
	}

	@Test
	public void aFollowIsCancelledFromItsRowsMenu() {
		String me = newUser("买家甲", 1), buyer1 = newUser("买手乙", 2), buyer2 = newUser("买手丙", 3);
		follow(me, buyer1);
		follow(me, buyer2);
		User user = login(me);
		ListView l = open(MyFollowActivity.class, R.id.my_follow_fans_list, 2);
		// buyer2 was followed last and leads the list.
		assertEquals("买手丙", ((FollowFans) l.getItemAtPosition(0)).getNickName());

		Intent next = clickRow(l, 1);
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(buyer1, next.getStringExtra("userId"));

		// The first menu entry on row 0 cancels the follow of buyer2: the row goes, the count
		// drops to 1 and buyer1 stays followed.
		menuOnRow(l, 0);
		await(() -> OrdersListTest.rows(l) == 1);
		assertFalse(follows(me, buyer2));
		assertTrue(follows(me, buyer1));
		assertEquals("1", user.getFollowCount());
		assertEquals("买手乙", ((FollowFans) l.getItemAtPosition(0)).getNickName());
	}

	@Test
	public void picturesDownloadIsGrantedPerFan() {
		String me = newUser("买手丁", 3), fan1 = newUser("粉丝三", 1), fan2 = newUser("粉丝四", 1);
		follow(fan1, me);
		follow(fan2, me);
		// Only fan1 holds a grant at the start, and fan1 sits in row 1 because fan2 followed
		// later, so the two buttons start with different labels.
		table("imgGrants", "id").insert(Json.obj("userId", me, "fansUserId", fan1));
		login(me);
		ListView l = open(OneKeyPicturesActivity.class, R.id.one_key_pictures_listview, 2);
		assertEquals("允许", button(l, 0, R.id.allow_one_picture).getText().toString());
		assertEquals("已允许", button(l, 1, R.id.allow_one_picture).getText().toString());

		button(l, 0, R.id.allow_one_picture).performClick();
		// Each toggle is confirmed by its toast, after which the grant table has exactly one row
		// for fan2, or none at all for fan1.
		await(() -> "已允许TA一键下载图片".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, table("imgGrants", "id").where(g -> me.equals(Json.str(g, "userId"))
				&& fan2.equals(Json.str(g, "fansUserId"))).size());
		assertEquals("已允许", button(l, 0, R.id.allow_one_picture).getText().toString());
		button(l, 1, R.id.allow_one_picture).performClick();
		await(() -> "已取消TA下载图片的权限".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(table("imgGrants", "id").where(g -> fan1.equals(Json.str(g, "fansUserId"))).isEmpty());

		Intent next = clickRow(l, 0);
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(fan2, next.getStringExtra("userId"));
	}

	@Test
	public void myWishesArePagedOpenTheirGoodsAndCanBeDeleted() {
		String me = newUser("买家乙", 1), buyer = newUser("买手戊", 2);
		// Eleven wishes are stored one millisecond apart; the first page lists ten of them, newest
		// first, so goods[10] leads and the oldest arrives only with the second page.
		String[] goods = new String[11];
		for (int i = 0; i < goods.length; i++) {
			goods[i] = newGoods(buyer, "心愿商品" + i, 1735000000000L + i);
			table("likes", "id").insert(Json.obj("userId", me, "goodsId", goods[i], "createTime", 1735000000000L + i));
		}
		login(me);
		ListView l = open(MyWishesActivity.class, R.id.my_wishes_list, 10);
		assertEquals("心愿商品10", ((Wishes) l.getItemAtPosition(0)).getDescription());
		// Selecting a position near the end of the list makes it load the next page, which brings
		// the count to 11.
		l.setSelection(l.getCount() - 2);
		await(() -> OrdersListTest.rows(l) == 11);

		// Scrolling back to the top and idling lays row 0 out again, so getChildAt(0) is the
		// newest wish.
		l.setSelection(0);
		idle(100);
		Intent next = clickRow(l, 0);
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(goods[10], next.getStringExtra("goodsId"));
		assertEquals(2, next.getIntExtra("goodsCount", 0));

		menuOnRow(l, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the confirm dialog carries out the removal; afterwards both the
		// list row and the likes entry of goods[10] must be gone.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> OrdersListTest.rows(l) == 10);
		assertEquals("已移出心愿单", ShadowToast.getTextOfLatestToast());
		assertNull(table("likes", "id").first("goodsId", goods[10]));

		// a wish removed meanwhile elsewhere: the server's refusal shows and the row stays
		table("likes", "id").delete(Json.str(table("likes", "id").first("goodsId", goods[9]), "id"));
		// Row 0 now holds goods[9], whose like was deleted straight from the table, so the removal
		// request names an entry that no longer exists.
		menuOnRow(l, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> "心愿单里没有这件商品".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, OrdersListTest.rows(l));
	}
}
