/*
 * Shows the logged-in user's released goods in a paged pull-to-refresh list and lets a long press
 * delete one. A pull-down resets mCurrentPage to 1 and sets mPullDown, so parseData replaces the
 * rows. A pull-up keeps the page number and appends. Each non-empty page raises mCurrentPage, so
 * the next pull-up asks for the following page. A long press stores the row in mDelProductItem and
 * opens the context menu, then a confirm dialog. deleteProduct then sends the request and removes
 * that same item on success.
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
import com.zallevia.dldq.adapter.ReleaseAdapter;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.model.Release;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase.OnRefreshListener;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class MyReleaseActivity extends DldqActivity {
	/**
	 * Item id of the single context-menu entry; onContextItemSelected switches on it.
	 */
	private static final int MENU_DELETE = 0;

	/**
	 * Mode icons indexed 0 grid, 1 list, 2 label; chooseDisplay moves the selected state between
	 * them using currentIndex and lastIndex.
	 */
	private ImageView [] imageViews;
	private int currentIndex;
	private int lastIndex;

	private ReleaseAdapter mAdapter;
	private ListView mListView;
	/**
	 * Shared backing list: the adapter is given this same reference, and the click handlers index
	 * it by row position, so rows and entries must stay aligned.
	 */
	private List<ProductItem> mProductsData = new ArrayList<ProductItem>();
	private Release mUserRelease;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Next page to request; set to 1 by pull-down and raised by parseData after each non-empty
	 * page.
	 */
	private int mCurrentPage = 1;
	/**
	 * True for a pull-down load, telling parseData to clear the old rows before adding the new
	 * ones.
	 */
	private boolean mPullDown = true;
	
	/**
	 * Row picked by the last long press; deleteProduct sends this item and removes it from the
	 * list.
	 */
	private ProductItem mDelProductItem;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_release_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.user_info_my_release_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		imageViews = new ImageView[3];
		imageViews[0] = (ImageView)findViewById(R.id.release_grid);
		imageViews[1] = (ImageView)findViewById(R.id.release_list);
		imageViews[2] = (ImageView)findViewById(R.id.release_label);
		// List mode, index 1, starts selected, matching currentIndex and lastIndex.
		imageViews[1].setSelected(true);
		currentIndex = 1;
		lastIndex = 1;
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_release_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mAdapter = new ReleaseAdapter(mContext);
		mAdapter.setProducts(mProductsData);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position is used directly as the index into mProductsData; goodsId is passed as
				// a string and the image count as it is.
				ProductItem item = mProductsData.get(position);
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", item.getGoodsId() + "");
				intent.putExtra("goodsCount", item.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
			
		});
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Remember the row before the menu opens, because the menu callbacks get no
				// position; returning true consumes the press so onItemClick does not also fire.
				mDelProductItem = mProductsData.get(position);
				mListView.showContextMenu();
				return true;
			}
			
		});
		// The activity itself builds the menu, in onCreateContextMenu.
		mListView.setOnCreateContextMenuListener(this);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restart from page 1 and mark the load as a replace.
				mCurrentPage = 1;
				mPullDown = true;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Keeps mCurrentPage, which parseData already moved past the last page it
				// received, and appends.
				mPullDown = false;
				loadData();
			}
			
		});
		// Shows the stored time of the last successful refresh before the first load runs.
		setLastUpdateTime();
		// No direct loadData call is made; the initial load starts from this refresh request, and
		// the adapter is attached just after.
		mPullToRefreshListView.doPullRefreshing(true, 500L);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_DELETE, 0, R.string.delete_str);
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
		// The delete case also returns the superclass result rather than true.
		return super.onContextItemSelected(item);
	}
	
	private void showDeleteDialog() {
		// The ok-labelled button is set as the negative button and is the only one that deletes;
		// the cancel-labelled positive button has a null listener, so it only closes the dialog.
		new AlertDialog.Builder(mContext).setMessage(R.string.delete_product_msg_str)
		.setPositiveButton(R.string.cancel, null)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteProduct();
			}
			
		}).create().show();
	}
	
	private void deleteProduct() {
		// Does nothing unless a row was picked by a long press.
		if (mDelProductItem != null) {
			// The progress dialog is created once and reused for later deletes.
			if (mProgressDialog == null) {
				mProgressDialog = DldqUtils.getDialog(mContext, getResources().getString(R.string.delete_product_deling_str));
			}
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("goodsId", mDelProductItem.getGoodsId() + "");
			params.put("method", "goods.del");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String response) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					Result result = DldqUtils.parseResult(mContext, response);
					boolean success = result.isSuccess();
					// On success the item is removed from the shared list, so the row disappears
					// without reloading the page.
					if (success) {
						mProductsData.remove(mDelProductItem);
						mAdapter.notifyDataSetChanged();
						DldqUtils.makeToastMsg(mContext, getResources().getString(R.string.delete_product_success_str)).show();
					} else {
						DldqUtils.makeToastMsg(mContext, getResources().getString(R.string.delete_product_failed_str)).show();
					}
				}
				
			});
		}
	}
	
	/**
	 * Formats the saved refresh time and puts it in the list's last-updated label; the stored
	 * value is written only after a successful load.
	 */
	private void setLastUpdateTime() {
		long updateTime = PreferenceUtils.getInstance(mContext).getMyReleaseLastRefreshTime();
		String timeFormat = DldqUtils.getTimeFormat(mContext, updateTime);
		mPullToRefreshListView.setLastUpdatedLabel(timeFormat);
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
	 * Maps the tapped view id to an icon index from 0 to 2; an unknown id leaves currentIndex
	 * unchanged, so nothing moves. The selection passes from the old icon to the new one only when
	 * they differ, and lastIndex then follows.
	 */
	public void chooseDisplay(View v){
		switch (v.getId()) {
		case R.id.release_grid_view:
			currentIndex = 0;
			break;
		case R.id.release_list_view:
			currentIndex = 1;
			break;
		case R.id.release_label_view:
			currentIndex = 2;
			break;
		default:
			break;
		}
		if(lastIndex != currentIndex){
			imageViews[currentIndex].setSelected(true);
			imageViews[lastIndex].setSelected(false);
		}
		lastIndex = currentIndex;
	}
	
	/**
	 * Requests page mCurrentPage for the logged-in user; a null response only ends the refresh and
	 * leaves the rows and page as they were.
	 */
	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("method", "goods.mine.releases");
		params.put("currentPage", mCurrentPage + "");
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
	 * Example: a pull-down sets page 1, and a reply with 10 goods clears the rows, adds 10 and
	 * moves mCurrentPage to 2, so the next pull-up requests page 2 and appends. An empty or
	 * missing goods list adds nothing and leaves the page alone, and on a pull-down it keeps the
	 * old rows too.
	 */
	private void parseData(String jsonStr) {
		Result result = DldqUtils.parseResult(this, jsonStr);
		boolean isSuccess = result.isSuccess();
		if (isSuccess) {
			Gson gson = new Gson();
			mUserRelease = gson.fromJson(result.getData(), Release.class);
			List<ProductItem> productsData = mUserRelease.getUserGoodsList();
			if (productsData != null && productsData.size() > 0) {
				if (mPullDown) {
					mProductsData.clear();
				}
				mCurrentPage++;
				mProductsData.addAll(productsData);
			}
			mAdapter.setProducts(mProductsData);
			mAdapter.notifyDataSetChanged();
			
			// The refresh indicator is closed on success, on server failure and on a null response
			// alike.
			resetPullView();
			if (mProductsData.size() == 0) {
				DldqUtils.makeToastMsg(mContext, "暂无发布商品").show();
			}
			// The refresh time is stamped and shown only after a successful reply.
			PreferenceUtils.getInstance(mContext).setMyReleaseLastRefreshTime();
			setLastUpdateTime();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}
	
	/**
	 * Ends both refresh states and always reports more data, so scroll loading stays on; the end
	 * only shows up as an empty page.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the rows and resets paging when the activity is destroyed.
		mProductsData.clear();
		mCurrentPage = 1;
	}

}
