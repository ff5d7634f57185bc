/*
 * Lists the users who follow the logged-in user, page by page, and lets the viewer follow or
 * unfollow each one from its row. Loading starts with an automatic pull-down shortly after
 * creation. A pull down restarts at page 1 and scrolling to the end fetches currentPage, both
 * through requestData, and parseData decodes the reply into mData. The inner FollowFansAdapter
 * reads mData directly. Each row's follow button flips that fan's follow status and, once the
 * server reports success, updates the logged-in user's cached follow count. Tapping a row opens
 * that user's profile.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.FollowFans;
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

import org.json.JSONArray;
import org.json.JSONException;

public class MyFansActivity extends DldqActivity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private FollowFansAdapter mAdapter;
	private List<FollowFans> mData = new ArrayList<FollowFans>();
	/**
	 * Follow-button backgrounds: mNormalDrawable for not followed, mPressedDrawable for followed.
	 * They are loaded once and shared by every row.
	 */
	private Drawable mNormalDrawable;
	private Drawable mPressedDrawable;
	/**
	 * Next page to request. It advances only when a page returns items.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_follow_fans_layout);
		mContext = this;
		mNormalDrawable = getResources().getDrawable(
				R.drawable.bt_add_label);
		mPressedDrawable = getResources().getDrawable(
				R.drawable.btn_followed_bg);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.my_fans_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_follow_fans_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new FollowFansAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				final FollowFans ff = mData.get(pos);
				Intent personIntent = new Intent(mContext, PersonInfoDetailActivity.class);
				// The numeric user id is sent to the profile screen as a string extra.
				personIntent.putExtra("userId", ff.getUserId() + "");
				mContext.startActivity(personIntent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				requestData();
			}
		});
		setLastUpdateTime();
		// Starts the first load through the pull-down listener after 500 ms, so the first request
		// also begins from page 1.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			this.finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Requests the fans of the logged-in user for currentPage. Unlike the orders screen there is
	 * no progress dialog, and null content only ends the refresh animation.
	 */
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", this.getLoginUser().getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", "user.fans.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String content) {
				if (content != null) {
					parseData(content);
				} else {
					resetPullView();
				}
			}
		});
	}

	/**
	 * For example, if page 1 returns no items, the list is cleared, the page stays at 1 and the
	 * empty toast appears. If page 2 returns 5 items, they are appended and the page becomes 3.
	 */
	private void parseData(String json) {
		Result r = DldqUtils.parseResult(mContext, json);
		boolean success = r.isSuccess();
		if (success) {
			Gson gson = new Gson();
			try {
				JSONArray jar = new JSONArray(r.getData());
				int len = jar.length();
				// Page 1 replaces the list, also when it comes back empty.
				if (currentPage == 1) {
					mData.clear();
				}
				if (len > 0) {
					for (int i = 0; i < len; ++i) {
						FollowFans fans = gson.fromJson(jar.get(i)
								.toString(), FollowFans.class);
						mData.add(fans);
					}
					currentPage++;
				}
				mAdapter.notifyDataSetChanged();
				resetPullView();
				if (mData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无粉丝").show();
				}
				PreferenceUtils.getInstance(mContext).setMyFansLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, r.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext).getMyFansLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	/**
	 * Keeps no list of its own and reads the activity's mData. Any change to mData must be
	 * followed by notifyDataSetChanged.
	 */
	class FollowFansAdapter extends BaseAdapter {

		FollowFansAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates the layout and keeps its child views in a ViewHolder tag. A
			// recycled row reuses that holder instead of looking the views up again.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.follow_fans_item, null);
				holder.avatar = (ImageView) view
						.findViewById(R.id.follow_fans_avatar);
				holder.authenticate = (ImageView) view
						.findViewById(R.id.follow_fans_authenticate);
				holder.nickName = (TextView) view
						.findViewById(R.id.follow_fans_nickname);
				holder.isBuyer = view.findViewById(R.id.follow_fans_is_buyer);
				holder.follow = (TextView) view
						.findViewById(R.id.follow_fans_follow);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			FollowFans ff = mData.get(pos);
			ImageLoader.getInstance().displayImage(ff.getAvatar(),
					holder.avatar);
			holder.nickName.setText(ff.getNickName());
			
			// 普通会员：Role_type=1
			// 新锐会员：Role_type=2
			// H主播：Role_type=3
			int type = ff.getRoleType();
			if (type == 1) {
				holder.isBuyer.setVisibility(View.GONE);
				holder.authenticate.setVisibility(View.GONE);
			} else if (type == 2) {
				holder.isBuyer.setVisibility(View.VISIBLE);
				holder.authenticate.setVisibility(View.GONE);
			} else if (type == 3) {
				holder.isBuyer.setVisibility(View.VISIBLE);
				holder.authenticate.setVisibility(View.VISIBLE);
			}
			// The listener is set again on every bind because a recycled button must act on the
			// fan now shown in that row.
			setFollowClick(holder.follow, ff);
			
			// 是否关注
			int state = ff.getFollowStatus();
			// Only statuses 0 and 1 change the button's text and background.
			if (state == 0) {// 未关注
				holder.follow.setText(R.string.follow_str);
				holder.follow.setBackground(mNormalDrawable);
			} else if (state == 1) {// 已关注
				holder.follow.setText(R.string.has_followed_str);
				holder.follow.setBackground(mPressedDrawable);
			}
			return view;
		}

		/**
		 * The listener captures ff, so a tap acts on the fan that was bound when the listener was
		 * set.
		 */
		private void setFollowClick(TextView follow, final FollowFans ff) {
			follow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startFollow(ff);
				}
			});
		}

		/**
		 * wasFollowed is read before the flip below, so the request method and the count change
		 * both use the old state. For example, a count of "12" with wasFollowed true becomes "11".
		 */
		private void startFollow(final FollowFans ff) {
			// 当前状态，1为已关注
			final boolean wasFollowed = ff.getFollowStatus() == 1;
			// 请求参数
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());// 用户ID
			params.put("followUserId", ff.getUserId() + "");// 被关注人ID
			params.put("method", wasFollowed ? "user.follow.cancel"
					: "user.follow.add");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String content) {
					Result r = DldqUtils.parseResult(mContext, content);
					boolean success = r.isSuccess();
					if (success) {
						User u = getLoginUser();
						// The follow count is kept as a string, so it is parsed, changed by one
						// and stored back as text.
						int count = Integer.valueOf(u.getFollowCount());
						// 更新用户总的关注数量
						if (wasFollowed) {
							u.setFollowCount((count - 1) + "");
						} else {
							u.setFollowCount((count + 1) + "");
						}
					}
				}

			});
			// The status flips right after the request is sent, without waiting for the reply, so
			// the button changes at once. The callback only touches the follow count.
			ff.setFollowStatus(wasFollowed ? 0 : 1);
			// Redraws the rows so the button's text and background match the new status.
			FollowFansAdapter.this.notifyDataSetChanged();
		}

		private LayoutInflater mInflater;
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		View isBuyer;
		TextView follow;
	}
}
