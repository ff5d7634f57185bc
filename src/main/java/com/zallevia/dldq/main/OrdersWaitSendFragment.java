/*
 * Shows one page-by-page list of the user's orders with pull-to-refresh, always asking
 * "user.order.statlist" with orderType "1" and the queryType taken from the fragment arguments.
 * onResume sets the page back to 1 and starts a refresh. Pull-down and scroll loading both call
 * loadData, and the server's answer goes to parseData. parseData merges the orders into
 * mOrdersData, which the adapter shares, moves the page on, records the refresh time and
 * broadcasts the getNoSendCount value. A tap on a row opens OrderDetailActivity1 for that order
 * number.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.OrdersAdapter;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.OrderList;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class OrdersWaitSendFragment extends Fragment {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private OrdersAdapter mOrdersAdapter;
	/**
	 * Shared with OrdersAdapter, so it must be changed in place and never replaced with a new
	 * list.
	 */
	private List<Order> mOrdersData = new ArrayList<Order>();
	/**
	 * Next page to fetch, starting at 1. It goes back to 1 on pull-down and resume, and goes up
	 * once for each non-empty page received. For example, pages 1 and 2 with 10 orders each give
	 * 20 rows and page 3.
	 */
	private int mCurrentPage = 1;
	private Context mContext;
	private String mOrderType;
	
	public OrdersWaitSendFragment() {
	}

	/**
	 * The value goes into the arguments Bundle, not a field, so it survives re-creation through
	 * the no-argument constructor.
	 */
	public OrdersWaitSendFragment(String orderType) {
		Bundle args = new Bundle();
		args.putString("orderType", orderType);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
		return inflater.inflate(R.layout.child_order_wait_send_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		// Read before initViews because the listeners set up there call loadData, which sends
		// mOrderType.
		mOrderType = getArguments().getString("orderType");
		initViews(getView());
	}
	
	private void initViews(View view) {
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.order_wait_send_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		// Only scroll-triggered loading of more is enabled; its callback is onPullUpToRefresh.
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mOrdersAdapter = new OrdersAdapter(mContext, mOrdersData);
		mListView.setAdapter(mOrdersAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, OrderDetailActivity1.class);
				// The row position maps straight into mOrdersData because the adapter displays
				// that list.
				intent.putExtra("order_num", mOrdersData.get(position).getOrderNo());
				startActivity(intent);
			}
			
		});
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 1 makes parseData clear the existing rows before adding the new ones.
				mCurrentPage = 1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Fetches mCurrentPage as parseData left it, which is one past the last page that
				// arrived.
				loadData();
			}
		});
		setLastUpdateTime();
	}
	
	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		// queryType comes from the arguments; orderType is fixed at "1"; the page is sent as a
		// decimal string.
		params.put("queryType", mOrderType);
		params.put("orderType", "1");
		params.put("currentPage", mCurrentPage + "");
		params.put("method", "user.order.statlist");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String jsonStr) {
				if(jsonStr != null) {
					parseData(jsonStr);
				} else {
					// A null body only stops the spinners; nothing else changes.
					resetPullView();
				}
			}
		});
	}
	
	private void parseData(String jsonStr) {
		Result result = DldqUtils.parseResult(mContext, jsonStr);
		boolean isOK = result.isSuccess();
		if(isOK) {
			Gson gson = new Gson();
			OrderList orderList = gson.fromJson(result.getData(), OrderList.class);
			// Page 1 replaces the list, also when it comes back empty. A missing or empty list leaves
			// the page untouched, so the next scroll asks for the same page again.
			if(mCurrentPage == 1) {
				mOrdersData.clear();
			}
			if(orderList.getOrderList() != null && orderList.getOrderList().size() > 0) {
				mOrdersData.addAll(orderList.getOrderList());
				// If the list is missing or empty the page does not move on, so the next load asks
				// for the same page.
				mCurrentPage ++;
			}
			mOrdersAdapter.notifyDataSetChanged();
			resetPullView();
			// The timestamp is written only when the result succeeds, and then shown.
			PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
			setLastUpdateTime();
			Intent in = new Intent(OrdersMainActivity1.ORDER_WAIT_SEND_ACTION);
			// The count comes from this response's getNoSendCount, not from the number of rows
			// loaded.
			in.putExtra("count", orderList.getNoSendCount());
			mContext.sendBroadcast(in);
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}
	
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// Stops whichever indicator is running and keeps scroll loading available in every case.
		mPullToRefreshListView.setHasMoreData(true);
	}
	
	private void setLastUpdateTime() {
		long lastTime = PreferenceUtils.getInstance(mContext).getMyOrdersLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, lastTime);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		mCurrentPage = 1;
		// Every resume starts again from page 1 and triggers a refresh without any gesture from
		// the user.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}
}
