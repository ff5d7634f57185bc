/*
 * Shows one product's detail header above its paged comment list, and lets the user comment,
 * reply, like, chat, share to WeChat, and delete or report the product. onCreate reads the goods
 * id and image count from the intent, and initViews builds the header (its picture grid layout
 * chosen from that count) and starts a pull-down refresh. requestComments sends a "goods.detail"
 * request; parseCommentsData stores the returned Product, fills the header once and appends that
 * page's comments to mComments, which backs the adapter. mIsLoading and mProduct block the header
 * actions until a successful response, and mTempComment holds the reply target that sendComments
 * reads.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.adapter.CommentsAdapter;
import com.zallevia.dldq.model.Comments;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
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

/**
 * Relies on fields and behaviour inherited from DldqActivity (mBackBtn, mTitle, mNextView,
 * mContext, mProgressDialog, getLoginUser and the base onClick), so initViews must assign those
 * views before clicks arrive.
 */
public class CommentsActivity extends DldqActivity {

	/**
	 * The list view inside it is taken out as mListView; the header view is added to that inner
	 * list, not to this wrapper.
	 */
	private PullToRefreshListView mPullToRefreshListView;

	private ListView mListView;

	// 所有的评论
	private List<Comments> mComments = new ArrayList<Comments>();

	/**
	 * Holds the same list object as mComments, so every change to mComments must be followed by
	 * notifyDataSetChanged to show up.
	 */
	private CommentsAdapter mCommentsAdapter;

	// 第几页
	private int currentPage;

	// 要评论的商品的ID
	private String mGoodsId;

	// 商品图片数量
	private int mGoodsImagesCount = 1;

	private LayoutInflater mInflater;

	/**
	 * Null until the first successful detail response, and replaced by a new object on every later
	 * page response; the header actions and sendComments check it before use.
	 */
	private Product mProduct;

	// header中的控件
	private ImageView avatar;

	// V标识
	private ImageView vTag;

	private TextView nickName;

	private TextView master;

	private TextView description;

	private ImageView chat;

	// 中间九宫格部分
	private FrameLayout layout;
	/**
	 * Only the slots present in the layout chosen by getChildView are assigned; with one picture
	 * only image0 is set, and the rest stay null.
	 */
	private ImageView image0;
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;
	private ImageView image5;
	private ImageView image6;
	private ImageView image7;
	private ImageView image8;
	// 中间九宫格部分结束

	private TextView price;

	private TextView time;

	private TextView area;

	private TextView label;

	private ImageView like;

	private ImageView comment;

	private ImageView more;
	// header中的控件结束

	// 人民币符号
	private Drawable mPriceLeft;

	// 评论部分的输入框
	private EditText mCommentEditView;

	private Button mSendBtn;

	// 回复
	private Comments mTempComment;

	// 微信
	private IWXAPI weixinApi;

	/**
	 * With no extras, mGoodsId stays null, so requestComments never sends anything and mIsLoading
	 * stays true, leaving the header actions inert.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_comments_layout);

		Bundle bun = getIntent().getExtras();

		if (bun != null) {
			mGoodsId = bun.getString("goodsId", null);
			mGoodsImagesCount = bun.getInt("goodsCount", 1);
		}

		// The WeChat API object is created and registered once here so that sharedToFriends can
		// send requests later through the same instance.
		weixinApi = WXAPIFactory.createWXAPI(this,"YOUR_WEIXIN_APP_ID",true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// setCompoundDrawables in formarPrice draws a drawable only at its set bounds, so the
		// currency sign is given its minimum size here once and reused for every price.
		mPriceLeft = getResources().getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(
				0,
				0,
				mPriceLeft.getMinimumWidth(),
				mPriceLeft.getMinimumHeight());
		// Must run after mInflater is assigned, because initViews inflates the header and the
		// picture grid with it.
		initViews();
	}

	/**
	 * Wires the action bar, header, comment input and adapter, then starts the first load; header
	 * views must exist before any response reaches initInfoViews.
	 */
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.comment_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_list);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);

		mListView = mPullToRefreshListView.getRefreshableView();

		View headerView = mInflater.inflate(R.layout.comments_header, null);

		// The header sits at list position 0 and is added before setAdapter, so every comment's
		// list position is its index in mComments plus one.
		mListView.addHeaderView(headerView);

		avatar = (ImageView) headerView.findViewById(R.id.comments_avatar);
		avatar.setOnClickListener(this);

		vTag = (ImageView) headerView.findViewById(R.id.comments_authenticate);
		nickName = (TextView) headerView.findViewById(R.id.comments_nickname);
		master = (TextView) headerView.findViewById(R.id.comments_master);

		// 描述
		description = (TextView) headerView.findViewById(R.id.comments_description);

		// 聊天
		chat = (ImageView) headerView.findViewById(R.id.comments_chat);
		chat.setOnClickListener(this);

		// 中间九宫格部分
		layout = (FrameLayout) headerView.findViewById(R.id.comments_gridview);
		// The grid layout is picked from the intent's count before any product data exists;
		// initImagesView later fills these same slots.
		View child = getChildView(mGoodsImagesCount);

		layout.addView(child);
		// 中间九宫格部分结束

		// 价格
		price = (TextView) headerView.findViewById(R.id.comments_price);
		time = (TextView) headerView.findViewById(R.id.comments_time);
		area = (TextView) headerView.findViewById(R.id.comments_area);
		label = (TextView) headerView.findViewById(R.id.comments_label);

		like = (ImageView) headerView.findViewById(R.id.comments_like);
		like.setOnClickListener(this);
		comment = (ImageView) headerView.findViewById(R.id.comments_comment);
		comment.setVisibility(View.INVISIBLE);

		more = (ImageView) headerView.findViewById(R.id.comments_more);
		more.setOnClickListener(this);

		// mContext has to be set before the adapter is built and before setLastUpdateTime, both of
		// which read it.
		mContext = this;

		mCommentEditView = (EditText) findViewById(R.id.comment_input);

		mSendBtn = (Button) findViewById(R.id.comment_send);
		mSendBtn.setOnClickListener(this);

		mCommentsAdapter = new CommentsAdapter(mContext, mComments);
		mListView.setDivider(null);
		mListView.setAdapter(mCommentsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("devtag1", "xxxxxxxxxxxxxx");
				// Position 0 is the header and is ignored; tapping position 3 selects
				// mComments.get(2). A comment from another user becomes the reply target and its
				// author's nickname goes into the hint, while one's own comment only shows a
				// toast.
				if (position != 0) {
					Comments comment = mComments.get(position - 1);
					if (comment.getFromUserId() != Integer.valueOf(getLoginUser().getUserId())) {
						mTempComment = comment;
						mCommentEditView.setHint(getString(R.string.comment_reply_hint_str)
										+ comment.getFromUserNickName());
					} else {
						DldqUtils.makeToastMsg(mContext,getString(R.string.comment_reply_self_str)).show();

					}
				}
			}

		});

		// Both directions clear any reply target and reset the hint before requesting; only
		// pull-down resets currentPage to 1, which makes parseCommentsData clear the list before
		// adding the new page.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				mTempComment = null;
				mCommentEditView.setHint(getString(R.string.comment_hint_str));
				// Blocks the header actions until the refresh is answered.
				mIsLoading = true;
				requestComments();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsLoading = true;
				mTempComment = null;
				mCommentEditView.setHint(getString(R.string.comment_hint_str));
				requestComments();
			}

		});

		setLastUpdateTime();
		// Starts the first load through the pull-down path, so currentPage begins at 1 rather than
		// its default 0.
		mPullToRefreshListView.doPullRefreshing(true, 500);

	}

	/**
	 * Every page response calls initInfoViews, and this flag makes the header fill happen only for
	 * the first one; onDestroy resets it.
	 */
	private boolean mHasInit = false;
	/**
	 * True until the first response, and again while any refresh is running; the
	 * avatar, chat, like and more actions do nothing while it is set.
	 */
	private boolean mIsLoading = true;

	/**
	 * Fills the header from the product. Role type 3 shows the tag icon, and a system
	 * recommendation flag of 1 shows the master label. The like icon is always the normal one on
	 * the user's own product; otherwise it follows getIsMyLike, with 0 giving the normal icon.
	 */
	private void initInfoViews(Product product) {
		if (mHasInit || product == null)
			return;
		mHasInit = true;
		User user = product.getUserInfo();

		ImageLoader.getInstance().displayImage(
				user.getAvatar() + "!75", avatar);

		vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);

		nickName.setText(user.getNickName());
		master.setVisibility(product.getIsSysRecommend() == 1 ? View.VISIBLE
				: View.INVISIBLE);
		description.setText(product.getDescription());
		description.setMovementMethod(ScrollingMovementMethod.getInstance());
		// 初始化九宫格图片
		initImagesView(product);

		formarPrice(price, product);

		time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));

		setPosition(area, product.getPosition());

		showLable(label, product.getGoodsTags());

		if(user.getUserId().equals(getLoginUser().getUserId())){
			like.setImageResource(R.drawable.product_like_normal);
		}else{
			like.setImageResource(product.getIsMyLike() == 0 ? R.drawable.product_like_normal
					: R.drawable.product_like_pressed);
		}
	}

	/**
	 * Null or empty hides the view with GONE so it takes no space; otherwise the position is shown
	 * as the view's hint text.
	 */
	private void setPosition(TextView pos, String position) {
		if (position == null || position.equals("")) {
			pos.setVisibility(View.GONE);
		} else {
			pos.setVisibility(View.VISIBLE);
			pos.setHint(position);
		}
	}

	/**
	 * Maps the comma-separated picture URLs onto grid slots by the product's count; with four
	 * pictures, slots 0, 1, 3 and 4 are used and 2 and 5 are hidden, giving two rows of two. It
	 * relies on getChildView having built the layout for the same count and on the URL list
	 * holding at least count entries. A count outside 1 to 9 changes nothing.
	 */
	private void initImagesView(Product product) {
		int count = product.getGoodsImagesCount();
		String[] images = formatArr(product.getGoodsImages());
		if (images == null)
			return;
		switch (count) {
		case 1:
			displayImage(images[0], image0, images, 0);
			break;
		case 2:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			image2.setVisibility(View.INVISIBLE);
			break;
		case 3:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			break;
		case 4:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image3, images, 2);
			displayImage(images[3], image4, images, 3);
			image2.setVisibility(View.INVISIBLE);
			image5.setVisibility(View.INVISIBLE);
			break;
		case 5:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			displayImage(images[3], image3, images, 3);
			displayImage(images[4], image4, images, 4);
			image5.setVisibility(View.INVISIBLE);
			break;
		case 6:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			displayImage(images[3], image3, images, 3);
			displayImage(images[4], image4, images, 4);
			displayImage(images[5], image5, images, 5);
			break;
		case 7:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			displayImage(images[3], image3, images, 3);
			displayImage(images[4], image4, images, 4);
			displayImage(images[5], image5, images, 5);
			displayImage(images[6], image6, images, 6);
			image7.setVisibility(View.INVISIBLE);
			image8.setVisibility(View.INVISIBLE);
			break;
		case 8:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			displayImage(images[3], image3, images, 3);
			displayImage(images[4], image4, images, 4);
			displayImage(images[5], image5, images, 5);
			displayImage(images[6], image6, images, 6);
			displayImage(images[7], image7, images, 7);
			image8.setVisibility(View.INVISIBLE);
			break;
		case 9:
			displayImage(images[0], image0, images, 0);
			displayImage(images[1], image1, images, 1);
			displayImage(images[2], image2, images, 2);
			displayImage(images[3], image3, images, 3);
			displayImage(images[4], image4, images, 4);
			displayImage(images[5], image5, images, 5);
			displayImage(images[6], image6, images, 6);
			displayImage(images[7], image7, images, 7);
			displayImage(images[8], image8, images, 8);
			break;
		}
	}

	/**
	 * Returns null for a null or empty string, which makes initImagesView return early; "a,b"
	 * gives two entries.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if (images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}

	/**
	 * Clicking a slot opens the pager with the whole URL array and this slot's index. A lone
	 * picture is loaded with the "!500" suffix, and pictures in a multi-picture grid go through
	 * the two-argument overload with "!75".
	 */
	private void displayImage(String url, ImageView image, final String[] urls,
			final int position) {
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});

		if (urls.length == 1) {
			ImageLoader.getInstance().displayImage(
					url + "!500", image);
		} else {
			displayImage(url, image);
		}
	}

	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(
				url + "!75", image);
	}

	/**
	 * The base class handles the click first; this switch then adds the header, back and send
	 * actions by view id.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.comments_avatar:
			preAvatar();
			break;
		case R.id.comments_chat:
			startChat();
			break;
		case R.id.comments_like:
			startLike();
			break;
		case R.id.comments_more:
			showMoreDialog();
			break;
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.comment_send:
			sendComments();
			break;
		}
	}

	/**
	 * Users are compared by their hx ids, so chatting with oneself is refused with a toast.
	 * ChatActivity receives both the hx id and the full user object.
	 */
	private void startChat() {
		if (mIsLoading || mProduct == null)
			return;
		User currUser = DldqApplication.getInstance().getLoginUser();
		User hxUser = mProduct.getUserInfo();
		if(currUser.getHxUId().equals(hxUser.getHxUId())){
			DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
			return;
		}
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.putExtra("userId", hxUser.getHxUId());
		intent.putExtra("userInfo", hxUser);
		mContext.startActivity(intent);
	}

	/**
	 * Opens the same pager used for product pictures with a one-element array holding the owner's
	 * avatar URL, at index 0.
	 */
	private void preAvatar() {
		if (mIsLoading || mProduct == null)
			return;
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls",
				new String[] { mProduct.getUserInfo().getAvatar() });
		intent.putExtra("image_index", 0);
		mContext.startActivity(intent);
	}

	/**
	 * Toggles the like state on screen before the server answers: with getIsMyLike at 1 it sends
	 * "user.collect.del", sets the flag to 0 and shows the normal icon, and at 0 it does the
	 * reverse. The request has no listener, so a failed call does not undo the local change. The
	 * toast appears only when adding.
	 */
	private void startLike() {
		if (mIsLoading || mProduct == null)
			return;
		String userId = getLoginUser().getUserId();
		String pUserId = mProduct.getUserInfo().getUserId();
		if (userId.equals(pUserId)) {
			Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT)
					.show();
		} else {
			String goodsId = mProduct.getGoodsId() + "";
			boolean isLike = mProduct.getIsMyLike() == 1;

			RequestParams params = RequestUtil.getParams();
			params.put("userId", userId);
			params.put("goodsId", goodsId);
			params.put("method", isLike ? "user.collect.del" : "user.collect.add");

			mProduct.setIsMyLike(isLike ? 0 : 1);
			like.setImageResource(isLike ? R.drawable.product_like_normal
					: R.drawable.product_like_pressed);

			RequestUtil.requestResultGet(params, null);
			
			if (!isLike) {
				DldqUtils.makeToastMsg(mContext,mContext.getResources().getString(R.string.add_to_wishes_str)).show();
			}
		}

	}

	/**
	 * The owner gets the layout with a delete entry; anyone else gets the one with complaint and
	 * buy entries. The sheet opens at the bottom and closes on an outside touch.
	 */
	private void showMoreDialog() {
		if (mIsLoading || mProduct == null)
			return;

		String pUserId = mProduct.getUserInfo().getUserId();

		String userId = getLoginUser().getUserId();

		final boolean isMySelf = pUserId.equals(userId);

		final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
		Window window = dlg.getWindow();

		window.setGravity(Gravity.BOTTOM);

		dlg.setCanceledOnTouchOutside(true);

		dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout
				: R.layout.alert_dialog_more_layout);

		setMoreListener(dlg, isMySelf);

		dlg.show();
	}

	/**
	 * Each handler dismisses the sheet before acting. The share and cancel views are looked up in
	 * both layouts, while the buy view is looked up only in the non-owner layout, the only one
	 * expected to contain it.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself) {
		// 分享
		final View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// true selects the timeline scene in sharedToFriends, and the plain share button
				// below passes false for the session scene.
				sharedToFriends(true);
			}
		});

		final View weixin = dialog.findViewById(R.id.product_more_weixin);
		weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sharedToFriends(false);
			}
		});

		View last;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			last = dialog.findViewById(R.id.product_more_complaint);
			final View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// A seller with role type 1 gets a toast instead of the purchase screen; any
					// other role opens ShoppingActivity with the whole product.
					if (mProduct.getUserInfo().getRoleType() == 1) {
						DldqUtils.makeToastMsg(mContext,
								"TA不是买手，不能申请代购!").show();
					} else {
						Intent intent = new Intent(mContext, ShoppingActivity.class);
						intent.putExtra("product", mProduct);
						mContext.startActivity(intent);
					}
				}

			});
		}

		// The last entry is delete for the owner and complaint otherwise, so one listener branches
		// on isMyself.
		last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isMyself) {
					showDeleteDialog();
				} else {
					showComplaintDialog();
				}
			}
		});

		final View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showDeleteDialog() {
		// The action runs from the button labelled ok, which is set as the negative button; the
		// cancel label sits on the positive button, which has no listener.
		new AlertDialog.Builder(mContext).setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								deleteProduct();
							}
						}).create().show();
	}

	/**
	 * The progress dialog is dismissed as soon as any callback arrives, even with null data, and a
	 * null response shows no toast. The activity stays open after a successful delete.
	 */
	private void deleteProduct() {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext,
				getString(R.string.delete_product_deling_str));

		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId() + "");
		params.put("method", "goods.del");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			public void onDataLoaded(String data) {
				if(pDialog != null){
					pDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					boolean success = result.isSuccess();
					if (success) {
						DldqUtils.makeToastMsg(
								mContext,
								getString(R.string.delete_product_success_str))
								.show();
					} else {
						DldqUtils.makeToastMsg(
								mContext,
								getString(R.string.delete_product_failed_str))
								.show();
					}
				}
			}
		});
	}

	private void showComplaintDialog() {
		new AlertDialog.Builder(mContext).setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								complaintProduct();
							}
						}).create().show();
	}

	/**
	 * Shows no progress dialog; whatever message the server returns is shown as a toast, whether
	 * the complaint succeeded or failed.
	 */
	private void complaintProduct() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId() + "");

		params.put("method", "goods.complaint");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			public void onDataLoaded(String data) {
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					DldqUtils.makeToastMsg(mContext, result.getMessage())
							.show();
				}
			}
		});
	}

	/**
	 * Chooses the grid layout by row count: 1 picture gets the single layout, 2 or 3 one row of
	 * three, 4 to 6 two rows and 7 to 9 three rows. Surplus slots are made INVISIBLE so the
	 * remaining ones keep their positions. Any other count returns null.
	 */
	private View getChildView(int count) {
		View child = null;
		switch (count) {
		case 1:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
			image0 = (ImageView) child
					.findViewById(R.id.product_oneline_one);
			break;
		case 2:
		case 3:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
			image0 = (ImageView) child
					.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child
					.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);
			if (count == 2) {
				image2.setVisibility(View.INVISIBLE);
			}
			break;
		case 4:
		case 5:
		case 6:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
			image0 = (ImageView) child
					.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child
					.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);
			image3 = (ImageView) child
					.findViewById(R.id.product_oneline_four);
			image4 = (ImageView) child
					.findViewById(R.id.product_oneline_five);
			image5 = (ImageView) child
					.findViewById(R.id.product_oneline_six);
			if (count == 4) {
				image2.setVisibility(View.INVISIBLE);
				image5.setVisibility(View.INVISIBLE);
			} else if (count == 5) {
				image5.setVisibility(View.INVISIBLE);
			}
			break;
		case 7:
		case 8:
		case 9:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
			image0 = (ImageView) child
					.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child
					.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);
			image3 = (ImageView) child
					.findViewById(R.id.product_oneline_four);
			image4 = (ImageView) child
					.findViewById(R.id.product_oneline_five);
			image5 = (ImageView) child
					.findViewById(R.id.product_oneline_six);
			image6 = (ImageView) child
					.findViewById(R.id.product_oneline_seven);
			image7 = (ImageView) child
					.findViewById(R.id.product_oneline_eight);
			image8 = (ImageView) child
					.findViewById(R.id.product_oneline_nine);
			if (count == 7) {
				image7.setVisibility(View.INVISIBLE);
				image8.setVisibility(View.INVISIBLE);
			} else if (count == 8) {
				image8.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return child;
	}

	/**
	 * An isShowPrice of 0 clears the currency drawable and shows fixed text asking buyers to
	 * enquire privately. Any other value shows the currency sign, sized in onCreate, 5 pixels left
	 * of the price.
	 */
	private void formarPrice(TextView tv, Product product) {
		int isShow = product.getIsShowPrice();

		// 不对外显示
		if (isShow == 0) {
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("询价请私信");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null);
			tv.setCompoundDrawablePadding(5);
			String price = product.getPrice();
			tv.setHint(price);
		}
	}

	/**
	 * Commas become spaces before formatting into the label string, so "a,b" is shown as "a b";
	 * null or empty hides the view.
	 */
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.product_item_label_str,
					label.replace(",", " ")));
		}
	}

	// 请求评论
	private void requestComments() {
		// Each call asks for the page in currentPage; the callback receives the raw response, or
		// null, which parseCommentsData never sees.
		if (mGoodsId != null) {
			RequestParams params = RequestUtil.getParams();

			params.put("userId", getLoginUser().getUserId());
			params.put("goodsId", mGoodsId);
			params.put("currentPage", currentPage + "");
			params.put("method", "goods.detail");

			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				public void onDataLoaded(String data) {
					if (data != null) {
						parseCommentsData(data);
					} else {
						// A null response ends the refresh animation and unblocks the header
						// actions; the list and page number stay as they were.
						mIsLoading = false;
						resetPullView();
					}
				}
			});
		}
	}

	/**
	 * The page number advances only when the page has comments: page 1 with ten comments moves
	 * currentPage to 2, and an empty page 2 leaves it at 2 so the next scroll asks for the same
	 * page. A failed result shows the server message and closes the screen.
	 */
	private void parseCommentsData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
		if (success) {
			mIsLoading = false;
			Gson gson = new Gson();
			mProduct = gson.fromJson(result.getData(), Product.class);

			// 如果是第一页的数据，则清空评论
			if (currentPage == 1) {
				mComments.clear();
			}
			List<Comments> pageComments = mProduct.getCommentsList();
			if (pageComments.size() > 0) {
				currentPage++;
			}
			initInfoViews(mProduct);
			mComments.addAll(pageComments);
			mCommentsAdapter.notifyDataSetChanged();
			resetPullView();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			finish();
		}
	}

	/**
	 * Both animations are ended whichever direction ran, and more data is always reported, so
	 * scrolling to the end keeps asking for pages.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	/**
	 * The progress dialog is created on first use and reused for later sends.
	 */
	private void sendComments() {
		// The product owner is the addressee of a plain comment, so nothing is sent before the
		// first response.
		if (mProduct == null)
			return;
		String content = mCommentEditView.getText().toString();
		if (content != null && !content.equals("")) {
			if (mProgressDialog == null) {
				mProgressDialog = DldqUtils.getDialog(mContext,
						getString(R.string.sending_comment_str));
			}

			mProgressDialog.show();

			// With no reply target the comment goes to the product owner with status "1"; a reply
			// goes to the chosen comment's author with status "2".
			boolean isComment = mTempComment == null;

			RequestParams params = RequestUtil.getParams();
			params.put("fromUserId", getLoginUser().getUserId());
			params.put("toUserId",
					isComment ? mProduct.getUserInfo().getUserId()
							: mTempComment.getFromUserId() + "");
			params.put("goodsId", mGoodsId);
			params.put("status", isComment ? "1" : "2");
			params.put("content", content);
			params.put("method", "goods.comments.add");

			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseCommentsResult(data);
					}
				}
			});
		} else {
			DldqUtils.makeToastMsg(this, getString(R.string.comment_empty_error_str)).show();
		}
	}

	/**
	 * On success the reply target and input are cleared, and the comment returned by the server is
	 * inserted at index 0 without reloading the list. On failure the text and target are kept for
	 * another try.
	 */
	private void parseCommentsResult(String data) {
		 Result result = DldqUtils.parseResult(mContext, data);
		 boolean success = result.isSuccess();
		 if(success){
			 DldqUtils.makeToastMsg(this, getString(R.string.sending_comment_success_str)).show();
			 mTempComment = null;
			 mCommentEditView.setText(null);
			 mCommentEditView.setHint(R.string.comment_hint_str);
			 
			 Gson gson = new Gson();
			 Comments comment = gson.fromJson(result.getData(), Comments.class);
			 mComments.add(0, comment);
			 mCommentsAdapter.notifyDataSetChanged();
		 }else{
			 DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		 }
	}

	/**
	 * Clears the shared list, the reply target and the header flag when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mComments.clear();
		mTempComment = null;
		mHasInit = false;
	}

	/**
	 * The refresh label gets the current time once, during initViews.
	 */
	private void setLastUpdateTime() {
		String text = DldqUtils.getTimeFormat(mContext, System.currentTimeMillis());
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	/**
	 * Builds a share link carrying the user id and goods id, uses the product description as both
	 * title and description (or fixed text when it is empty) and an 80 by 80 thumbnail taken from
	 * image0. It is reached only from the more sheet, which opens only once mProduct is set.
	 */
	private void sharedToFriends(boolean friend) {
		WXWebpageObject webpage = new WXWebpageObject();
		StringBuilder sb = new StringBuilder();
		sb.append("http://app-server.example:8080/share/goods");
		sb.append("?appKey=android&userId=");
		sb.append(DldqApplication.getInstance().getLoginUser().getUserId());
		sb.append("&goodsId=");
		sb.append(mProduct.getGoodsId());
		webpage.webpageUrl = sb.toString();

		WXMediaMessage msg = new WXMediaMessage(webpage);
		String title = mProduct.getDescription();
		if(title == null || title.equals("")){
			title = "我在「代来代去」上的新发现，快来看看吧！";
		}
		msg.title = title;
		msg.description = title;
		Bitmap thumb = Bitmap.createScaledBitmap(getFirstPicture(), 80, 80,true);
		msg.thumbData = DldqUtils.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id that tags this request.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		req.scene = friend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		weixinApi.sendReq(req);
		
	}
	
	/**
	 * Captures what image0 currently draws by turning its drawing cache on only for this call; the
	 * copy made with createBitmap is what gets scaled into the thumbnail.
	 */
	private Bitmap getFirstPicture(){
		this.image0.setDrawingCacheEnabled(true);
		Bitmap picture = Bitmap.createBitmap(this.image0.getDrawingCache());
		this.image0.setDrawingCacheEnabled(false);
		return picture;
	}
	
}
