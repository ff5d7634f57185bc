/*
 * Hosts two child pages in a ViewPager, BuyerFragment at index 0 and StrollFragment at index 1,
 * along with a search box that opens SearchActivity. The user switches pages by swiping or by
 * tapping the two tab labels. mCurrentPage holds the shown index, and updateSelectedItem repaints
 * the labels and underline bars to match it. Views are looked up in onActivityCreated, after
 * onCreateView has inflated the layout, and pause and resume are reported to a statistics service.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;

import java.util.ArrayList;
import java.util.List;

public class FoundFragment extends Fragment implements View.OnClickListener {
	/**
	 * Index of the shown page, 0 or 1; the page listener writes it, and onClick and
	 * updateSelectedItem read it.
	 */
	private int mCurrentPage = 0;
	private View mSearchView, mLeftView, mRightView;
	private TextView mFirstPage, mSecondPage;
	private ViewPager mViewPager;
	private Context mContext;
	private BuyerFragment mBuyerFragment;
	private StrollFragment mStrollFragment;
	private ChildAdapter mChildAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dldq_found_main_layout, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		initViews(getView());
	}
	
	private void initViews(View view) {
		mSearchView = view.findViewById(R.id.search_edit);
		mSearchView.setOnClickListener(this);
		mFirstPage = (TextView) view.findViewById(R.id.found_first_page);
		mFirstPage.setOnClickListener(this);
		mSecondPage = (TextView) view.findViewById(R.id.found_second_page);
		mSecondPage.setOnClickListener(this);
		mLeftView = view.findViewById(R.id.found_first_page_bar);
		mRightView = view.findViewById(R.id.found_second_page_bar);
		mViewPager = (ViewPager) view.findViewById(R.id.found_view_pager);
		// The list order fixes the page indexes that the tab labels and mCurrentPage refer to.
		List<Fragment> fragments = new ArrayList<Fragment>();
		mBuyerFragment = new BuyerFragment();
		mStrollFragment = new StrollFragment();
		fragments.add(mBuyerFragment);
		fragments.add(mStrollFragment);
		// The child fragment manager is used because these pages are nested inside this fragment.
		mChildAdapter = new ChildAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(mChildAdapter);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			// Keeps mCurrentPage and the tab styling in step with the pager after a swipe or a
			// programmatic page change.
			public void onPageSelected(int position) {
				mCurrentPage = position;
				updateSelectedItem();
			}
			
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	public void onClick(View v) {
		if (mFirstPage == v) {
			// Tapping the tab already shown does nothing; e.g. on page 1 a tap on the first label
			// moves the pager to 0.
			if (mCurrentPage == 1) {
				mViewPager.setCurrentItem(0);
				updateSelectedItem();
			}
		} else if(mSecondPage == v) {
			if (mCurrentPage == 0) {
				mViewPager.setCurrentItem(1);
				updateSelectedItem();
			}
		} else if (mSearchView == v) {
			// Search is a separate activity, not a third page of the pager.
			mContext.startActivity(new Intent(mContext, SearchActivity.class));
		}
	}

	private void updateSelectedItem() {
		// The shown tab's label turns black and its bar becomes visible, while the other goes gray
		// with its bar INVISIBLE, so it keeps its space in the layout.
		switch (mCurrentPage) {
		case 0:
			mFirstPage.setTextColor(getResources().getColor(R.color.black));
			mSecondPage.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
			mLeftView.setVisibility(View.VISIBLE);
			mRightView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mFirstPage.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
			mSecondPage.setTextColor(getResources().getColor(R.color.black));
			mLeftView.setVisibility(View.INVISIBLE);
			mRightView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	/**
	 * Serves the fixed fragment list by index, and getCount returns its size, so the pager never
	 * asks for an index past the list.
	 */
	private class ChildAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		
		public ChildAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(getChildFragmentManager());
			this.fragments = fragments;
		}
		
		public ChildAdapter(FragmentManager fm) {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {	
			return fragments.get(position);
		}
		

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the statistics service, paired with the resume report in onResume.
		StatService.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
