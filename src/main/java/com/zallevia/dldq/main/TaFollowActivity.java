/*
 * Shows the list of users that another user follows, identified by the "userId" intent extra, in a
 * pull-to-refresh list that fetches further pages as the list is scrolled. The automatic refresh
 * at start, or a pull-down, resets currentPage to 1 and calls requestData. Its response goes to
 * parseData, which fills the shared mData list and moves currentPage on, and the inner adapter
 * draws rows straight from mData. Tapping a row opens that user's profile, and a row's follow
 * button sends a follow or unfollow request and flips the row's status locally.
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

/**
 * 他的关注
 *
 */
public class TaFollowActivity extends DldqActivity{

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private FollowFansAdapter mAdapter;
	/**
	 * Backing list shared by the adapter and the item click handler; a row's position is its index
	 * here.
	 */
	private List<FollowFans> mData = new ArrayList<FollowFans>();
	private Drawable mNormalDrawable;
	private Drawable mPressedDrawable;
	private String userId;
	/**
	 * Next page to request; starts at 1 and is advanced by parseData only after a page that holds
	 * items.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_follow_fans_layout);
		mContext = this;
		// Follow button backgrounds: the first for rows not yet followed, the second for followed
		// rows.
		mNormalDrawable = getResources().getDrawable(R.drawable.bt_add_label);
		mPressedDrawable = getResources().getDrawable(R.drawable.btn_followed_bg);
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.ta_follow_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		// Id of the user whose follow list is shown; sent as otherUserId with every page request.
		userId = getIntent().getStringExtra("userId");
		
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.my_follow_fans_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new FollowFansAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position indexes mData directly, as no header views are added to this list.
				FollowFans fans = mData.get(position);
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", String.valueOf(fans.getUserId()));
				mContext.startActivity(intent);
			}
		});
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Starting over from page 1 makes parseData replace the current rows instead of
				// appending to them.
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Loading more keeps currentPage, which already points past the last page
				// received.
				requestData();
			}
		});
		
		// Shows the stored last refresh time before the first load begins.
		setLastUpdateTime();
		// Opens the screen with an automatic pull-down refresh, which fetches page 1 through the
		// refresh listener above.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fetches one page of the other user's follow list; a null response only ends the loading
	 * animation, so the existing rows stay.
	 */
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("otherUserId", userId);
		params.put("currentPage", String.valueOf(currentPage));
		params.put("method", "otherUser.follow.list");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				} else {
					
					resetPullView();
				}
			}

		});
	}
	
	/**
	 * Appends the returned page to mData, or replaces mData when page 1 came back, then refreshes
	 * the list and the stored refresh time.
	 */
	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		boolean isSuccess = result.isSuccess();
		if (isSuccess) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int length = array.length();
				// An empty page changes neither mData nor currentPage, so a later load asks for
				// the same page again. For example, page 1 with 10 items clears the old rows, adds
				// the 10 and sets currentPage to 2.
				if (length > 0) {
					if (currentPage == 1) {
						mData.clear();
					} 
					
					for (int i = 0; i < length; i++) {
						FollowFans fans = gson.fromJson(array.get(i).toString(), FollowFans.class);
						mData.add(fans);
					}

					currentPage++;
				}
				
				// The adapter reads mData on each redraw, so one notification after the loop shows
				// all new rows at once.
				mAdapter.notifyDataSetChanged();
				
				resetPullView();
				
				//判断数据是否为空
				if (mData.size() == 0) {
					// Shown after any successful response that leaves the list empty.
					DldqUtils.makeToastMsg(mContext, "TA暂无关注").show();
				}
				
				// The refresh time is saved and redisplayed only when the data parsed as a JSON
				// array.
				PreferenceUtils.getInstance(mContext).setTaFollowLastRefreshTime();
				setLastUpdateTime();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			
			resetPullView();
		}
	}
	
	/**
	 * Ends whichever loading animation is running; more data is always marked as available, so
	 * loading on scroll stays active even after an empty page.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}
	
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext).getTaFollowLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
	
	/**
	 * Draws rows from the activity's mData and handles each row's follow button.
	 */
	class FollowFansAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		FollowFansAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			// The position doubles as the id, so ids change when rows are reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and then reused; the holder in the tag spares repeated view
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.follow_fans_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.follow_fans_avatar);
				holder.authenticate = (ImageView) convertView.findViewById(R.id.follow_fans_authenticate);
				holder.nickName = (TextView) convertView.findViewById(R.id.follow_fans_nickname);
				holder.isBuyer = convertView.findViewById(R.id.follow_fans_is_buyer);
				holder.follow = (TextView) convertView.findViewById(R.id.follow_fans_follow);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final FollowFans fans = mData.get(position);
			
			ImageLoader.getInstance().displayImage(fans.getAvatar(), holder.avatar); //头像
			
			holder.nickName.setText(fans.getNickName()); //昵称
			
			// Role 1 hides both badges, role 2 shows only the buyer badge, and role 3 shows it
			// together with the authentication mark.
			int roleType = fans.getRoleType();
			if (roleType == 1) {
				holder.isBuyer.setVisibility(View.GONE);
				holder.authenticate.setVisibility(View.GONE);
			} else if (roleType == 2) {
				holder.isBuyer.setVisibility(View.VISIBLE);
				holder.authenticate.setVisibility(View.GONE);
			} else if(roleType == 3) {
				holder.isBuyer.setVisibility(View.VISIBLE);
				holder.authenticate.setVisibility(View.VISIBLE);
			}
			
			// The numeric id is turned into a string to compare with the login user's id, so users
			// get no follow button on their own row.
			if (String.valueOf(fans.getUserId()).equals(DldqApplication.getInstance().getLoginUser().getUserId())) {
				holder.follow.setVisibility(View.GONE);
			} else {
				holder.follow.setVisibility(View.VISIBLE);
				// The listener is set on every bind, so a recycled button acts on the row it now
				// shows.
				setFollowClick(holder.follow, fans);
				// Status 0 shows the follow label on the normal background, status 1 the followed
				// label on the pressed one.
				int followStatus = fans.getFollowStatus();
				if (followStatus == 0) {
					holder.follow.setText(R.string.follow_str);
					holder.follow.setBackground(mNormalDrawable);
				} else if(followStatus == 1) {
					holder.follow.setText(R.string.has_followed_str);
					holder.follow.setBackground(mPressedDrawable);
				}
			}
			
			return convertView;
		}
		
		private void setFollowClick(TextView follow, final FollowFans fans) {
			follow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startFollow(fans);
				}
			});
		}

		/**
		 * Status 1 sends user.follow.cancel, any other status user.follow.add. The row is flipped
		 * and redrawn at once, without waiting for the reply; only the login user's follow count
		 * waits for a successful result, going down by one on cancel and up by one on add, for
		 * example from 12 to 11.
		 */
		private void startFollow(FollowFans fans) {
			boolean isFollow = fans.getFollowStatus() == 1;
			
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("followUserId", String.valueOf(fans.getUserId()));
			params.put("method", isFollow? "user.follow.cancel" : "user.follow.add");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
				
				@Override
				public void onDataLoaded(String data) {
					if (data != null) {
						Result result = DldqUtils.parseResult(TaFollowActivity.this, data);
						boolean isSuccess = result.isSuccess();
						if (isSuccess) {
							User user = getLoginUser();
							// The count is held as a string, so it is parsed, stepped and stored
							// back as a string.
							int followCount = Integer.valueOf(user.getFollowCount());
							user.setFollowCount(String.valueOf(isFollow ? --followCount : ++followCount));
						}
					}
				}
			});
			
			
			fans.setFollowStatus(isFollow ? 0 : 1);
			notifyDataSetChanged();
		}

	}


	/**
	 * Views of one row, cached in the row's tag by getView.
	 */
	class ViewHolder {
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		View isBuyer;
		TextView follow;
	}

	
}
