/*
 * Shows a paged product list with pull-down refresh and scroll-to-load, and shares a product to
 * WeChat. The refresh listener sets currentPage and calls loadData, which sends a "goods.list"
 * request. parseData turns the JSON reply into Product objects in mProductsData, which is the list
 * the adapter draws. After each reply, resetPullView ends the spinners and setLastUpdateTime
 * redraws the refresh label. Messages posted to mShareHandler reach sharedToFriends, which sends a
 * webpage message through the WeChat API object created in onActivityCreated.
 */
package com.zallevia.dldq.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.StrollAdapter;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.pullfresh.PullToRefreshBase;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;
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

public class StrollFragment extends Fragment {
	private Context mContext;
	private IWXAPI weixinApi;// 微信api

	private ListView mProductListView;
	private PullToRefreshListView mPullToRefreshListView;

	private StrollAdapter mStrollAdapter;

	private List<Product> mProductsData;
	private boolean mIsLoading = true;

	/**
	 * Next page to request, starting at 1; pull-down resets it to 1, and each non-empty page moves
	 * it up by one.
	 */
	private int currentPage = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.child_stroll_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The WeChat API is created and registered before initViews, because share messages can
		// arrive through the adapter's handler once the list shows rows.
		mContext = getActivity();

		weixinApi = WXAPIFactory.createWXAPI(mContext,
				"YOUR_WEIXIN_APP_ID", true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");

		initViews(getView());
	}

	private void initViews(View v) {
		mProductsData = new ArrayList<Product>();

		mPullToRefreshListView = (PullToRefreshListView) getView()
				.findViewById(R.id.stroll_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);

		mProductListView = mPullToRefreshListView.getRefreshableView();
		mProductListView.setDivider(null);
		// The adapter holds the same list instance that parseData clears and fills, so
		// notifyDataSetChanged is enough to redraw it.
		mStrollAdapter = new StrollAdapter(mContext, mProductsData,
				mShareHandler);
		mProductListView.setAdapter(mStrollAdapter);

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsLoading = true;
						currentPage = 1;
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsLoading = false;
						loadData();
					}
				});

		// 设置上一次刷新时间
		setLastUpdateTime();
		// Starts a pull-down refresh in code; through the listener above, that sets currentPage to
		// 1 and makes the first request.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		// The logged-in user's id is sent with each page request, so a user must be logged in
		// before this runs.
		params.put("userId", DldqApplication.getInstance()
				.getLoginUser().getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", "goods.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// A null reply only stops the spinners: the list, page number and stored refresh
				// time stay as they were.
				if (data != null) {
					parseData(data);
				} else {
					resetPullView();
				}
			}
		});
	}

	private void parseData(String data) {
		// A reply whose result is not a success shows the server message and stops the spinners
		// without touching the list.
		Result result = DldqUtils.parseResult(getActivity(), data);
		boolean success = result.isSuccess();
		if (success) {
			Gson gson = new Gson();
			try {
				JSONArray dataArray = new JSONArray(result.getData());
				int len = dataArray.length();
				// Page 1 replaces the list, also when it comes back empty; after an empty page
				// currentPage stays put, so the next scroll asks for the same page again.
				if (currentPage == 1) {
					mProductsData.clear();
				}
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						// Each array element is turned back into JSON text and mapped onto Product
						// by Gson, one element at a time.
						Product product = gson.fromJson(dataArray.get(i)
								.toString(), Product.class);
						mProductsData.add(product);
					}
					currentPage++;
				}
				mStrollAdapter.notifyDataSetChanged();

				resetPullView();

				// With an empty list after page 1, a toast says there is nothing posted yet.
				if (mProductsData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无发布信息").show();
				}
				// The refresh time is stored only after a reply parsed without error.
				PreferenceUtils.getInstance(mContext)
						.setFoundStrollLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				resetPullView();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		// Both directions are ended, since the same method closes out pull-down and scroll loads.
		// More data is always reported as available, so scroll loading stays on even after an
		// empty page.
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	/**
	 * 设置上一次刷新时间
	 */
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext)
				.getFoundStrollLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	/**
	 * A message with what 100 carries the Product in obj, and arg1 picks the target: 1 shares to
	 * the timeline and any other value to a chat.
	 */
	private Handler mShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				sharedToFriends((Product) msg.obj, msg.arg1 == 1);
			}
		}
	};

	private void sharedToFriends(Product product, boolean isShareToFriends) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://api.example:8080/share/goods?" + "appKey=android" + "&userId="
				+ DldqApplication.getInstance().getLoginUser().getUserId() + "&goodsId=" + product.getGoodsId();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String title;
		// A null or empty description falls back to a fixed invitation text, and the chosen text
		// is used as both title and description.
		if (product.getDescription() != null && !product.getDescription().equals("")) {
			title = product.getDescription();
		} else {
			title = "我在「代来代去」上的新发现，快来看看吧！";
		}
		msg.title = title;
		msg.description = title;
		// The first image URL is the memory-cache key; while that image is not loaded yet the
		// share goes without a thumbnail. It is scaled to 80x80.
		Bitmap tmp = ImageLoader.getInstance().getMemoryCache()
				.get(product.getImages()[0]);
		if (tmp != null) {
			Bitmap thumb = Bitmap.createScaledBitmap(tmp, 80, 80, true);
			msg.thumbData = DldqUtils.bmpToByteArray(thumb, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, tags this send request.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		req.scene = isShareToFriends ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		weixinApi.sendReq(req);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses Baidu page statistics for this fragment; it pairs with the onResume call below.
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
