/*
 * Shows the logged-in user's orders in a pull-to-refresh list. The list can be narrowed to one
 * order status passed in the launching intent. onResume clears the list, shows a progress dialog
 * and fetches page 1. A pull down resets to page 1, and scrolling to the end fetches the next
 * page, both through requestData. parseData appends the decoded orders to mData, which the adapter
 * reads, then advances currentPage and records the refresh time shown in the list header. Tapping
 * a row opens the detail screen for that order number.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.AppliesAdapter;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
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

public class MyAppliesActivity extends DldqActivity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private AppliesAdapter mAdapter;
	private List<Order> mData = new ArrayList<Order>();
	/**
	 * Status code from the "order_status" extra. Null means all orders: it is sent to the server
	 * as "-1" and gets the all-orders title.
	 */
	private String mOrderStatus;
	/**
	 * Next page to request, starting at 1. parseData advances it only when a page brings back at
	 * least one order, so after an empty page the next scroll asks for the same page again.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_applies_layout);
		mContext = this;
		// 获取查询的订单状态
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
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_applies_list);
		// Pull-up loading is off; the next page is loaded by scrolling to the end of the list
		// instead.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mAdapter = new AppliesAdapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Intent i = new Intent(mContext, OrderDetailActivity.class);
				// pos indexes mData directly, which works because the adapter was built over this
				// same list.
				i.putExtra("order_num", mData.get(pos).getOrderNo());
				startActivity(i);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Going back to page 1 makes parseData replace the rows instead of appending to
				// them.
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
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen starts over with page 1 and an emptied list, so changes made
		// on the detail screen show up.
		currentPage = 1;
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this,
					getString(R.string.gain_order_str));
		}
		mProgressDialog.show();
		mData.clear();
		// Notify right after clearing so the list view stops drawing rows that are no longer in
		// mData.
		mAdapter.notifyDataSetChanged();
		requestData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			this.finish();
		}
	}

	/**
	 * Maps the status code to a title resource. For example, "3" parses to 3 and picks the shipped
	 * title. Null, and any code outside -2..7 (such as -1), gets the all-orders title.
	 */
	private int getTitleId() {
		int id = R.string.orders_all_str;
		if (mOrderStatus == null) {
			id = R.string.orders_all_str;
		} else {
			switch (Integer.valueOf(mOrderStatus)) {
			case -2:// 系统审核订单
				id = R.string.orders_wait_confirm_str;
				break;
			case 0:// 等待支付
				id = R.string.orders_wait_money_str;
				break;
			case 1:// 余款待付
				id = R.string.orders_left_money_str;
				break;
			case 2:// 等待发货
				id = R.string.orders_wait_send_str;
				break;
			case 3:// 买家已发货
				id = R.string.orders_has_send_str;
				break;
			case 4:// 交易成功
				id = R.string.orders_finished_str;
				break;
			case 5:// 关闭取消,退款完成,订单删除
				id = R.string.orders_back_money_str;
				break;
			case 6:// 付款失败，已退款
				id = R.string.orders_closed_str;
				break;
			case 7:// 关闭取消,退款进行中
				id = R.string.orders_backing_money_str;
				break;
			default:
				id = R.string.orders_all_str;
				break;
			}
		}
		return id;
	}

	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext)
				.getMyAppliesLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	/**
	 * Queries the order list for currentPage. The callback first closes the progress dialog.
	 * Content that is not null goes to parseData; null content only ends the refresh animation.
	 */
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", this.getLoginUser().getUserId());
		params.put("queryType", "1");
		params.put("orderStatus", mOrderStatus == null ? "-1" : mOrderStatus);
		params.put("currentPage", currentPage + "");
		params.put("method", "user.order.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String content) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (content != null) {
					parseData(content);
				} else {
					resetPullView();
				}
			}
		});
	}

	/**
	 * Ends both pull directions and keeps "more data" on, so scrolling to the end always tries the
	 * next page again.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	/**
	 * On success, the result data is a JSON array of orders, which Gson decodes one by one. The
	 * old rows are dropped only on page 1, and only when that page has at least one order. For
	 * example, if 10 rows are shown and page 2 returns 10 orders, they are appended and
	 * currentPage becomes 3. An empty page 1 leaves the list unchanged; onResume has already
	 * cleared it. On failure the server message is shown.
	 */
	private void parseData(String json) {
		Result r = DldqUtils.parseResult(this, json);
		boolean success = r.isSuccess();
		if (success) {
			Gson gson = new Gson();
			try {
				JSONArray jar = new JSONArray(r.getData());
				int len = jar.length();
				if (len > 0) {
					if (currentPage == 1) {
						mData.clear();
					}
					for (int i = 0; i < len; ++i) {
						Order order = gson.fromJson(jar.get(i).toString(),
								Order.class);
						mData.add(order);
					}
					currentPage++;
				}
				mAdapter.notifyDataSetChanged();
				resetPullView();
				// The toast depends on the whole list being empty, not just the page that arrived.
				if (mData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无订单").show();
				}
				// The refresh time is saved only after a successful reply that parsed, then shown
				// in the header.
				PreferenceUtils.getInstance(mContext).setMyAppliesLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				resetPullView();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, r.getMessage()).show();
			resetPullView();
		}
	}
}
