/*
 * Shows one order, fetched by the order number passed in the intent, and lets the current user act
 * on it. Each load or order action posts a request through RequestUtil. Order replies go to
 * parseResult, which replaces mOrderModel. initValues then redraws every field and calls
 * showOrderStataus, which picks the price rows and buttons from the order status and from whether
 * the logged-in user id equals the order's buyer user id. onClick routes taps to price editing,
 * closing, refunding, sending, reminding, receipt confirmation or payment. Payment runs through
 * choosePayType, then choosePayMode, then a server request for a signed pay string, then the
 * Alipay PayTask on a worker thread. That thread's result returns through mHandler and triggers a
 * reload.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.AlipayResult;
import com.zallevia.dldq.model.LogModel;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits mBackBtn, mTitle, mNextView, mProgressDialog and getLoginUser() from DldqActivity;
 * every request below reports back through an OnDataLoadedListener callback.
 */
public class OrderDetailActivity extends DldqActivity {

    /**
     * Message.what value that chooseAlipay puts on the pay-thread result and mHandler matches on,
     * so both sides must use this constant.
     */
    private static final int SDK_PAY_FLAG = 1; // alipay

    /**
     * All views are looked up once in initViews. The drawing methods only toggle visibility and
     * text on them, so anything a status branch leaves untouched keeps its state from the previous
     * redraw.
     */
    private ImageView mGoodsImage, mAvatarView, mAvatarVView;
    private TextView mOrderStatus, mDescriptionView, mPriceView, mCountView,
            mTotalPriceDes, mTotalPrice;
    private TextView mLeftPrice, mLeftPriceDes;
    private TextView mNickNameView, mHintView, mLeaveMsgView;
    private TextView mRealNameView, mPhoneView, mAddressView, mOrderNoView, mTimeView;
    private TextView mEditHistory;
    private Button mSetBtn, mCloseBtn,mRefundBtn, mSendBtn, mPayBtn, mConfirmReceiveBtn;
    /**
     * mBuyerView holds the set-price, close, refund and send buttons, shown when mIsMyOrder is
     * true. mUserView holds the pay and confirm buttons, shown otherwise.
     */
    private View mBuyerView, mGoodsPriceView, mTotalPriceView;
    private View mLeftPriceView, mEditHistoryView, mUserView;
    
    /**
     * Taken from the "order_num" intent extra. It is reused for every reload and for the price,
     * refund, send and receipt requests.
     */
    private String mOrderNum;
    /**
     * Null until the first successful parse. onClick ignores every view except back while it is
     * null.
     */
    private Order mOrderModel;
    /**
     * True when the loaded order's buyer user id equals the login user id. It selects which button
     * panel showOrderStataus drives.
     */
    private boolean mIsMyOrder;
    /**
     * -1 when no payment is in progress. choosePayType sets 1, 2 or 3, and the value is sent as
     * "payType" with the Alipay query.
     */
    private int mPayType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders_detail_layout);
        // Views must be bound here before onResume starts the first load, because the load
        // callbacks write into them.
        initViews();
    }

    /**
     * Registers this activity as click listener for back, the goods image, the avatar and all
     * action buttons; onClick tells them apart by identity. The action bar's right view is hidden.
     */
    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(R.string.order_detail_title_str);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);

        mOrderNum = getIntent().getStringExtra("order_num");
        
        

        // items
        mOrderStatus = (TextView) findViewById(R.id.orders_detail_status);
        mGoodsImage = (ImageView) findViewById(R.id.orders_detail_img);
        mGoodsImage.setOnClickListener(this);
        mDescriptionView = (TextView) findViewById(R.id.orders_detail_description);
        mPriceView = (TextView) findViewById(R.id.orders_detail_price);
        mCountView = (TextView) findViewById(R.id.orders_detail_count);

        mGoodsPriceView = findViewById(R.id.orders_detail_price_view);

        // total price
        mTotalPriceView = findViewById(R.id.orders_detail_total_price_view);
        mTotalPriceDes = (TextView) findViewById(R.id.orders_detail_total_price_des);
        mTotalPrice = (TextView) findViewById(R.id.orders_detail_total_price);

        // left price
        mLeftPriceView = findViewById(R.id.orders_detail_left_price_view);
        mLeftPriceDes = (TextView) findViewById(R.id.orders_detail_left_price_des);
        mLeftPrice = (TextView) findViewById(R.id.orders_detail_left_price);

        // user
        mAvatarView = (ImageView) findViewById(R.id.orders_detail_avatar);
        mAvatarView.setOnClickListener(this);
        mAvatarVView = (ImageView) findViewById(R.id.orders_detail_avatar_v);
        mNickNameView = (TextView) findViewById(R.id.orders_detail_nickname);
        mHintView = (TextView) findViewById(R.id.orders_detail_hint);
        mLeaveMsgView = (TextView) findViewById(R.id.orders_detail_leave_message);
        mRealNameView = (TextView) findViewById(R.id.orders_detail_name);
        mPhoneView = (TextView) findViewById(R.id.orders_detail_phone);
        mAddressView = (TextView) findViewById(R.id.orders_detail_address);
        mOrderNoView = (TextView) findViewById(R.id.orders_detail_order_number);
        mTimeView = (TextView) findViewById(R.id.orders_detail_time);

        // edit record
        mEditHistoryView = findViewById(R.id.orders_detail_edit_history_view);
        mEditHistory = (TextView) findViewById(R.id.orders_detail_edit_history);

        // buyer views
        mBuyerView = findViewById(R.id.buyer_set_price_view);
        mSetBtn = (Button) findViewById(R.id.buyer_set_price_btn);
        mCloseBtn = (Button) findViewById(R.id.buyer_close_order_btn);
        mRefundBtn = (Button) findViewById(R.id.buyer_refund_money_btn);
        mSendBtn = (Button) findViewById(R.id.buyer_send_object_btn);
        mSetBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mRefundBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);

        // user views
        mUserView = findViewById(R.id.order_detail_user_view);
        mPayBtn = (Button) findViewById(R.id.order_detail_pay_btn);
        mPayBtn.setOnClickListener(this);
        mConfirmReceiveBtn = (Button) findViewById(R.id.confirm_receice_object_btn);
        mConfirmReceiveBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate. Coming back from the
        // comments, profile or Alipay screens therefore refetches the order.
        getOrderDetail(mOrderNum);
    }

    /**
     * Redraws everything from mOrderModel and returns early when nothing is loaded. Only
     * parseResult calls it, right after a successful parse.
     */
    private void initValues() {
        if (mOrderModel == null) {
            return;
        }

        // parseInt throws NumberFormatException if the login user id is not a plain integer.
        mIsMyOrder = mOrderModel.getBuyerUserId() == Integer
                .parseInt(getLoginUser().getUserId());

        mBuyerView.setVisibility(mIsMyOrder ? View.VISIBLE : View.GONE);
        mOrderStatus.setText(DldqUtils
                .getOrderStatus(getResources(), mOrderModel.getOrderStatus()));
        // The fixed suffix "!75" is appended to the image URL before loading; the buyer avatar
        // below gets the same treatment.
        ImageLoader.getInstance().displayImage(
                mOrderModel.getFirstImageUrl() + "!75", mGoodsImage);
        mDescriptionView.setText(mOrderModel.getDescription());

        // A null price or the string "0" shows "----" instead of an amount; see formatPrice.
        formatPrice(mOrderModel.getPrice());
        mCountView.setText(getResources().getString(R.string.order_count_str,
                mOrderModel.getOrderNum()));

        // Must run after mIsMyOrder is set above, because it branches on that flag.
        showOrderStataus(mOrderModel.getOrderStatus());

        // buyer info
        ImageLoader.getInstance().displayImage(
                mOrderModel.getBuyerAvatar() + "!75", mAvatarView);
        // Only role type 3 shows the mAvatarVView overlay. Any other value hides it explicitly, so
        // an overlay left visible by an earlier redraw is cleared.
        if (mOrderModel.getBuyerRoleType() == 3) {
            mAvatarVView.setVisibility(View.VISIBLE);
        } else {
            mAvatarVView.setVisibility(View.GONE);
        }
        mNickNameView.setText(mOrderModel.getBuyerNickName());
        // Several fields here are written with setHint rather than setText, so they show only
        // while the TextView's own text is empty.
        mHintView.setHint(R.string.shopping_str);
        String msg = mOrderModel.getLeaveMessage();
        // Both null and "" fall back to the leave_msg_empty_str resource.
        if (msg != null && !msg.equals("")) {
            mLeaveMsgView.setHint(msg);
        } else {
            mLeaveMsgView.setHint(R.string.leave_msg_empty_str);
        }

        // user info
        mRealNameView.setText(
                getString(R.string.order_detail_name_str,
                        mOrderModel.getConsignee()));
        mPhoneView.setText(mOrderModel.getPhone());
        mAddressView.setText(getString(R.string.order_detail_address_str, mOrderModel.getAddress()));
        mOrderNoView.setHint(
                getString(R.string.order_detail_order_no_str,
                        mOrderModel.getOrderNo()));
        // The apply timestamp uses a pattern with two spaces between the date and the time.
        mTimeView.setHint(
                getString(R.string.order_detail_order_time_str, DldqUtils.timeStampToString(mOrderModel.getApplyTimeStamp(), "yyyy-MM-dd  HH:mm")));
        
        List<LogModel> logList = mOrderModel.getCashLogList();
        
        // A null or empty cash log list hides the whole edit-history block; otherwise the block is
        // shown and filled.
        if (logList == null || logList.isEmpty()) {
            mEditHistoryView.setVisibility(View.GONE);
        } else {
            mEditHistoryView.setVisibility(View.VISIBLE);
            formatEditHistory(logList);
        }
        
    }
    
    /**
     * Builds one line per log entry in list order: the create time in brackets with seconds, a
     * space, then the cash remark, each ending with "\n". The text therefore ends with a trailing
     * newline. The result is set as a hint.
     */
    private void formatEditHistory(List<LogModel> logList) {
        StringBuffer sb = new StringBuffer();
        for (LogModel log : logList) {
            sb.append("[" + DldqUtils.timeStampToString(log.getCreateTime(),"yyyy-MM-dd  HH:mm:ss") + "] " + log.getCashRemark() + "\n");
        }
        mEditHistory.setHint(sb.toString());
    }

    /**
     * Uses the buyer panel when mIsMyOrder is true and the user panel otherwise, always hiding the
     * other panel. Status values outside -2 and 0 to 7 change only that hiding.
     */
    private void showOrderStataus(int status) {
        if (mIsMyOrder) {
            mUserView.setVisibility(View.GONE);
            // Buyer panel per status: -2 and 0 show set-price and close; 1 shows set-price and
            // refund; 2 shows refund and send; 3 and 4 show only refund; 5 to 7 hide the whole
            // panel.
            switch (status) {
                case -2:
                    mGoodsPriceView.setVisibility(View.GONE);
                    showBuyerBtnStatus();
                    shouldShowView(mRefundBtn, false);
                    break;

                case 0:
                    showPayDeposit();
                    showBuyerBtnStatus();
                    shouldShowView(mRefundBtn, false);
                    break;

                case 1:
                    showHasPayDeposit();
                    showPayDepositStatus();
                    shouldShowView(mRefundBtn, true);
                    // In status 1 the refund button is relabeled for the earnest amount; onClick
                    // sends refund type "4" for this status.
                    mRefundBtn.setText(R.string.buyer_refund_earnest_str);
                    break;

                case 2:
                    showHasPayLeft();
                    showPayAllStatus();
                    // Status 2 switches the refund label to the total-refund text;
                    // showPayAllStatus has already made the button visible.
                    mRefundBtn.setText(R.string.buyer_refund_total_str);
                    break;

                case 3:
                case 4:
                    showHasPayLeft();
                    showHasSendStatus();
                    mRefundBtn.setText(R.string.buyer_refund_total_str);
                    break;

                case 5:
                case 6:
                case 7:
                    // For statuses 5 to 7, a total of 0 hides the price block. Otherwise
                    // showPayDeposit draws it and chooses the deposit or full-total layout from
                    // the bail amount.
                    if (mOrderModel.getTotalAmount() == 0) {
                        mGoodsPriceView.setVisibility(View.GONE);
                    } else {
                        showPayDeposit();
                    }
                    mBuyerView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        } else {
            // user view
            mBuyerView.setVisibility(View.GONE);
            // User panel per status: -2 and 4 hide it; 0 and 1 show only pay; 2 shows the confirm
            // button with the reminder text; 3 shows it with the receipt text; 5 to 7 hide it.
            // onClick reads the status again to decide which request the confirm button sends.
            switch (status) {
                case -2:
                    mGoodsPriceView.setVisibility(View.GONE);
                    mUserView.setVisibility(View.GONE);
                    break;

                case 0:
                    showPayDeposit();
                    mUserView.setVisibility(View.VISIBLE);
                    mPayBtn.setVisibility(View.VISIBLE);
                    mConfirmReceiveBtn.setVisibility(View.GONE);
                    break;

                case 1:
                    showHasPayDeposit();
                    mUserView.setVisibility(View.VISIBLE);
                    mPayBtn.setVisibility(View.VISIBLE);
                    mConfirmReceiveBtn.setVisibility(View.GONE);
                    break;

                case 2:
                    showHasPayLeft();
                    mUserView.setVisibility(View.VISIBLE);
                    mPayBtn.setVisibility(View.GONE);
                    mConfirmReceiveBtn.setVisibility(View.VISIBLE);
                    mConfirmReceiveBtn.setText(R.string.remind_send_object_str);
                    break;

                case 3:
                    showHasPayLeft();
                    mUserView.setVisibility(View.VISIBLE);
                    mPayBtn.setVisibility(View.GONE);
                    mConfirmReceiveBtn.setVisibility(View.VISIBLE);
                    mConfirmReceiveBtn.setText(R.string.confirm_receive_object_str);
                    break;

                case 4:
                    showHasPayLeft();
                    mUserView.setVisibility(View.GONE);
                    break;

                case 5:
                case 6:
                case 7:
                    if (mOrderModel.getTotalAmount() == 0) {
                        mGoodsPriceView.setVisibility(View.GONE);
                    } else {
                        showPayDeposit();
                    }
                    mUserView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Buyer preset for statuses -2 and 0; the caller sets the refund button separately.
     */
    private void showBuyerBtnStatus() {
        shouldShowView(mBuyerView, true);
        shouldShowView(mSetBtn, true);
        shouldShowView(mCloseBtn, true);
        shouldShowView(mSendBtn, false);
    }

    /**
     * Buyer preset for status 1: set-price and refund are shown.
     */
    private void showPayDepositStatus() {
        shouldShowView(mBuyerView, true);
        shouldShowView(mSetBtn, true);
        shouldShowView(mCloseBtn, false);
        shouldShowView(mRefundBtn, true);
        shouldShowView(mSendBtn, false);
    }

    /**
     * Buyer preset for status 2: refund and send are shown.
     */
    private void showPayAllStatus() {
        shouldShowView(mBuyerView, true);
        shouldShowView(mSetBtn, false);
        shouldShowView(mCloseBtn, false);
        shouldShowView(mRefundBtn, true);
        shouldShowView(mSendBtn, true);
    }

    /**
     * Buyer preset for statuses 3 and 4: only refund is shown.
     */
    private void showHasSendStatus() {
        shouldShowView(mBuyerView, true);
        shouldShowView(mSetBtn, false);
        shouldShowView(mCloseBtn, false);
        shouldShowView(mRefundBtn, true);
        shouldShowView(mSendBtn, false);
    }

    private void showOrderFinishStatus() {
        shouldShowView(mBuyerView, true);
        shouldShowView(mSetBtn, false);
        shouldShowView(mCloseBtn, false);
        shouldShowView(mRefundBtn, true);
        shouldShowView(mSendBtn, false);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons give up their space in the layout.
     */
    private void shouldShowView(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws the price block before payment. Example: bail 0 and total 200 shows the total
     * description with 200 and hides the left row. Bail 50 and balance 150 shows the deposit
     * description with 50 and puts 150 in the left row.
     */
    private void showPayDeposit() {
        mGoodsPriceView.setVisibility(View.VISIBLE);
        double depositMoney = mOrderModel.getTotalBailAmount();

        if (depositMoney == 0) {
            // pay total money
            mTotalPriceDes.setText(R.string.order_detail_total_des_tr);
            // Paint.setFlags replaces the paint's whole flag set with the underline flag alone
            // rather than adding to it. The same call is repeated for every underlined amount
            // below.
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(mOrderModel.getTotalAmount() + "");

            mLeftPriceView.setVisibility(View.GONE);
        } else {
            // pay deposite
            mTotalPriceDes.setText(R.string.order_detail_deposit_des_tr);
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(depositMoney + "");

            mLeftPriceView.setVisibility(View.VISIBLE);
            mLeftPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The left row's description is not set here, so it keeps whatever mLeftPriceDes last
            // showed: the layout text, or the text showHasPayLeft set.
            mLeftPrice.setText(mOrderModel.getTotalBalanceAmount() + "");
        }

    }

    /**
     * Used for status 1. It always shows the bail amount as paid plus the balance, without
     * checking whether the bail is 0.
     */
    private void showHasPayDeposit() {
        mGoodsPriceView.setVisibility(View.VISIBLE);
        mTotalPriceDes.setText(R.string.order_detail_has_deposit_des_tr);
        mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTotalPrice.setText(mOrderModel.getTotalBailAmount() + "");

        mLeftPriceView.setVisibility(View.VISIBLE);
        mLeftPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mLeftPrice.setText(mOrderModel.getTotalBalanceAmount() + "");
    }

    /**
     * Draws the block after full payment. It branches on bail == 0 like showPayDeposit but uses
     * the "has paid" descriptions.
     */
    private void showHasPayLeft() {
        mGoodsPriceView.setVisibility(View.VISIBLE);
        if (mOrderModel.getTotalBailAmount() == 0) {
            // pay total money
            mTotalPriceDes.setText(R.string.order_detail_has_total_des_tr);
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(mOrderModel.getTotalAmount() + "");

            mLeftPriceView.setVisibility(View.GONE);
        } else {
            // pay deposite
            mTotalPriceDes.setText(R.string.order_detail_has_deposit_des_tr);
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(mOrderModel.getTotalBailAmount() + "");

            mLeftPriceView.setVisibility(View.VISIBLE);
            // The only place mLeftPriceDes is given text.
            mLeftPriceDes.setText(R.string.order_detail_has_left_des_tr);
            mLeftPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mLeftPrice.setText(mOrderModel.getTotalBalanceAmount() + "");
        }
    }

    /**
     * Sets mPayType before choosePayMode runs. Status 0 with bail 0 goes straight to 3; status 0
     * with a bail asks first; status 1 uses 2. Any other status sets nothing and shows no dialog.
     */
    private void choosePayType() {
        int status = mOrderModel.getOrderStatus();
        if (status == 0) {
            if (mOrderModel.getTotalBailAmount() == 0) {
                mPayType = 3;
                choosePayMode();
            } else {
                // A three-item list with no title. Index 0 sets 1, index 1 sets 3, and index 2 or
                // a tap outside just closes it with no payment started.
                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setIcon(null)
                        .setItems(new String[] { "付定金", "付全款", "取消" },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (which == 0) {
                                            mPayType = 1;
                                            choosePayMode();
                                        } else if (which == 1) {
                                            mPayType = 3;
                                            choosePayMode();
                                        }
                                    }
                                }).create().show();
            }
        } else if (status == 1) {
            mPayType = 2;
            choosePayMode();
        }
    }

    /**
     * Index 0 only shows a toast, index 1 starts the Alipay request, and index 2 just closes.
     * mPayType keeps the chosen value until a pay result arrives in mHandler.
     */
    private void choosePayMode() {
    	Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("请选择支付方式:").setIcon(null)
                .setItems(new String[] { "微信支付", "支付宝支付", "取消" },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == 0) {
                                	DldqUtils.makeToastMsg(OrderDetailActivity.this, "尽请期待!").show();
                                	
                                } else if (which == 1) {
                                    startGetOrderFromServer();
                                }
                            }
                        }).create();
    	alertDialog.show();
    }

    /**
     * Asks the server for a signed pay string, sending the order's dataVN as last loaded and the
     * chosen mPayType. The reply's data must be a JSON object with "urlSign", which is passed to
     * chooseAlipay unchanged.
     */
    private void startGetOrderFromServer() {
        mProgressDialog = DldqUtils.getDialog(this,
                getString(R.string.start_alipay_str));
        mProgressDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderModel.getOrderNo());
        params.put("dataVN", mOrderModel.getDataVN() + "");
        params.put("payType", mPayType+"");
        params.put("method", "pay.alipay.query");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

            @Override
            public void onDataLoaded(String data) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A null reply only dismisses the dialog; no message is shown.
                if (data == null) {
                    // network error
                } else {
                    Result result = DldqUtils.parseResult(
                            OrderDetailActivity.this, data);
                    if (result.isSuccess()) {
                        // success
                        try {
                            JSONObject json = new JSONObject(result.getData());
                            chooseAlipay(json.getString("urlSign"));
                        } catch (JSONException e) {
                            // Malformed data or a missing urlSign is only logged. No message
                            // appears and payment does not start.
                            e.printStackTrace();
                        }
                    } else {
                        DldqUtils.makeToastMsg(OrderDetailActivity.this,
                                result.getMessage()).show();
                    }
                }
            }
        });
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     * 
     */
    private void chooseAlipay(final String payInfo) {
        // PayTask.pay blocks until the Alipay flow returns, so it runs on a new thread. Its raw
        // result string reaches mHandler as msg.obj.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(OrderDetailActivity.this);
                // 调用支付接口
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built while the activity is being constructed on the main thread, so the no-argument Handler
     * binds to that looper. handleMessage can therefore touch views and show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Reset before the result is examined, so the next payment must pick a type
                    // again whatever the outcome.
                    mPayType = -1;
                    
                    // AlipayResult parses the raw pay string; only resultStatus is read here.
                    AlipayResult resultObj = new AlipayResult((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        DldqUtils.makeToastMsg(OrderDetailActivity.this, "支付成功")
                                .show();
                        // Only the success branch refetches the order; the pending and failure
                        // branches leave the screen as it was.
                        getOrderDetail(mOrderNum);
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            DldqUtils.makeToastMsg(OrderDetailActivity.this,
                                    "支付结果确认中").show();

                        } else {
                            // 其他值判断为支付失败
                            DldqUtils.makeToastMsg(OrderDetailActivity.this,
                                    "支付失败").show();
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        };
    };


    private void formatPrice(String price) {
        Drawable drawable = getResources().getDrawable(R.drawable.price_china);
        // setCompoundDrawables draws nothing useful unless bounds are set, so they are set to the
        // drawable's minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Only the exact string "0" counts as zero; "0.0" would still show with the price sign.
        if (price == null || price.equals("0")) {
            mPriceView.setCompoundDrawables(null, null, null, null);
            mPriceView.setHint("----");
        } else {
            mPriceView.setCompoundDrawables(drawable, null, null, null);
            mPriceView.setCompoundDrawablePadding(5);
            mPriceView.setHint(price);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class's onClick runs first for every click.
        super.onClick(v);
        // Back is checked before the null-order guard, so the user can leave even when no order
        // ever loaded.
        if (v == mBackBtn) {
            finish();

        } else if (mOrderModel == null) {
            // no order loaded: the other views need it
        } else if (v == mAvatarView) {
            startUserDetail();

        } else if (v == mGoodsImage) {
            // Opens comments for the goods, passing the goods id as a string and the image count.
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra("goodsId", mOrderModel.getGoodsId() + "");
            intent.putExtra("goodsCount", mOrderModel.getGoodsImagesCount());
            startActivity(intent);
        } else if (v == mPayBtn) {
            choosePayType();
        } else if (v == mSetBtn) {
            setPrice();
        } else if (v == mCloseBtn) {
            closeOrder();
        } else if (v == mRefundBtn) {
            // The refund type is "4" when the order status is 1 and "5" for any other status; for
            // example, status 2 sends "5".
            if(mOrderModel.getOrderStatus() == 1){
                sendRefundMoney("4");
            }else{
                sendRefundMoney("5");
            }
        } else if (v == mSendBtn) {
            sendObejctRequest();
        } else if (v == mConfirmReceiveBtn) {
            // Status 2 sends a reminder; any other status, in practice 3 while the button is
            // visible, confirms receipt.
            if (mOrderModel.getOrderStatus() == 2) {
                notificationSend();
            } else {
                confirmReceiveObejct();
            }
        }
    }

    private void startUserDetail() {
        Intent intent = new Intent(this, PersonInfoDetailActivity.class);
        // The buyer user id is passed as the string extra "userId".
        intent.putExtra("userId", mOrderModel.getBuyerUserId() + "");
        startActivity(intent);
    }

    private void getOrderDetail(String orderNo) {
        mProgressDialog = DldqUtils.getDialog(this,
                getString(R.string.gain_order_detail_str));
        mProgressDialog.show();
        // Each load dismisses its own dialog, as a later load may have replaced mProgressDialog.
        final DldqProgressDialog dialog = mProgressDialog;
        // The login user id and the order number identify the order for the "order.detail" method.
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", orderNo);
        params.put("method", "order.detail");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

            @Override
            public void onDataLoaded(String data) {
                dialog.dismiss();
                // With null data nothing more happens, and the screen keeps its previous state.
                if (data != null) {
                    parseResult(data);
                }
            }
        });
    }

    /**
     * Every order request (detail, price edit, send, receipt, close) ends here, and its
     * data is parsed as an Order that redraws the whole screen. A failed result shows the server
     * message and then closes the activity.
     */
    private void parseResult(String data) {
        Result result = DldqUtils.parseResult(this, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            // The data string must be order JSON. The previous model is replaced entirely,
            // including the dataVN that later price, refund and pay requests send.
            mOrderModel = gson.fromJson(result.getData(), Order.class);
            initValues();
        } else {
            // request failde
            DldqUtils.makeToastMsg(OrderDetailActivity.this, result.getMessage())
                    .show();
            finish();
        }
    }

    /**
     * Edit-price dialog. The total and bail fields are prefilled only when those amounts are
     * non-zero, so a zero shows as an empty field rather than "0".
     */
    private void setPrice() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.buyer_set_price_layout, null);
        final EditText totalPrice = (EditText) view.findViewById(R.id.total_price_edit);
        final EditText bailPrice = (EditText) view.findViewById(R.id.bail_price_edit);
        final EditText reason = (EditText) view.findViewById(R.id.reason_edit);

        if (mOrderModel.getTotalAmount() != 0) {
            totalPrice.setText(mOrderModel.getTotalAmount() + "");
        }
        if (mOrderModel.getTotalBailAmount() != 0) {
            bailPrice.setText(mOrderModel.getTotalBailAmount() + "");
        }

        // The OK label is on the negative button, which carries the validation. The cancel label
        // is on the positive button with no listener, so it only closes the dialog.
        Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.buyer_set_price_title_str)
                .setIcon(null)
                .setView(view)
                .setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The total must be a non-zero amount. The bail may be empty or a
                                // lone "." (sent as ""), but if given it must be strictly less than
                                // the total. For example, total 100 with bail 100 is rejected, while
                                // bail 99.5 or empty is accepted.
                                String total = totalPrice.getText().toString();
                                if (!total.equals("") && !total.equals(".")
                                        && Double.valueOf(total) != 0) {
                                    String bail = bailPrice.getText()
                                            .toString();
                                    if (bail.equals(".")) {
                                        bail = "";
                                    }
                                    if (!bail.equals("")
                                            && Double.valueOf(bail) >= Double
                                                    .valueOf(total)) {
                                        DldqUtils.makeToastMsg(OrderDetailActivity.this,
                                                "定金不能大于等于总价格...").show();
                                    } else {
                                        // send to server
                                        String content = reason.getText().toString();
                                        // The inputs have already been read into strings, so
                                        // clearing the fields does not affect what is sent.
                                        totalPrice.setText(null);
                                        bailPrice.setText(null);
                                        reason.setText(null);
                                        // At this point bail may be "", which is sent as an empty
                                        // bailAmount.
                                        sendPriceToServer(total, bail, content);
                                    }
                                } else {
                                    DldqUtils.makeToastMsg(OrderDetailActivity.this,
                                            "请务必输入总价格...").show();
                                }

                            }
                        })
                .setPositiveButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Uses mOrderNum from the intent together with the loaded dataVN. A successful reply redraws
     * through parseResult; a failed one closes the screen there.
     */
    private void sendPriceToServer(String total, String bail, String reason) {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(
                this, getString(R.string.edit_price_str));
        pDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderNum);
        params.put("fullAmount", total);
        params.put("bailAmount", bail);
        params.put("dataVN", mOrderModel.getDataVN()+ "");
        params.put("remark", reason);
        params.put("method", "order.cash.update");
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
     * payType arrives as "4" or "5" from onClick. The reply goes to parseRefundResult rather than
     * parseResult, so a refused refund does not finish the activity.
     */
    private void sendRefundMoney(String payType) {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(
                this, getString(R.string.edit_price_str));
        pDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderNum);
        params.put("payType", payType);
        params.put("dataVN", mOrderModel.getDataVN()+ "");
        params.put("method", "pay.alipay.refund");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

            @Override
            public void onDataLoaded(String data) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (data != null) {
                    parseRefundResult(data);
                }
            }
        });
    }
    
    /**
     * Shows the server message for both success and failure. It then reloads the whole order
     * instead of reading order data from this reply.
     */
    private void parseRefundResult(String data){
        Result result = DldqUtils.parseResult(this, data);
        DldqUtils.makeToastMsg(this, result.getMessage()).show();
        getOrderDetail(mOrderNum);
    }

    /**
     * Sends "order.status.tosend" with no dataVN; the reply is handled like an order detail, so
     * failure closes the screen.
     */
    private void sendObejctRequest() {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(
                this, getString(R.string.edit_price_str));
        pDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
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
     * Sends "order.status.receipt"; as with the other order actions, a failed reply closes the
     * screen through parseResult.
     */
    private void confirmReceiveObejct() {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(
                this, getString(R.string.edit_price_str));
        pDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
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
     * Uses the shared mProgressDialog like the loads do, and the model's order number rather than
     * mOrderNum.
     */
    private void closeOrder() {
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
                    Result result = DldqUtils.parseResult(OrderDetailActivity.this, data);
                    // Success is checked before calling parseResult, so a failed close only shows
                    // a toast and keeps the screen open. On success the same data is parsed a
                    // second time into the model.
                    if(result.isSuccess()){
                        parseResult(data);
                    }else{
                        DldqUtils.makeToastMsg(OrderDetailActivity.this, result.getMessage()).show();
                    }
                }
            }
        });
    }

    private void notificationSend() {
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderModel.getOrderNo());
        params.put("method", "order.status.remind");
        // No listener is passed, so the reply is never read. The toast shows at once, before the
        // request finishes and whatever its outcome.
        RequestUtil.requestResultPost(params, null);
        DldqUtils.makeToastMsg(this, "已提醒买家发货...").show();
    }

}
