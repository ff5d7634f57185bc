/*
 * Shows the logged-in user's followed accounts in a pull-to-refresh list that loads pages from the
 * "user.follow.list" request into mData, which the inner adapter reads directly. A pull down
 * resets currentPage to 1, and scrolling to the end asks for currentPage; parseData advances it
 * only after a non-empty page. A tap opens the person's detail screen. A long press records the
 * row in mFollowFans and opens a context menu whose one item sends "user.follow.cancel" and, on
 * success, drops the row and lowers the stored follow count.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase.OnRefreshListener;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我的关注
 */
public class MyFollowActivity extends DldqActivity {
	
	/**
	 * Item id checked in onContextItemSelected; it is the only item onCreateContextMenu adds.
	 */
	private static final int MENU_UNFOLLOW = 0;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView  mListView;
	private FollowFansAdapter mAdapter;
	
	/**
	 * Rows in server order, shared by the adapter, the click handlers and the unfollow callback,
	 * so each change must be followed by notifyDataSetChanged.
	 */
	private List<FollowFans> mData = new ArrayList<FollowFans>();
	/**
	 * One-based page number sent as currentPage; it is reset to 1 on pull down and raised after
	 * each non-empty page, so after pages 1 and 2 have loaded it holds 3.
	 */
	private int currentPage = 1;
	
	/**
	 * Row last tapped or long-pressed; startUnFollow acts on it, so a long press must set it
	 * before the context menu is shown.
	 */
	private FollowFans mFollowFans;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_follow_fans_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.my_follow_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_follow_fans_list);
		// More rows come from scrolling to the end rather than from a pull-up gesture.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new FollowFansAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored before showContextMenu so the menu handler knows which row it acts on.
				mFollowFans = mData.get(position);
				mListView.showContextMenu();
				return true;
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mFollowFans = mData.get(position);
				Intent intent = new Intent(mContext,PersonInfoDetailActivity.class);
				intent.putExtra("userId", mFollowFans.getUserId()+"");
				mContext.startActivity(intent);
			}
		});
		mListView.setOnCreateContextMenuListener(this);
		
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {


			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull down always restarts from the first page, and parseData then replaces
				// mData instead of appending to it.
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData();
			}
		});
		// Shows the time of the last successful load, kept in preferences, before any new data
		// arrives.
		setLastUpdateTime();
		// The first load goes through the refresh view rather than through a direct requestData
		// call.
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0,MENU_UNFOLLOW,0,"取消关注");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_UNFOLLOW:
			startUnFollow();
			break;
		default:
			break;
		}
		// Returns the superclass result whether or not the unfollow item was handled.
		return super.onContextItemSelected(item);
	}

	private void startUnFollow() {
		// Does nothing when no row has been chosen yet.
		if(mFollowFans != null){
			// The row this request is for; mFollowFans may change before the response arrives.
			final FollowFans followFans = mFollowFans;
			RequestParams pms = RequestUtil.getParams();
			pms.put("userId", getLoginUser().getUserId());
			pms.put("followUserId", mFollowFans.getUserId()+"");
			pms.put("method", "user.follow.cancel");
			RequestUtil.requestResultGet(pms, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					// A null response or an unsuccessful result leaves the list and the follow
					// count unchanged.
					if(data != null){
						Result result = DldqUtils.parseResult(mContext, data);
						boolean success = result.isSuccess();
						if(success){
							// Removes the first element equal to the row captured when the request
							// was sent, then redraws the list.
							mData.remove(followFans);
							mAdapter.notifyDataSetChanged();
							User user = getLoginUser();
							// The count is kept as text, so it is parsed, lowered by one and
							// turned back into a string: "12" becomes "11".
							user.setFollowCount(Integer.valueOf(user.getFollowCount()) - 1 +"");
						}
					}
				}
			});
		}
	}

	/**
	 * Asks for page currentPage of the login user's followed accounts; a null response only ends
	 * the refresh animation and keeps currentPage as it was.
	 */
	private void requestData() {
		RequestParams pms = RequestUtil.getParams();
		pms.put("userId", getLoginUser().getUserId());
		pms.put("currentPage", currentPage+"");
		pms.put("method", "user.follow.list");
		RequestUtil.requestResultGet(pms, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if(data != null){
					parseData(data);
				}else{
					resetPullView();
				}
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
		if(success){
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int size = array.length();
				// Page 1 replaces the list, also when it comes back empty. An empty page leaves
				// currentPage unchanged, so the next scroll load asks for the same page again.
				if(currentPage == 1){
					mData.clear();
				}
				if(size > 0){
					for(int i = 0; i < size; i++){
						// Each array element is turned back into JSON text and mapped onto
						// FollowFans by Gson.
						FollowFans followFans = gson.fromJson(array.get(i).toString(), FollowFans.class);
						mData.add(followFans);
					}
					currentPage += 1;
				}
				mAdapter.notifyDataSetChanged();
				resetPullView();
				// Checked after the update, so the toast appears only when the whole list is
				// empty, not when a later page is empty.
				if(mData.size() == 0){
					DldqUtils.makeToastMsg(mContext, "暂无关注").show();
				}
				// The refresh time is saved only after a successful, parseable response, and is
				// then shown in the header.
				PreferenceUtils.getInstance(mContext).setMyFollowLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// The server's message is shown and the refresh ended; mData and currentPage stay as
			// they were.
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
		
	}
	
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// More data is always reported, so scroll loading stays enabled even after an empty page.
		mPullToRefreshListView.setHasMoreData(true);
	}

	
	class FollowFansAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		FollowFansAdapter(Context context){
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
			// The position doubles as the id, so ids shift when a row is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and their child views are cached in a ViewHolder tag;
			// recycled rows reuse them.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.follow_fans_item, null);
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.follow_fans_avatar);
				viewHolder.authenticate = (ImageView) convertView.findViewById(R.id.follow_fans_authenticate);
				viewHolder.nickName = (TextView) convertView.findViewById(R.id.follow_fans_nickname);
				viewHolder.isBuyer = convertView.findViewById(R.id.follow_fans_is_buyer);
				viewHolder.follow = (TextView) convertView.findViewById(R.id.follow_fans_follow);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			FollowFans followFans = mData.get(position);
			ImageLoader.getInstance().displayImage(followFans.getAvatar(), viewHolder.avatar);
			viewHolder.nickName.setText(followFans.getNickName());
			int roleType = followFans.getRoleType();
			// 1 hides both badges, 2 shows only the buyer badge, and 3 shows both; any other value
			// sets neither, so a recycled row keeps what it showed before.
			switch (roleType) {
			case 1: //普通用户
			
				viewHolder.isBuyer.setVisibility(View.GONE);
				viewHolder.authenticate.setVisibility(View.GONE);
			break;
			case 2://买手
				
				viewHolder.isBuyer.setVisibility(View.VISIBLE);
				viewHolder.authenticate.setVisibility(View.GONE);
			break;
			case 3://认证买手
				
				viewHolder.isBuyer.setVisibility(View.VISIBLE);
				viewHolder.authenticate.setVisibility(View.VISIBLE);
			break;
			}
			
			// The follow button is hidden on every row of this list.
			viewHolder.follow.setVisibility(View.GONE);
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		View isBuyer;
		TextView follow;
	}
	
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext).getMyFollowLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
}
