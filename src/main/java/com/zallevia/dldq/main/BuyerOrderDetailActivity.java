/*
 * Loads one order from the server using the "order_num" extra from the launching intent, and lets
 * the user close the order or edit its total and deposit. onResume sends the detail request each
 * time the screen comes to the front. A successful reply is turned into an Order with Gson, stored
 * in mOrderModel and drawn by initValues. initValues fills the common fields and then sets the
 * price panel and buttons from the status code. Close and price-edit replies go through
 * parseSetPriceResult, which reparses the data as an Order and redraws in the same way.
 * mOrderModel is the state shared by the click handlers and the status renderers, and it stays
 * null until the first successful reply.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.LogModel;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BuyerOrderDetailActivity extends DldqActivity {

    private ImageView mGoodsImage;
    private TextView mDescriptionView;
    private TextView mPriceView;
    private TextView mCountView;
    private TextView mOrderStatus;
    private View mGoodsPriceView;
    private View mTotalPriceView;
    private TextView mTotalPriceDes;
    private TextView mTotalPrice;
    private View mLeftPriceView;
    private TextView mLeftPriceDes;
    private TextView mLeftPrice;
    private ImageView mAvatarView;
    private ImageView mAvatarVView;
    private TextView mNickNameView;
    private TextView mHintView;
    private TextView mLeaveMsgView;
    private TextView mRealNameView;
    private TextView mPhoneView;
    private TextView mAddressView;
    private TextView mOrderNoView;
    private TextView mTimeView;
    private View mEditHistoryView;
    private TextView mEditHistory;
    private Button mSetBtn;
    private Button mCloseBtn;

    /**
     * Replaced whole by every successful detail, close or price-edit reply. Until then it is null,
     * which is why onClick guards on it; the show* helpers and setPrice read it without a check.
     */
    private Order mOrderModel;
    /**
     * Read once in initViews and used as orderNo for every detail reload and for the price update.
     * closeOrder instead sends the order number taken from the loaded model.
     */
    private String mOrderNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buyer_orders_detail_layout);
        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(R.string.order_detail_title_str);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);
        mOrderStatus = (TextView) findViewById(R.id.buyer_orders_detail_status);
        mGoodsImage = (ImageView) findViewById(R.id.buyer_orders_detail_img);
        mGoodsImage.setOnClickListener(this);
        mDescriptionView = (TextView) findViewById(R.id.buyer_orders_detail_description);
        mPriceView = (TextView) findViewById(R.id.buyer_orders_detail_price);
        mCountView = (TextView) findViewById(R.id.buyer_orders_detail_count);
        mGoodsPriceView = findViewById(R.id.buyer_orders_detail_price_view);
        mTotalPriceView = findViewById(R.id.buyer_orders_detail_total_price_view);
        mTotalPriceDes = (TextView) findViewById(R.id.buyer_orders_detail_total_price_des);
        mTotalPrice = (TextView) findViewById(R.id.buyer_orders_detail_total_price);
        mLeftPriceView = findViewById(R.id.buyer_orders_detail_left_price_view);
        mLeftPriceDes = (TextView) findViewById(R.id.buyer_orders_detail_left_price_des);
        mLeftPrice = (TextView) findViewById(R.id.buyer_orders_detail_left_price);
        mAvatarView = (ImageView) findViewById(R.id.buyer_orders_detail_avatar);
        mAvatarView.setOnClickListener(this);
        mAvatarVView = (ImageView) findViewById(R.id.buyer_orders_detail_avatar_v);
        mNickNameView = (TextView) findViewById(R.id.buyer_orders_detail_nickname);
        mHintView = (TextView) findViewById(R.id.buyer_orders_detail_hint);
        mLeaveMsgView = (TextView) findViewById(R.id.buyer_orders_detail_leave_message);
        mRealNameView = (TextView) findViewById(R.id.buyer_orders_detail_name);
        mPhoneView = (TextView) findViewById(R.id.buyer_orders_detail_phone);
        mAddressView = (TextView) findViewById(R.id.buyer_orders_detail_address);
        mOrderNoView = (TextView) findViewById(R.id.buyer_orders_detail_order_number);
        mTimeView = (TextView) findViewById(R.id.buyer_orders_detail_time);
        mEditHistoryView = findViewById(R.id.buyer_orders_detail_edit_history_view);
        mEditHistory = (TextView) findViewById(R.id.buyer_orders_detail_edit_history);
        mSetBtn = (Button) findViewById(R.id.buyer_set_price_btn);
        mCloseBtn = (Button) findViewById(R.id.buyer_close_order_btn);
        mSetBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        // onCreate runs before onResume, so the order number is set before the first request reads
        // it.
        mOrderNum = getIntent().getStringExtra("order_num");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the fetch happens here rather than in onCreate, the order is requested again
        // whenever the user returns from the comments or profile screen opened by onClick.
        getOrderDetail(mOrderNum);
    }

    private void getOrderDetail(String orderNo) {
        // The dialog is built once and kept in the shared field; later calls, including
        // closeOrder, show that same instance.
        if (mProgressDialog == null) {
            mProgressDialog = DldqUtils.getDialog(this,
                    getString(R.string.gain_order_detail_str));
        }
        mProgressDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", orderNo);
        params.put("method", "order.detail");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

            @Override
            public void onDataLoaded(String data) {
                // The dialog is dismissed even when data is null; a null reply skips parsing and
                // leaves the screen as it was.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (data != null) {
                    parseResult(data);
                }
            }
        });
    }

    private void parseResult(String data) {
        // A failed result toasts the server message and closes the screen, because there is no
        // order to show.
        Result result = DldqUtils.parseResult(this, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            mOrderModel = gson.fromJson(result.getData(), Order.class);
            initValues();
        } else {
            DldqUtils.makeToastMsg(this, result.getMessage()).show();
            finish();
        }
    }

    private void initValues() {
        // Every call overwrites each field from the current model, so a render after a price edit
        // or close replaces the earlier values.
        if (mOrderModel != null) {
            mOrderStatus.setText(DldqUtils.getOrderStatus(getResources(), mOrderModel.getOrderStatus()));
            ImageLoader.getInstance().displayImage(mOrderModel.getFirstImageUrl() + "!75",
                    mGoodsImage);
            mDescriptionView.setText(mOrderModel.getDescription());
            formatPrice(mOrderModel.getPrice());
            mCountView.setText(getResources().getString(R.string.order_count_str, mOrderModel.getOrderNum()));
            showOrderStataus(mOrderModel.getOrderStatus());
            ImageLoader.getInstance().displayImage(
                    mOrderModel.getApplyAvatar() + "!75", mAvatarView);
            // Role type 3 shows the overlay image on the avatar; any other value hides it, so a
            // later render clears an earlier badge.
            if (mOrderModel.getApplyRoleType() == 3) {
                mAvatarVView.setVisibility(View.VISIBLE);
            } else {
                mAvatarVView.setVisibility(View.GONE);
            }
            mNickNameView.setText(mOrderModel.getApplyNickName());
            mHintView.setHint(R.string.apply_buy_str);
            String msg = mOrderModel.getLeaveMessage();
            // A null or empty leave message falls back to the placeholder string, shown as a hint.
            if (msg == null || msg.equals("")) {
                mLeaveMsgView.setHint(R.string.leave_msg_empty_str);
            } else {
                mLeaveMsgView.setHint(msg);
            }
            mRealNameView.setText(getString(R.string.order_detail_name_str,
                    mOrderModel.getConsignee()));
            mPhoneView.setText(mOrderModel.getPhone());
            mAddressView.setText(getString(R.string.order_detail_address_str,
                    mOrderModel.getAddress()));
            mOrderNoView.setHint(getString(R.string.order_detail_order_no_str,
                    mOrderModel.getOrderNo()));
            mTimeView.setHint(getString(R.string.order_detail_order_time_str,
                    DldqUtils.timeStampToString(mOrderModel.getApplyTimeStamp(), "yyyy-MM-dd  HH:mm")));
            
            List<LogModel> logList = mOrderModel.getCashLogList();
            // A null or empty cash log list hides the whole history block; otherwise each entry is
            // shown through formatEditHistory.
            if (logList != null && !logList.isEmpty()) {
                mEditHistoryView.setVisibility(View.VISIBLE);
                formatEditHistory(logList);
            } else {
                mEditHistoryView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one line per log in list order, as "[date time] remark", each ending in a newline,
     * including the last. The text is set as the hint of mEditHistory.
     */
    private void formatEditHistory(List<LogModel> logList) {
        StringBuffer sb = new StringBuffer();
        for(LogModel log : logList) {
            sb.append("[" + DldqUtils.timeStampToString(log.getCreateTime(), "yyyy-MM-dd  HH:mm:ss")
                    + "] " + log.getCashRemark() + "\n");
        }
        mEditHistory.setHint(sb.toString());
    }
    
    private String getDoWhat(LogModel log) {
        String result = null;
        switch(log.getOptType()) {
        case 1:
            result = "卖家修改'订金'为:￥" + log.getBailAmount();
            break;
        
        case 2:
            result = "卖家修改'全款'为:￥" + log.getFullAmount();
            break;
        
        case 3:
            result = "卖家修改'订金'为:￥" + log.getBailAmount() + ",修改'全款'为:￥" + log.getFullAmount();
            break;
        
        default:
            break;
        }
        return result;
    }

    /**
     * A null price or exactly "0" shows "----" with no icon. Any other string, including "0.0", is
     * shown as is with the currency drawable on its left.
     */
    private void formatPrice(String price) {
        Drawable priceLeft = getResources().getDrawable(R.drawable.price_china);
        // setCompoundDrawables draws with the bounds already on the drawable, so without these
        // bounds the icon would have zero size.
        priceLeft.setBounds(0, 0, priceLeft.getMinimumWidth(),
                priceLeft.getMinimumHeight());
        if (price == null || price.equals("0")) {
            mPriceView.setCompoundDrawables(null, null, null, null);
            mPriceView.setHint("----");
        } else {
            mPriceView.setCompoundDrawables(priceLeft, null, null, null);
            mPriceView.setCompoundDrawablePadding(5);
            mPriceView.setHint(price);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The image, avatar, close and set branches read mOrderModel. That field is assigned only
        // after the detail request succeeds, so until then they do nothing.
        if (v == mBackBtn) {
            finish();
        } else if (mOrderModel == null) {
            // no order loaded
        } else if (v == mAvatarView) {
            startUserDetail();
        } else if(v == mGoodsImage) {
            Intent intent = new Intent(this, CommentsActivity.class);
            // The goods id is turned into a string by concatenating it with "".
            intent.putExtra("goodsId", mOrderModel.getGoodsId() + "");
            intent.putExtra("goodsCount", mOrderModel.getGoodsImagesCount());
            startActivity(intent);
        } else if(v == mCloseBtn) {
            closeOrder();
        } else if(v == mSetBtn) {
            setPrice();
        }
    }

    private void startUserDetail() {
        Intent intent = new Intent(this, PersonInfoDetailActivity.class);
        // Opens the profile of the applying user, whose id is passed as a string.
        intent.putExtra("userId", mOrderModel.getApplyUserId() + "");
        startActivity(intent);
    }
    
    /**
     * Sends the close request as a GET with the model's order number. On success the reply goes to
     * parseSetPriceResult, which expects an order in its data and redraws. On failure it only
     * toasts, so the screen stays open, unlike a failed detail load.
     */
    private void closeOrder() {
        if (mProgressDialog == null) {
            mProgressDialog = DldqUtils.getDialog(this,
                    getString(R.string.close_order_ing_str));
        }
        mProgressDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderModel.getOrderNo());
        params.put("method", "order.status.close");
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            
            @Override
            public void onDataLoaded(String data) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (data != null) {
                    Result result = DldqUtils.parseResult(BuyerOrderDetailActivity.this, data);
                    if (result.isSuccess()) {
                        parseSetPriceResult(data);
                    } else {
                        DldqUtils.makeToastMsg(BuyerOrderDetailActivity.this, result.getMessage()).show();
                    }
                }
            }
        });
    }

    /**
     * Status -2 hides the price panel and shows the close button. Status 0 shows both and fills
     * the prices through setPriceState. Status 1 only hides the close button. Statuses 2 and 4
     * show the paid figures, and 4 also hides both buttons. Status 6 hides both buttons and shows
     * the panel only for a nonzero total. Any other code changes nothing, so visibilities keep
     * their layout defaults or the values from an earlier render.
     */
    private void showOrderStataus(int status) {
        switch(status) {
        case -2:
            mGoodsPriceView.setVisibility(View.GONE);
            mCloseBtn.setVisibility(View.VISIBLE);
            break;
        case 0:
            showPayDeposit();
            break;
        case 1:
            showHasPayDeposit();
            break;
        case 2:
            showHasPayTotal();
            break;
        case 4:
            showFinishedOrder();
            break;
        case 6:
            showCloseOrder();
            break;
        }
    }

    private void showPayDeposit() {
        mGoodsPriceView.setVisibility(View.VISIBLE);
        mCloseBtn.setVisibility(View.VISIBLE);
        setPriceState();
    }
    
    /**
     * A zero deposit puts the total in the first row and hides the second row. Otherwise the first
     * row shows the deposit and the second the balance. For example, a deposit of 30 is shown as
     * "30.0", because it is converted from a double. The labels of the second row are not set
     * here.
     */
    private void setPriceState() {
        double depositMoney = mOrderModel.getTotalBailAmount();
        if (depositMoney == 0) {
            mTotalPriceDes.setText(R.string.order_detail_total_des_tr);
            // setFlags replaces the paint flags with the underline flag alone.
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(mOrderModel.getTotalAmount() + "");
            mLeftPriceView.setVisibility(View.GONE);
        } else {
            mTotalPriceDes.setText(R.string.order_detail_deposit_des_tr);
            mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mTotalPrice.setText(depositMoney + "");
            mLeftPriceView.setVisibility(View.VISIBLE);
            mLeftPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mLeftPrice.setText(mOrderModel.getTotalBalanceAmount() + "");
        }
    }

    private void showHasPayDeposit() {
        mCloseBtn.setVisibility(View.GONE);
    }
    
    /**
     * Uses the same split on the deposit as setPriceState, but with the paid labels. Button
     * visibility is left unchanged.
     */
    private void showHasPayTotal() {
        mGoodsPriceView.setVisibility(View.VISIBLE);
        double depositMoney = mOrderModel.getTotalBailAmount();
        if (depositMoney == 0) {
            hasPayAllMoney();
        } else {
            hasPayDepositAndLeft(depositMoney + "");
        }
    }

    private void showFinishedOrder() {
        mSetBtn.setVisibility(View.GONE);
        mCloseBtn.setVisibility(View.GONE);
        mGoodsPriceView.setVisibility(View.VISIBLE);
        double depositMoney = mOrderModel.getTotalBailAmount();
        if (depositMoney == 0) {
            hasPayAllMoney();
        } else {
            hasPayDepositAndLeft(depositMoney + "");
        }
    }

    /**
     * With a total of 0 the price panel is hidden. Otherwise it is filled the same way as for
     * status 0.
     */
    private void showCloseOrder() {
        mSetBtn.setVisibility(View.GONE);
        mCloseBtn.setVisibility(View.GONE);
        if (mOrderModel.getTotalAmount() == 0) {
            mGoodsPriceView.setVisibility(View.GONE);
        } else {
            mGoodsPriceView.setVisibility(View.VISIBLE);
            setPriceState();
        }
    }

    private void hasPayAllMoney() {
        mTotalPriceDes.setText(R.string.order_detail_has_total_des_tr);
        mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTotalPrice.setText(mOrderModel.getTotalAmount() + "");
        mLeftPriceView.setVisibility(View.GONE);
    }
    
    /**
     * The deposit arrives already formatted by the caller, for example "30.0" from a deposit of
     * 30. The balance is formatted here from the model.
     */
    private void hasPayDepositAndLeft(String depositMoney) {
        mTotalPriceDes.setText(R.string.order_detail_has_deposit_des_tr);
        mTotalPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTotalPrice.setText(depositMoney);
        mLeftPriceView.setVisibility(View.VISIBLE);
        mLeftPriceDes.setText(R.string.order_detail_has_left_des_tr);
        mLeftPrice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mLeftPrice.setText(mOrderModel.getTotalBalanceAmount() + "");
    }


    /**
     * Prefills the current total and deposit only when they are nonzero; a zero leaves the field
     * empty.
     */
    private void setPrice() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view =  factory.inflate(R.layout.buyer_set_price_layout, null);
        final EditText totalPrice = (EditText) view.findViewById(R.id.total_price_edit);
        final EditText bailPrice = (EditText) view.findViewById(R.id.bail_price_edit);
        final EditText reason = (EditText) view.findViewById(R.id.reason_edit);
        if (mOrderModel.getTotalAmount() != 0) {
            totalPrice.setText(mOrderModel.getTotalAmount() + "");
        }
        if (mOrderModel.getTotalBailAmount() != 0) {
            bailPrice.setText(mOrderModel.getTotalBailAmount() + "");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.buyer_set_price_title_str).setIcon(null)
                .setView(view)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String total = totalPrice.getText().toString();
                        // A total that is empty, a lone "." or parses to 0 ("0", "0.0") is
                        // rejected and the dialog closes without sending.
                        if (total.equals("") || total.equals(".") || Double.valueOf(total) == 0) {
                            DldqUtils.makeToastMsg(BuyerOrderDetailActivity.this,
                                    "请务必输入总价格...").show();
                            return;
                        }
                        String bail = bailPrice.getText().toString();
                        // The deposit must be strictly below the total. With a total of 100, a
                        // bail of 100 is rejected and 99.5 passes. An empty bail, or a lone "."
                        // taken as empty, skips this check and is sent as "".
                        if (bail.equals(".")) {
                            bail = "";
                        }
                        if (!bail.equals("") && Double.valueOf(bail) >= Double.valueOf(total)) {
                            DldqUtils.makeToastMsg(BuyerOrderDetailActivity.this,
                                    "订金不能大于等于总价格...").show();
                            return;
                        }
                        // The inputs are cleared before the values are sent, and the dialog closes
                        // on the button press either way.
                        String content = reason.getText().toString();
                        totalPrice.setText(null);
                        bailPrice.setText(null);
                        reason.setText(null);
                        sendPriceToServer(total, bail, content);
                    }
                })
                .setPositiveButton(android.R.string.cancel, null);
        builder.create().show();
    }
    
    /**
     * Uses its own local progress dialog rather than the shared mProgressDialog. The bail may be
     * "" when the user left it empty. dataVN is sent back exactly as it came in the loaded model.
     */
    private void sendPriceToServer(String total, String bail, String reason) {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(this,
                getString(R.string.edit_price_str));
        pDialog.show();
        
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderNum);
        params.put("fullAmount", total);
        params.put("bailAmount", bail);
        params.put("dataVN", mOrderModel.getDataVN() + "");
        params.put("remark", reason);
        params.put("method", "order.cash.update");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
            
            @Override
            public void onDataLoaded(String data) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (data != null) {
                    parseSetPriceResult(data);
                }
            }
        });
    }
    
    /**
     * Works like parseResult on success. On failure it only toasts, so the screen and the earlier
     * model stay in place.
     */
    private void parseSetPriceResult(String data) {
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
}
