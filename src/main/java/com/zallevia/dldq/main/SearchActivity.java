/*
 * Searches either users or products by keyword and shows the results in one of two lists under a
 * pair of tabs. mCurrentTag holds the selected tab: the tab views flip it, and updateSearchState
 * repaints the tab highlights, list visibility and empty view from it. The search_cancel view
 * starts a request whose method name depends on the tab, and the response fills mUsers or
 * mProducts, which back the two adapters. Tapping a user opens PersonInfoDetailActivity. The
 * product adapter posts share requests to mShareHandler, which sends a product web page to WeChat
 * through weixinApi.
 */
package com.zallevia.dldq.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.SearchReleaseAdapter;
import com.zallevia.dldq.adapter.SearchUserAdapter;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.ClearEditText;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 搜索页面
 */
public class SearchActivity extends DldqActivity {

	private ListView mUserListView;
	private ListView mReleaseListView;
	private View mEmptyView;
	private TextView mUserView;
	private TextView mReleaseView;
	private View mCancel;
	private ClearEditText mSearchEditText;
	private SearchUserAdapter mSearchUserAdapter;
	private SearchReleaseAdapter mSearchReleaseAdapter;
	/**
	 * Backing lists shared with the adapters; they are filled in place rather than replaced, so
	 * the adapters keep seeing them until onDestroy sets them to null.
	 */
	private List<User> mUsers=new ArrayList<User>();
	private List<Product> mProducts=new ArrayList<Product>();
	/**
	 * True while the user tab is selected, false for the product tab.
	 */
	private boolean mCurrentTag=true;
	private boolean mIsSearching=false;
	private IWXAPI weixinApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_main_layout);
		mContext=this;
		// The WeChat API object is created and registered once here and is used by
		// sharedToFriends.
		weixinApi=WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
		initViews();
	}

	private void initViews(){
		mSearchEditText=(ClearEditText) findViewById(R.id.search_edit);
		mCancel=findViewById(R.id.search_cancel);	
		mCancel.setOnClickListener(this);
		mUserView=(TextView) findViewById(R.id.search_user);
		mUserView.setOnClickListener(this);
		mReleaseView=(TextView) findViewById(R.id.search_release);
		mReleaseView.setOnClickListener(this);
		mEmptyView=findViewById(R.id.search_empty);
		mUserListView=(ListView) findViewById(R.id.search_buyer_listview);
		mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter position maps directly to the user, whose id is passed as the userId
				// extra.
				User user=(User) mSearchUserAdapter.getItem(position);
				Intent mIntent=new Intent(mContext,PersonInfoDetailActivity.class);
				mIntent.putExtra("userId", user.getUserId());
				mContext.startActivity(mIntent);
			}
		});
		mReleaseListView=(ListView) findViewById(R.id.search_release_listview);

		mSearchUserAdapter=new SearchUserAdapter(mContext, mUsers);
		mUserListView.setAdapter(mSearchUserAdapter);
		// The product adapter gets mShareHandler so its rows can ask this activity to share.
		mSearchReleaseAdapter=new SearchReleaseAdapter(mContext, mProducts,mShareHandler);
		mReleaseListView.setAdapter(mSearchReleaseAdapter);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_cancel:
			startSearch();
			break;
		case R.id.search_user:
			// A tab click repaints only when the tab actually changes; it does not start a new
			// search.
			if (!mCurrentTag) {
				mCurrentTag=true;
				updateSearchState();	
			}
			break;
		case R.id.search_release:
			if (mCurrentTag) {
				mCurrentTag=false;
				updateSearchState();	
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Selected tab gets its highlight drawable and white text, the other none and gray; only the
	 * selected list is visible, and the empty view shows when that tab's list is empty, so a tab
	 * never searched shows it.
	 */
	@SuppressLint("ResourceAsColor")
	private void updateSearchState(){
		if (mCurrentTag) {
			mUserView.setBackground(getResources().getDrawable(R.drawable.search_user_selected));
			mUserView.setTextColor(getResources().getColor(R.color.white));
			mReleaseView.setBackground(null);
			mReleaseView.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
			mUserListView.setVisibility(View.VISIBLE);
			mReleaseListView.setVisibility(View.GONE);
			if (mUsers.isEmpty()) {
				mEmptyView.setVisibility(View.VISIBLE);
			}else {
				mEmptyView.setVisibility(View.GONE);
			}
		}else {
			mUserView.setBackground(null);
			mUserView.setTextColor(getResources().getColor(R.color.btn_gray_pressed));
			mReleaseView.setBackground(getResources().getDrawable(R.drawable.search_release_selected));
			mReleaseView.setTextColor(getResources().getColor(R.color.white));
			mUserListView.setVisibility(View.GONE);
			mReleaseListView.setVisibility(View.VISIBLE);
			if (mProducts.isEmpty()) {
				mEmptyView.setVisibility(View.VISIBLE);
			}else {
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUsers=null;
		mProducts=null;
	}

	private void startSearch() {
		mIsSearching=true;
		String keyWordStr=mSearchEditText.getText().toString();
		// An empty keyword shows a toast and sends nothing; the text is not trimmed, so a single
		// space is still searched.
		if (keyWordStr==null||keyWordStr.equals("")) {
			DldqUtils.makeToastMsg(mContext, "请输入搜索内容").show();
			return ;
		}
		RequestParams params=RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		// Asks for a page size of 40.
		params.put("pageSize", "40");
		params.put("keyword", keyWordStr);
		params.put("method", mCurrentTag?"search.user.list":"search.goods.list");
		// Captured so the parser matches the request even if the tab changes before the response
		// arrives.
		final boolean userSearch=mCurrentTag;
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// After onDestroy the lists are gone, and the response is dropped.
				if (data!=null&&mUsers!=null) {
					// The parser is chosen by the tab the search was made on; the empty view then
					// follows the tab selected when the response arrives.
					if (userSearch) {
						parseSearchUserData(data);
					}else {
						parseSearchProductData(data);
					}
					updateSearchState();
				}
			}
		});
	}

	private void parseSearchUserData(String data) {
		// On success the list is cleared and refilled from the JSON array in the result's data,
		// one Gson-parsed User per element; on failure the server message is toasted and the old
		// results stay.
		Result result=DldqUtils.parseResult(this,data);
		boolean isOk=result.isSuccess();
		if (isOk) {
			mUsers.clear();
			try {
				Gson mGson=new Gson();
				JSONArray mArray=new JSONArray(result.getData());
				int mSize=mArray.length();
				if (mSize>0) {
					// This empty-view choice is overwritten by updateSearchState right after
					// parsing.
					mEmptyView.setVisibility(View.GONE);
					for (int i = 0; i <mSize; i++) {
						User user=mGson.fromJson(mArray.get(i).toString(), User.class);
						mUsers.add(user);
					}
				}else {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				mSearchUserAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				// A malformed array is only logged; users added before the error stay in the list,
				// and the adapter is not notified.
				e.printStackTrace();
			}
		}else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	private void parseSearchProductData(String data) {
		// Mirrors parseSearchUserData for products: clear, refill with Product objects, then
		// notify mSearchReleaseAdapter.
		Result result=DldqUtils.parseResult(this,data);
		boolean isOk=result.isSuccess();
		if (isOk) {
			mProducts.clear();
			try {
				Gson mGson=new Gson();
				JSONArray mArray=new JSONArray(result.getData());
				int mSize=mArray.length();
				if (mSize>0) {
					mEmptyView.setVisibility(View.GONE);
					for (int i = 0; i <mSize; i++) {
						Product mProduct=mGson.fromJson(mArray.get(i).toString(), Product.class);
						mProducts.add(mProduct);
					}
				}else {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				mSearchReleaseAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	/**
	 * Created when the activity is constructed, so share requests run on the main thread. A
	 * message with what 110 carries the Product in obj; arg1 of 1 chooses the timeline, and any
	 * other value a chat.
	 */
	private Handler mShareHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 110:
				sharedToFriends((Product) msg.obj,msg.arg1==1);
				break;
			}
		}

	};

	private void sharedToFriends(Product product, boolean isShareToFriends) {	
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared page link carries the logged-in user's id and the product's goods id.
		String url = "http://share-host.example:8080/share/goods?appKey=android&userId="
				+ DldqApplication.getInstance().getLoginUser().getUserId()
				+ "&goodsId=" + product.getGoodsId();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);	
		String title=null;
		// The description serves as both title and description; when it is null or empty, a fixed
		// promotional line is used instead.
		if (product.getDescription() != null
				&& !product.getDescription().equals("")) {
			title = product.getDescription();
		} else {
			title = "我在「代来代去」上的新发现，快来看看吧！";
		}
		msg.title = title;
		msg.description =title;
		// The first image is looked up in ImageLoader's memory cache under its URL; until it is
		// loaded the share goes without a thumbnail. It is scaled to 80x80 for the thumbnail.
		Bitmap mBitmap = ImageLoader.getInstance().getMemoryCache().get(product.getImages()[0]);		
		if (mBitmap != null) {
			Bitmap thump = Bitmap.createScaledBitmap(mBitmap, 80, 80, true);
			msg.thumbData = DldqUtils.bmpToByteArray(thump, true);		
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true sends to WXSceneTimeline, false to WXSceneSession.
		req.scene = isShareToFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		weixinApi.sendReq(req);
	}

}
