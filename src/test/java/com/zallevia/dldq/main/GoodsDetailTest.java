/*
 * Drives the goods detail screen (CommentsActivity) against the test backend. Each test logs in as
 * a seed user, opens the screen for a goods id, and waits until the header has loaded. It then
 * clicks views and checks both what the screen shows and what the backend store or its request log
 * recorded. The helpers assume a single header row in the comment list, so comment i sits at
 * adapter position i + 1. The tests cover comment paging, sending before the goods load, replies,
 * likes, deletion, the more menu and chat.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.Comments;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Goods detail (CommentsActivity): header, comments by page, comment and reply, like, more menu. */
public class GoodsDetailTest extends GoodsTestBase {

	/**
	 * Returns only once the nickname field has text, so callers can read header fields right away;
	 * the goodsId and goodsCount extras are passed through to the screen as given.
	 */
	private CommentsActivity goods(String userId, String goodsId, int count) {
		login(userId);
		CommentsActivity a = open(CommentsActivity.class,
				intent(CommentsActivity.class).putExtra("goodsId", goodsId).putExtra("goodsCount", count));
		idle(600);
		waitFor(() -> text(a, R.id.comments_nickname).length() > 0);
		return a;
	}

	private static ListView list(CommentsActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** The comments the list shows, without header and footer. */
	private static int comments(CommentsActivity a) {
		ListView lv = list(a);
		// For example, an adapter count of 12 with one header and one footer gives 10 comments.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static Comments comment(CommentsActivity a, int i) {
		// The + 1 skips the header row, so comment(a, 0) is the top comment in the list.
		return (Comments) list(a).getAdapter().getItem(i + 1);
	}

	private static void send(CommentsActivity a, String content) {
		// The count is taken before the click, so the wait below ends only when the list has grown
		// past its size before this send.
		int before = comments(a);
		((TextView) a.findViewById(R.id.comment_input)).setText(content);
		a.findViewById(R.id.comment_send).performClick();
		waitFor(() -> comments(a) > before);
	}

	private static Dialog more(CommentsActivity a) {
		a.findViewById(R.id.comments_more).performClick();
		// Each call opens a fresh popup and returns the newest dialog, so callers look up menu
		// items in that dialog rather than in an earlier one.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theHeaderShowsTheGoodsAndTheCommentsComePageByPage() {
		// Eleven comments for goods 2 whose contents carry the index i, with createTime rising
		// with i, so i = 10 is the newest.
		for (int i = 0; i < 11; i++)
			backend.store().table("comments").insert(Json.obj("goodsId", "2", "fromUserId", "7", "toUserId", "1",
					"status", 1, "content", "第" + i + "条", "createTime", 1733000000000L + i));
		CommentsActivity a = goods("6", "2", 1);
		assertEquals("樱花酱", text(a, R.id.comments_nickname));
		assertEquals("明治婴儿奶粉一段800g，两罐起拍，直邮到家", text(a, R.id.comments_description));
		assertEquals("360", hint(a, R.id.comments_price));
		assertEquals("标签：婴儿奶粉 日本代购", text(a, R.id.comments_label));
		// The first page stops at 10 and starts with the newest seeded comment; the total of 11
		// after scrolling shows goods 2 has only these comments.
		assertEquals(10, comments(a));
		assertEquals("第10条", comment(a, 0).getContent());

		// loading the next page drops the reply target, and the hint with it
		list(a).performItemClick(null, 1, 1);
		// List position 1 is the top comment; clicking it makes that comment the reply target,
		// which the input's hint shows.
		assertTrue(hint(a, R.id.comment_input).startsWith(a.getString(R.string.comment_reply_hint_str)));
		// Scrolling to the end loads the second page, which holds the single oldest comment at
		// index 10 and resets the hint to the plain comment hint.
		scrollToEnd(list(a));
		waitFor(() -> comments(a) == 11);
		assertEquals("第0条", comment(a, 10).getContent());
		assertEquals(a.getString(R.string.comment_hint_str), hint(a, R.id.comment_input));
	}

	@Test
	public void sendBeforeTheGoodsArriveAndActionsAfterAFailedRefresh() {
		// The screen is opened directly, not through goods(), so that send is pressed before the
		// header loads; the null log entry shows that no add request reached the backend.
		login("7");
		CommentsActivity a = open(CommentsActivity.class,
				intent(CommentsActivity.class).putExtra("goodsId", "1").putExtra("goodsCount", 2));
		((TextView) a.findViewById(R.id.comment_input)).setText("还有货吗？");
		a.findViewById(R.id.comment_send).performClick();
		idle(600);
		waitFor(() -> text(a, R.id.comments_nickname).length() > 0);
		assertNull(lastCall("goods.comments.add"));

		// a refresh that gets no reply leaves the header actions working
		PullToRefreshListView pull = a.findViewById(R.id.comment_list);
		// serveAgain sits in finally so the backend serves again even if the wait fails; meanwhile
		// the refresh gets no reply and has to end on its own.
		backend.stopServing();
		try {
			pull.doPullRefreshing(true, 0);
			idle(10);
			waitFor(() -> !pull.isPullRefreshing());
		} finally {
			backend.serveAgain();
		}
		// After the unanswered refresh the avatar still opens the image pager.
		a.findViewById(R.id.comments_avatar).performClick();
		assertEquals(ImagePagerActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void askByMessageAndTheImagePager() {
		CommentsActivity a = goods("6", "3", 3);
		// Goods 3 shows this text as its price hint instead of a number such as goods 2's 360.
		assertEquals("询价请私信", hint(a, R.id.comments_price));
		// The third thumbnail passes index 2 and all three image urls; the pager's indicator is
		// 1-based, so it reads 3/3.
		a.findViewById(R.id.product_oneline_three).performClick();
		Intent pager = shadowOf(a).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(2, pager.getIntExtra("image_index", -1));
		assertEquals(3, pager.getStringArrayExtra("image_urls").length);
		ImagePagerActivity p = open(ImagePagerActivity.class, pager);
		assertEquals("3/3", ((TextView) p.findViewById(R.id.indicator)).getText().toString());
		// the avatar: a pager over the one avatar
		a.findViewById(R.id.comments_avatar).performClick();
		// The avatar opens a pager over a single url at index 0.
		pager = shadowOf(a).getNextStartedActivity();
		assertEquals(0, pager.getIntExtra("image_index", -1));
		assertEquals(1, pager.getStringArrayExtra("image_urls").length);
	}

	@Test
	public void aCommentAndAReplyShowAtTheTop() {
		CommentsActivity a = goods("7", "1", 2);
		send(a, "还有货吗？");
		assertEquals("还有货吗？", comment(a, 0).getContent());
		// A plain comment is stored with status 1 and addressed to the goods owner, user 1.
		assertEquals(1, comment(a, 0).getStatus());
		assertEquals("1", Json.str(backend.store().table("comments").first("content", "还有货吗？"), "toUserId"));

		// a reply to 小米粒's comment (list: header, mine, 樱花酱's reply, 小米粒's comment)
		ListView lv = list(a);
		// Position 3 is the comment by user 6; the order is header, own comment, a reply, then
		// that comment.
		lv.performItemClick(null, 3, 3);
		assertEquals("回复 小米粒", ((TextView) a.findViewById(R.id.comment_input)).getHint().toString());
		send(a, "我也想问");
		// A reply gets status 2, keeps the nickname of the user it answers, and is stored with
		// that user (6) as toUserId rather than the owner.
		assertEquals(2, comment(a, 0).getStatus());
		assertEquals("小米粒", comment(a, 0).getToUserNickName());
		assertEquals("6", Json.str(backend.store().table("comments").first("content", "我也想问"), "toUserId"));

		// one's own comment can't be replied to
		lv.performItemClick(null, 1, 1);
		// Position 1 is the user's own comment, so the click shows a toast instead of setting a
		// reply target.
		assertEquals(a.getString(R.string.comment_reply_self_str), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeAndUnlike() {
		CommentsActivity a = goods("7", "1", 2);
		ImageView like = a.findViewById(R.id.comments_like);
		// The like request is asynchronous, so the test waits for its log line for goodsId=1
		// before it checks the likes table and the pressed drawable.
		like.performClick();
		waitFor(() -> lastCall("user.collect.add") != null && lastCall("user.collect.add").contains("goodsId=1"));
		assertEquals(1, backend.store().table("likes").where(r -> "7".equals(Json.str(r, "userId"))
				&& "1".equals(Json.str(r, "goodsId"))).size());
		assertEquals(R.drawable.product_like_pressed, shadowOf(like.getDrawable()).getCreatedFromResId());
		// A second click removes the like row and restores the normal drawable.
		like.performClick();
		waitFor(() -> lastCall("user.collect.del") != null && lastCall("user.collect.del").contains("goodsId=1"));
		assertEquals(0, backend.store().table("likes").where(r -> "7".equals(Json.str(r, "userId"))
				&& "1".equals(Json.str(r, "goodsId"))).size());
		assertEquals(R.drawable.product_like_normal, shadowOf(like.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theOwnerDeletesGoodsThatNoOrderNeeds() {
		CommentsActivity a = goods("1", "1", 2);
		// In this confirm dialog the negative button is the one that goes ahead with the delete;
		// for goods 1 the owner gets a failure toast and the row stays.
		more(a).findViewById(R.id.product_more_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> a.getString(R.string.delete_product_failed_str).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(row("goods", "1"));

		// The owner of goods 6 deletes it, and its row is gone from the store.
		CommentsActivity b = goods("5", "6", 2);
		more(b).findViewById(R.id.product_more_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> b.getString(R.string.delete_product_success_str).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(row("goods", "6"));
	}

	@Test
	public void complainShareAndBuyFromTheMoreMenu() {
		CommentsActivity a = goods("6", "3", 3);
		// Complaining twice gives a success toast and then a duplicate notice, and afterwards only
		// one complaint row for goods 3 exists.
		for (int i = 0; i < 2; i++) {
			more(a).findViewById(R.id.product_more_complaint).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			String expected = i == 0 ? "举报成功，我们会尽快处理" : "您已经举报过这件商品了";
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(1, backend.store().table("complaints").where("goodsId", "3").size());

		// no WeChat installed: the share goes nowhere, the screen stays
		more(a).findViewById(R.id.product_more_weixin_friend).performClick();
		// Both share items are clicked while the screen stays open, which isFinishing confirms.
		more(a).findViewById(R.id.product_more_weixin).performClick();
		assertFalse(a.isFinishing());

		// Buy starts ShoppingActivity with the goods passed as a serialized Product carrying goods
		// id 3.
		more(a).findViewById(R.id.popup_text_buy).performClick();
		Intent buy = shadowOf(a).getNextStartedActivity();
		assertEquals(ShoppingActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(3, ((Product) buy.getSerializableExtra("product")).getGoodsId());
	}

	@Test
	public void chatOpensWithTheOwnersChatId() {
		CommentsActivity a = goods("6", "1", 2);
		a.findViewById(R.id.comments_chat).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		// The chat id is the prefix dldq joined to the owner's user id, here 1.
		assertEquals("dldq1", chat.getStringExtra("userId"));
		ChatActivity c = open(ChatActivity.class, chat);
		assertEquals("樱花酱", ((TextView) c.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		((TextView) c.findViewById(R.id.et_sendmessage)).setText("在吗？");
		// Sending one message leaves exactly one row in the chat list.
		c.findViewById(R.id.btn_send).performClick();
		ListView lv = c.findViewById(R.id.list);
		waitFor(() -> lv.getAdapter().getCount() == 1);

		// For the owner's own goods no activity starts and a toast refuses the chat.
		CommentsActivity own = goods("1", "1", 2);
		own.findViewById(R.id.comments_chat).performClick();
		assertNull(shadowOf(own).getNextStartedActivity());
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
	}
}
