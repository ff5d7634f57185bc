/*
 * Shows one order's detail screen and lets the current user act on it according to the order's
 * status and their side of the order. The order number from the launching intent drives a
 * "order.detail" request on every resume and on every matching broadcast; parseResult turns the
 * response into mOrderModel and initValues redraws every section from it. showOrderStataus picks
 * which price rows and action buttons appear, and clickMiddleBtn and clickRightBtn use the same
 * status and side to decide what those buttons do. Status-changing requests answer with the same
 * payload shape, so they also go through parseResult and redraw the screen.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.LogModel;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqAlert;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 订单详情
 */
public class OrderDetailActivity1 extends DldqActivity {

	/**
	 * Order number passed in by the launching intent under "order_num"; every detail reload and
	 * the ship and receipt requests send this value.
	 */
	private String mOrderNum;
	private TextView mOrderStatus;

	private TextView mTotalPrice;
	private TextView mBalancePrice;
	private TextView mLeftPrice;

	private TextView mContact;
	private TextView mMobile;
	private TextView mAddress;
	private TextView mLeaveMsg;

	private ImageView mAvatar;
	private TextView mNickName;
	private TextView mApplyStr;

	private ImageView mProductImage;
	private TextView mDescription;
	private TextView mProductPrice;
	private TextView mCount;

	private TextView mOrderNo;
	private TextView mOrderTime;
	private TextView mHistoryTitle;
	private TextView mHistory;

	private View mChatView;

	private Button mBtnMiddle;
	private Button mBtnRight;

	/**
	 * Last order parsed from the server; null until the first successful load, and replaced on
	 * every later load.
	 */
	private Order mOrderModel;

	private UpdateBroadcast mUpdateBroadcast;

	/**
	 * True when the order's apply user id equals the logged-in user's id; initValues sets it
	 * before any other use, and the display and click routing both branch on it.
	 */
	private boolean mIsMyOrder;

	/**
	 * Broadcasts with this action and an "order_number" extra equal to mOrderNum make the screen
	 * reload.
	 */
	public static final String UPDATE_ACTION = "com.zallevia.dldq.UPDATE_ORDER_STATUS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_detail_layout1);
		initViews();
	}

	/**
	 * Only finds views and wires the action bar; no data is shown until the first load that
	 * onResume starts.
	 */
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_detail_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mOrderNum = getIntent().getStringExtra("order_num");
		// 订单状态
		mOrderStatus = (TextView) findViewById(R.id.orders_detail_status);

		// 价格部分
		mTotalPrice = (TextView) findViewById(R.id.orders_detail_price_total);
		mBalancePrice = (TextView) findViewById(R.id.orders_detail_price_balance);
		mLeftPrice = (TextView) findViewById(R.id.orders_detail_price_left);

		// 联系人部分
		mContact = (TextView) findViewById(R.id.orders_detail_name);
		mMobile = (TextView) findViewById(R.id.orders_detail_phone);
		mAddress = (TextView) findViewById(R.id.orders_detail_address);
		mLeaveMsg = (TextView) findViewById(R.id.orders_detail_leave_message);

		// 用户头像
		mAvatar = (ImageView) findViewById(R.id.orders_detail_avatar);
		mNickName = (TextView) findViewById(R.id.orders_detail_nickname);
		mApplyStr = (TextView) findViewById(R.id.orders_detail_apply);

		// 产品详情
		mProductImage = (ImageView) findViewById(R.id.orders_detail_img);
		mDescription = (TextView) findViewById(R.id.orders_detail_description);
		mProductPrice = (TextView) findViewById(R.id.orders_detail_price);
		mCount = (TextView) findViewById(R.id.orders_detail_count);

		// 历史记录部分
		mOrderNo = (TextView) findViewById(R.id.orders_detail_order_number);
		mOrderTime = (TextView) findViewById(R.id.orders_detail_time);
		mHistoryTitle = (TextView) findViewById(R.id.orders_detail_edit_history_title);
		mHistory = (TextView) findViewById(R.id.orders_detail_edit_history);

		// 控制布局
		mChatView = findViewById(R.id.order_detail_chat);
		mBtnMiddle = (Button) findViewById(R.id.order_detail_middle);
		mBtnRight = (Button) findViewById(R.id.order_detail_right);

		// 注册订单状态更新广播
		mUpdateBroadcast = new UpdateBroadcast();
		// Registered here in onCreate and unregistered in onDestroy, so the receiver lives exactly
		// as long as the activity.
		IntentFilter filter = new IntentFilter(UPDATE_ACTION);
		registerReceiver(mUpdateBroadcast, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the order after the pay, set-price, refund or rating
		// screens return here.
		getOrderDetail(mOrderNum);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销订单状态更新广播
		unregisterReceiver(mUpdateBroadcast);
	}

	/**
	 * 获取订单详情
	 * 
	 * @param orderNo
	 */
	private void getOrderDetail(String orderNo) {
		// Shows a progress dialog, posts "order.detail" with the user id and order number, and
		// hands a non-null response to parseResult; a null response only closes the dialog.
		mProgressDialog = DldqUtils.getDialog(this,
				getString(R.string.gain_order_detail_str));
		mProgressDialog.show();
		// Each load dismisses its own dialog, as a later load may have replaced mProgressDialog.
		final DldqProgressDialog dialog = mProgressDialog;
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", orderNo);
		params.put("method", "order.detail");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				dialog.dismiss();
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	/**
	 * On success the result's data is deserialized into Order and replaces mOrderModel, then
	 * initValues redraws; on failure only the server message is toasted and the old model stays
	 * shown.
	 */
	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		boolean success = result.isSuccess();
		if (success) {
			Gson gson = new Gson();
			mOrderModel = gson.fromJson(result.getData(), Order.class);
			initValues();
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	private void initValues() {
		if (mOrderModel != null) {
			// Must run before showOrderStataus and the avatar and nickname choices below, which
			// all read mIsMyOrder.
			mIsMyOrder = (mOrderModel.getApplyUserId() == Integer
					.parseInt(getLoginUser().getUserId()));
			mOrderStatus.setText(DldqUtils.getOrderStatus(getResources(),
					mOrderModel.getOrderStatus()));
			showOrderStataus(mOrderModel.getOrderStatus());
			mContact.setText(getString(R.string.order_detail_contatc_str,
					mOrderModel.getConsignee()));
			mMobile.setText(mOrderModel.getPhone());
			mAddress.setText(getString(R.string.order_detail_address_new_str,
					mOrderModel.getAddress()));

			// The message is placed as a hint, not text; an empty or null message falls back to a
			// fixed string.
			String msg = mOrderModel.getLeaveMessage();
			if (msg != null && !msg.equals("")) {
				mLeaveMsg.setHint(msg);
			} else {
				mLeaveMsg.setHint(R.string.leave_msg_empty_str);
			}
			// When mIsMyOrder is true the buyer's avatar and nickname are shown, otherwise the
			// applicant's; the same "!75" suffix is appended to both image URLs.
			ImageLoader.getInstance().displayImage(
					(mIsMyOrder ? mOrderModel.getBuyerAvatar() : mOrderModel
							.getApplyAvatar()) + "!75", mAvatar);
			mAvatar.setOnClickListener(this);
			mNickName
					.setText(mIsMyOrder ? mOrderModel.getBuyerNickName()
							: mOrderModel.getApplyNickName());
			mApplyStr
					.setText(mIsMyOrder ? R.string.shopping_str
							: R.string.apply_buy_str);

			ImageLoader.getInstance().displayImage(
					mOrderModel.getFirstImageUrl() + "!75", mProductImage);
			mProductImage.setOnClickListener(this);
			mDescription.setText(mOrderModel.getDescription());
			// Calls the String overload of formatPrice, which fills mProductPrice, not the double
			// overload used for the price rows.
			formatPrice(mOrderModel.getPrice());

			mCount.setText(getResources().getString(
					R.string.order_count_str, mOrderModel.getOrderNum()));

			mOrderNo.setHint(getString(R.string.order_detail_order_no_str,
					mOrderModel.getOrderNo()));
			mOrderTime
					.setHint(getString(
							R.string.order_detail_order_time_str,
							DldqUtils.timeStampToString(
									mOrderModel.getApplyTimeStamp(),
									"yyyy-MM-dd  HH:mm")));

			// The history title and body are hidden together when the log list is null or empty,
			// so a stale history from an earlier load never remains.
			List<LogModel> logList = mOrderModel.getCashLogList();
			if (logList != null && !logList.isEmpty()) {
				mHistoryTitle.setVisibility(View.VISIBLE);
				mHistory.setVisibility(View.VISIBLE);
				formatEditHistory(logList);
			} else {
				mHistoryTitle.setVisibility(View.GONE);
				mHistory.setVisibility(View.GONE);
			}

			mChatView.setOnClickListener(this);
		}
	}

	/**
	 * 价格格式化
	 * 
	 * @param price
	 */
	private void formatPrice(String price) {
		// setCompoundDrawables draws a drawable using the bounds it already has, so bounds must be
		// set to its minimum size before use.
		Drawable priceLeft = getResources().getDrawable(R.drawable.price_china);
		priceLeft.setBounds(0, 0, priceLeft.getMinimumWidth(),
				priceLeft.getMinimumHeight());
		// A null price or exactly "0" removes the currency icon and shows dashes; any other
		// string, such as "0.00", is shown as is with the icon.
		if (price == null || price.equals("0")) {
			mProductPrice.setCompoundDrawables(null, null, null, null);
			mProductPrice.setHint("----");
		} else {
			mProductPrice.setCompoundDrawables(priceLeft, null, null, null);
			mProductPrice.setCompoundDrawablePadding(5);
			mProductPrice.setHint(price);
		}
	}

	/**
	 * 格式化历史记录，修改价格
	 */
	private void formatEditHistory(List<LogModel> logList) {
		// Builds one line per log entry, "[yyyy-MM-dd  HH:mm:ss] remark" followed by a newline, so
		// the text ends with a trailing newline.
		StringBuffer sb = new StringBuffer();
		for (LogModel log : logList) {
			sb.append("["
					+ DldqUtils.timeStampToString(log.getCreateTime(),
							"yyyy-MM-dd  HH:mm:ss") + "] "
					+ log.getCashRemark() + "\n");
		}
		mHistory.setHint(sb.toString());
	}

	/**
	 * 订单状态控制
	 * 
	 * @param status
	 */
	private void showOrderStataus(int status) {
		// Statuses outside -2 and 0 to 7 match no case and leave the price rows and buttons as the
		// layout or an earlier load left them.
		if (mIsMyOrder) {
			// 买家订单
			switch (status) {
			case -2:
				showApplyWaitConfirm();
				break;
			case 0:
				showApplyWaitPay();
				break;
			case 1:
				showApplyWaitLeft();
				break;
			case 2:
				showApplyNotify();
				break;
			case 3:
				showApplyConfirmReceived();
				break;
			case 4:
				showApplyFinished();
				break;
			case 5:
				showHasRefundMoney();
				break;
			case 6:
				showApplyClosed();
				break;
			case 7:
				showAppWaitRefund();
				break;
			default:
				break;
			}
		} else {
			// 我的发布订单
			switch (status) {
			case -2:
				showBuyerWaitConfirm();
				break;
			case 0:
				showBuyerWaitPay();
				break;
			case 1:
				showBuyerWaitLeft();
				break;
			case 2:
				showBuyerSend();
				break;
			case 3:
				showBuyerRebackMoney();
				break;
			case 4:
				showBuyerHasSend();
				break;
			case 5:
				showHasRefundMoney();
				break;
			case 6:
				showApplyClosed();
				break;
			case 7:
				showAppWaitRefund();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 待询问状态
	 */
	private void showBuyerWaitConfirm() {
		// Same price display as the other side's -2 state, but this side gets a close button and a
		// set-price button.
		waitConfirm();
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(R.string.close_order_btn_str);
		mBtnMiddle.setOnClickListener(this);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.order_detail_input_price_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 待支付
	 */
	private void showBuyerWaitPay() {
		displayPrice();
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(R.string.close_order_btn_str);
		mBtnMiddle.setOnClickListener(this);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.buyer_set_price_btn_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 待支付尾款
	 */
	private void showBuyerWaitLeft() {
		displayPrice();
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(R.string.order_detail_reback_money_str);
		mBtnMiddle.setOnClickListener(this);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.buyer_set_price_btn_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 待发货
	 */
	private void showBuyerSend() {
		displayPrice();
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(R.string.order_detail_reback_money_str);
		mBtnMiddle.setOnClickListener(this);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.buyer_send_object_btn_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 已发货
	 */
	private void showBuyerHasSend() {
		displayPrice();
		// No action is offered in this state, so both buttons are hidden.
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 待退款
	 */
	private void showBuyerRebackMoney() {
		displayPrice();
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(R.string.order_detail_reback_money_str);
		mBtnMiddle.setOnClickListener(this);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 待询问
	 */
	private void showApplyWaitConfirm() {
		waitConfirm();
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 待询问状态通用显示
	 */
	private void waitConfirm() {
		// Hides the deposit and balance rows with INVISIBLE rather than GONE, so they keep their
		// space in the layout.
		mTotalPrice.setText(R.string.order_detail_no_price_str);
		mBalancePrice.setVisibility(View.INVISIBLE);
		mLeftPrice.setVisibility(View.INVISIBLE);
	}

	/**
	 * 待支付
	 */
	private void showApplyWaitPay() {
		displayPrice();
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.order_detail_pay_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 待支付尾款
	 */
	private void showApplyWaitLeft() {
		displayPrice();
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.order_detail_pay_left_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 待发货提醒
	 */
	private void showApplyNotify() {
		displayPrice();
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.remind_send_object_str);
		mBtnRight.setOnClickListener(this);
	}
	
	/**
	 * 待买家确认收货
	 */
	private void showApplyConfirmReceived() {
		displayPrice();
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.confirm_receive_object_str);
		mBtnRight.setOnClickListener(this);
	}

	/**
	 * 已完成
	 */
	private void showApplyFinished() {
		displayPrice();
		// Each button is shown only while its flag is 0, so a complaint or rating that is already
		// done hides its button.
		if (mOrderModel.getIsComplained() == 0) {
			mBtnMiddle.setVisibility(View.VISIBLE);
			mBtnMiddle.setText(R.string.menu_complaint_str);
			mBtnMiddle.setOnClickListener(this);
		} else {
			mBtnMiddle.setVisibility(View.GONE);
		}

		if (mOrderModel.getIsMarkScored() == 0) {
			mBtnRight.setVisibility(View.VISIBLE);
			mBtnRight.setText(R.string.goto_star_str);
			mBtnRight.setOnClickListener(this);
		} else {
			mBtnRight.setVisibility(View.GONE);
		}
	}

	/**
	 * 已退款
	 */
	private void showHasRefundMoney() {
		// The paid row uses paid_total_str here, while showAppWaitRefund uses has_paied_money_str
		// for the same amount.
		mTotalPrice.setText(getString(R.string.order_detail_price_all_str,
				formatPrice(mOrderModel.getTotalAmount())));
		mBalancePrice.setVisibility(View.VISIBLE);
		mLeftPrice.setVisibility(View.VISIBLE);
		mBalancePrice.setText(getString(R.string.paid_total_str,
				formatPrice(mOrderModel.getTotalHasPaidAmount())));
		mLeftPrice.setText(getString(R.string.has_refund_money_str, formatPrice(
				mOrderModel.getTotalRefundAmount())));
		// The balance row's color is set here and reset to white in displayPrice, because the same
		// view is reused across reloads and status changes.
		mLeftPrice.setTextColor(getResources().getColor(
				R.color.actionbar_bg_color));
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 退款中
	 */
	private void showAppWaitRefund() {
		mTotalPrice.setText(getString(R.string.order_detail_price_all_str,
				formatPrice(mOrderModel.getTotalAmount())));
		mBalancePrice.setVisibility(View.VISIBLE);
		mLeftPrice.setVisibility(View.VISIBLE);
		mBalancePrice.setText(getString(R.string.has_paied_money_str,
				formatPrice(mOrderModel.getTotalHasPaidAmount())));
		mLeftPrice.setText(getString(R.string.wait_refund_money_str,
				formatPrice(mOrderModel.getTotalRefundAmount())));
		mLeftPrice.setTextColor(getResources().getColor(
				R.color.actionbar_bg_color));
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 订单已关闭
	 */
	private void showApplyClosed() {
		// A zero total shows the no-price text and leaves the deposit and balance rows untouched;
		// otherwise the normal price display runs.
		if (mOrderModel.getTotalAmount() == 0) {
			mTotalPrice.setText(R.string.order_detail_no_price_str);
		} else {
			displayPrice();
		}
		mBtnMiddle.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
	}

	/**
	 * 显示总价，有定金时显示定金和余款
	 */
	private void displayPrice() {
		// Always fills the total; the deposit and balance rows are shown only when the deposit is
		// nonzero, and when it is zero their visibility is left unchanged.
		double depositMoney = mOrderModel.getTotalBailAmount();
		mTotalPrice.setText(getString(R.string.order_detail_price_all_str,
				formatPrice(mOrderModel.getTotalAmount())));
		if (depositMoney != 0) {
			mBalancePrice.setVisibility(View.VISIBLE);
			mLeftPrice.setVisibility(View.VISIBLE);
			mBalancePrice
					.setText(getString(R.string.order_detail_price_blance_str,
							formatPrice(depositMoney)));
			mLeftPrice.setText(getString(R.string.order_detail_price_left_str,
					formatPrice(mOrderModel.getTotalBalanceAmount())));
			mLeftPrice.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Drops a zero fraction: 12.0 casts to 12, the difference 0.0 is not above 0, giving "￥ 12";
	 * 12.5 leaves 0.5, giving "￥ 12.5".
	 */
	private String formatPrice(double price) {
		int tmpPrice = (int) price;
		return (price - tmpPrice > 0) ? "￥ " + price : "￥ " + tmpPrice;
	}

	@Override
	public void onClick(View v) {
		// The back arrow's listener is set in initViews; the image, avatar, chat and two buttons
		// get listeners only after a load, so their handlers always find mOrderModel set.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.orders_detail_img:
			startProduct();
			break;
		case R.id.orders_detail_avatar:
			startUserDetail();
			break;
		case R.id.order_detail_chat:
			startChat();
			break;
		case R.id.order_detail_middle:
			clickMiddleBtn();
			break;
		case R.id.order_detail_right:
			clickRightBtn();
			break;
		default:
			break;
		}
	}

	/**
	 * 中间按钮点击事件
	 */
	private void clickMiddleBtn() {
		// This routing has to match the labels chosen in showOrderStataus: on this side -2 and 0
		// close the order, 1 to 4 open the refund screen.
		if (!mIsMyOrder) {
			// 卖家
			switch (mOrderModel.getOrderStatus()) {
			case -2:
			case 0:
				showCloseDialog();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				startRefindMoney();
				break;
			default:
				break;
			}
		} else {
			// On the mIsMyOrder side the middle button acts only in status 4, where
			// showApplyFinished labels it as a complaint.
			if (mOrderModel.getOrderStatus() == 4) {
				startComplaineOrder();
			}
		}
	}

	/**
	 * 投诉订单
	 */
	private void startComplaineOrder() {
		Intent intent = new Intent(this, ComplaineActivity.class);
		intent.putExtra("order_no", mOrderModel.getOrderNo());
		startActivity(intent);
	}

	private void startRefindMoney() {
		Intent intent = new Intent(this, RebackMoneyActivity.class);
		intent.putExtra("order_info", mOrderModel);
		startActivity(intent);
	}

	private void showCloseDialog() {
		// The confirming action sits in the negative button slot and calls closeOrder; the
		// positive slot uses the cancel label with a null listener, which just dismisses the
		// dialog.
		new AlertDialog.Builder(this).setTitle(R.string.close_order_btn_str)
				.setMessage(R.string.order_close_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 关闭订单接口
						closeOrder();
					}
				}).create().show();
	}

	/**
	 * 关闭订单
	 */
	private void closeOrder() {
		// Stores the dialog in mProgressDialog, and the callback dismisses whatever that field
		// holds when the response arrives.
		mProgressDialog = DldqUtils.getDialog(this,
				getString(R.string.close_order_ing_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderModel.getOrderNo());
		params.put("method", "order.status.close");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					// The result is checked here and then parsed again inside parseResult; on
					// success the response's data replaces mOrderModel and the screen redraws in
					// the new state.
					Result result = DldqUtils.parseResult(
							OrderDetailActivity1.this, data);
					if (result.isSuccess()) {
						parseResult(data);
					} else {
						DldqUtils.makeToastMsg(OrderDetailActivity1.this,
								result.getMessage()).show();
					}
				}
			}
		});
	}

	/**
	 * 右侧按钮点击事件
	 */
	private void clickRightBtn() {
		if (mIsMyOrder) {
			// 买家
			switch (mOrderModel.getOrderStatus()) {
			case 0:
				// When the buyer role type is below the order's payable value, only a toast is
				// shown and no payment screen opens.
				if (mOrderModel.getBuyerRoleType() < mOrderModel.getPayable()) {
					DldqUtils.makeToastMsg(OrderDetailActivity1.this,
							"抱歉！该卖家支付功能尚未开通！")
							.show();
					return;
				}
				// With no deposit the pay screen opens with type 3 directly; otherwise the user
				// picks, and choosePayState sends 1 or 3.
				if (mOrderModel.getTotalBailAmount() == 0) {
					startToPay(3);
				} else {
					choosePayState();
				}
				break;
			case 1:
				startToPay(2);
				break;
			case 2:
				notificationSend();
				break;
			case 3:
				showReceivedDialog();
				break;
			case 4:
				startPoint();
				break;
			default:
				break;
			}
		} else {
			// 卖家
			switch (mOrderModel.getOrderStatus()) {
			// On this side the right button opens the set-price screen in statuses -2, 0 and 1 and
			// sends the ship request in status 2, matching its labels.
			case -2:
			case 0:
			case 1:
				buyerInputPrice();
				break;
			case 2:
				sendObejctRequest();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 卖家确认发货 2
	 */
	private void sendObejctRequest() {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(this,
				getString(R.string.edit_price_str));
		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		// Sends the intent's order number rather than mOrderModel's; the response goes through
		// parseResult, so the screen redraws in the new status.
		params.put("orderNo", mOrderNum);
		params.put("method", "order.status.tosend");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	/**
	 * 卖家修改价格
	 */
	private void buyerInputPrice() {
		Intent intent = new Intent(this, OrderSetPriceActivity.class);
		intent.putExtra("order_info", mOrderModel);
		startActivity(intent);
	}

	/**
	 * 买家确认收货提示 3
	 */
	private void showReceivedDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.bind_title_str)
				.setMessage(R.string.confirm_receive_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmReceiveObejct();
					}
				}).create().show();
	}

	/**
	 * 确认收货
	 */
	private void confirmReceiveObejct() {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(this,
				getString(R.string.edit_price_str));
		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		// Like sendObejctRequest, this uses the edit_price_str progress text and redraws through
		// parseResult on a non-null response.
		params.put("orderNo", mOrderNum);
		params.put("method", "order.status.receipt");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	/**
	 * 提醒卖家发货
	 */
	private void notificationSend() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderModel.getOrderNo());
		params.put("method", "order.status.remind");
		// A null listener means the response is ignored, and the toast appears at once whether or
		// not the request succeeds.
		RequestUtil.requestResultPost(params, null);
		DldqUtils.makeToastMsg(this, "已提醒卖家发货...").show();
	}

	/**
	 * 选择支付方式
	 */
	private void choosePayState() {
		String[] array = getResources().getStringArray(R.array.choose_pay_count);
		DldqAlert.showAlert(this, null, array, null, new DldqAlert.OnItemClick() {

			@Override
			public void onClick(int which) {
				// Index 0 of the choose_pay_count array opens the pay screen with type 1, index 1
				// with type 3; any other index does nothing.
				if (which == 0) {
					startToPay(1);
				} else if (which == 1) {
					startToPay(3);
				}
			}
		});
	}

	/**
	 * 开始支付
	 */
	private void startToPay(int type) {
		Intent intent = new Intent(this, PayActivity.class);
		intent.putExtra("pay_order", mOrderModel);
		intent.putExtra("pay_type", type);
		startActivity(intent);
	}

	/**
	 * 启动聊天
	 */
	private void startChat() {
		// Builds a User for the other party: the buyer's fields when mIsMyOrder is true, the
		// applicant's otherwise, matching the avatar shown.
		User user = new User();
		Intent intent = new Intent(this, ChatActivity.class);
		if (mIsMyOrder) {
			user.setUserId(mOrderModel.getBuyerUserId() + "");
			user.setHxUId(mOrderModel.getBuyerHxUId());
			user.setNickName(mOrderModel.getBuyerNickName());
			user.setAvatar(mOrderModel.getBuyerAvatar());
		} else {
			user.setUserId(mOrderModel.getApplyUserId() + "");
			user.setHxUId(mOrderModel.getApplyHxUId());
			user.setNickName(mOrderModel.getApplyNickName());
			user.setAvatar(mOrderModel.getApplyAvatar());
		}
		// The "userId" extra carries the chat id from getHxUId, not the numeric user id, which
		// travels inside "userInfo".
		intent.putExtra("userId", user.getHxUId());
		intent.putExtra("userInfo", user);
		startActivity(intent);
	}

	/**
	 * 跳转到个人详情页
	 */
	private void startUserDetail() {
		Intent intent = new Intent(this, PersonInfoDetailActivity.class);
		// Picks the same party as the avatar shown in initValues, so tapping the avatar opens that
		// person's profile.
		intent.putExtra("userId", mIsMyOrder ? mOrderModel.getBuyerUserId()
				+ "" : mOrderModel.getApplyUserId() + "");
		startActivity(intent);
	}

	/**
	 * 查看商品详情页
	 */
	private void startProduct() {
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("goodsId", mOrderModel.getGoodsId() + "");
		intent.putExtra("goodsCount", mOrderModel.getGoodsImagesCount());
		startActivity(intent);
	}
	
	/**
	 * 去评价
	 */
	private void startPoint() {
		Intent intent = new Intent(this, DldqPointActivity.class);
		// The rated user is always the buyer; this path is only reached from clickRightBtn on the
		// mIsMyOrder side in status 4.
		intent.putExtra("star_user_id", mOrderModel.getBuyerUserId() + "");
		intent.putExtra("order_number", mOrderModel.getOrderNo());
		startActivity(intent);
	}

	/**
	 * 广播接收者，监听订单状态改变
	 * 
	 */
	class UpdateBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts with another action, or for any order other than mOrderNum, are ignored;
			// a match triggers a full reload with its own progress dialog.
			if (action != null && UPDATE_ACTION.equals(action)) {
				String orderNo = intent.getStringExtra("order_number");
				if (orderNo != null && orderNo.equals(mOrderNum)) {
					getOrderDetail(orderNo);
				}
			}
		}
	}
}
