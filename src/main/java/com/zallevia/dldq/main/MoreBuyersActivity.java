/*
 * Lists the buyers of one channel, page by page, in a pull-to-refresh list. The channel id and the
 * title come from the starting intent. Pulling down resets mCurrentPage to 1, and scrolling to the
 * end asks for the next page; both go through loadData. Its channel.buyer.list response is merged
 * by parseData into mUsers, the list the adapter shows. Tapping a row opens that buyer's detail
 * screen by user id.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.SearchUserAdapter;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreBuyersActivity extends DldqActivity {
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private SearchUserAdapter mBuyerAdapter;
	private String mAreaValue;
	private Context mContext;
	private String mChannelId;
	
	/**
	 * Handed to SearchUserAdapter at creation; parseData edits it in place and then notifies the
	 * adapter.
	 */
	private List<User> mUsers = new ArrayList<User>();
	/**
	 * Next page to request, starting at 1; advanced only after a page that contains users.
	 */
	private int mCurrentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_buyer_layout);
		mContext = this;
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		
		mAreaValue = getIntent().getStringExtra("areaTag");
		mChannelId = getIntent().getStringExtra("channel_id");
		
		mTitle.setText(mAreaValue);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.buyer_listview);
		// Further pages load by scrolling to the end of the list, not by a pull-up gesture.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		
		mBuyerAdapter = new SearchUserAdapter(mContext, mUsers);
		mListView.setAdapter(mBuyerAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				User user = (User) mBuyerAdapter.getItem(position);
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", user.getUserId());
				mContext.startActivity(intent);
			}
			
		});
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCurrentPage = 1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		
		setLastUpdateTime();
		// Starts a refresh as soon as the screen is built, so the first page loads without a
		// gesture.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}
	
	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		// Needs a logged-in user; the page number is sent as a string.
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", mCurrentPage + "");
		params.put("channelId", mChannelId);
		params.put("method", "channel.buyer.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String response) {
				if(response != null) {
					parseData(response);
				} else {
					// A null response only ends the refresh indicators; the list and the page
					// number stay as they were.
					resetPullView();
				}
			}
		});
	}
	
	private void parseData(String response) {
		Result result = DldqUtils.parseResult(MoreBuyersActivity.this, response);
		boolean success = result.isSuccess();
		if(success) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int len = array.length();
				// Page 1 replaces the list, also when it comes back empty.
				if(mCurrentPage == 1) {
					mUsers.clear();
				}
				if(len > 0) {
					for(int i = 0; i < len; i++) {
						User user = gson.fromJson(array.get(i).toString(), User.class);
						mUsers.add(user);
					}
					// Example: page 1 returns 20 users, so the list holds 20 and the next scroll
					// load asks for page 2. If page 2 comes back empty, the counter stays at 2 and
					// the next load asks for page 2 again.
					mCurrentPage++;
				}
				mBuyerAdapter.notifyDataSetChanged();
				resetPullView();
				// The empty toast shows only when the whole list is empty, not when a later page
				// adds nothing.
				if(mUsers.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无更多买手").show();
				}
				
				// The refresh time is saved and the label updated only after a successful parse;
				// failures keep the old label.
				PreferenceUtils.getInstance(mContext).setFoundMoreLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				resetPullView();
			}	
			
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}
	
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// The list is always marked as having more data, so scroll loading stays on even after an
		// empty page.
		mPullToRefreshListView.setHasMoreData(true);
	}
	
	private void setLastUpdateTime() {
		long miles = PreferenceUtils.getInstance(mContext).getFoundMoreLastRefreshTime();
		String lastUpdateText = DldqUtils.getTimeFormat(mContext, miles);
		mPullToRefreshListView.setLastUpdatedLabel(lastUpdateText);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// mBackBtn is inherited from DldqActivity and assigned in initViews; it is the only view
		// handled here beyond what the base class does.
		if(v == mBackBtn) {
			finish();
		}
	}

}
