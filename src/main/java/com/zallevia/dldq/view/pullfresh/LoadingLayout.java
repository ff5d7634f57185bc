/*
 * Base view for the pull header and footer. The constructor adds the subclass-built container as
 * its only child. It keeps the current and previous State, and on each real state change calls
 * onStateChanged, which runs one empty hook that subclasses override. show switches the container
 * between VISIBLE and GONE, and getContentSize reports the container's laid-out height.
 */
package com.zallevia.dldq.view.pullfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 
 * @Description: 下拉刷新头部与上拉加载底部的基类，持有状态并把状态变化分发给子类
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {
    /** 容器布局 */
    private View mContainer;
    /** 当前的状态 */
    private State mCurState = State.NONE;
    /** 前一个状态 */
    private State mPreState = State.NONE;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // createLoadingView runs inside this constructor, before the subclass's own field
        // initializers, so an override cannot rely on fields that the subclass initializes.
        mContainer = createLoadingView(context, attrs);
        addView(mContainer);
    }

    /**
     * 创建显示状态的布局
     */
    protected abstract View createLoadingView(Context context, AttributeSet attrs);

    /**
     * 显示或隐藏这个布局（隐藏时不占空间）
     */
    public void show(boolean show) {
        // An INVISIBLE container counts as hidden here, so show(false) returns early and leaves it
        // INVISIBLE rather than GONE.
        if (show == (mContainer.getVisibility() == View.VISIBLE)) {
            return;
        }
        mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置最后更新的时间文本，只有头部显示它
     */
    public void setLastUpdatedLabel(CharSequence label) {
    }

    @Override
    public int getContentSize() {
        // Reads the container's laid-out height, so this is 0 until the first layout pass.
        return mContainer.getHeight();
    }

    @Override
    public State getState() {
        return mCurState;
    }

    @Override
    public void setState(State state) {
        // Setting the same state again is ignored, so hooks fire only on transitions and mPreState
        // keeps the state before the last real change.
        if (mCurState != state) {
            mPreState = mCurState;
            mCurState = state;
            onStateChanged(state, mPreState);
        }
    }

    @Override
    public void onPull(float scrollValue) {
    }

    /**
     * 前一个状态
     */
    protected State getPreState() {
        return mPreState;
    }

    /**
     * 状态改变后按新状态更新界面
     */
    protected void onStateChanged(State curState, State oldState) {
        // NONE, and any state without a case, falls to default and runs no hook; oldState is not
        // used here.
        switch (curState) {
        case RESET:
            onReset();
            break;
        case PULL_TO_REFRESH:
            onPullToRefresh();
            break;
        case RELEASE_TO_REFRESH:
            onReleaseToRefresh();
            break;
        case REFRESHING:
            onRefreshing();
            break;
        case NO_MORE_DATA:
            onNoMoreData();
            break;
        default:
            break;
        }
    }

    protected void onReset() {
    }

    protected void onPullToRefresh() {
    }

    protected void onReleaseToRefresh() {
    }

    protected void onRefreshing() {
    }

    protected void onNoMoreData() {
    }
}
