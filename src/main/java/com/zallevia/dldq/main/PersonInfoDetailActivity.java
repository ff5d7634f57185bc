/*
 * Shows another user's profile header and a paged list of the goods that user has released, and
 * lets the viewer follow or unfollow, chat, or open related screens. The target id comes from the
 * "userId" intent extra. initViews wires the views and starts the first refresh, and each refresh
 * or load calls loadData, whose response goes through parseData. parseData merges the page into
 * mProductsData, which the adapter reads directly, and then updateFanUserInfo fills the header
 * from the parsed Release. That Release, held in mUserRelease, is the state that the click
 * handlers read and that startFollow edits in place.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.ReleaseAdapter;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.model.Release;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PersonInfoDetailActivity extends DldqActivity {

	/**
	 * Backing list handed to the adapter by reference, so parseData changes it in place and then
	 * notifies the adapter; item clicks index into it by list position.
	 */
	private List<ProductItem> mProductsData = new ArrayList<ProductItem>();

	private ReleaseAdapter mReleaseAdapter;

	/**
	 * Next page to request, starting at 1; it advances only after a page that returned items, and
	 * a pull-down resets it to 1.
	 */
	private int mCurrentPage = 1;
	/**
	 * When true, the next non-empty page replaces the list; when false, it is appended. The
	 * refresh listener sets it before each load.
	 */
	private boolean mPullDownFlag = true;
	private String mUserId;
	/**
	 * Last successfully parsed profile response; null until the first successful load, and read by
	 * the header and the click actions.
	 */
	private Release mUserRelease;

	private View mAvatarView;

	private ImageView mAvatar;
	private ImageView mAuthenticate;
	private TextView mArea;
	private ImageView mAreaImg;
	private TextView mCode;
	private ImageView mScore;
	private TextView mFollowBtn;

	private TextView mFans;
	private TextView mFollow;
	private TextView mSignature;

	private PullToRefreshListView mPullListView;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_person_detail_layout);
		mContext = this;
		mUserId = getIntent().getStringExtra("userId");
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.private_chat_str);
		mNextView.setOnClickListener(this);
		mAvatarView = findViewById(R.id.follow_fans_left);
		mAvatarView.setOnClickListener(this);
		mAvatar = (ImageView) findViewById(R.id.dldq_person_info_avatar);

		mAuthenticate = (ImageView) findViewById(R.id.dldq_person_info_authenticate);
		mArea = (TextView) findViewById(R.id.dldq_person_info_area);
		mAreaImg = (ImageView) findViewById(R.id.dldq_person_info_area_img);
		mCode = (TextView) findViewById(R.id.dldq_person_info_code);
		mScore = (ImageView) findViewById(R.id.dldq_person_info_star);
		mFollowBtn = (TextView) findViewById(R.id.dldq_person_info_follow_btn);
		mFollow = (TextView) findViewById(R.id.dldq_person_info_like);
		mFollow.setOnClickListener(this);
		mFans = (TextView) findViewById(R.id.dldq_person_info_follow);
		mFans.setOnClickListener(this);
		mSignature = (TextView) findViewById(R.id.dldq_person_info_signatrue);

		// *****List*****
		mPullListView = (PullToRefreshListView) findViewById(R.id.ta_release_list);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);

		mReleaseAdapter = new ReleaseAdapter(mContext);
		mReleaseAdapter.setProducts(mProductsData);

		mListView.setAdapter(mReleaseAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list view gets no header views here, so the click position maps straight
				// onto mProductsData.
				ProductItem pItem = mProductsData.get(position);
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", pItem.getGoodsId() + "");
				intent.putExtra("goodsCount", pItem.getGoodsImagesCount());
				mContext.startActivity(intent);
			}

		});

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts at page 1 and marks the result to replace the list rather
				// than extend it.
				mCurrentPage = 1;
				mPullDownFlag = true;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page number is left as parseData last advanced it, so this asks for the page
				// after the last one that returned items.
				mPullDownFlag = false;
				loadData();
			}

		});
		// The label shows the time stored after the last successful load, before this screen's
		// first request returns.
		setLastUpdateTime();
		// Triggers the first refresh without a user gesture; the profile header stays empty until
		// its response is parsed.
		mPullListView.doPullRefreshing(true, 500);
	}

	private void setLastUpdateTime() {
		long lastTimeMillis = PreferenceUtils.getInstance(mContext)
				.getTaReleaseLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, lastTimeMillis);
		mPullListView.setLastUpdatedLabel(text);
	}

	private void loadData() {
		if (mUserId != null) {
			RequestParams param = RequestUtil.getParams();
			// The request carries the viewer's id, the profile owner's id as createUserId, and the
			// page as a string; after a first page with items, the next load sends currentPage
			// "2".
			param.put("userId", getLoginUser().getUserId());
			param.put("createUserId", mUserId);
			param.put("currentPage", mCurrentPage + "");
			param.put("method", "goods.userInfo");
			RequestUtil.requestResultGet(param, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					// A null response counts as a failed request: only the pull indicator is
					// reset, and the list keeps its rows.
					if (data != null) {
						parseData(data);
					} else {
						resetPullView();
					}
				}

			});
		}
	}

	private void parseData(String data) {
		// The data string is decoded by Gson into a Release that carries both the profile fields
		// and this page of goods.
		Result serverResult = DldqUtils.parseResult(this, data);
		boolean success = serverResult.isSuccess();
		if (success) {
			Gson gson = new Gson();
			mUserRelease = gson.fromJson(serverResult.getData(), Release.class);
			List<ProductItem> templists = mUserRelease.getUserGoodsList();
			int len = templists.size();
			// An empty page leaves both the current rows and mCurrentPage unchanged. Example: page
			// 1 returns 8 items, so there are 8 rows and the page becomes 2; page 2 returns none,
			// so there are still 8 rows and the page stays 2.
			if (len > 0) {
				if (mPullDownFlag) {
					mProductsData.clear();
				}
				mCurrentPage++;
				mProductsData.addAll(templists);
			}
			mReleaseAdapter.notifyDataSetChanged();
			resetPullView();
			// The toast appears only when no rows are shown at all after merging, not for an empty
			// later page.
			if (mProductsData.size() == 0) {
				DldqUtils.makeToastMsg(mContext, "暂无发布商品").show();
			}
			PreferenceUtils.getInstance(mContext)
					.setTaReleaseLastRefreshTime();
			setLastUpdateTime();
			// The header is refreshed from the newest Release on every successful page, including
			// appended ones.
			updateFanUserInfo();
		} else {
			DldqUtils.makeToastMsg(mContext, serverResult.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
		// Both indicators are ended whichever gesture started the load, and more data is always
		// reported as available.
		mPullListView.setHasMoreData(true);
	}

	private void updateFanUserInfo() {
		if (mUserRelease == null)
			return;
		mTitle.setText(mUserRelease.getNickName());
		mNextView.setVisibility(View.VISIBLE);
		// A fixed suffix is added to the avatar URL for the header image; the preview screen gets
		// the URL without it.
		ImageLoader.getInstance().displayImage(
				mUserRelease.getAvatar() + "!75", mAvatar);
		// Role type 3 shows the badge; any other value hides it.
		mAuthenticate
				.setVisibility(mUserRelease.getRoleType() == 3 ? View.VISIBLE
						: View.GONE);
		mArea.setHint(mUserRelease.getArea());
		mCode.setHint(getString(R.string.user_info_code_str,
				mUserRelease.getUserCode()));
		// The star image is shown and made clickable for every role type except 1; for type 1 it
		// keeps its layout visibility and gets no listener here.
		if (mUserRelease.getRoleType() != 1) {
			mScore.setVisibility(View.VISIBLE);
			mScore.setImageDrawable(getResources().getDrawable(
					DldqUtils.getPointPicture(mUserRelease.getStarPoint())));
			mScore.setOnClickListener(this);
		}

		mFollow.setText(getString(R.string.user_info_like_str,
				mUserRelease.getFollowCount()));
		mFans.setText(getString(R.string.user_info_follow_str,
				mUserRelease.getFansCount()));
		mSignature.setHint(mUserRelease.getSignature());

		// The follow button is set up only when the profile is not the logged-in user's own;
		// follow status 0 means not followed, and any other value means followed.
		if (mUserId != null
				&& !mUserId.equals(getLoginUser().getUserId())) {
			mFollowBtn.setVisibility(View.VISIBLE);
			mFollowBtn.setOnClickListener(this);
			int state = mUserRelease.getFollowStatus();
			if (state == 0) {
				mFollowBtn.setText(R.string.follow_str);
				mFollowBtn.setBackground(getResources().getDrawable(
						R.drawable.bt_add_label));
			} else {
				mFollowBtn.setText(R.string.has_followed_str);
				mFollowBtn.setBackground(getResources().getDrawable(
						R.drawable.btn_followed_bg));
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			startChat();
			break;
		case R.id.dldq_person_info_follow_btn:
			startFollow();
			break;
		case R.id.follow_fans_left:
			startPrewAvatar();
			break;
		case R.id.dldq_person_info_star:
			startStarHistory();
			break;
		case R.id.dldq_person_info_like:
			startTaFollow();
			break;
		case R.id.dldq_person_info_follow:
			startTaFans();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCurrentPage = 1;
	}

	// 预览头像
	private void startPrewAvatar() {
		if (mUserRelease != null) {
			Intent intent = new Intent(mContext, ImagePagerActivity.class);
			// The viewer gets a one-image array opened at index 0.
			String[] images = { mUserRelease.getAvatar() };
			intent.putExtra("image_urls", images);
			intent.putExtra("image_index", 0);
			mContext.startActivity(intent);
		}
	}
	
	private void startStarHistory(){
		Intent intent = new Intent(PersonInfoDetailActivity.this,
				StarHistoryActivity.class);
		intent.putExtra("user_id", mUserRelease.getUserId());
		startActivity(intent);
	}

	private void startPoint() {
		if(mUserRelease.getUserId().equals(getLoginUser().getUserId())){
			Toast.makeText(this, "不能对自己评分", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(PersonInfoDetailActivity.this,
					DldqPointActivity.class);
			intent.putExtra("star_user_info", mUserRelease);
			startActivity(intent);
		}
	
	}

	private void startChat() {
		// Self-chat is detected by comparing hx ids, not user ids.
		User cur = DldqApplication.getInstance().getLoginUser();
		String toChatUsername = mUserRelease.getHxUId();
		// 不能和自己聊天
		if (cur.getHxUId().equals(toChatUsername)) {
			DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
		} else {
			// A User is built from the loaded profile so the chat screen has the name and avatar;
			// the "userId" extra carries the hx id, not the profile's user id.
			User toChatUser = new User();
			toChatUser.setUserId(mUserRelease.getUserId());
			toChatUser.setHxUId(toChatUsername);
			toChatUser.setNickName(mUserRelease.getNickName());
			toChatUser.setAvatar(mUserRelease.getAvatar());
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.putExtra("userId", toChatUsername);
			intent.putExtra("userInfo", toChatUser);
			mContext.startActivity(intent);
		}
	}

	private void startFollow() {
		if (mUserId != null) {
			// The request sent is the opposite of the current status as the header shows it: add
			// when it is 0, cancel otherwise.
			boolean isFollowed = mUserRelease.getFollowStatus() != 0;
			RequestParams param = RequestUtil.getParams();
			param.put("userId", getLoginUser().getUserId());
			param.put("followUserId", mUserRelease.getUserId());
			param.put("method",
					isFollowed ? "user.follow.cancel" : "user.follow.add");
			RequestUtil.requestResultGet(param, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (data != null) {
						Result result = DldqUtils.parseResult(
								PersonInfoDetailActivity.this, data);
						boolean success = result.isSuccess();
						if (success) {
							// On success, the logged-in user's follow count, stored as a string,
							// moves by one: "5" becomes "4" after a cancel and "6" after an add.
							User user = getLoginUser();
							int followCount = Integer.valueOf(user
									.getFollowCount());
							user.setFollowCount(isFollowed ? (followCount - 1)
									+ "" : (followCount + 1) + "");
						}
					}
				}

			});

			// The header changes at once, without waiting for the server: with 10 fans and status
			// 0, an add is sent, 11 is shown, the button switches to followed, and the status
			// becomes 1.
			int tafansCount = mUserRelease.getFansCount();
			if (isFollowed) {
				mUserRelease.setFansCount(tafansCount - 1);
				mFans.setText(getString(R.string.user_info_follow_str,
						tafansCount - 1));
				mFollowBtn.setText(R.string.follow_str);
				mFollowBtn.setBackground(getResources().getDrawable(
						R.drawable.bt_add_label));
			} else {
				mUserRelease.setFansCount(tafansCount + 1);
				mFans.setText(getString(R.string.user_info_follow_str,
						tafansCount + 1));
				mFollowBtn.setText(R.string.has_followed_str);
				mFollowBtn.setBackground(getResources().getDrawable(
						R.drawable.btn_followed_bg));
			}
			mUserRelease.setFollowStatus(isFollowed ? 0 : 1);
		}
	}

	private void startTaFollow() {
		// Both list screens are keyed on the profile owner's id from the intent, not on the loaded
		// Release.
		if (mUserId != null) {
			Intent intent = new Intent(mContext, TaFollowActivity.class);
			intent.putExtra("userId", mUserId);
			startActivity(intent);
		}
	}

	private void startTaFans() {
		if (mUserId != null) {
			Intent intent = new Intent(mContext, TaFansActivity.class);
			intent.putExtra("userId", mUserId);
			startActivity(intent);
		}
	}

}
