/*
 * Loads the wait-pay order list for the type it is given, a page at a time. Pulling down reloads
 * page 1, and scrolling to the bottom fetches the next page. loadData requests the page held in
 * mCurrentPage. parseData then replaces or extends mOrdersData, the same list the adapter reads,
 * advances the page and records the refresh time. After each successful load it broadcasts the
 * unpaid count to OrdersMainActivity1 for its badge, and every resume goes back to page 1 and
 * starts a refresh.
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

public class OrdersWaitPayFragment extends Fragment {
    
    /**
     * Set to the host activity in onViewCreated and used for requests, toasts, preferences and the
     * broadcast.
     */
    private Context mContext;

    /**
     * Shared with OrdersAdapter, so the list is changed in place and the adapter notified; it is
     * never reassigned.
     */
    private List<Order> mOrdersData = new ArrayList<Order>();
    
    private ListView mListView;
    private OrdersAdapter mOrdersAdapter;
    private PullToRefreshListView mPullToRefreshListView;
    
    /**
     * Next page to request; it starts at 1 and advances only after a non-empty page arrives.
     */
    private int mCurrentPage = 1;
    private boolean mHasRefresh = false;
    
    private String mOrderType;

    /**
     * Lets the framework re-create the fragment; the type then comes back from the saved
     * arguments.
     */
    public OrdersWaitPayFragment() {
    }

    /**
     * The type goes into the arguments Bundle rather than a field, so it survives re-creation.
     */
    public OrdersWaitPayFragment(String type) {
        Bundle args = new Bundle();
        args.putString("orderType", type);
        setArguments(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.child_order_wait_pay_layout, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        // Read here rather than in a constructor, so it is also set when the fragment is
        // re-created through the no-argument constructor.
        mOrderType = getArguments().getString("orderType");
        initViews(getView());
    }

    private void initViews(View rootView) {
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.order_wait_pay_listview);
        // More orders are loaded by scrolling to the end of the list instead of by a pull-up
        // gesture.
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mOrdersAdapter = new OrdersAdapter(mContext, mOrdersData);
        mListView.setAdapter(mOrdersAdapter);
        // Opens the detail screen for the tapped order, identified by its order number in the
        // "order_num" extra.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, OrderDetailActivity1.class);
                intent.putExtra("order_num", mOrdersData.get(position).getOrderNo());
                startActivity(intent);
            }
        });
        
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to page 1 makes parseData clear the list before adding the reply.
                mCurrentPage = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Keeps mCurrentPage, which already points past the last page that returned
                // orders.
                loadData();
            }
        });
        // Shows the stored time of the last refresh before any new load completes.
        setLastUpdateTime();
    }

    /**
     * Requests one page of orders with orderType "0" for this tab, sending queryType from the
     * arguments and the page number as a string.
     */
    private void loadData() {
        RequestParams params = RequestUtil.getParams();
        params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
        params.put("queryType", mOrderType);
        params.put("orderType", "0");
        params.put("currentPage", mCurrentPage + "");
        params.put("method", "user.order.statlist");
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String data) {
                // A null reply still resets the pull view, so the refresh indicator stops.
                if (data != null) {
                    parseData(data);
                } else {
                    resetPullView();
                }
            }
        });
    }
    
    private void parseData(String data) {
        Result result = DldqUtils.parseResult(mContext, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            OrderList orderList = gson.fromJson(result.getData(), OrderList.class);
            // Page 1 replaces the list instead of appending to it, so a refresh does not
            // duplicate orders, and an empty page 1 empties it.
            if (mCurrentPage == 1) {
                mOrdersData.clear();
            }
            // An empty or missing page leaves mCurrentPage unchanged. For example, after pages 1
            // and 2 it stays 3, so the next scroll load asks for page 3 again.
            if (orderList.getOrderList() != null && orderList.getOrderList().size() > 0) {
                mOrdersData.addAll(orderList.getOrderList());
                mCurrentPage ++;
            }
            mOrdersAdapter.notifyDataSetChanged();
            resetPullView();
            // The refresh time is stored as the shared my-orders refresh time and read back by
            // setLastUpdateTime.
            PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
            setLastUpdateTime();
            
            // Sends the unpaid count from this reply; OrdersMainActivity1 shows it on its wait-pay
            // badge, or hides the badge when the count is 0.
            Intent intent = new Intent(OrdersMainActivity1.ORDER_WAIT_PAY_ACTION);
            intent.putExtra("count", orderList.getNoPaidCount());
            mContext.sendBroadcast(intent);
            
        } else {
            // On failure the server's message is shown and the list is left as it was.
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
            resetPullView();
        }
    }

    /**
     * Ends both pull states and marks more data as available on every call, so scroll loading
     * stays enabled even after an empty page.
     */
    private void resetPullView() {
        mPullToRefreshListView.onPullDownRefreshComplete();
        mPullToRefreshListView.onPullUpRefreshComplete();
        mPullToRefreshListView.setHasMoreData(true);
    }
    
    /**
     * Formats the stored refresh time and shows it as the pull header's last-updated label.
     */
    private void setLastUpdateTime() {
        long myOrdersLastRefreshTime = PreferenceUtils.getInstance(mContext).getMyOrdersLastRefreshTime();
        String timeFormat = DldqUtils.getTimeFormat(mContext, myOrdersLastRefreshTime);
        mPullToRefreshListView.setLastUpdatedLabel(timeFormat);
        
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
        // Resetting the page before starting the refresh means each return to this tab reloads
        // from page 1.
        mCurrentPage = 1;
        mPullToRefreshListView.doPullRefreshing(true, 500L);
    }
}
