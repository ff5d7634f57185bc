/*
 * Shows the logged-in user's orders in a pull-to-refresh list backed by mData and OrdersAdapter,
 * optionally filtered by the "order_status" extra. The same extra picks the title in getTitleId
 * and is sent as orderStatus, with "-1" when it is absent. Every onResume clears the list, shows a
 * progress dialog and requests page 1 of "user.order.list". Scrolling to the end asks for
 * currentPage, which parseData advances after each non-empty page. A tap opens the order's detail
 * screen by order number.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.OrdersAdapter;
import com.zallevia.dldq.model.Order;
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我的订单
 */
public class MyOrdersActivity extends DldqActivity {
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private OrdersAdapter mAdapter;
	
	private List<Order> mData = new ArrayList<Order>();
	private int currentPage = 1;
	
	/**
	 * Status filter as text from the starting intent; null means all orders, and any non-null
	 * value must parse as an integer in getTitleId.
	 */
	private String mOrderStatus;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_orders_layout);
		mContext = this;
		
		mOrderStatus = getIntent().getStringExtra("order_status");
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getTitleId());
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_orders_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mAdapter = new OrdersAdapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,OrderDetailActivity1.class);
				Order order = mData.get(position);
				// The detail screen is located by order number, not by list position.
				intent.putExtra("order_num", order.getOrderNo());
				startActivity(intent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData();
			}
			
		});
		// No load is started here; onResume, which always follows onCreate, makes the first
		// request.
		setLastUpdateTime();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen, such as coming back from an order's detail, reloads the
		// list from page 1.
		currentPage = 1;
		// The dialog is created once and reused; the response callback of every request dismisses
		// it, including pull refreshes.
		if(mProgressDialog == null ){
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_order_str));
		}
		mProgressDialog.show();
		// Clearing here covers a page 1 with no rows, since parseData clears only when a page has
		// data.
		mData.clear();
		mAdapter.notifyDataSetChanged();
		requestData();
	}
	
	private int getTitleId() {
		int resId = R.string.orders_all_str;
		// Without a status the title is the all-orders one, and a status code not listed below,
		// such as 8, keeps that title too; for example "3" selects orders_has_send_str.
		if(mOrderStatus == null){
			resId = R.string.orders_all_str;
		}else{
			int status = Integer.valueOf(mOrderStatus);
			switch (status) {
			case 0: //待付款
				resId = R.string.orders_wait_money_str;
				break;
			case 1: //尾款待支付
				resId = R.string.orders_left_money_str;
				break;
			case 2://待发货
				resId = R.string.orders_wait_send_str;
				break;
			case 3://已发货
				resId = R.string.orders_has_send_str;
				break;
			case 4: //已完成
				resId = R.string.orders_finished_str;
				break;
			case 5: //已退款
				resId = R.string.orders_back_money_str;
				break;
			case 6: //已关闭
				resId = R.string.orders_closed_str;
				break;
			case 7: //退款中
				resId = R.string.orders_backing_money_str;
				break;
			case -2: //待确认
				resId = R.string.orders_wait_confirm_str;
				break;
			}
		}
		return resId;
	}

	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mBackBtn){
			finish();
		}
	}
	
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext).getMyOrdersLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
	
	private void requestData() {
		RequestParams pms = RequestUtil.getParams();
		pms.put("userId", getLoginUser().getUserId());
		pms.put("queryType", "2");
		pms.put("orderStatus", mOrderStatus == null ? "-1":mOrderStatus);
		pms.put("currentPage", currentPage+"");
		pms.put("method", "user.order.list");
		RequestUtil.requestResultGet(pms, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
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
				// Page 1 clears mData only when it brings rows, so a pull down that returns
				// nothing keeps the rows already shown.
				if(size > 0){
					if(currentPage == 1){
						mData.clear();
					}
					for(int i = 0; i < size; i++){
						Order order = gson.fromJson(array.get(i).toString(), Order.class);
						mData.add(order);
					}
					currentPage += 1;
				}
				mAdapter.notifyDataSetChanged();
				resetPullView();
				// The toast appears only when nothing at all is loaded, not for an empty later
				// page.
				if(mData.size() == 0){
					DldqUtils.makeToastMsg(mContext, "暂无订单").show();
				}
				// The saved refresh time is updated only after a successful, parseable response.
				PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed data array still ends the refresh but leaves mData and currentPage
				// unchanged.
				resetPullView();
			}
		}else{
			// A failed result shows the server's message, and the rows already loaded stay.
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}
	
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// More data is always reported, so scrolling to the end keeps requesting currentPage even
		// after an empty page.
		mPullToRefreshListView.setHasMoreData(true);
	}

}
