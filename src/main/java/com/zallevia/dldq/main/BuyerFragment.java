/*
 * Shows a paged list of buyers with pull-down refresh and load-more-on-scroll. Creating the view
 * starts a refresh programmatically. Both refresh directions call loadData, which requests the
 * page held in mCurrentPage. parseData appends each page into the same list the adapter displays,
 * advances the page counter and stores the refresh time that is shown as the pull header's label.
 * Pause and resume are reported to StatService.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.BuyerAdapter;
import com.zallevia.dldq.model.Buyer;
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

public class BuyerFragment extends Fragment {

    private Context mContext;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private BuyerAdapter mBuyerAdapter;
    /**
     * This same list instance is handed to BuyerAdapter, so parseData mutates it in place and then
     * calls notifyDataSetChanged.
     */
    private List<Buyer> mBuyersData = new ArrayList<>();
    /**
     * One-based number of the next page to request. It is reset to 1 on pull-down and advanced
     * only after a non-empty page.
     */
    private int mCurrentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.child_buyer_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        initViews(getView());
    }

    private void initViews(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.buyer_listview);
        // Pulling up is disabled, so more pages are loaded only by scrolling to the end.
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mBuyerAdapter = new BuyerAdapter(mContext, mBuyersData);
        mListView.setAdapter(mBuyerAdapter);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarting at page 1 makes parseData clear the old rows before adding the fresh
                // ones.
                mCurrentPage = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        // Shows the previously stored refresh time before the first load finishes.
        setLastUpdateTime();
        // This is the only place a load starts without user input; loadData is otherwise called
        // only from the listener above.
        mPullToRefreshListView.doPullRefreshing(true, 500);
    }

    private void loadData() {
        RequestParams params = RequestUtil.getParams();
        params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
        // Page sent as a string, e.g. "1" for the first request after a pull-down.
        params.put("currentPage", mCurrentPage + "");
        params.put("method", "buyer.classify.list");
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String results) {
                if (results != null) {
                    parseData(results);
                } else {
                    // A null response only stops the refresh indicators; the list and the page
                    // counter stay as they were.
                    resetPullView();
                }
            }
        });
    }

    private void parseData(String str) {
        Result result = DldqUtils.parseResult(mContext, str);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            try {
                JSONArray array = new JSONArray(result.getData());
                int num = array.length();
                // An empty array changes nothing. For example, after page 1 brings 10 rows
                // mCurrentPage is 2; if page 2 comes back empty it stays 2, so the next scroll
                // asks for page 2 again.
                if (num > 0) {
                    if (mCurrentPage == 1) {
                        // Old rows are cleared only when page 1 brings new rows. An empty refresh
                        // therefore keeps the old list visible.
                        mBuyersData.clear();
                    }
                    for (int i = 0; i < num; i++) {
                        // Each element is re-serialised to a string and parsed on its own into a
                        // Buyer.
                        Buyer buyer = gson.fromJson(array.get(i).toString(), Buyer.class);
                        mBuyersData.add(buyer);
                    }
                    mCurrentPage++;
                }
                mBuyerAdapter.notifyDataSetChanged();
                resetPullView();
                // The toast appears only when nothing at all is shown, not when a later page is
                // empty.
                if (mBuyersData.size() == 0) {
                    DldqUtils.makeToastMsg(mContext, "暂无买手信息").show();
                }
                // The time is saved only after a successful parse, so a failed request keeps the
                // old label.
                PreferenceUtils.getInstance(mContext).setFoundBuyerLastRefreshTime();
                setLastUpdateTime();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
            resetPullView();
        }
    }

    private void resetPullView() {
        mPullToRefreshListView.onPullDownRefreshComplete();
        mPullToRefreshListView.onPullUpRefreshComplete();
        // More data is always reported as available, so scroll loading stays on even after an
        // empty page.
        mPullToRefreshListView.setHasMoreData(true);
    }

    private void setLastUpdateTime() {
        long time = PreferenceUtils.getInstance(mContext).getFoundBuyerLastRefreshTime();
        String s = DldqUtils.getTimeFormat(mContext, time);
        mPullToRefreshListView.setLastUpdatedLabel(s);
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
