/*
 * Shows and sends the text chat with one chat-server user through EMChatManager. The list reads
 * the conversation's messages through mMessages, which refreshMessages re-fetches on resume, after
 * a late login and after each successful send, then scrolls to the newest if there is one. Rows
 * use a sent or received layout, show a time when the gap to the previous message exceeds
 * TIME_GAP, and take the avatar of the logged-in user or of the partner.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天：与 "userId"（环信ID）的会话，标题为 "userInfo" 的昵称
 */
public class ChatActivity extends DldqActivity {

	/**
	 * A message more than this long after the previous one shows its time again.
	 */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private String mToChatUsername;
	private User mToChatUser;

	private ListView mListView;
	private EditText mEditText;
	private Button mSendBtn;
	private MessageAdapter mAdapter;
	private LayoutInflater mInflater;

	private List<EMMessage> mMessages = new ArrayList<EMMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both extras are read before initViews, which puts the partner's nickname in the title.
		mToChatUsername = getIntent().getStringExtra("userId");
		mToChatUser = (User) getIntent().getSerializableExtra("userInfo");
		initViews();
		loginIfNeeded();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(mToChatUser.getNickName());

		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);

		mEditText = (EditText) findViewById(R.id.et_sendmessage);
		mSendBtn = (Button) findViewById(R.id.btn_send);
		mSendBtn.setOnClickListener(this);
	}

	/**
	 * A saved login opens the main screen without logging in to the chat server, so the saved
	 * chat account logs in here.
	 */
	private void loginIfNeeded() {
		String username = DldqApplication.getInstance().getUserName();
		String password = DldqApplication.getInstance().getPassword();
		// Logs in only when the chat manager has no current user and a chat account was saved; on
		// success the messages load on the UI thread, and an error leaves the list as it was.
		if (EMChatManager.getInstance().getCurrentUser() == null && username != null && password != null) {
			EMChatManager.getInstance().login(username, password, new EMCallBack() {

				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							refreshMessages();
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String message) {
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMessages();
	}

	private void refreshMessages() {
		// The field is pointed at the conversation's list and the adapter always reads the field,
		// so notifying it is enough to show the new list.
		mMessages = EMChatManager.getInstance().getConversation(mToChatUsername).getAllMessages();
		mAdapter.notifyDataSetChanged();
		if (mMessages.size() > 0) {
			mListView.setSelection(mMessages.size() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		// super.onClick handles the back button in the action bar.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_send:
			sendText();
			break;

		default:
			break;
		}
	}

	private void sendText() {
		String content = mEditText.getText().toString();
		// Text made only of whitespace is not sent, but other text goes out untrimmed.
		if (TextUtils.isEmpty(content.trim())) {
			return;
		}
		EMMessage message = EMMessage.createTxtSendMessage(content, mToChatUsername);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						// The input is cleared only after the server accepts the message, so a
						// failed send keeps the text for another try.
						mEditText.setText("");
						refreshMessages();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						DldqUtils.makeToastMsg(mContext, getString(R.string.send_fail)).show();
					}
				});
			}
		});
	}

	private void displayAvatar(String avatar, ImageView image) {
		// Clearing first keeps a recycled row from showing the previous avatar while the new one
		// loads, or when there is none.
		image.setImageDrawable(null);
		if (avatar != null) {
			ImageLoader.getInstance().displayImage(avatar + "!75", image);
		}
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is sent and 1 received, matching the two view types, so a recycled view
			// always comes from the same layout as the message it now shows.
			return mMessages.get(position).getDirect() == EMMessage.Direct.SEND ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = mMessages.get(position);
			boolean sent = message.getDirect() == EMMessage.Direct.SEND;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(sent ? R.layout.row_sent_message
						: R.layout.row_received_message, parent, false);
				holder = new ViewHolder();
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The time shows above the first message and after a pause in the conversation.
			if (position == 0 || message.getMsgTime() - mMessages.get(position - 1).getMsgTime() > TIME_GAP) {
				// TIME_GAP is 300000 ms: messages at 10:00:00 and 10:06:00 differ by 360000, so
				// the second shows its time; at 10:04:00 it would not.
				holder.timestamp.setText(DldqUtils.timeStampToString(message.getMsgTime(), "MM-dd HH:mm"));
				holder.timestamp.setVisibility(View.VISIBLE);
			} else {
				holder.timestamp.setVisibility(View.GONE);
			}
			holder.content.setText(message.getText());
			// Sent rows take the avatar of the user logged in to the app, received rows that of
			// the partner passed in userInfo.
			displayAvatar(sent ? getLoginUser().getAvatar() : mToChatUser.getAvatar(), holder.avatar);
			return convertView;
		}
	}

	class ViewHolder {
		TextView timestamp;
		ImageView avatar;
		TextView content;
	}
}
