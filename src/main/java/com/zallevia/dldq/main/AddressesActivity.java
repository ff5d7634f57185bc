/*
 * Lists the logged-in user's postal addresses. The user can open one for editing, add one through
 * the list footer, or delete one from a long-press context menu. Every onResume shows a loading
 * dialog and requests user.address.list, and parseAddressResult refills mAddresses, the list that
 * AddressAdapter reads, so the list reloads after returning from AddNewAddressActivity. A long
 * press records the row in mDeleteAddress; deleteAddress sends it as user.address.del, and
 * parseDeleteResult removes it locally on success.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class AddressesActivity extends DldqActivity {
	
	/**
	 * The request code that onActivityResult checks for.
	 */
	private static final int REQUEST_CODE = 600;
	/**
	 * Item id of the only context-menu entry, delete.
	 */
	private static final int MENU_DELETE = 0;
	
	
	private View mFooterView;
	private ListView mListView;
	private LayoutInflater mInflater;
	private AddressAdapter mAdapter;
	
	/**
	 * Backing list for the adapter; each successful list reply clears and refills it.
	 */
	private List<PostAddress> mAddresses = new ArrayList<PostAddress>();
	
	/**
	 * The row chosen by the last long press. It is kept until a delete reply succeeds and is then
	 * set to null.
	 */
	private PostAddress mDeleteAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_addresses_layout);
		mContext = this;
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.user_info_detail_newsletter_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.postaladdresses_list);
		// The footer is inflated with no parent and added before setAdapter, so it appears as the
		// last row, after every address.
		mFooterView = mInflater.inflate(R.layout.add_address_footer, null);
		mFooterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddNewAddress();
			}
		});
		mListView.addFooterView(mFooterView);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// With one footer and no header, the footer's position equals the adapter count.
				// For example, with 3 addresses, positions 0 to 2 open the editor and position 3
				// is the footer, which is skipped here.
				if (position != mAdapter.getCount()) {
					Intent intent = new Intent(mContext, AddNewAddressActivity.class);
					// PostAddress travels as a Serializable extra; the editor reads it back under
					// the same "address" key.
					intent.putExtra("address", (PostAddress) mAdapter.getItem(position));
					startActivity(intent);
				}
			}
		});
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer row has no address behind it: the press is taken, so no menu opens
				if (position >= mAddresses.size()) {
					return true;
				}
				mDeleteAddress = mAddresses.get(position);
				// The menu is opened by hand after the row is recorded, so that
				// onContextItemSelected acts on that address.
				mListView.showContextMenu();
				return true;
			}

		});
		// The activity itself builds the menu, in onCreateContextMenu.
		mListView.setOnCreateContextMenuListener(this);
		
		mAdapter = new AddressAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_DELETE, 0, R.string.delete_str);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			deleteAddress();
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		mUser = getLoginUser();
		// A new dialog is built and shown on every resume, and the callback in requestAddresses
		// dismisses it.
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.footer_loading));
		mProgressDialog.show();
		requestAddresses();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void startAddNewAddress() {
		Intent intent = new Intent(mContext, AddNewAddressActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			PostAddress address = (PostAddress) data.getExtras().get("addAddress");
			mAddresses.add(address);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void requestAddresses() {
		RequestParams params = RequestUtil.getParams();
		// mUser is set just before this call in onResume, so the request uses the current login.
		params.put("userId", mUser.getUserId());
		params.put("method", "user.address.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseAddressResult(data);
				}
			}
		});
	}
	
	private void parseAddressResult(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			try {
				// The list is cleared only after a successful reply; on failure the current rows
				// stay and the server message is shown instead.
				mAddresses.clear();
				JSONArray array = new JSONArray(result.getData());
				Gson gson = new Gson();
				for (int i = 0, size = array.length(); i < size; i ++) {
					// Each array element is turned back into JSON text and mapped to a PostAddress
					// by Gson, keeping the server's order.
					PostAddress address = gson.fromJson(array.get(i).toString(), PostAddress.class);
					mAddresses.add(address);
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}
	
	private void deleteAddress() {
		// Uses the address recorded by the last long press.
		long delId = mDeleteAddress.getId();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("method", "user.address.del");
		params.put("addressId", delId + "");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseDeleteResult(data);
				}
			}
		});
	}
	
	private void parseDeleteResult(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			// The object being removed was taken from mAddresses itself, so this drops that same
			// row.
			mAddresses.remove(mDeleteAddress);
			mDeleteAddress = null;
			mAdapter.notifyDataSetChanged();
		}
		// The message is shown for success and failure alike.
		DldqUtils.makeToastMsg(this, result.getMessage()).show();
	}
	
	class AddressAdapter extends BaseAdapter {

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
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// View-holder reuse: a new row is inflated once and keeps its child lookups in its
			// tag, and recycled rows read them back from the tag.
			if (contentView == null) {
				viewHolder = new ViewHolder();
				contentView = mInflater.inflate(R.layout.post_address_item_layout, null);
				viewHolder.name = (TextView) contentView.findViewById(R.id.address_name);
				viewHolder.phone = (TextView) contentView.findViewById(R.id.address_phone);
				viewHolder.address = (TextView) contentView.findViewById(R.id.address_address);
				viewHolder.defaultAddress = (ImageView) contentView.findViewById(R.id.address_default);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			PostAddress address = mAddresses.get(position);
			// The values are set as hints, not as the views' text.
			viewHolder.name.setHint(address.getRealName());
			viewHolder.phone.setHint(address.getPhone());
			viewHolder.address.setHint(address.getAddress());
			// The default marker shows only when isDefault is 1. Setting GONE otherwise matters
			// because a recycled row may still show the marker from an earlier address.
			if (address.getIsDefault() == 1) {
				viewHolder.defaultAddress.setVisibility(View.VISIBLE);
			} else {
				viewHolder.defaultAddress.setVisibility(View.GONE);
			}
			return contentView;
		}

	}

	/**
	 * Holds one row's child views so that getView skips findViewById for recycled rows.
	 */
	class ViewHolder {
		TextView name;
		TextView phone;
		TextView address;
		ImageView defaultAddress;
	}


}
