/*
 * Wraps a ListView as the refreshable view of PullToRefreshBase and decides when it may be pulled
 * down or up, and when reaching the end of the list should load more. When scroll loading is on, a
 * LoadingLayout is added once as a non-selectable list footer and serves as the footer layout.
 * Both scroll callbacks feed loadMore, which starts loading only while scroll loading is on, more
 * data is expected, the list has rows besides headers and footers, and no pull refresh is running.
 * setHasMoreData and onPullUpRefreshComplete hold the footer in NO_MORE_DATA until more data is
 * announced.
 */
package com.zallevia.dldq.view.pullfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ListView;

import com.zallevia.dldq.view.pullfresh.ILoadingLayout.State;

/**
 * 
 * @Description: 包着ListView的下拉刷新控件；开启滑动加载时，列表末尾有一个加载更多的底部，
 *               滑到末尾且还有更多数据时回调 onPullUpToRefresh。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements OnScrollListener {
    /**
     * Assigned in createRefreshableView, and every method reads it without a null check.
     */
    private ListView mListView;
    /** 列表末尾的加载更多底部 */
    private LoadingLayout mLoadMoreFooterLayout;
    /**
     * Starts true in the constructor; while it is false, loadMore does nothing and the footer is
     * kept at NO_MORE_DATA.
     */
    private boolean mHasMoreData;
    /** 上一次滑动时末尾是否可见，只在从不可见变为可见时加载 */
    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHasMoreData = true;
        // Pull-up loading starts switched off; loading at the end comes through loadMore, which
        // needs scroll loading to be enabled.
        setPullLoadEnabled(false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // 不把attrs传给ListView，免得它和这个控件有相同的id
        ListView listView = new ListView(context);
        listView.setOnScrollListener(this);
        mListView = listView;
        return listView;
    }

    @Override
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        super.setScrollLoadEnabled(scrollLoadEnabled);

        if (scrollLoadEnabled) {
            if (mLoadMoreFooterLayout == null) {
                mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
                // Added only on the first enable and not selectable, so enabling again does not
                // stack footers; disabling later only hides it.
                mListView.addFooterView(mLoadMoreFooterLayout, null, false);
            }
            mLoadMoreFooterLayout.show(true);
        } else if (mLoadMoreFooterLayout != null) {
            mLoadMoreFooterLayout.show(false);
        }
    }

    @Override
    public LoadingLayout getFooterLoadingLayout() {
        // With scroll loading on, footer state changes go to the list footer instead of the base
        // class footer.
        if (isScrollLoadEnabled()) {
            return mLoadMoreFooterLayout;
        }
        return super.getFooterLoadingLayout();
    }

    /**
     * 设置是否还有更多数据，没有时底部显示“没有更多数据”且不再加载
     */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
        LoadingLayout footer = getFooterLoadingLayout();
        if (!hasMoreData) {
            footer.setState(State.NO_MORE_DATA);
        } else if (footer.getState() == State.NO_MORE_DATA) {
            footer.setState(State.RESET);
        }
    }

    @Override
    public void onPullUpRefreshComplete() {
        super.onPullUpRefreshComplete();
        // The base class completes first; NO_MORE_DATA is applied again afterwards so the end
        // marker stays when nothing more remains.
        if (!mHasMoreData) {
            getFooterLoadingLayout().setState(State.NO_MORE_DATA);
        }
    }

    @Override
    protected boolean isReadyForPullDown() {
        return isFirstItemVisible();
    }

    @Override
    protected boolean isReadyForPullUp() {
        return isLastItemVisible();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 手指离开后停在末尾（或正在甩向末尾）时加载
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            // Unlike onScroll, this keeps no previous state, so every idle or fling at the end
            // calls loadMore again and depends on its guards.
            if (isLastItemVisible()) {
                loadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 列表滚动过（第一项不在顶部）并且刚滑到末尾时加载；数据没变时不会反复加载
        boolean lastItemVisible = firstVisibleItem > 0 && hasListData()
                && firstVisibleItem + visibleItemCount >= totalItemCount;
        // Only a change from not at the end to at the end loads; scrolling within the last screen
        // keeps both true and calls nothing. Because firstVisibleItem must be above 0, a list that
        // fits on one screen never loads from here.
        if (lastItemVisible && !mLastItemVisible) {
            loadMore();
        }
        mLastItemVisible = lastItemVisible;
    }

    private void loadMore() {
        if (isScrollLoadEnabled() && mHasMoreData && hasListData() && !isPullRefreshing()) {
            startLoading();
        }
    }

    /**
     * 列表中除了头尾之外是否有数据
     */
    private boolean hasListData() {
        Adapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return false;
        }
        // The adapter's count includes headers and footers; for example, with only the load-more
        // footer, a count of 1 means no data and a count of 2 means one row.
        return adapter.getCount() > mListView.getHeaderViewsCount() + mListView.getFooterViewsCount();
    }

    private boolean isFirstItemVisible() {
        Adapter adapter = mListView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            // An empty or missing adapter counts as being at the top, so pull-down still works on
            // an empty list.
            return true;
        }
        if (mListView.getFirstVisiblePosition() == 0 && mListView.getChildCount() > 0) {
            View first = mListView.getChildAt(0);
            // Position 0 being visible is not enough: its top must not be above the top padding,
            // so a partly scrolled first row does not count as the top.
            return first.getTop() >= mListView.getPaddingTop();
        }
        return false;
    }

    private boolean isLastItemVisible() {
        Adapter adapter = mListView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastIndex = adapter.getCount() - 1;
        int lastVisible = mListView.getLastVisiblePosition();
        // 末尾是加载更多的底部时，最后一条数据露出来就算到了末尾
        if (mLoadMoreFooterLayout != null && isScrollLoadEnabled()) {
            // The footer holds the last adapter position, so reaching lastIndex - 1 counts as the
            // end; for example, 20 rows plus the footer give lastIndex 20, and showing position 19
            // is enough.
            return lastVisible >= lastIndex - 1;
        }
        if (lastVisible >= lastIndex) {
            // Child indexes count from the first visible position, hence the subtraction.
            View last = mListView.getChildAt(lastVisible - mListView.getFirstVisiblePosition());
            if (last != null) {
                // The last row must end above the bottom padding, that is, be shown in full.
                return last.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
            }
        }
        return false;
    }
}
