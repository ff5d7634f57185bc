/*
 * Shows one tab of the user's orders as a paged list. Every "user.order.statlist" request carries
 * the query type given at construction, a fixed orderType of "-1" and the page in mCurrentPage.
 * parseData fills mOrdersData, the same list the adapter draws, and advances the page only when
 * rows arrive. Each reply, failed or not, ends in resetPullView. An empty view appears when no
 * orders are held, and each resume requests a refresh of the list.
 */
package com.zallevia.dldq.main;

import android.annotation.SuppressLint;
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

/**
 * 所有订单Fragment
 */
@SuppressLint("ValidFragment")
public class OrdersAllFragment extends Fragment {

    private Context mContext;
    private View mEmptyView;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    /**
     * Handed to OrdersAdapter by reference, so changes made here show up after
     * notifyDataSetChanged. Row clicks index into it by list position.
     */
    private List<Order> mOrdersData = new ArrayList<>();
    private OrdersAdapter mOrdersAdapter;
    /**
     * Next page to request, starting at 1. It is reset on pull-down and advanced only after a page
     * that held rows.
     */
    private int mCurrentPage = 1;
    private String mOrderType; //查询类型

    /**
     * A new instance must come from the String constructor, because onViewCreated reads the
     * arguments without a null check.
     */
    public OrdersAllFragment() {
    }

    /**
     * The query type is fixed at construction, kept in the arguments for a recreated fragment,
     * and sent as queryType on every request.
     */
    public OrdersAllFragment(String orderType) {
        Bundle args = new Bundle();
        args.putString("orderType", orderType);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.child_order_all_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        mOrderType = getArguments().getString("orderType");
        // getView() here returns the view inflated in onCreateView.
        initViews(getView());
    }

    private void initViews(View view) {
        mEmptyView = view.findViewById(R.id.order_all_empty);
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.order_all_listview);
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mOrdersAdapter = new OrdersAdapter(mContext, mOrdersData);
        mListView.setAdapter(mOrdersAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, OrderDetailActivity1.class);
                // The detail screen receives only the order number of the tapped row.
                intent.putExtra("order_num", mOrdersData.get(position).getOrderNo());
                startActivity(intent);
            }
        });
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refresh restarts at page 1, whose reply replaces the list.
                mCurrentPage = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Keeps mCurrentPage as it is, so the request continues after the last page that
                // held rows.
                loadData();
            }
        });
        setLastUpdateTime();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        RequestParams params = RequestUtil.getParams();
        params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
        params.put("queryType", mOrderType);
        // Unlike the query type, this value is the same for every instance of this tab.
        params.put("orderType", "-1");
        params.put("currentPage", mCurrentPage + "");
        params.put("method", "user.order.statlist");
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String result) {
                if (result != null) {
                    parseData(result);
                } else {
                    // A null reply only ends the refresh state. The list and page counter stay as
                    // they were.
                    resetPullView();
                }
            }
        });
    }

    /**
     * 解析数据
     */
    private void parseData(String data) {
        Result result = DldqUtils.parseResult(mContext, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            // Example: page 1 with 10 orders gives 10 rows and counter 2. Page 2 with 10 more
            // gives 20 rows and counter 3.
            OrderList orderList = gson.fromJson(result.getData(), OrderList.class);
            // Page 1 replaces the list, also when it comes back empty. An empty or missing later
            // page leaves the page counter unchanged, so scrolling again requests the same page.
            if (mCurrentPage == 1) {
                mOrdersData.clear();
            }
            if (orderList.getOrderList() != null && orderList.getOrderList().size() > 0) {
                mOrdersData.addAll(orderList.getOrderList());
                mCurrentPage++;
            }
            mOrdersAdapter.notifyDataSetChanged();
            resetPullView();
            if (mOrdersData.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            // Stored only after a successful reply. OrdersHasFinishedFragment reads and writes the
            // same stored time, so the label shows the latest refresh of either tab.
            PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
            setLastUpdateTime();
        } else {
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
            resetPullView();
        }
    }

    private void resetPullView() {
        mPullToRefreshListView.onPullDownRefreshComplete();
        mPullToRefreshListView.onPullUpRefreshComplete();
        // Reporting more data after every reply keeps further page requests available even after
        // an empty page.
        mPullToRefreshListView.setHasMoreData(true);
    }

    private void setLastUpdateTime() {
        long lastTime = PreferenceUtils.getInstance(mContext).getMyOrdersLastRefreshTime();
        String formatTime = DldqUtils.getTimeFormat(mContext, lastTime);
        mPullToRefreshListView.setLastUpdatedLabel(formatTime);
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
        // Runs on every resume, not only the first display, so returning to this tab asks for
        // fresh data.
        mPullToRefreshListView.doPullRefreshing(true, 500);
    }

}
