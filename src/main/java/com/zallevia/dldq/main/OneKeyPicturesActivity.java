/*
 * Shows the logged-in user's fans in a pull-to-refresh list and lets the user switch, per fan,
 * whether that fan may download images. A pull-down resets currentPage to 1 and calls requestData,
 * while the other refresh callback calls it with the page as it stands. parseData then replaces or
 * extends mData and advances the page. The adapter reads mData directly, so whatever parseData or
 * startAllow changes shows after notifyDataSetChanged. Tapping a row opens
 * PersonInfoDetailActivity for that fan, and tapping its allow button sends a grant or cancel
 * request and flips the fan's flag locally at once.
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

public class OneKeyPicturesActivity extends DldqActivity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private OneKeyAdapter mAdapter;
	private List<FollowFans> mData = new ArrayList<FollowFans>();
	/**
	 * Next page to request. It is reset to 1 on pull-down and raised only after a page that
	 * brought rows, so an empty page makes the next load ask for the same page again.
	 */
	private int currentPage=1;
	private Drawable mNormalDrawable;
	private Drawable mPressedDrawable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_one_key_pictures_layout);
		mContext = this;
		// Loaded once and shared by every row's allow button: the first marks state 0, the second
		// state 1.
		mNormalDrawable = getResources().getDrawable(R.drawable.bt_add_label);
		mPressedDrawable = getResources().getDrawable(R.drawable.btn_followed_bg);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.one_key_for_pictures_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.one_key_pictures_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new OneKeyAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Position indexes mData, the same list the adapter draws rows from.
			    FollowFans fans = mData.get(position);
			    Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
			    intent.putExtra("userId", String.valueOf(fans.getUserId()));
				mContext.startActivity(intent);
			}});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage=1;
				requestData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			    requestData();			
			}});
		// requestData is called only from the refresh listener, so this initial refresh is what
		// gets the first page requested.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		}	

	}
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", String.valueOf(currentPage));
		params.put("method", "user.fans.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// A null reply only stops the refresh indicators; mData and the page are left
				// untouched.
				if (data != null) {
					parseData(data);
				}
				else {
					resetPullView();
				}
			}});
	}
	/**
	 * Trace: page 1 returns 20 rows, so mData is cleared, filled with 20 and currentPage becomes
	 * 2. If page 2 then returns none, nothing is added and the page stays 2. The JSON array is
	 * built before mData is cleared, so a reply that is not an array leaves the old rows in place.
	 */
	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
			if (success) {
				Gson gson = new Gson();
				JSONArray array;
				try {
					array = new JSONArray(result.getData());
					int count = array.length();
					// Page 1 replaces the list, also when it comes back empty.
					if (currentPage == 1) {
						mData.clear();
					}
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							FollowFans fans = gson.fromJson(array.get(i).toString(), FollowFans.class);
							mData.add(fans);
						}
						currentPage++;
					}
					mAdapter.notifyDataSetChanged();
					resetPullView();
					// Runs after every successful parse, so an empty first page clears the list
					// and shows this toast.
					if (mData.size() == 0) {
						DldqUtils.makeToastMsg(mContext, "暂无粉丝").show();
					}
					// The refresh time is stored and the label updated after any successful page,
					// not only page 1.
					PreferenceUtils.getInstance(mContext).setMyFansLastRefreshTime();
					setLastUpdateTime();
				} catch (JSONException e) {
					e.printStackTrace();
					resetPullView();
				}
				
				
			}
			else {
				DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
				resetPullView();
			}
	}
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// Always set back to true, so more loads stay possible even after an empty page.
		mPullToRefreshListView.setHasMoreData(true);
	}
	private void setLastUpdateTime() {
		long t = PreferenceUtils.getInstance(mContext).getMyFansLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, t);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
	class OneKeyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		OneKeyAdapter(Context context) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.one_key_picture_item, null);
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.follow_fans_avatar);
				viewHolder.authenticate = (ImageView) convertView.findViewById(R.id.follow_fans_authenticate);
				viewHolder.nickName = (TextView) convertView.findViewById(R.id.follow_fans_nickname);
				viewHolder.isBuyer = convertView.findViewById(R.id.follow_fans_is_buyer);
				viewHolder.allow = (TextView) convertView.findViewById(R.id.allow_one_picture);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			FollowFans fans = mData.get(position);
			ImageLoader.getInstance().displayImage(fans.getAvatar(), viewHolder.avatar);
			viewHolder.nickName.setText(fans.getNickName());
			// Role 1 hides both badges, 2 shows only the buyer mark, and 3 shows both. Any other
			// value leaves both views as they were on the recycled row.
			int type = fans.getRoleType();
			if (type == 1) {
				viewHolder.isBuyer.setVisibility(View.GONE);
				viewHolder.authenticate.setVisibility(View.GONE);
			}
			else if (type == 2) {
				viewHolder.isBuyer.setVisibility(View.VISIBLE);
				viewHolder.authenticate.setVisibility(View.GONE);
			}
			else if (type == 3) {
				viewHolder.isBuyer.setVisibility(View.VISIBLE);
				viewHolder.authenticate.setVisibility(View.VISIBLE);
			}
			// Rebound on every call so that a recycled button acts on the fan now in this row.
			setAllowClick(viewHolder.allow, fans);
			int state = fans.getIsImgDLAllowed();
			if (state ==0) {//允许
				viewHolder.allow.setText(R.string.allow_str);
				viewHolder.allow.setBackground(mNormalDrawable);
			}
			else if (state == 1) {//取消允许
				viewHolder.allow.setText(R.string.allowed_str);
				viewHolder.allow.setBackground(mPressedDrawable);
			}
			return convertView;
		}
		private void setAllowClick(TextView allow, final FollowFans fans) {
			allow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startAllow(fans);
				}});
		}
		/**
		 * Flag 1 means granted, so the request cancels it; flag 0 sends an add. The flag is
		 * flipped and the list redrawn right after sending, without waiting for the reply. The
		 * reply only produces a toast and does not change the flag.
		 */
		private void startAllow(FollowFans fans) {
			boolean isAllow = fans.getIsImgDLAllowed() == 1;
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("fansUserId", String.valueOf(fans.getUserId()));
			params.put("method", isAllow ? "imgdownload.grant.cancel" : "imgdownload.grant.add");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String data) {
					Result result = DldqUtils.parseResult(mContext, data);
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();					
				}});
			fans.setIsImgDLAllowed(isAllow ? 0 : 1);
			notifyDataSetChanged();
		}
	}
	/**
	 * Holds a row's subviews, stored as the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		View isBuyer;
		TextView allow;
	}
}
