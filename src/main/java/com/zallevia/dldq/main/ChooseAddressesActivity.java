/*
 * Shows the logged-in user's postal addresses in a list and hands the tapped one back to the
 * activity that started this screen. Every resume shows a loading dialog and sends a
 * "user.address.list" GET request. The reply's JSON array is mapped with Gson into mAddresses,
 * which the adapter reads to build its rows. A tap stores the chosen PostAddress in the launching
 * intent under "address" and finishes with RESULT_OK. The right action-bar button opens
 * AddressesActivity, and coming back from it runs the reload again through onResume.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.PostAddress;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseAddressesActivity extends DldqActivity{
	private LayoutInflater mInflater;
	/**
	 * Backing list shared by the parser and the adapter; it is cleared and refilled in place, so
	 * the adapter needs no new reference, only a notify.
	 */
	private List<PostAddress> mAddresses = new ArrayList<PostAddress>();
	private AddressAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_addresses_layout);
		mContext = this;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView)findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView)findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.choose_address_title_str);
		mNextView = (TextView)findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.manage_address_str);
		mNextView.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.postaladdresses_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Any position below getCount() maps to an address; a position equal to the count
				// lies past the last address and is ignored, so with 3 addresses only taps on 0 to
				// 2 return a result.
				if(position != mAdapter.getCount()){
					// Reuses the intent that launched this activity as the result intent, so
					// extras the caller sent come back along with the chosen address.
					Intent i  = getIntent();
					i.putExtra("address", (PostAddress)mAdapter.getItem(position));
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
		mAdapter = new AddressAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The user and dialog are fetched again on each resume, so edits made in AddressesActivity
		// show up on return; requestAddresses reads mUser.getUserId(), so a login user is needed
		// here.
		mUser = getLoginUser();
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.footer_loading));
		mProgressDialog.show();
		requestAddresses();
	}
	
	public void onClick(View v){
    	super.onClick(v);
    	switch(v.getId()){
    	case R.id.dldq_actionbar_back:
    		finish();
    		break;
    	case R.id.dldq_actionbar_right:
    		startManageAddress();
    		break;
    	}
    }
	
	private void startManageAddress(){
		Intent i = new Intent(mContext, AddressesActivity.class);
		startActivity(i);
	}
	
	private void requestAddresses(){
		RequestParams params = RequestUtil.getParams();
        params.put("userId", mUser.getUserId());
        params.put("method", "user.address.list");
        RequestUtil.requestResultGet(params,new OnDataLoadedListener(){

			@Override
			public void onDataLoaded(String result) {
				// The dialog is closed before the null check so it also goes away when no reply
				// text arrives; in that case the earlier list stays as it was.
				if(mProgressDialog != null) mProgressDialog.dismiss();
				if(result != null){
					parseAddressResult(result);
				}
			}
        });
	}
	
	private void parseAddressResult(String result){
		Result r = DldqUtils.parseResult(mContext, result);
		if(r.isSuccess()){
			try {
				// The list is cleared only after a successful result, so a failed reply keeps the
				// old rows and shows the server's message as a toast instead.
				mAddresses.clear();
				JSONArray addresses = new JSONArray(r.getData());
				Gson gson = new Gson();
				int size = addresses.length();
				for(int i=0; i<size; i++){
					// Each array element is turned back into JSON text and mapped by Gson onto
					// PostAddress's fields.
					PostAddress address = gson.fromJson(addresses.get(i).toString(), PostAddress.class);
					mAddresses.add(address);
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(ChooseAddressesActivity.this,r.getMessage()).show();
		}
	}
	

	class AddressAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mAddresses.size();
		}

		@Override
		public Object getItem(int position) {
			return mAddresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A row view is inflated and its child views looked up only when no recycled view is
			// offered; recycled rows reuse the holder stored in their tag.
			if(convertView == null){
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.post_address_item_layout, null);
				vh.name = (TextView)convertView.findViewById(R.id.address_name);
				vh.phone = (TextView)convertView.findViewById(R.id.address_phone);
				vh.address = (TextView)convertView.findViewById(R.id.address_address);
				vh.defaultAddress = (ImageView)convertView.findViewById(R.id.address_default);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			PostAddress a = mAddresses.get(position);
			// The values are set as hints rather than text, so they show in the hint style of each
			// TextView.
			vh.name.setHint(a.getRealName());
			vh.phone.setHint(a.getPhone());
			vh.address.setHint(a.getAddress());
			// Visibility is set in both branches because a recycled row may still carry the
			// previous row's marker state; only an isDefault of 1 shows it.
			if(a.getIsDefault() == 1) vh.defaultAddress.setVisibility(View.VISIBLE);
			else vh.defaultAddress.setVisibility(View.GONE);
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		TextView phone;
		TextView address;
		ImageView defaultAddress;
	}
}
