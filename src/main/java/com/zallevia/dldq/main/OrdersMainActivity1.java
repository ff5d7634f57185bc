/*
 * Hosts five order-list fragments in a ViewPager under a row of tab headers, with an indicator bar
 * under the selected tab and count badges on three of the tabs. Tapping a header moves the pager,
 * and the pager's page-change listener moves the indicator, using mLastIndex to hide the bar of
 * the page being left. Every fragment is built with the same type: "2" when the "isOrder" extra is
 * true and "1" otherwise. The fragments report their counts back by broadcast. CountReceiver is
 * registered during onCreate, unregistered in onDestroy, and writes each count into its badge.
 */
package com.zallevia.dldq.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单
 */
@NBSInstrumented
public class OrdersMainActivity1 extends FragmentActivity implements View.OnClickListener{
    /**
     * Broadcast actions the fragments send with an int "count" extra; the action alone selects
     * which badge CountReceiver updates.
     */
    public static final String ORDER_WAIT_PAY_ACTION = "com.zallevia.dldq.ORDER_WAIT_PAY_ACTION";
    public static final String ORDER_WAIT_SEND_ACTION = "com.zallevia.dldq.ORDER_WAIT_SEND_ACTION";
    public static final String ORDER_WAIT_RECEICE_ACTION = "com.zallevia.dldq.ORDER_WAIT_RECEICE_ACTION";
    
    protected ImageView mBackBtn;
    protected TextView mTitle;
    protected TextView mNextView;
    
    private View mOrdersAllView;
    private View mOrdersWaitPayView;
    private View mOrdersWaitSendView;
    private View mOrdersWaitReceiveView;
    private View mOrdersHasFinishedView;
    private ViewPager mViewPager;
    
    private TextView mOrdersWaitPayCount;
    private TextView mOrdersWaitSendCount;
    private TextView mOrdersWaitReceiveCount;
    
    private OrdersAllFragment mOrdersAllFragment;
    private OrdersWaitPayFragment mOrdersWaitPayFragment;
    private OrdersHasFinishedFragment mOrdersHasFinishedFragment;
    private OrdersWaitSendFragment mOrdersWaitSendFragment;
    private OrdersWaitReceiveFragment mOrdersWaitReceiveFragment;
    
    private MyPagerAdapter mMyPagerAdapter;
    
    /**
     * Page order in this list is the tab order, from index 0 for all orders to index 4 for
     * finished. onClick, the indicator bars and the pager all rely on these same indexes.
     */
    private List<Fragment> mFragmentArray = new ArrayList<Fragment>();
    
    /**
     * Indicator bars under the five tabs; after each page change only the bar at mLastIndex should
     * be visible.
     */
    private View mFirstBar;
    private View mSecondBar;
    private View mThirdBar;
    private View mFourthBar;
    private View mFifthBar;
    /**
     * Index of the page currently shown. It starts at 0 because the pager opens on its first page,
     * and it is updated only after the bars have been switched.
     */
    private int mLastIndex = 0;
    private CountReceiver mCountReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dldq_orders_main_layout);
        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);
        // The same flag picks both the title and the type handed to every fragment below.
        boolean isBuyer = getIntent().getBooleanExtra("isOrder", false);
        mTitle.setText(isBuyer ? R.string.user_info_my_orders_str : R.string.user_info_my_apply_str);
        
        mOrdersAllView = findViewById(R.id.orders_all_view);
        mOrdersAllView.setOnClickListener(this);
        
        mOrdersWaitPayView = findViewById(R.id.orders_wait_pay_view);
        mOrdersWaitPayView.setOnClickListener(this);
        
        mOrdersWaitPayCount = (TextView) findViewById(R.id.orders_wait_pay_count);
        
        mOrdersWaitSendView = findViewById(R.id.orders_wait_send_view);
        mOrdersWaitSendView.setOnClickListener(this);
        
        mOrdersWaitSendCount = (TextView) findViewById(R.id.orders_wait_send_count);
        
        mOrdersWaitReceiveView = findViewById(R.id.orders_wait_receive_view);
        mOrdersWaitReceiveView.setOnClickListener(this);
        
        mOrdersWaitReceiveCount = (TextView) findViewById(R.id.orders_wait_receive_count);
        
        mOrdersHasFinishedView = findViewById(R.id.orders_has_finished_view);
        mOrdersHasFinishedView.setOnClickListener(this);
        
        mFirstBar = findViewById(R.id.orders_first_page_bar);
        mSecondBar = findViewById(R.id.orders_second_page_bar);
        mThirdBar = findViewById(R.id.orders_third_page_bar);
        mFourthBar = findViewById(R.id.orders_fourth_page_bar);
        mFifthBar = findViewById(R.id.orders_fifth_page_bar);
        
        // Each fragment keeps this type in its arguments and sends it as its queryType.
        String type = isBuyer ? "2" : "1";
        mViewPager = (ViewPager) findViewById(R.id.orders_view_pager);
        mOrdersAllFragment = new OrdersAllFragment(type);
        mFragmentArray.add(mOrdersAllFragment);
        mOrdersWaitPayFragment = new OrdersWaitPayFragment(type);
        mFragmentArray.add(mOrdersWaitPayFragment);
        mOrdersWaitSendFragment = new OrdersWaitSendFragment(type);
        mFragmentArray.add(mOrdersWaitSendFragment);
        mOrdersWaitReceiveFragment = new OrdersWaitReceiveFragment(type);
        mFragmentArray.add(mOrdersWaitReceiveFragment);
        mOrdersHasFinishedFragment = new OrdersHasFinishedFragment(type);
        mFragmentArray.add(mOrdersHasFinishedFragment);
        mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyPagerAdapter);
        // A limit of 4 with five pages keeps every other page alive, so all five fragments stay
        // created while the user swipes. This lets a fragment such as OrdersWaitPayFragment send
        // its count before its tab is ever shown.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int index) {
                updateState(index);
                mLastIndex = index;
            }
            
            @Override
            public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
        registerOrderCountBroadcast();
    }

    /**
     * The two indexes must differ; with equal values the bar would be shown and then hidden again.
     */
    private void updateState(int currentIndex) {
        updateCurrentState(currentIndex);
        updateLastState();
    }
    
    /**
     * One receiver handles all three count actions; it stays registered for the activity's
     * lifetime and is released in onDestroy.
     */
    private void registerOrderCountBroadcast() {
        mCountReceiver = new CountReceiver();
        IntentFilter filter = new IntentFilter(ORDER_WAIT_PAY_ACTION);
        filter.addAction(ORDER_WAIT_SEND_ACTION);
        filter.addAction(ORDER_WAIT_RECEICE_ACTION);
        registerReceiver(mCountReceiver, filter);
    }

    /**
     * An index outside 0 to 4 falls through to default and changes nothing.
     */
    private void updateLastState() {
        switch (mLastIndex) {
        case 0:
            mFirstBar.setVisibility(View.INVISIBLE);
            break;

        case 1:
            mSecondBar.setVisibility(View.INVISIBLE);
            break;

        case 2:
            mThirdBar.setVisibility(View.INVISIBLE);
            break;

        case 3:
            mFourthBar.setVisibility(View.INVISIBLE);
            break;

        case 4:
            mFifthBar.setVisibility(View.INVISIBLE);
            break;

        default:
            break;
        }
    }

    private void updateCurrentState(int currentIndex) {
        switch (currentIndex) {
        case 0:
            mFirstBar.setVisibility(View.VISIBLE);
            break;

        case 1:
            mSecondBar.setVisibility(View.VISIBLE);
            break;

        case 2:
            mThirdBar.setVisibility(View.VISIBLE);
            break;

        case 3:
            mFourthBar.setVisibility(View.VISIBLE);
            break;

        case 4:
            mFifthBar.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }
    
    /**
     * Header taps only move the pager; the indicator then follows through onPageSelected rather
     * than being set here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            
        case R.id.dldq_actionbar_back:
            finish();
            break;

        case R.id.orders_all_view:
            updateClickView(0);
            break;
            
        case R.id.orders_wait_pay_view:
            updateClickView(1);
            break;
            
        case R.id.orders_wait_send_view:
            updateClickView(2);
            break;
            
        case R.id.orders_wait_receive_view:
            updateClickView(3);
            break;
            
        case R.id.orders_has_finished_view:
            updateClickView(4);
            break;
            
        default:
            break;
        }
    }

    /**
     * Skipping the page already shown means a tap on the selected header does nothing.
     */
    private void updateClickView(int currentIndex) {
        if (currentIndex != mLastIndex) {
            mViewPager.setCurrentItem(currentIndex);
        }
    }

    /**
     * Page tracking for the stats service is paired across onPause and onResume.
     */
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
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCountReceiver);
    }
    
    /**
     * A count of zero hides the badge entirely; any other value is shown as text, so 3 becomes
     * "3".
     */
    private void updateCount(TextView countView ,int count) {
        if (count == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(count + "");
        }
    }

    private class CountReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, so it can set the badges directly. A broadcast without a
         * "count" extra reads as 0 and hides the badge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int count = intent.getIntExtra("count", 0);
            if (action.equals(ORDER_WAIT_PAY_ACTION)) {
                updateCount(mOrdersWaitPayCount, count);
            } else if (action.equals(ORDER_WAIT_SEND_ACTION)) {
                updateCount(mOrdersWaitSendCount, count);
            } else if (action.equals(ORDER_WAIT_RECEICE_ACTION)) {
                updateCount(mOrdersWaitReceiveCount, count);
            }
            
        }
        
    }
    
    /**
     * onStart and onStop report this activity's visibility to the monitoring agent.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	NBSApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	NBSApplicationStateMonitor.getInstance().activityStopped();
    }
    
    /**
     * Serves the prebuilt fragments from mFragmentArray instead of creating new ones, so each
     * position equals its tab index and getCount is 5 here.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentArray.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentArray.size();
        }
        
    }
}
