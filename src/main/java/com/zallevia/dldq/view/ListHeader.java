/*
 * Pull-to-refresh list header whose inflated content starts at zero height and grows as the user
 * drags. setVisibleHeightAtMoving clamps the height and marks the header ready once it is at least
 * SELF_HEIGHT tall. currentState moves between 0 (normal: arrow plus last refresh time), 1
 * (release to refresh: arrow flipped) and 2 (refreshing: progress shown), and each show method
 * returns early if that state is already set. showAtRefresh stores the refresh time in the default
 * SharedPreferences under "updated_at", and the normal state reads it back.
 */
package com.zallevia.dldq.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.util.DldqUtils;

/**
 * 
 * @Description: ListView Header
 */
public class ListHeader extends SVList {
    /**
     * Dimension in pixels, with the fraction dropped by the cast; it is the height at which the
     * header counts as ready.
     */
    public final int SELF_HEIGHT = (int) getResources().getDimension(R.dimen.list_header_self_height);
    /**
     * Upper limit that setVisibleHeight clamps to.
     */
    public final int MAX_HEIGHT = (int) getResources().getDimension(R.dimen.list_header_max_height);
    
    /** 下拉箭头旋转的总时间 */
    private int rotateDuration = getResources().getInteger(R.integer.header_rotate_duration);

    /**
     * Set once the time text has been filled during the normal state; reset clears it so the next
     * normal display reads the time again.
     */
    private boolean isLastRefreshTimeShowed;
    private SharedPreferences preferences;
    private String lastRefreshTime;

    public ListHeader(Context context) {
        super(context);

        // This runs after super(context) has already received the value, and stops construction
        // before the preferences lookup with a message naming the class.
        if (context == null) {
            throw new NullPointerException(getClass().getName() + "初始化传入的Conetxt参数不能为null!");
        }

        // 获取SharedPreferences对象
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // 实例化 ListView item 高度是 WRAP_CONTENT
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 实例化 setVisibleHeight(int height) 中适用的 LinearLayout 高度
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, 0);
        
        // Wrap-content height lets the list row follow the height of contenter.
        setLayoutParams(layoutParams);
        
        // 实例化contenter并且添加到Header容器中
        contenter = LayoutInflater.from(context).inflate(R.layout.dldq_listview_header_layout, null);
        // Height 0 keeps the header hidden until setVisibleHeight grows it.
        addView(contenter,llLayoutParams);
    }

    /**
     * 修改下拉刷新头位置（初始下拉时调用，移动下拉框）<br>
     * 
     * @param height
     *            控制下拉刷新头的visibleHeight, 上拉加载更多 footer不需要!
     */
    public void setVisibleHeightAtMoving(int height) {
        setVisibleHeight(height);

        // getHeight is the last laid-out height of this view, so readiness follows the previous
        // layout pass, not the height just set.
        if (getHeight() >= SELF_HEIGHT) {
            isReady = true;
        } else {
            isReady = false;
        }
    }

    /**
     * 修改下拉刷新头位置（正在刷新时调用） 
     * @param height
     */
    public void setVisibleHeightAtScrolling(int height) {
        // Readiness is left unchanged here, so scrolling during a refresh keeps the current state.
        setVisibleHeight(height);
    }

    /*
     * 用 contenter的LayoutParams（不是ListView）设置LinearLayout高度, 防止非正常的高度!
     */
    @Override
	protected void setVisibleHeight(int height) {
        // With MAX_HEIGHT 200, for example, 250 becomes 200 and -10 becomes 0.
        if (height < 0) {
            height = 0;
        } else if (height > MAX_HEIGHT) {
            height = MAX_HEIGHT;
        }
        
        // 修改 contenter 的 LinearLayout 高度
        ViewGroup.LayoutParams lp = contenter.getLayoutParams();
        // These are the LinearLayout params given to contenter in the constructor.
        lp.height = height;
        contenter.setLayoutParams(lp);
    }

    /**
     * 显示正常状态
     */
    @Override
    public void showAtNormal() {
        // The public path animates the arrow; only reset passes true.
        showAtNormal(false);
    }

    /**
     * 显示正常状态
     * @param isReset true--直接重置箭头图片，否则执行箭头旋转动画
     */
    private void showAtNormal(boolean isReset) {
        // 状态: 0 正常, 1 松开刷新, 2 正在刷新
        // 如果是正常状态 && 最后刷新时间已显示 我们直接返回
        if (currentState == 0 && isLastRefreshTimeShowed) {
            // Returning here keeps the arrow animation from replaying on every move while the
            // header is already normal.
            return;
        }
        
        // 如果是正常状态 && 最后刷新时间未显示 && 不是重置时，我们就将最后刷新时间显示。
        if (currentState == 0 && !isLastRefreshTimeShowed && !isReset) {
            // 读取上次刷新时间
            long lastUpdateTime = preferences.getLong("updated_at", -1);
            
            // 定义要显示时间的格式
            lastRefreshTime = DldqUtils.getTimeFormat(getContext(), lastUpdateTime);
            
            // 显示时间
            TextView timeTextView  = (TextView) contenter.findViewById(R.id.time);
            // lastUpdateTime is -1 when showAtRefresh has never stored a time, and it is passed as
            // is to getTimeFormat.
            timeTextView.setText(lastRefreshTime); 
            
            // 最后刷新时间
            isLastRefreshTimeShowed = true;
        } else {
            
            // Reached when leaving state 1 or 2, or from reset.
            currentState = 0;
            
            // 隐藏进度加载框
            findViewById(R.id.header_progress).setVisibility(View.GONE);
            
            // 显示箭头
            findViewById(R.id.loading_pressed).setVisibility(View.VISIBLE);
            
            // 旋转表达式，参数：从-180度到0度以中心点旋转
            ImageView arrow = (ImageView) findViewById(R.id.header_arrow);
            // The pivot is at the arrow's centre, e.g. (24, 24) for a 48×48 arrow; before layout
            // both values are 0.
            int centreX = arrow.getWidth() / 2;
            int centreY = arrow.getHeight() / 2;
            if (!isReset) {
                // Turns the arrow back from its flipped position, and setFillAfter holds the end
                // frame.
                RotateAnimation animation = new RotateAnimation(-180, 0, centreX, centreY);
                animation.setDuration(rotateDuration);
                animation.setFillAfter(true);
                arrow.startAnimation(animation);
            } else {
                // A reset skips the animation and only sets the arrow drawable again.
                arrow.setImageResource(R.drawable.xlistview_arrow);
            }
        }
    }

    /**
     * 松开刷新
     */
    @Override
    public void showAtNormalExtend() {
        // Stops the flip from restarting on every move while already in the release state.
        if (currentState == 1) {
            return;
        }
        currentState = 1;

        // 隐藏进度框
        findViewById(R.id.header_progress).setVisibility(View.GONE);
        
        // 显示箭头
        findViewById(R.id.loading_pressed).setVisibility(View.VISIBLE);
        
        ImageView arrow = (ImageView) findViewById(R.id.header_arrow);
        int centreX = arrow.getWidth() / 2;
        int centreY = arrow.getHeight() / 2;
        // Counterpart of the -180 to 0 turn in showAtNormal.
        RotateAnimation animation = new RotateAnimation(0, -180, centreX, centreY);
        animation.setDuration(rotateDuration);
        animation.setFillAfter(true);
        arrow.startAnimation(animation);
    }

    /**
     * 开始刷新
     */
    @Override
    public void showAtRefresh() {
        // Returning early keeps the stored time at the start of the current refresh.
        if (currentState == 2) {
            return;
        }
        
        // 刷新时间
        preferences.edit().putLong("updated_at", System.currentTimeMillis()).commit();
        
        currentState = 2;
        
        // 隐藏箭头
        ImageView arrow = (ImageView) findViewById(R.id.header_arrow);
        // Clears the held rotation before the arrow is hidden.
        arrow.clearAnimation();
        findViewById(R.id.loading_pressed).setVisibility(View.GONE);
        
        // 显示进度加载框
        findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
    }

    /**
     * 获得是否准备刷新
     */
    @Override
    public boolean isGetReady() {
        // In this class, only setVisibleHeightAtMoving sets this and only reset clears it.
        return isReady;
    }


	@Override
	public void reset() {
		isReady = false;
		// Clearing this first stops showAtNormal from returning early; isReset true then sends it
		// to the state-reset branch.
		isLastRefreshTimeShowed = false;
        showAtNormal(true);
	}
}
