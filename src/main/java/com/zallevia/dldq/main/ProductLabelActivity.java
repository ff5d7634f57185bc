/*
 * Lets the user edit the labels of a product and returns them to the caller. Labels passed in
 * through the "plabels" extra, typed in, or picked from a server list of hot tags appear as
 * removable buttons in mUserLabel. Those buttons are the only record of the chosen labels, and
 * backToRelease reads their texts back in child order. Hot tags are fetched once at start, parsed
 * into mListLabel, and drawn as tappable buttons in mSystemLabel.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.HobbyLabel;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.FlowLayout;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductLabelActivity extends DldqActivity {
	
	/**
	 * Hot tags from the latest successful response, cleared before each parse.
	 */
	private List<HobbyLabel> mListLabel = new ArrayList<HobbyLabel>();
	private EditText mLabelView;
	private Button mConfirmBtn;
	
	private FlowLayout mUserLabel;
	private FlowLayout mSystemLabel;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_product_label_layout);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mBackBtn){
			finish();
		}else if(v == mConfirmBtn){
			//添加按钮
			addNewLabelDel();
		}else if(v == mNextView){
			backToRelease();
		}
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.release_product_label_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.ok_str);
		mNextView.setOnClickListener(this);
		mLabelView = (EditText) findViewById(R.id.product_label_edit);
		mConfirmBtn = (Button) findViewById(R.id.product_label_ok);
		mConfirmBtn.setOnClickListener(this);
		
		mUserLabel = (FlowLayout) findViewById(R.id.product_label_flowLayout);
		mSystemLabel = (FlowLayout) findViewById(R.id.system_label_flowLayout);
		
		// Incoming labels are placed first, so any labels added later follow them in child order.
		initLabels();
		getHotLabel();
	}
	
	private void getHotLabel() {
		mProgressDialog = DldqUtils.getDialog(this,
				getString(R.string.footer_loading));
		mProgressDialog.show();
		
		RequestParams param = RequestUtil.getParams();
		param.put("userId", getLoginUser().getUserId());
		param.put("method", "goods.tags.list");
		RequestUtil.requestResultGet(param, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// The dialog is dismissed whether or not the request returned data.
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseServerData(data);
				}
			}

		});
	}
	
	private void parseServerData(String data){
		Result requestResult = DldqUtils.parseResult(this, data);
		if(requestResult.isSuccess()){
			try {
				mListLabel.clear();
				// The data is a JSON object whose "tagsMatchList" field holds an array, and Gson
				// maps each element to a HobbyLabel; a JSONException skips drawing the hot tags.
				JSONObject jsonObject = new JSONObject(requestResult.getData());
				JSONArray jsonArray = new JSONArray(jsonObject.getString("tagsMatchList"));
				Gson gson = new Gson();
				int len = jsonArray.length();
				for(int i = 0; i < len; i++){
					HobbyLabel label = gson.fromJson(jsonArray.get(i).toString(), HobbyLabel.class);
					mListLabel.add(label);
				}
				initHotLabels();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			DldqUtils.makeToastMsg(this, requestResult.getMessage()).show();
		}
	}
	
	private void initHotLabels(){
		if(!mListLabel.isEmpty()){
			for(HobbyLabel label: mListLabel){
				Button btn = getNewLabel(label.getValue());
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Adding is refused once five labels are present, because the check is
						// more than four; the same text can still be added more than once.
						if(mUserLabel.getChildCount() > 4){
							DldqUtils.makeToastMsg(ProductLabelActivity.this, getString(R.string.add_label_max_error_str)).show();
						}else{
							Button origin = (Button)v;
							Button btnDel = getNewLabelDel(origin.getText().toString());
							btnDel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Removing the button is all it takes to drop the label from
									// the result.
									mUserLabel.removeView(v);
								}
							});
							mUserLabel.addView(btnDel);
						}
					}
				});
				mSystemLabel.addView(btn);
			}
		}
	}

	private void initLabels(){
		String labels = getIntent().getStringExtra("plabels");
		if (labels != null && !labels.equals("")) {
			// Splits on commas, so "a,b" gives two buttons; a null or empty extra adds none.
			String[] arrlabels = labels.split(",");
			for (String item : arrlabels) {
				Button btn = getNewLabelDel(item);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mUserLabel.removeView(v);
					}
				});
				mUserLabel.addView(btn);
			}
		}
	}
	
	private void addNewLabelDel(){
		if(mUserLabel.getChildCount() > 4){
			DldqUtils.makeToastMsg(this, getString(R.string.add_label_max_error_str)).show();
		}else {
			String labelstr = mLabelView.getText().toString();
			// A typed label must have 1 to 10 characters, and the field is cleared only when the
			// label is accepted.
			if(labelstr == null || labelstr.equals("")){
				DldqUtils.makeToastMsg(this, getString(R.string.add_label_empty_error_str)).show();
			}else if(labelstr.length() > 10){
				DldqUtils.makeToastMsg(this, getString(R.string.add_label_maxlen_error_str)).show();
			}else {
				mLabelView.setText("");
				Button btn = getNewLabelDel(labelstr);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mUserLabel.removeView(v);
					}
				});
				mUserLabel.addView(btn);
			}
		}
	}
	
	private Button getNewLabel(String str){
		// Inflated against the target layout without attaching it, so the caller adds it.
		Button newView = (Button) mInflater.inflate(R.layout.item_product_label, mSystemLabel, false);
		newView.setText(str);
		return newView;
	}
	
	private Button getNewLabelDel(String str){
		Button newView = (Button) mInflater.inflate(R.layout.item_product_label_del, mUserLabel, false);
		newView.setText(str);
		return newView;
	}
	
	private void backToRelease(){
		int count = mUserLabel.getChildCount();
		// Texts are joined with commas and no trailing comma: labels a, b and c give "a,b,c", and
		// no labels give an empty string.
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < count; i++){
			Button btn = (Button) mUserLabel.getChildAt(i);
			if(i != count - 1){
				buff.append(btn.getText().toString() + ",");
			}else{
				buff.append(btn.getText().toString());
			}
		}
		// The result goes back on the intent this screen was started with, under "labels".
		Intent intent = getIntent();
		intent.putExtra("labels", buff.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
