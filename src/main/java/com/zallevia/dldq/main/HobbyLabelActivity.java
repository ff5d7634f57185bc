/*
 * Lets the user pick labels from a grid of ten toggle buttons, in hobby mode or brand mode as
 * chosen by the launching intent. On start it posts a list request. Each returned label with
 * status 1 selects the button at the same list position, and the list is stored on the logged-in
 * user. Each tap flips one entry in mValueMap and swaps that button's background. The done action
 * joins the texts of the selected buttons, posts a save request and, on success, copies the full
 * snapshot onto the user before closing.
 */
package com.zallevia.dldq.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.HobbyLabel;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@TargetApi(16)
public class HobbyLabelActivity extends DldqActivity {

	private Button mScpBtn;
	private Button mZbwbBtn;
	private Button mSscpBtn;
	private Button mFsxbBtn;
	private Button mYenfBtn;
	private Button mMyjjBtn;
	private Button mJkbjBtn;
	private Button mNzhfBtn;
	private Button mMslzBtn;
	private Button mSmjdBtn;
	/**
	 * Selection state keyed by button view id; initView seeds all ten ids with false, and
	 * getSelectedValues reads every entry to build the request string.
	 */
	private Map<Integer, Boolean> mValueMap = new HashMap<Integer, Boolean>();

	private Drawable mNormal;
	private Drawable mSelected;
	private TextView mDescription;

	/**
	 * True for hobby tags, false for brands; it picks the title, description, request methods,
	 * failure text and which user list gets updated.
	 */
	private boolean mChooseHobby;
	/**
	 * Labels returned by the list request, in server order; their positions line up with the keys
	 * of mIdMap.
	 */
	private List<HobbyLabel> mList = new ArrayList<HobbyLabel>();
	/**
	 * Snapshot of all ten buttons built by getSelectedValues, handed to the user only after a
	 * successful save.
	 */
	private List<HobbyLabel> mMemList = new ArrayList<HobbyLabel>();

	/**
	 * Maps a position in the server label list to the button it selects, so label 0 drives the
	 * first button and label 9 the last.
	 */
	private static Map<Integer, Integer> mIdMap = new HashMap<Integer, Integer>();

	static {
		mIdMap.put(0, R.id.dldq_hobby_scp);
		mIdMap.put(1, R.id.dldq_hobby_zbwb);
		mIdMap.put(2, R.id.dldq_hobby_sscp);
		mIdMap.put(3, R.id.dldq_hobby_fsxb);
		mIdMap.put(4, R.id.dldq_hobby_yenf);
		mIdMap.put(5, R.id.dldq_hobby_myjj);
		mIdMap.put(6, R.id.dldq_hobby_jkbj);
		mIdMap.put(7, R.id.dldq_hobby_mzhf);
		mIdMap.put(8, R.id.dldq_hobby_mslz);
		mIdMap.put(9, R.id.dldq_hobby_smjd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_hobby_label_layout);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// With extras but no key the mode is hobby; with no extras at all the field keeps its
			// default false, which means brand mode.
			mChooseHobby = bun.getBoolean("chooseHobby", true);
		}
		initView();
	}

	private void initView() {

		// Both drawables are shared by every button; updateView swaps between them.
		mNormal = getResources().getDrawable(R.drawable.hobby_normal);
		mSelected = getResources().getDrawable(R.drawable.hobby_pressed);

		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(mChooseHobby ? R.string.choose_hobby_title_str : R.string.choose_products_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(getString(R.string.done_str));
		mNextView.setOnClickListener(this);

		mDescription = (TextView) findViewById(R.id.dldq_choose_hobby_title);
		mDescription.setText(mChooseHobby ? R.string.choose_hobby_description_str : R.string.choose_products_description_str);

		mScpBtn = (Button) findViewById(R.id.dldq_hobby_scp);
		mScpBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_scp, false);
		mZbwbBtn = (Button) findViewById(R.id.dldq_hobby_zbwb);
		mZbwbBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_zbwb, false);
		mSscpBtn = (Button) findViewById(R.id.dldq_hobby_sscp);
		mSscpBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_sscp, false);
		mFsxbBtn = (Button) findViewById(R.id.dldq_hobby_fsxb);
		mFsxbBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_fsxb, false);
		mYenfBtn = (Button) findViewById(R.id.dldq_hobby_yenf);
		mYenfBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_yenf, false);
		mMyjjBtn = (Button) findViewById(R.id.dldq_hobby_myjj);
		mMyjjBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_myjj, false);
		mJkbjBtn = (Button) findViewById(R.id.dldq_hobby_jkbj);
		mJkbjBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_jkbj, false);
		mNzhfBtn = (Button) findViewById(R.id.dldq_hobby_mzhf);
		mNzhfBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_mzhf, false);
		mMslzBtn = (Button) findViewById(R.id.dldq_hobby_mslz);
		mMslzBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_mslz, false);
		mSmjdBtn = (Button) findViewById(R.id.dldq_hobby_smjd);
		mSmjdBtn.setOnClickListener(this);
		mValueMap.put(R.id.dldq_hobby_smjd, false);

		// mUser must be set before either request, as both read its user id.
		mUser = getLoginUser();

		if (!DldqUtils.checkNetWork(this)) {
			DldqUtils.showNoNetWork(this);
		} else {
			requestServerData();
		}
	}

	private void requestServerData() {
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.footer_loading));
		}
		mProgressDialog.show();
		// Nothing has been selected yet, so every entry is false and matchNames goes out empty.
		String result = getSelectedValues();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("method", mChooseHobby ? "user.xqtags.list" : "user.brand.list");
		params.put("matchNames", result);
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// The dialog is dismissed whether or not data arrived; a null response leaves all
				// buttons unselected and shows no message.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseServerData(data);
				}
			}
		});
	}

	private void parseServerData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			try {
				// Cleared first so that a repeated load does not append to the old labels.
				mList.clear();
				JSONArray array = new JSONArray(result.getData());
				Gson gson = new Gson();
				int size = array.length();
				for (int i = 0; i < size; i++) {
					HobbyLabel label = gson.fromJson(array.get(i).toString(), HobbyLabel.class);
					mList.add(label);
				}
				if (mChooseHobby) {
					getLoginUser().setTagsMatchList(mList);
				} else {
					getLoginUser().setBrandMatchList(mList);
				}
				initLabels();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			DldqUtils.makeToastMsg(this, getString(mChooseHobby ? R.string.request_hobby_failed_str : R.string.request_brand_failed_str)).show();
		}
	}

	private void initLabels() {
		if (mList != null) {
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				HobbyLabel label = mList.get(i);
				if (label.getStatus() == 1) {
					// Example: if the list holds three labels and only the one at index 2 has
					// status 1, the third mapped button is marked true and gets the selected
					// background.
					int id = mIdMap.get(i);
					mValueMap.put(id, true);
					updateView(true, id);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.dldq_actionbar_back:
			finish();
			break;

		case R.id.dldq_actionbar_right:
			startNext();
			break;

		// Only the ten label buttons fall through here, since they are the only other views that
		// initView gives this listener.
		default:
			updateItemsBg(v.getId());
			break;
		}

	}

	@SuppressLint("ResourceAsColor")
	private void updateItemsBg(int id) {
		// Reads, flips, repaints, then stores back, so the map and the background stay in step.
		boolean isSelect = mValueMap.get(id);
		isSelect = !isSelect;
		updateView(isSelect, id);
		mValueMap.put(id, isSelect);
	}

	private void updateView(boolean isSelected, int id) {
		Button button = (Button) findViewById(id);
		button.setBackground(isSelected ? mSelected : mNormal);
	}

	private void startNext() {

		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.footer_loading));
		}
		mProgressDialog.show();
		String result = getSelectedValues();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		// Same request shape as the list call, but with the save method and the current selection.
		params.put("method", mChooseHobby ? "user.xqtags.save" : "user.brand.save");
		params.put("matchNames", result);
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseHobbyResult(data);
				}
			}
		});
	}

	/**
	 * Walks every mValueMap entry, appending "text," for each selected button and recording each
	 * button's text in mMemList with status 1 or 0. The order follows HashMap iteration, not
	 * screen order. Example: selected buttons showing A and B give "A,B,", which the trim below
	 * turns into "A,B".
	 */
	private String getSelectedValues() {
		mMemList.clear();
		StringBuffer buff = new StringBuffer();
		Iterator<Map.Entry<Integer, Boolean>> iter = mValueMap.entrySet().iterator();
		while (iter.hasNext()) {
			HobbyLabel label = new HobbyLabel();
			Map.Entry<Integer, Boolean> entry = iter.next();
			String value = ((Button) findViewById(entry.getKey())).getText().toString();
			if (entry.getValue()) {
				buff.append(value + ",");
				label.setStatus(1);
			} else {
				label.setStatus(0);
			}
			label.setValue(value);
			mMemList.add(label);
		}

		String result = buff.toString();
		// The check keeps the trailing-comma cut from running on an empty buffer when nothing is
		// selected.
		if (!result.isEmpty()) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private void parseHobbyResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		boolean success = result.isSuccess();
		if (success) {
			DldqUtils.makeToastMsg(this, getString(R.string.edit_hooby_bran_success_str)).show();
			// mMemList was filled by the getSelectedValues call in startNext, so it holds all ten
			// labels with their chosen status.
			if (!mMemList.isEmpty()) {
				if (mChooseHobby) {
					getLoginUser().setTagsMatchList(mMemList);
				} else {
					getLoginUser().setBrandMatchList(mMemList);
				}
			}
			finish();
		} else {
			// On failure the screen stays open with the server's message, so the user can retry.
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}
}
