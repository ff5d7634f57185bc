/*
 * Tests the stroll feed: paging on scroll, refresh on pull, the number of pictures each row shows,
 * the message for an empty feed, the actions on a row, and the adapters' handling of recycled
 * rows. openFeed sets the activity, pull and list fields, and the row, scroll and count helpers
 * then work on them, so each list test calls it first. Row actions are checked through the intents
 * they start, their toasts and the backend's tables.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.ProductAdapter;
import com.zallevia.dldq.adapter.SearchReleaseAdapter;
import com.zallevia.dldq.adapter.StrollAdapter;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stroll feed (StrollFragment with StrollAdapter) against the backend stand-in. */
public class FeedTest extends AppTestBase {
	/**
	 * The three fields are set by openFeed.
	 */
	private FragmentActivity activity;
	private PullToRefreshListView pull;
	private ListView list;

	/** Opens the feed as the given user and waits for its first page. */
	private void openFeed(String userId, int rows) {
		login(userId);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		StrollFragment f = new StrollFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		pull = (PullToRefreshListView) f.getView().findViewById(R.id.stroll_listview);
		list = pull.getRefreshableView();
		idle(500);
		waitFor(() -> dataRows() == rows);
	}

	private int dataRows() {
		return list.getCount() - 1; // the footer
	}

	/** The row of the goods, scrolled into view. */
	private View row(String goodsId) {
		for (int i = 0; i < dataRows(); i++) {
			// getGoodsId() + "" makes the numeric id a string to compare with the argument. A
			// goods id not in the loaded rows throws.
			if (goodsId.equals(((Product) list.getItemAtPosition(i)).getGoodsId() + "")) {
				scrollTo(i);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row for goods " + goodsId);
	}

	/** Scrolls the list by finger until the position shows (rows can't be selected). */
	private void scrollTo(int position) {
		// Moves 100 pixels toward the position, idling so new rows are laid out, until it lies
		// between the first and last visible positions.
		while (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.scrollListBy(position < list.getFirstVisiblePosition() ? -100 : 100);
			idle(10);
		}
	}

	private static int visibleImages(View row) {
		ViewGroup grid = (ViewGroup) row.findViewById(R.id.dldq_product_item_gridview);
		return countVisible(grid);
	}

	/**
	 * A hidden view counts zero together with its whole subtree, so images inside a hidden grid
	 * row are not counted even if they are visible themselves.
	 */
	private static int countVisible(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return 0;
		if (v instanceof ImageView)
			return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += countVisible(((ViewGroup) v).getChildAt(i));
		return n;
	}

	private Dialog openMore(View row) {
		row.findViewById(R.id.dldq_product_item_more).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void confirm() {
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// In these confirm dialogs the action is on the negative button, so that one is pressed.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void feedPagesOnScrollRefreshesOnPullAndShowsEachRowByItsImageCount() {
		// ten older goods of user 5 with 1 to 9 pictures: page 1 holds the 6 seeded and 4 of them
		for (int i = 1; i <= 10; i++) {
			// (i - 1) % 9 + 1 gives 1 to 9 pictures for i from 1 to 9, and 1 again for i = 10. For
			// example, i = 4 makes goods_1 plus three goods_2.
			StringBuilder imgs = new StringBuilder("/img/goods_1.png");
			for (int k = 1; k < (i - 1) % 9 + 1; k++)
				imgs.append(",/img/goods_2.png");
			JsonObject g = new JsonObject();
			g.addProperty("userId", "5");
			g.addProperty("description", "测试商品" + i);
			g.addProperty("goodsImages", imgs.toString());
			g.addProperty("price", "100");
			g.addProperty("createTime", 1000L + i);
			backend.store().table("goods").insert(g);
		}
		// Page 1 holds 10 rows. Scrolling to the footer loads page 2, giving 16 rows: the 6 seeded
		// goods and the 10 added ones.
		openFeed("6", 10);
		scrollTo(list.getCount() - 1);
		waitFor(() -> dataRows() == 16);
		for (int i = 0; i < 16; i++) {
			Product p = (Product) list.getItemAtPosition(i);
			// The description is the failure message, so a failure names the row; each row must
			// show exactly its picture count.
			assertEquals(p.getDescription(), p.getGoodsImagesCount(), visibleImages(row(p.getGoodsId() + "")));
		}
		// an empty page 3 keeps the list
		scrollTo(list.getCount() - 1);
		// Waiting for the page 3 request and idling lets its empty answer apply before the count
		// is checked.
		waitFor(() -> backend.store().log().stream().anyMatch(l -> l.contains("currentPage=3")));
		idle(100);
		assertEquals(16, dataRows());
		// pull down: page 1 again, the old list replaced
		pull.doPullRefreshing(true, 0);
		idle(100);
		waitFor(() -> dataRows() == 10);
	}

	@Test
	public void anEmptyFeedSaysThereAreNoPosts() {
		// Every goods is deleted so the first page comes back empty.
		for (JsonObject g : backend.store().table("goods").all())
			backend.store().table("goods").delete(g.get("goodsId").getAsString());
		openFeed("6", 0);
		waitFor(() -> "暂无发布信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rowActionsOnSomeoneElsesGoods() {
		openFeed("6", 6);
		View row = row("2"); // 樱花酱's, one picture, not liked by 6
		// like and unlike
		row.findViewById(R.id.dldq_product_item_like).performClick();
		assertEquals("已加入心愿单", ShadowToast.getTextOfLatestToast());
		waitFor(() -> backend.store().table("likes", "id").where(l -> "6".equals(l.get("userId").getAsString())
				&& "2".equals(l.get("goodsId").getAsString())).size() == 1);
		row.findViewById(R.id.dldq_product_item_like).performClick();
		waitFor(() -> backend.store().table("likes", "id").where(l -> "6".equals(l.get("userId").getAsString())
				&& "2".equals(l.get("goodsId").getAsString())).isEmpty());

		row.findViewById(R.id.dldq_product_item_comment).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("goodsId"));
		assertEquals(1, next.getIntExtra("goodsCount", 0));

		row.findViewById(R.id.dldq_product_item_chat).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		// Chat opens with the seller's chat id and the seller's User object as extras.
		assertEquals("dldq1", next.getStringExtra("userId"));
		assertEquals("樱花酱", ((User) next.getSerializableExtra("userInfo")).getNickName());

		row.findViewById(R.id.dldq_product_item_img).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("userId"));

		row.findViewById(R.id.product_oneline_one).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), next.getComponent().getClassName());
		// The image URL is the base URL plus the stored picture path.
		assertEquals(backend.baseUrl() + backend.store().table("goods").get("2").get("goodsImages").getAsString(),
				next.getStringArrayExtra("image_urls")[0]);

		openMore(row).findViewById(R.id.popup_text_buy).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShoppingActivity.class.getName(), next.getComponent().getClassName());
		// Buying from the feed passes the whole Product to the shopping screen.
		assertEquals(2, ((Product) next.getSerializableExtra("product")).getGoodsId());

		// complain: the server's answer shows, a second one is refused
		openMore(row).findViewById(R.id.product_more_complaint).performClick();
		confirm();
		waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
		openMore(row).findViewById(R.id.product_more_complaint).performClick();
		confirm();
		// The second complaint reaches the server, which answers with a different message.
		waitFor(() -> "您已经举报过这件商品了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharingBeforeThePictureHasLoadedDoesNotCrash() {
		openFeed("6", 6);
		View row = row("2");
		idle(100);
		// Clearing the memory cache leaves no loaded picture, so both share actions run without
		// one; the test passes if nothing throws.
		ImageLoader.getInstance().clearMemoryCache();
		openMore(row).findViewById(R.id.product_more_weixin_friend).performClick();
		idle(100);
		openMore(row).findViewById(R.id.product_more_weixin).performClick();
		idle(100);
	}

	@Test
	public void ownGoodsCanBeDeletedButNotLikedNorChattedWith() {
		// User 5 owns goods 6, so the own-goods rules apply to that row.
		openFeed("5", 6);
		View row = row("6");
		row.findViewById(R.id.dldq_product_item_like).performClick();
		assertEquals("这是你自己发布的哦，不要太自恋！", ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.dldq_product_item_chat).performClick();
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		openMore(row).findViewById(R.id.product_more_del).performClick();
		confirm();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(backend.store().table("goods").get("6"));
		// A successful delete removes the row as well as the stored goods.
		assertEquals(5, dataRows());
	}

	@Test
	public void aRefusedDeleteKeepsTheRow() {
		openFeed("1", 6);
		openMore(row("1")).findViewById(R.id.product_more_del).performClick(); // goods 1 has running orders
		confirm();
		waitFor(() -> "删除失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(backend.store().table("goods").get("1"));
		// When the delete is refused, the goods stays stored and the row stays in the list.
		assertEquals(6, dataRows());
	}

	@Test
	public void aGoodsWithNoPicturesShowsNothingOfTheRecycledRowsGoods() {
		login("6");
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The seller's JSON is shared by both products below.
		String user = "userInfo:{userId:'1',hxUId:'dldq1',nickName:'樱花酱',roleType:3,avatar:'" + backend.baseUrl() + "/img/avatar_1.png'}";
		Gson gson = new Gson();
		List<Product> goods = Arrays.asList(
				gson.fromJson("{goodsId:2,price:'100',isShowPrice:1,createTime:1000,position:'东京',goodsTags:'美妆',goodsImagesCount:1,goodsImages:'"
						+ backend.baseUrl() + "/img/goods_1.png'," + user + "}", Product.class),
				gson.fromJson("{goodsId:7,description:'没有图片',goodsImagesCount:0,goodsImages:''," + user + "}", Product.class));
		// Each adapter gets the same two goods; the first goods has a picture, price, tag and
		// time, and the second has none of them. Row 0 is recycled as the convertView for row 1,
		// so row 1 must clear the price and time hints, hide the label and drop the click
		// listeners left from row 0.
		for (BaseAdapter adapter : new BaseAdapter[] { new StrollAdapter(activity, goods, new Handler()), new ProductAdapter(activity, goods),
				new SearchReleaseAdapter(activity, goods, new Handler()) }) {
			View row = adapter.getView(1, adapter.getView(0, null, null), null);
			assertEquals("没有图片", ((TextView) row.findViewById(R.id.dldq_product_item_description)).getText().toString());
			assertNull(((TextView) row.findViewById(R.id.dldq_product_item_price)).getHint());
			assertNull(((TextView) row.findViewById(R.id.dldq_product_item_time)).getHint());
			assertEquals(View.GONE, row.findViewById(R.id.dldq_product_item_label).getVisibility());
			for (int id : new int[] { R.id.product_oneline_one, R.id.dldq_product_item_like, R.id.dldq_product_item_more })
				assertFalse(row.findViewById(id).hasOnClickListeners());
		}
	}
}
