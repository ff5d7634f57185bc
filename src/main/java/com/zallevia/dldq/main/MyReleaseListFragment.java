/*
 * Lists the logged-in user's released goods in a pull-to-refresh list, loading them page by page
 * with "goods.mine.releases" requests. A pull-down resets to page 1 and replaces the list, while a
 * scroll or pull-up load appends the next page. Both paths go through loadData and parseData,
 * which share mCurrentPage and mPullDown. A tap opens CommentsActivity for the item, and a long
 * press stores the item in mDelProductItem before opening the context menu registered on this
 * fragment. The last successful refresh time is kept in preferences and shown as the list's
 * updated label.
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
import com.zallevia.dldq.adapter.ReleaseAdapter;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.model.Release;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class MyReleaseListFragment extends Fragment {
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private Context mContext;
    private Release mUserRelease;
    /**
     * The same list instance is passed to the adapter, and parseData clears and fills it in place.
     */
    private List<ProductItem> mProductsData;
    private ReleaseAdapter mAdapter;
    /**
     * Next page to request; it starts at 1 and advances only when a reply brings items.
     */
    private int mCurrentPage;
    /**
     * True while the pending load is a pull-down, which decides whether parseData clears the list
     * first.
     */
    private boolean mPullDown;
    private ProductItem mDelProductItem;

    public MyReleaseListFragment() {
        mProductsData = new ArrayList<ProductItem>();
        mCurrentPage = 1;
        mPullDown = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_release_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mContext is set here rather than in the constructor because getActivity() needs the
        // fragment to be attached.
        mContext = getActivity();
        initViews(getView());
    }

    private void initViews(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.my_release_list_list);
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mAdapter = new ReleaseAdapter(mContext);
        mAdapter.setProducts(mProductsData);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductItem productItem = mProductsData.get(position);
                Intent intent = new Intent(mContext, CommentsActivity.class);
                // goodsId is sent as a string by appending an empty string.
                intent.putExtra("goodsId", productItem.getGoodsId() + "");
                intent.putExtra("goodsCount", productItem.getGoodsImagesCount());
                mContext.startActivity(intent);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Records which item was long-pressed; returning true consumes the press so no
                // normal click follows.
                mDelProductItem = mProductsData.get(position);
                mListView.showContextMenu();
                return true;
            }
        });
        mListView.setOnCreateContextMenuListener(this);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mCurrentPage = 1;
                mPullDown = true;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPullDown = false;
                loadData();
            }
        });
        setLastUpdateTime();
        // The refresh listener and the saved update label are set up before this call starts a
        // pull refresh.
        mPullToRefreshListView.doPullRefreshing(true, 500);
        mListView.setAdapter(mAdapter);
    }

    private void loadData() {
        RequestParams requestParams = RequestUtil.getParams();
        requestParams.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
        requestParams.put("method", "goods.mine.releases");
        // The page number is sent as a string, e.g. "1" on a pull-down and the advanced value on
        // later loads.
        requestParams.put("currentPage", mCurrentPage + "");
        RequestUtil.requestResultGet(requestParams, new OnDataLoadedListener() {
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

    private void parseData(String data) {
        Result result = DldqUtils.parseResult(mContext, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            mUserRelease = gson.fromJson(result.getData(), Release.class);
            List<ProductItem> productItems = mUserRelease.getUserGoodsList();
            // A pull-down replaces the list, also when it comes back empty.
            if (mPullDown) {
                mProductsData.clear();
            }
            // Worked example: page 1 returns 10 items, so mCurrentPage becomes 2 and a pull-up
            // asks for page 2. If that reply is empty, the counter stays 2 and the list is
            // unchanged, so the next pull-up asks for page 2 again.
            if (productItems != null && productItems.size() > 0) {
                mCurrentPage++;
                mProductsData.addAll(productItems);
            }
            mAdapter.setProducts(mProductsData);
            mAdapter.notifyDataSetChanged();
            resetPullView();
            // The empty-list toast checks the merged list, so it shows after a pull-down with no
            // items but not after an empty later page.
            if (mProductsData.size() == 0) {
                DldqUtils.makeToastMsg(mContext, "暂无发布商品").show();
            }
            // The refresh time is stored only on success, then read back at once to update the
            // label.
            PreferenceUtils.getInstance(mContext).setMyReleaseLastRefreshTime();
            setLastUpdateTime();
        } else {
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
            resetPullView();
        }
    }

    /**
     * Ends both pull states whichever direction was active, and marks the list as having more data
     * even after an empty page.
     */
    private void resetPullView() {
        mPullToRefreshListView.onPullDownRefreshComplete();
        mPullToRefreshListView.onPullUpRefreshComplete();
        mPullToRefreshListView.setHasMoreData(true);
    }

    private void setLastUpdateTime() {
        long lastRefreshTime = PreferenceUtils.getInstance(mContext).getMyReleaseLastRefreshTime();
        String formatTime = DldqUtils.getTimeFormat(mContext, lastRefreshTime);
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
    }
}
