package com.zallevia.dldq.view.pullfresh;

/**
 * 
 * @Description: 下拉刷新头部与下拉加载底部的样式持有者的接口（定义在该接口中有效状态）
 */
public interface ILoadingLayout {

    /**
     * Pulling State<br>
     * Add NO_MORE_DATA State
     */
    public enum State {
        /** Default */
        NONE,
        /** Reset */
        RESET,
        /** Pull To Refresh */
        PULL_TO_REFRESH,
        /** Release To Refresh */
        RELEASE_TO_REFRESH,
        /** Refreshing */
        REFRESHING,
        /** Loading */
        @Deprecated
        LOADING,
        /** No More Data */
        NO_MORE_DATA
    }

    /**
     * 获取状态内容大小
     */
    public int getContentSize();

    /**
     * 获取当前状态
     */
    public State getState();

    /**
     * 设置状态
     * 
     * @param state
     *            设置LoadingLayout的state
     */
    public void setState(State state);
    
    /**
     * 回调拉动的距离(与用户拉动的距离不一定一致)
     * @param scrollValue 拉动的距离
     */
    public void onPull(float scrollValue);

}
