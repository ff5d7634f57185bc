/*
 * Shows the logged-in user's wish list in a paged pull-to-refresh list and lets a long press
 * remove an entry. A pull-down sets currentPage to 1 before requestData runs. parseData reads the
 * reply data as a JSON array of Wishes, clears the rows when the page is 1 and raises currentPage
 * after each non-empty page. A long press stores the row in mWishes and opens the context menu,
 * then a confirm dialog. requestDelData then removes that entry once the server reports success.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.WishesAdapter;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.Wishes;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase.OnRefreshListener;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyWishesActivity extends DldqActivity {
	private static final int MENU_DELETE = 0;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private WishesAdapter mAdapter;
	/**
	 * The same list object the adapter was built with, so changes here appear after
	 * notifyDataSetChanged.
	 */
	private List<Wishes> mData = new ArrayList<Wishes>();
	/**
	 * Next page to request; there is no pull-down flag, and page 1 itself means the rows are
	 * replaced.
	 */
	private int currentPage = 1;
	
	/**
	 * Row chosen by the last long press; cleared after a successful delete.
	 */
	private Wishes mWishes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wishes_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		// The back button closes the screen through its own listener rather than the activity's
		// onClick.
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.user_info_my_wishes_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_wishes_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mAdapter = new WishesAdapter(mContext, mData);
		// The adapter is attached before any load, so the list is bound to mData from the start.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Row position indexes mData directly.
				Wishes w = mData.get(position);
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", w.getGoodsId() + "");
				intent.putExtra("goodsCount", w.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
			
		});
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Remember the row for the delete, since the menu callbacks get no position;
				// returning true stops onItemClick from firing too.
				mWishes = mData.get(position);
				mListView.showContextMenu();
				return true;
			}
			
		});
		mListView.setOnCreateContextMenuListener(this);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset to page 1 so parseData clears the old rows.
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses currentPage as raised by the last non-empty page.
				requestData();
			}
			
		});
		setLastUpdateTime();
		// The first load starts from this refresh request rather than from a direct requestData
		// call.
		mPullToRefreshListView.doPullRefreshing(true, 500L);
	}
	
	/**
	 * Shows the saved wish-list refresh time in the list's last-updated label.
	 */
	private void setLastUpdateTime() {
		long updateTime = PreferenceUtils.getInstance(mContext).getMyWishesLastRefreshTime();
		String timeFormat = DldqUtils.getTimeFormat(mContext, updateTime);
		mPullToRefreshListView.setLastUpdatedLabel(timeFormat);
	}
	
	/**
	 * Fetches page currentPage; a null reply only ends the refresh.
	 */
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", "user.collect.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String result) {
				if (result != null) {
					parseData(result);
				} else {
					resetPullView();
				}
			}
			
		});
	}
	
	/**
	 * Example: after a pull-down, page 1 with 8 wishes clears the rows, adds 8 and moves to page
	 * 2. An empty page 2 then adds nothing and stays at 2, so a later pull-up asks for page 2
	 * again.
	 */
	private void parseData(String jsonStr) {
		Result result = DldqUtils.parseResult(mContext, jsonStr);
		boolean isSuccess = result.isSuccess();
		if (isSuccess) {
			try {
				Gson gson = new Gson();
				// The data must be a JSON array; anything else throws JSONException, which leaves
				// the rows as they are and only ends the refresh.
				JSONArray array = new JSONArray(result.getData());
				int size = array.length();
				// Page 1 replaces the rows, also when it comes back empty; an empty page does
				// not advance currentPage.
				if (currentPage == 1) {
					mData.clear();
				}
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						// Each element is turned back into text and mapped to a Wishes by Gson.
						Wishes wishes = gson.fromJson(array.get(i).toString(), Wishes.class);
						mData.add(wishes);
					}
					currentPage++;
				} 
				mAdapter.notifyDataSetChanged();
				resetPullView();
				if (mData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无愿望清单").show();
				}
				// The refresh time is stamped only when the reply was parsed.
				PreferenceUtils.getInstance(mContext).setMyWishesLastRefreshTime();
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
		// Always reports more data; the end only shows up as an empty page.
		mPullToRefreshListView.setHasMoreData(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Single delete entry, with id MENU_DELETE.
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			showDeleteDialog();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void showDeleteDialog() {
		// The ok-labelled button is the negative button and runs the delete; the cancel-labelled
		// positive button has no listener and only closes the dialog.
		new AlertDialog.Builder(mContext).setTitle(R.string.delete)
		.setMessage(R.string.delete_wishes_msg_str)
		.setPositiveButton(R.string.cancel, null)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestDelData();
			}
			
		}).create().show();
	}
	
	/**
	 * Sends the delete for mWishes and uses one progress dialog, created on first use.
	 */
	private void requestDelData() {
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.delete_product_deling_str));
		}
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mWishes.getGoodsId() + "");
		params.put("method", "user.collect.del");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String result) {
				// The dialog is closed first, also when the reply is null.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				} 
				if (result != null) {
					Result res = DldqUtils.parseResult(mContext, result);
					if (res.isSuccess()) {
						// The entry is removed and mWishes cleared only on success; the server's
						// message is shown either way, and a null reply shows nothing.
						mData.remove(mWishes);
						mAdapter.notifyDataSetChanged();
						mWishes = null;
					}
					DldqUtils.makeToastMsg(mContext, res.getMessage()).show();
				} 
			}
			
		});
	}

}
