/*
 * Full-screen pager over the image URLs passed in the intent, opening at the given index and
 * showing the 1-based page number and page count through R.string.viewpager_indicator.
 * ImagePagerAdapter makes one ImageDetailFragment per URL; each fragment keeps its URL in its
 * arguments, loads it with ImageLoader once its activity exists, and shows a progress bar while
 * loading and a toast on failure. Lifecycle hooks report to StatService and the NBS monitor like
 * the app's other pages.
 */
package com.zallevia.dldq.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zallevia.dldq.R;
import com.zallevia.dldq.util.DldqUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 图片浏览：左右滑动查看 "image_urls" 中的图片，从 "image_index" 开始
 */
@NBSInstrumented
public class ImagePagerActivity extends FragmentActivity {

	private ViewPager mPager;
	private TextView mIndicator;
	private String[] mUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title must be dropped before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);
		initViews();
	}

	private void initViews() {
		mUrls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
		mIndicator = (TextView) findViewById(R.id.indicator);
		// updateIndicator is also called directly after setCurrentItem, so the text is set even if
		// no page-selected event fires.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateIndicator();
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// ViewPager keeps an out-of-range index within the pages, so the indicator reads the page
		// it actually shows.
		mPager.setCurrentItem(index);
		updateIndicator();
	}

	private void updateIndicator() {
		// Pages are counted from 1: on the third of five images getCurrentItem is 2, giving the
		// arguments 3 and 5.
		mIndicator.setText(getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1,
				mPager.getAdapter().getCount()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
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

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// No "image_urls" extra gives an empty pager.
			return mUrls == null ? 0 : mUrls.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter may destroy and recreate these fragments, so each gets its
			// URL through newInstance rather than a constructor.
			return ImageDetailFragment.newInstance(mUrls[position]);
		}
	}

	/**
	 * 单张图片
	 */
	public static class ImageDetailFragment extends Fragment {

		private String mImageUrl;
		private ImageView mImageView;
		private ProgressBar mProgressBar;

		public static ImageDetailFragment newInstance(String imageUrl) {
			ImageDetailFragment fragment = new ImageDetailFragment();
			Bundle args = new Bundle();
			// Arguments are kept by the fragment manager and restored when it recreates the
			// fragment, which a field set directly would not be.
			args.putString("url", imageUrl);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Missing arguments leave the URL null.
			mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
			mImageView = (ImageView) view.findViewById(R.id.image);
			mProgressBar = (ProgressBar) view.findViewById(R.id.loading);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Loading starts here, after onCreateView has set mImageView and mProgressBar.
			ImageLoader.getInstance().displayImage(mImageUrl, mImageView, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mProgressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mProgressBar.setVisibility(View.GONE);
					// The callback may arrive after the fragment leaves its activity, so the toast
					// needs a live activity.
					if (getActivity() != null) {
						DldqUtils.makeToastMsg(getActivity(), getString(R.string.picture_load_image_failed)).show();
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
}
