/*
 * Shows stored push messages in a list and keeps it current while the screen is open. On creation
 * it loads saved messages from JPushModelDao into mJPushData, which also backs
 * CommentsLikeAdapter. A receiver registered in onCreate and removed in onDestroy puts each
 * qualifying new message at the top. The clear action empties both the in-memory list and the
 * stored table, then broadcasts that messages were cleared.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.CommentsLikeAdapter;
import com.zallevia.dldq.db.JPushModelDao;
import com.zallevia.dldq.model.JPushModel;

import java.util.ArrayList;
import java.util.List;

public class PushCommentLikActivity extends DldqActivity {

	private CommentsLikeAdapter mCommentsLikeAdapter;
	private List<JPushModel> mJPushData = new ArrayList<JPushModel>();
	private JPushModelDao mJPushModelDao;
	private ListView mListView;
	
	private static final String READ_NEW_MSG_ACTION = "com.zallevia.dldq.NEW_MSG_ACTION";
	private NewMsgReceiver mNewMsgReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_comments_like_layout);
		mContext = this;
		initViews();
		mNewMsgReceiver = new NewMsgReceiver();
		IntentFilter filter = new IntentFilter(READ_NEW_MSG_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, or the
		// activity leaks the receiver or unregisterReceiver throws for a receiver that was never
		// registered.
		registerReceiver(mNewMsgReceiver, filter);
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.comments_and_like_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.clear_empty_str);
		mNextView.setOnClickListener(this);
		mJPushModelDao = new JPushModelDao(this);
		List<JPushModel> list = mJPushModelDao.getJPushMessagesList();
		// A null result from the DAO leaves the list empty instead of failing in addAll.
		if(list != null) {
			mJPushData.addAll(list);
		} 
		mListView = (ListView) findViewById(R.id.comments_like_list);
		// The adapter is built on mJPushData; the clear handler and the receiver change this same
		// list in place and then call notifyDataSetChanged.
		mCommentsLikeAdapter = new CommentsLikeAdapter(this, mJPushData);
		mListView.setAdapter(mCommentsLikeAdapter);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mBackBtn) {
			finish();
		} else if(v == mNextView) {
			showClearDialog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mNewMsgReceiver);
	}
	
	private void showClearDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.delete)
				.setMessage(R.string.clear_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The in-memory list, the stored table and the view are cleared together,
						// so reopening the screen and reloading in initViews shows the same empty
						// list.
						mJPushData.clear();
						mJPushModelDao.clearTable();
						mCommentsLikeAdapter.notifyDataSetChanged();
						mContext.sendBroadcast(new Intent("com.zallevia.dldq.CLEAR_MSG_ACTION"));
					}
				}).create().show();
		
	}
	
	private class NewMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if(READ_NEW_MSG_ACTION.endsWith(action)) {
				JPushModel model = (JPushModel)data.getSerializableExtra("push_content");
				// Order pushes (301) come on the same action; the list takes comments and likes alone.
				if(model != null && Integer.valueOf(model.getType()) <= 103) {
					// Index 0 puts the newest message first, and the count-reset broadcast is sent
					// only when a message was actually added.
					mJPushData.add(0, model);
					mCommentsLikeAdapter.notifyDataSetChanged();
					mContext.sendBroadcast(new Intent("com.zallevia.dldq.RESET_MSG_COUNT_ACTION"));
				}
			}
		}
	}
}
