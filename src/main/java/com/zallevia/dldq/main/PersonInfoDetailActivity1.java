/*
 * Hosts three fragments in a ViewPager and keeps three image views in step as a page indicator,
 * starting on the middle page. Selection can change by a swipe, through onPageSelected and
 * updateIndex, or by a tap handled in chooseDisplay. Both paths use the same
 * currentIndex/lastIndex swap, so exactly one indicator stays selected. onStart and onStop report
 * the activity's state to NBSApplicationStateMonitor.
 */
package com.zallevia.dldq.main;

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

import com.zallevia.dldq.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class PersonInfoDetailActivity1 extends FragmentActivity implements View.OnClickListener{
	protected ImageView mBackBtn;
	protected TextView mTitle;
	protected TextView mNextView;
	private View mReleaseView;
	private View mInfoCenterView;	
	private ViewPager mViewPager;
	private MyPagerAdapter mMyPagerAdapter;
	private MyReleaseListFragment mMyReleaseListFragment;
	private BuyerFragment mBuyerFragment;
	private StrollFragment mStrollFragment;
	private List<Fragment> mFragmentArray = new ArrayList<Fragment>();
	/**
	 * Indexed like mFragmentArray: 0 buyer, 1 release list, 2 stroll.
	 */
	private ImageView[] imageViews;
	/**
	 * After every update currentIndex and lastIndex are equal and name the selected indicator;
	 * they differ only inside an update.
	 */
	private int currentIndex;
	private int lastIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_release_layout1);
		initViews();
	}
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.user_info_my_release_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		imageViews = new ImageView[3];
		imageViews[0] = (ImageView)findViewById(R.id.release_grid);
		imageViews[1] = (ImageView)findViewById(R.id.release_list);
		imageViews[2] = (ImageView)findViewById(R.id.release_label);
		// The middle indicator is selected to match setCurrentItem(1) below.
		imageViews[1].setSelected(true);
		currentIndex=1;
		lastIndex=currentIndex;
		mBuyerFragment = new BuyerFragment();
		mFragmentArray.add(mBuyerFragment);
		mMyReleaseListFragment = new MyReleaseListFragment();
		mFragmentArray.add(mMyReleaseListFragment);
		mStrollFragment = new StrollFragment();
		mFragmentArray.add(mStrollFragment);
		mViewPager = (ViewPager) findViewById(R.id.my_release_view_pager);
		mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mMyPagerAdapter);
		mViewPager.setCurrentItem(currentIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
			}
			@Override
			public void onPageSelected(int index) {
				updateIndex(index);
			}});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * The view ids here differ from the imageViews ids, and an unmatched id leaves currentIndex
	 * unchanged. Trace: on page 1, tapping release_label_view sets index 2, selects imageViews[2],
	 * clears [1] and moves the pager. The onPageSelected that follows finds lastIndex already 2
	 * and changes nothing.
	 */
	public void chooseDisplay(View v) {
		switch (v.getId()) {
		case R.id.release_grid_view:
			currentIndex=0;
			break;
		case R.id.release_list_view:
			currentIndex=1;
			break;
		case R.id.release_label_view:
			currentIndex=2;
			break;
		default:
			break;
		}
		if (lastIndex != currentIndex) {
			imageViews[currentIndex].setSelected(true);
			imageViews[lastIndex].setSelected(false);
		}
		lastIndex=currentIndex;
		mViewPager.setCurrentItem(currentIndex);
	}
	/**
	 * Swipe path: the same swap as in chooseDisplay, driven by the page the pager reports.
	 */
	private void updateIndex(int index) {
    	currentIndex = index;
    	if (lastIndex != currentIndex) {
    		imageViews[currentIndex].setSelected(true);
    		imageViews[lastIndex].setSelected(false);
		}
    	lastIndex = currentIndex;
    }
	/**
	 * Returns the three prebuilt fragments from mFragmentArray rather than creating new ones per
	 * position.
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
}
