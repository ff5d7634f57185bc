/*
 * Drives the app's push handling by broadcasting JPush intents to the application and checking
 * what follows: rows in the JPushModelDao store, app-wide broadcasts, and which activity gets
 * started. Each test first logs in as seeded user 6. It then calls push, which sends the broadcast
 * and drains the main looper, so the receiver has run before any assertion. lastBroadcast searches
 * Robolectric's recorded broadcasts newest first, so a repeated action yields its latest intent.
 * startFromPush replays a cold start (splash, index screen, then whatever is started over the main
 * screen), faking the shadow ActivityManager's task list to make the app look running.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.db.JPushModelDao;
import com.zallevia.dldq.model.JPushModel;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** JPush notifications: the receiver stores and announces them, opens their screen; the comment/like list. */
public class PushTest extends AppTestBase {

	/**
	 * The Robolectric application that push broadcasts through and whose recorded broadcasts and
	 * started activities the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void receivedCommentsAndLikesAreStoredListedAndCleared() {
		login("6");
		// The list screen is opened before any push arrives, so the test can see it take a row
		// while it is open; its adapter starts empty.
		PushCommentLikActivity open = Robolectric.buildActivity(PushCommentLikActivity.class).setup().get();
		ListView list = (ListView) open.findViewById(R.id.comments_like_list);
		assertEquals(0, list.getAdapter().getCount());

		// A type 102 push carries the comment fields, and the receiver relays it as NEW_MSG_ACTION
		// with the parsed JPushModel under push_content.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"102\",\"fromUserId\":\"7\",\"nickName\":\"阿花\","
				+ "\"goodsId\":\"1\",\"goodsImgNum\":\"2\",\"content\":\"多少钱？\",\"timeStamp\":1700000000000}");
		assertEquals("多少钱？", ((JPushModel) lastBroadcast("com.zallevia.dldq.NEW_MSG_ACTION")
				.getSerializableExtra("push_content")).getContent());
		// the open list takes it at once
		assertEquals(1, list.getAdapter().getCount());
		// A received comment also sends the message-count reset broadcast.
		assertNotNull(lastBroadcast("com.zallevia.dldq.RESET_MSG_COUNT_ACTION"));
		// an order push comes on the same action and is no row of it
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"301\",\"orderNo\":\"20241125000002\"}");
		assertEquals(1, list.getAdapter().getCount());
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"103\",\"fromUserId\":\"2\",\"nickName\":\"首尔小金\","
				+ "\"goodsId\":\"1\",\"goodsImgNum\":\"2\",\"timeStamp\":1700000100000}");
		// Only the 102 and 103 pushes are stored, so the DAO holds two rows; the 301 order push
		// left none.
		assertEquals(2, new JPushModelDao(app).getJPushMessagesList().size());

		// a list opened later shows the stored ones, newest first
		PushCommentLikActivity later = Robolectric.buildActivity(PushCommentLikActivity.class).setup().get();
		ListView laterList = (ListView) later.findViewById(R.id.comments_like_list);
		// getView with a null convertView inflates a fresh row, so the check does not depend on
		// the list's layout. Row 0 is the 103 push because its timeStamp (1700000100000) is later,
		// and it shows the like marker.
		View row = laterList.getAdapter().getView(0, null, laterList);
		assertEquals("首尔小金", ((TextView) row.findViewById(R.id.comment_like_nickname)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.comment_like_like).getVisibility());
		row = laterList.getAdapter().getView(1, null, laterList);
		// The comment text of the earlier 102 push is read from the hint of comment_like_content,
		// not from its text.
		assertEquals("多少钱？", ((TextView) row.findViewById(R.id.comment_like_content)).getHint().toString());

		// The right actionbar button asks before clearing; the dialog's negative button confirms.
		// idle(0) lets the clear run before the adapter, the DAO and CLEAR_MSG_ACTION are checked.
		later.findViewById(R.id.dldq_actionbar_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(0, laterList.getAdapter().getCount());
		assertTrue(new JPushModelDao(app).getJPushMessagesList().isEmpty());
		assertNotNull(lastBroadcast("com.zallevia.dldq.CLEAR_MSG_ACTION"));
	}

	@Test
	public void otherReceivedTypesOnlyAnnounceTheirChange() {
		login("6");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"305\",\"orderNo\":\"20241128000001\"}");
		// Type 305 is announced as UPDATE_ORDER_STATUS with orderNo passed as order_number, and
		// type 401 as the user-info update; neither is stored, so the DAO stays empty.
		assertEquals("20241128000001", lastBroadcast("com.zallevia.dldq.UPDATE_ORDER_STATUS").getStringExtra("order_number"));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"401\"}");
		assertNotNull(lastBroadcast(MainActivity.UPDATE_USERINFO_ACTION));
		assertTrue(new JPushModelDao(app).getJPushMessagesList().isEmpty());
	}

	@Test
	public void anOpenedNotificationStartsTheScreenOfItsType() {
		login("6");
		// the app is not running: the splash starts, carrying the push
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"313\"}");
		// With no running task faked, the receiver routes to LoadingActivity and hands over the
		// parsed push under push_model.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("313", ((JPushModel) started.getSerializableExtra("push_model")).getType());

		// A fake task whose top and base activity are MainActivity makes the app look running, so
		// from here an opened push goes straight to its own screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"313\"}");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(StarHistoryActivity.class.getName(), started.getComponent().getClassName());
		// Type 313 opens StarHistoryActivity for the logged-in user and broadcasts the type as
		// msg_type.
		assertEquals("6", started.getStringExtra("user_id"));
		assertEquals(313, lastBroadcast("com.zallevia.dldq.UPDATE_MSG_COUNT_ACTION").getIntExtra("msg_type", 0));
		// Type 306 opens OrderDetailActivity1 with orderNo as order_num; 301 opens
		// MyOrdersActivity and 102 the comment/like list.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"306\",\"orderNo\":\"20241125000002\"}");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderDetailActivity1.class.getName(), started.getComponent().getClassName());
		assertEquals("20241125000002", started.getStringExtra("order_num"));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"301\"}");
		assertEquals(MyOrdersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"102\"}");
		assertEquals(PushCommentLikActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPushOpenedWhileTheAppIsNotRunningOpensItsScreenOverTheMainScreen() {
		User saved = login("6");
		// Saving the user in preferences lets the splash restore the session on the cold start
		// that startFromPush replays.
		PreferenceUtils.getInstance(app).saveCurrentUserInfo(saved);
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":\"102\",\"fromUserId\":\"7\",\"nickName\":\"阿花\","
				+ "\"goodsId\":\"1\",\"goodsImgNum\":\"2\",\"content\":\"多少钱？\",\"timeStamp\":1700000000000}");
		// The 102 row stored just before must show in the list that the push's chain starts.
		Intent started = startFromPush("{\"type\":\"102\"}");
		assertEquals(PushCommentLikActivity.class.getName(), started.getComponent().getClassName());
		// The list is built from the very intent the chain started, so whatever extras it carries
		// reach the screen.
		PushCommentLikActivity list = Robolectric.buildActivity(PushCommentLikActivity.class, started).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.comments_like_list);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("多少钱？", ((TextView) row.findViewById(R.id.comment_like_content)).getHint().toString());

		// Emptying the task list set by the previous startFromPush call makes the app look stopped
		// again for a second cold start.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		started = startFromPush("{\"type\":\"306\",\"orderNo\":\"20241125000002\"}");
		assertEquals(OrderDetailActivity1.class.getName(), started.getComponent().getClassName());
		assertEquals("20241125000002", started.getStringExtra("order_num"));
	}

	/** Opens the notification with no screen running, follows the start; gives what opened over the main screen. */
	private Intent startFromPush(String extra) {
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, extra);
		// The splash is built from the intent the receiver started, so it carries push_model.
		Activity splash = Robolectric.buildActivity(LoadingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The splash finishes once it is done; its last started activity is the index screen.
		waitFor(splash::isFinishing);
		Intent index = shadowOf(splash).getNextStartedActivity();
		// from here the app's screens run
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Marking the index screen as the running task makes the app count as running for the rest
		// of the chain.
		task.topActivity = task.baseActivity = index.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Robolectric.buildActivity(WXEntryActivity.class, index).setup();
		idle(0);
		// Following the queue order noted here, the first intent taken is the push's own screen
		// and the next one must be MainActivity, so the test checks both what opened and what it
		// opened over.
		Intent over = shadowOf(app).getNextStartedActivity(); // the newest first
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return over;
	}

	/** JPush hands a notification to the app's receiver (the manifest's) as this broadcast. */
	private void push(String action, String extra) {
		// The JSON payload under EXTRA_EXTRA and a notification id of 1 are the extras the
		// receiver is given; idle(0) runs queued main-looper work so its effects are visible on
		// return.
		app.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1));
		idle(0);
	}

	private Intent lastBroadcast(String action) {
		// The list is copied before reversing, so Robolectric's own record stays in order; the
		// newest match wins, and null means the action was never broadcast.
		List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		Collections.reverse(sent);
		for (Intent intent : sent) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
