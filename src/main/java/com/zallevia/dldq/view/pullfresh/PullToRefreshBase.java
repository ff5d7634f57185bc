/*
 * Container that lays out the refreshable view to fill itself, the header just above its top edge
 * and the footer just below its bottom edge, and reveals them by scrolling itself: negative
 * scrollY shows the header, positive shows the footer. A drag starts once the finger passes the
 * touch slop and the subclass reports its view at the top or bottom; finger movement divided by
 * 2.5 becomes scroll. Pulling past the header or footer height moves the state to
 * RELEASE_TO_REFRESH, so releasing starts a refresh or load and notifies the listener; otherwise
 * it animates back. Pull-down and pull-up keep separate states that are mirrored into the header
 * and footer, and the complete methods reset them and scroll back.
 */
package com.zallevia.dldq.view.pullfresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zallevia.dldq.view.pullfresh.ILoadingLayout.State;

/**
 * 
 * @Description: 下拉刷新、上拉加载的容器。头部放在可刷新View的上方、底部放在下方（都在自身边界之外），
 *               拉动时滚动这个容器把它们露出来。
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {

    /**
     * 刷新与加载的回调
     */
    public interface OnRefreshListener<V extends View> {
        /**
         * 下拉刷新（或调用doPullRefreshing）时调用
         */
        void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

        /**
         * 上拉加载或滑到底部自动加载时调用
         */
        void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
    }

    /** 回滚的时间 */
    private static final int SCROLL_DURATION = 150;
    /** 拉动距离与手指移动距离之比的倒数，拉起来有阻力 */
    private static final float OFFSET_RADIO = 2.5f;

    private OnRefreshListener<T> mRefreshListener;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private T mRefreshableView;
    /**
     * Cached in onLayout; it stays 0 before the first layout, which the pull code guards against.
     */
    private int mHeaderHeight;
    private int mFooterHeight;

    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;

    private State mPullDownState = State.NONE;
    private State mPullUpState = State.NONE;

    private int mTouchSlop;
    private float mDownY;
    /**
     * Y of the last applied move, so each MOVE scrolls by the distance since the previous move,
     * not since DOWN.
     */
    private float mLastMotionY;
    /** 正在拖动（已拦截触摸） */
    private boolean mIsBeingDragged;
    /** 拖动的方向：true 向下拉出头部，false 向上拉出底部 */
    private boolean mDraggingDown;

    private ValueAnimator mScrollAnimator;
    /**
     * Bound to the main looper, so doPullRefreshing's runnable runs on the UI thread whatever
     * thread calls it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = createHeaderLoadingLayout(context, attrs);
        mFooterLayout = createFooterLoadingLayout(context, attrs);
        mRefreshableView = createRefreshableView(context, attrs);

        // Child order is header, refreshable view, footer; the refreshable view alone gets
        // MATCH_PARENT params.
        addView(mHeaderLayout);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mFooterLayout);
    }

    /**
     * 创建可以刷新的View
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * 可刷新的View是否已在顶部，可以下拉刷新
     */
    protected abstract boolean isReadyForPullDown();

    /**
     * 可刷新的View是否已在底部，可以上拉加载
     */
    protected abstract boolean isReadyForPullUp();

    protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
        return new HeaderLoadingLayout(context);
    }

    protected LoadingLayout createFooterLoadingLayout(Context context, AttributeSet attrs) {
        return new FooterLoadingLayout(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure finds the natural size; the view is then measured again exactly at the
        // resolved size.
        mRefreshableView.measure(widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(Math.max(mRefreshableView.getMeasuredWidth(), getSuggestedMinimumWidth()),
                widthMeasureSpec);
        int height = resolveSize(Math.max(mRefreshableView.getMeasuredHeight(), getSuggestedMinimumHeight()),
                heightMeasureSpec);

        // 可刷新的View正好占满自身，头部和底部宽度相同、高度随内容
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // UNSPECIFIED height lets the header and footer take their natural heights, which onLayout
        // then caches.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mRefreshableView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mHeaderLayout.measure(exactWidth, unspecified);
        mFooterLayout.measure(exactWidth, unspecified);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mHeaderHeight = mHeaderLayout.getMeasuredHeight();
        mFooterHeight = mFooterLayout.getMeasuredHeight();

        // A 150px header is laid out from -150 to 0, outside the bounds, and is seen only when
        // scrollY is negative.
        mHeaderLayout.layout(0, -mHeaderHeight, width, 0);
        mRefreshableView.layout(0, 0, width, height);
        mFooterLayout.layout(0, height, width, height + mFooterHeight);

        // 刷新开始时头部可能还没有高度（例如在onCreate中调用doPullRefreshing），这里补上位置
        if (!mIsBeingDragged && (mScrollAnimator == null || !mScrollAnimator.isRunning())) {
            if (isPullRefreshing()) {
                scrollTo(0, -mHeaderHeight);
            } else if (isPullLoading() && getScrollY() > 0) {
                scrollTo(0, mFooterHeight);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending doPullRefreshing runnables and stops any scroll animation once the view
        // leaves the window.
        mHandler.removeCallbacksAndMessages(null);
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With both pulls disabled nothing is intercepted and children get every event.
        if (!isPullRefreshEnabled() && !isPullLoadEnabled()) {
            return false;
        }

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mLastMotionY = mDownY;
            mIsBeingDragged = false;
            break;

        case MotionEvent.ACTION_MOVE:
            checkStartDragging(ev.getY());
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;

        default:
            break;
        }
        // Returning true takes over the gesture: children receive CANCEL and later events go to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mLastMotionY = mDownY;
            // DOWN is claimed only if some pull is enabled, so this view receives the rest of a
            // gesture no child consumed.
            return isPullRefreshEnabled() || isPullLoadEnabled();

        case MotionEvent.ACTION_MOVE:
            // A drag can also start here, when no child took the DOWN and interception never ran.
            if (!mIsBeingDragged && !checkStartDragging(ev.getY())) {
                return false;
            }
            // Resistance: a 50px finger move becomes a 20px scroll.
            float offset = (ev.getY() - mLastMotionY) / OFFSET_RADIO;
            mLastMotionY = ev.getY();
            if (mDraggingDown) {
                pullHeaderLayout(offset);
            } else {
                pullFooterLayout(offset);
            }
            return true;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!mIsBeingDragged) {
                return false;
            }
            mIsBeingDragged = false;
            if (mDraggingDown) {
                // Releasing past the threshold starts a refresh; otherwise a refresh already
                // running keeps the header shown at -mHeaderHeight, and anything else resets and
                // scrolls to 0.
                if (mPullDownState == State.RELEASE_TO_REFRESH) {
                    startRefreshing(true);
                } else {
                    if (!isPullRefreshing()) {
                        setPullDownState(State.RESET);
                    }
                    smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0, SCROLL_DURATION);
                }
            } else {
                if (mPullUpState == State.RELEASE_TO_REFRESH) {
                    startLoading();
                } else {
                    if (!isPullLoading()) {
                        setPullUpState(State.RESET);
                    }
                    // Mirrors the header branch; a load in progress keeps the footer shown at
                    // mFooterHeight.
                    smoothScrollTo(isPullLoading() ? mFooterHeight : 0, SCROLL_DURATION);
                }
            }
            return true;

        default:
            return false;
        }
    }

    /**
     * 手指移动超过 touchSlop 且可刷新的View已在顶部（或底部）时开始拖动
     * 
     * @return 是否正在拖动
     */
    private boolean checkStartDragging(float y) {
        if (!mIsBeingDragged) {
            // deltaY is measured from DOWN, so the slop counts total travel, and the direction
            // chosen stays fixed for the whole drag.
            float deltaY = y - mDownY;
            if (deltaY > mTouchSlop && isPullRefreshEnabled() && isReadyForPullDown()) {
                mIsBeingDragged = true;
                mDraggingDown = true;
            } else if (deltaY < -mTouchSlop && isPullLoadEnabled() && isReadyForPullUp()) {
                mIsBeingDragged = true;
                mDraggingDown = false;
            }
            // Updated even before dragging, so the first drag move does not add the slop distance
            // to the scroll.
            mLastMotionY = y;
        }
        return mIsBeingDragged;
    }

    /**
     * 向下拉出头部（offset 为正时拉出）
     */
    private void pullHeaderLayout(float offset) {
        // min(0, …) stops the header drag at 0; from scrollY -100 with offset 20 the new scroll is
        // -120.
        int scrollY = (int) Math.min(0, getScrollY() - offset);
        scrollTo(0, scrollY);
        // While refreshing, the header follows the finger, but the state and the onPull ratio are
        // left unchanged.
        if (isPullRefreshing()) {
            return;
        }
        // 拉出的距离超过头部高度时，松开即刷新
        int pulled = -scrollY;
        // Ratio of pulled distance to header height: 75 of 150 gives 0.5, and above 1 a release
        // refreshes. The zero check avoids dividing by zero before layout.
        mHeaderLayout.onPull(mHeaderHeight == 0 ? 0 : pulled / (float) mHeaderHeight);
        if (pulled > mHeaderHeight && mHeaderHeight > 0) {
            setPullDownState(State.RELEASE_TO_REFRESH);
        } else {
            setPullDownState(State.PULL_TO_REFRESH);
        }
    }

    /**
     * 向上拉出底部（offset 为负时拉出）
     */
    private void pullFooterLayout(float offset) {
        // max(0, …) mirrors the header case; moving up makes offset negative, so scrollY grows.
        int scrollY = (int) Math.max(0, getScrollY() - offset);
        scrollTo(0, scrollY);
        if (isPullLoading()) {
            return;
        }
        mFooterLayout.onPull(mFooterHeight == 0 ? 0 : scrollY / (float) mFooterHeight);
        if (scrollY > mFooterHeight && mFooterHeight > 0) {
            setPullUpState(State.RELEASE_TO_REFRESH);
        } else {
            setPullUpState(State.PULL_TO_REFRESH);
        }
    }

    private void setPullDownState(State state) {
        mPullDownState = state;
        // LoadingLayout.setState ignores repeats, so calling this on every move fires hooks only
        // on change.
        mHeaderLayout.setState(state);
    }

    private void setPullUpState(State state) {
        mPullUpState = state;
        // Goes through the getter, so a subclass that overrides getFooterLoadingLayout receives
        // the state.
        getFooterLoadingLayout().setState(state);
    }

    /**
     * 平滑地滚动到指定位置
     */
    private void smoothScrollTo(int scrollY, long duration) {
        // Cancels the previous animation so that two animators never drive the scroll at once.
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
        int oldScrollY = getScrollY();
        // A zero duration, or already being at the target, jumps at once; startRefreshing(false)
        // uses this.
        if (duration <= 0 || oldScrollY == scrollY) {
            scrollTo(0, scrollY);
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(oldScrollY, scrollY);
        mScrollAnimator.setDuration(duration);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }

    /**
     * 开始下拉刷新：露出头部并显示刷新中，再回调 onPullDownToRefresh
     * （回调里可能马上调用 onPullDownRefreshComplete，所以先滚动再回调）
     */
    protected void startRefreshing(boolean smoothScroll) {
        if (isPullRefreshing()) {
            return;
        }
        // The state and scroll are set before the callback, so onPullDownRefreshComplete called
        // inside it sees REFRESHING, cancels this animation and scrolls back to 0.
        setPullDownState(State.REFRESHING);
        smoothScrollTo(-mHeaderHeight, smoothScroll ? SCROLL_DURATION : 0);
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    /**
     * 开始加载更多：底部显示加载中（上拉出来的底部停在露出的位置），再回调 onPullUpToRefresh
     */
    protected void startLoading() {
        if (isPullLoading()) {
            return;
        }
        setPullUpState(State.REFRESHING);
        // Scrolls only when the footer has been pulled into view; otherwise loading starts without
        // moving.
        if (getScrollY() > 0) {
            smoothScrollTo(mFooterHeight, SCROLL_DURATION);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    /**
     * 开始刷新：延迟 delayMillis 毫秒后露出头部并回调 onPullDownToRefresh
     * 
     * @param smoothScroll 是否平滑地露出头部
     * @param delayMillis 延迟的毫秒数
     */
    public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
        // Even a 0 delay runs later, not inside this call; extra posts while refreshing are
        // ignored by startRefreshing's guard.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing(smoothScroll);
            }
        }, delayMillis);
    }

    /**
     * 下拉刷新结束，收起头部
     */
    public void onPullDownRefreshComplete() {
        // Does nothing unless a pull-down refresh is running.
        if (isPullRefreshing()) {
            setPullDownState(State.RESET);
            smoothScrollTo(0, SCROLL_DURATION);
        }
    }

    /**
     * 上拉加载结束，收起底部
     */
    public void onPullUpRefreshComplete() {
        if (isPullLoading()) {
            setPullUpState(State.RESET);
            // Scrolls back only if the footer is showing.
            if (getScrollY() > 0) {
                smoothScrollTo(0, SCROLL_DURATION);
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * 设置头部显示的最后更新时间
     */
    public void setLastUpdatedLabel(CharSequence label) {
        mHeaderLayout.setLastUpdatedLabel(label);
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    public boolean isPullRefreshEnabled() {
        return mPullRefreshEnabled && mHeaderLayout != null;
    }

    public boolean isPullLoadEnabled() {
        return mPullLoadEnabled && mFooterLayout != null;
    }

    public boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public boolean isPullRefreshing() {
        return mPullDownState == State.REFRESHING;
    }

    public boolean isPullLoading() {
        return mPullUpState == State.REFRESHING;
    }

    public LoadingLayout getHeaderLoadingLayout() {
        return mHeaderLayout;
    }

    /**
     * 显示加载状态的底部，子类可以换成别的（例如列表末尾的底部）
     */
    public LoadingLayout getFooterLoadingLayout() {
        return mFooterLayout;
    }
}
