/*
 * Lets the logged-in user rate another user for an order. The rated user's id ("star_user_id") and
 * the order number ("order_number") come from the intent. On open, the screen fetches that user's
 * base info with "user.baseInfo" and shows the avatar, nickname and a tag. Only after that does it
 * enable the confirm button. Confirm posts the rating-bar progress and the comment as
 * "order.markscore" from the logged-in user to the rated one, toasts the server message, and
 * closes on success; cancel closes without sending.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DldqPointActivity extends DldqActivity {

	private ImageView mAvatar;
	private TextView mNickName;
	private EditText mPointContent;
	private RatingBar mRatingBar;
	private View mVUserTag;
	private View mCancelBtn, mConfirmBtn;
	private String mUserId;
	private String mOrderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.star_point_layout);

		initViews();
	}

	private void initViews() {
		// mContext must be set before getRatedUserInfo starts, because both request callbacks
		// parse and toast with it.
		mContext = this;
		mUserId = getIntent().getStringExtra("star_user_id");
		mOrderNo = getIntent().getStringExtra("order_number");

		mAvatar = (ImageView) findViewById(R.id.star_point_avatar);
		mVUserTag = findViewById(R.id.star_point_authenticate);
		mNickName = (TextView) findViewById(R.id.star_point_nickname);
		mRatingBar = (RatingBar) findViewById(R.id.star_point_ratingbar);
		mPointContent = (EditText) findViewById(R.id.star_point_content);
		mConfirmBtn = findViewById(R.id.star_point_btn);
		mCancelBtn = findViewById(R.id.star_cancel_btn);
		mCancelBtn.setOnClickListener(this);

		getRatedUserInfo();

	}

	/**
	 * 获取被评分用户的信息
	 */
	private void getRatedUserInfo() {

		// A fresh dialog is created for each request and replaces the one previously held in the
		// field.
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_userinfo_str));
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUserId);
		params.put("method", "user.baseInfo");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					if (result.isSuccess()) {
						Gson gson = new Gson();
						// A success body's data is decoded as a User; initUserInfo does nothing
						// for a null user.
						User user = gson.fromJson(result.getData(), User.class);
						initUserInfo(user);
					} else {
						DldqUtils.makeToastMsg(DldqPointActivity.this, result.getMessage()).show();
					}
				}
			}
		});

	}

	private void initUserInfo(User ratedUser) {
		if (ratedUser != null) {
			ImageLoader.getInstance().displayImage(ratedUser.getAvatar() + "!75", mAvatar);
			// The authenticated tag stays hidden unless the role type is exactly 3.
			if (ratedUser.getRoleType() == 3) {

				mVUserTag.setVisibility(View.VISIBLE);
			}
			mNickName.setText(ratedUser.getNickName());
			// The confirm listener is attached only after user info loads, so a failed or empty
			// lookup leaves confirm inert and no rating can be sent.
			mConfirmBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == mCancelBtn) {
			finish();
		} else if (view == mConfirmBtn) {
			sendPoint();
		}
	}

	private void sendPoint() {
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.suggestion_sending_str));
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("fromUserId", getLoginUser().getUserId());
		params.put("toUserId", mUserId);
		// Sends the bar's integer progress rather than its float rating, as a string, e.g.
		// progress 4 goes out as "4".
		params.put("score", String.valueOf(mRatingBar.getProgress()));
		params.put("content", mPointContent.getText().toString());
		params.put("orderNo", mOrderNo);
		params.put("method", "order.markscore");

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					// The server message is toasted on both success and failure; only success
					// closes the screen.
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					if (result.isSuccess()) {
						finish();
					}
				}

			}
		});

	}

}
