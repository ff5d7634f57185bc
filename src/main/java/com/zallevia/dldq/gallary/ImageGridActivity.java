/*
 * Shows a grid of images passed in the launching Intent under EXTRA_IMAGE_LIST and lets the user
 * pick some through ImageGridAdapter. The adapter is given mHandler, so a message with what 0
 * shows the max_choose_str toast on the UI thread. Tapping the right-hand action-bar text runs
 * chooseDone, which appends the adapter's pathList to Bimp.drr, sets RESULT_OK and closes. The
 * back button closes the screen without setting a result.
 */
package com.zallevia.dldq.gallary;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.util.DldqUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

/**
 * 这个是进入相册显示所有图片的界面
 * 
 * 
 */
@NBSInstrumented
public class ImageGridActivity extends Activity implements OnClickListener {
	AlbumHelper helper;
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	List<ImageItem> dataList;
	GridView gridView;
	ImageGridAdapter adapter;
	
	protected ImageView mBackBtn;
	protected TextView mTitle;
	protected TextView mNextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_grid);
		// The helper is fetched and initialised with the application context before the grid is
		// built; nothing else in this class uses it.
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// Unchecked cast: the extra must hold a List of ImageItem. If the extra is absent,
		// dataList is null and is passed to the adapter as it is.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				EXTRA_IMAGE_LIST);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.choose_product_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector hides the default press highlight on grid cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList, mHandler);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking a cell only asks the adapter to redraw the visible cells.
				adapter.notifyDataSetChanged();
			}

		});
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DldqUtils.makeToastMsg(ImageGridActivity.this, ImageGridActivity.this.getString(R.string.max_choose_str)).show();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		// Only the back button and the right-hand text get this listener, so any click that is not
		// back counts as done.
		if (v == mBackBtn) {
			finish();
		} else {
			chooseDone();
		}

	}

	private void chooseDone() {
		// Paths are appended to Bimp.drr rather than replacing it, so entries already in that list
		// stay.
		Bimp.drr.addAll(adapter.pathList);
		setResult(RESULT_OK);
		finish();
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
