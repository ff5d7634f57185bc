/*
 * Lets the publisher of an order change its total amount and deposit, then submits both to the
 * server. initViews fills the two inputs from the Order in the intent and attaches text watchers.
 * Each edit goes through calcNumberRight, which limits size and decimals, and then clacLeftPay,
 * which recomputes the amount still owed. The action-bar confirm runs beforeSendCheck, which
 * checks the total-above-deposit rule again before sendPriceToServer posts the update. parseResult
 * closes the screen only when the server reports success.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;

/**
 * 发布人修改订单金额
 *
 */
public class OrderSetPriceActivity extends DldqActivity {

    /**
     * Read once from the "order_info" extra. It supplies the prefilled amounts, the status that
     * decides whether the deposit is editable, and the order number and dataVN sent with the
     * update.
     */
    private Order mOrderModel;
    private EditText mTotalEditText;  //总金额
    private EditText mBalanceEditText;  //现已付订金
    private TextView mLeftTextView; //待付款

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_set_price_layout);
        initViews();
    }


    /**
     * 初始化数据
     */
    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(R.string.order_set_price_title_str);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setText(R.string.register_confirm_str);
        mNextView.setOnClickListener(this);

        // The extra must be present, since the next lines dereference it without a null check.
        mOrderModel = (Order) getIntent().getSerializableExtra("order_info");

        mTotalEditText = (EditText) findViewById(R.id.order_price_total);
        // A zero amount shows as an empty field rather than "0". The text is set before the
        // watcher is attached, so prefilling triggers no validation or toasts.
        mTotalEditText.setText(mOrderModel.getTotalAmount() != 0 ? mOrderModel.getTotalAmount() + "" : "");
        CharSequence text = mTotalEditText.getText();
        if (text instanceof Spannable) {
            Selection.setSelection((Spannable) text, text.length());
        }
        mTotalEditText.addTextChangedListener(mTotalWatcher);

        mBalanceEditText = (EditText) findViewById(R.id.order_price_blance);
        mBalanceEditText.setText(mOrderModel.getTotalBailAmount() != 0 ? mOrderModel.getTotalBailAmount() + "" : "");
        // With status 1 the deposit field gets no key listener and no watcher, so its prefilled
        // value cannot be typed over. Any other status makes it editable.
        if (mOrderModel.getOrderStatus() == 1) {
            mBalanceEditText.setKeyListener(null);
        } else {
            mBalanceEditText.addTextChangedListener(mBalanceWatcher);
        }
        mLeftTextView = (TextView) findViewById(R.id.order_price_left);
        // The remaining amount of the prefilled amounts.
        clacLeftPay();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBackBtn) {
            finish();
        } else if (v == mNextView) {
            beforeSendCheck();
        }
    }

    /**
     * 总金额监听事件
     */
    private TextWatcher mTotalWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Validation may rewrite the text, and setText re-enters this watcher with the corrected
        // value. So clacLeftPay sees the final text either way.
        public void afterTextChanged(Editable s) {
            calcNumberRight(mTotalEditText, s);
            clacLeftPay();
        }
    };

    /**
     * 现已收金额 监听事件
     */
    private TextWatcher mBalanceWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            // 总金额为空时先提示输入总金额
            if (mTotalEditText.getText().toString().trim().equals("")) {
                // With no total, the deposit stays as typed and the owed amount is not recomputed
                // until a total exists.
                Toast.makeText(OrderSetPriceActivity.this, "请先输入总金额...", Toast.LENGTH_SHORT).show();
                mTotalEditText.requestFocus();
            } else {
                calcNumberRight(mBalanceEditText, s);
                clacLeftPay();
            }
        }
    };

    /**
     * 判断输入的数字是否正确 小数点后最多两位
     */
    private void calcNumberRight(EditText editText, Editable s) {
        String s_total = s.toString();
        // The "" and "." checks keep Double.valueOf from throwing on text that is not yet a
        // number. At or above 1E07 the text is cut to its first six characters, so "12345678"
        // becomes "123456".
        if (!s_total.equals("") && !s_total.equals(".") && Double.valueOf(s_total) >= 1E07) {
            DldqUtils.makeToastMsg(this, "您输入的金额过大，请重新输入...").show();
            editText.setText(s_total.substring(0, 6));
            CharSequence text = editText.getText();
            if (text instanceof Spannable) {
                Selection.setSelection((Spannable) text, text.length());
            }
        } else { //  如果包含了小数点
            if (s_total.contains(".")) {
                // split drops a trailing empty part, so "12." gives one part and is left alone
                // while typing. "12.345" gives "345" and becomes "12.34", cut rather than rounded.
                String[] parts = s_total.split("\\.");
                if (parts.length > 1) {
                    if (parts[1].length() > 2) {
                        Toast.makeText(OrderSetPriceActivity.this, "最多输入小数点后两位...", Toast.LENGTH_SHORT).show();
                        editText.setText(parts[0] + "." + parts[1].substring(0, 2));
                        CharSequence text = editText.getText();
                        if (text instanceof Spannable) {
                            Selection.setSelection((Spannable) text, text.length());
                        }
                    }
                }
            }
        }
    }

    /**
     * 计算待付款
     */
    private void clacLeftPay() {
        String s_total = mTotalEditText.getText().toString().trim();
        String s_blance = mBalanceEditText.getText().toString().trim();

        // A lone "." in either field skips the update and leaves the owed amount unchanged,
        // because Double.valueOf(".") would throw.
        if (!s_total.equals(".") && !s_blance.equals(".")) {
            if (!s_total.equals("") && !s_blance.equals("")) {
                double total, blance, left;
                total = Double.valueOf(s_total);
                blance = Double.valueOf(s_blance);
                // The focus test lets the user pass through a smaller total while typing, e.g. "5"
                // on the way to "500" with a deposit of 300. Clearing the deposit re-runs its
                // watcher, which then blanks the owed amount.
                if (total <= blance && !mTotalEditText.hasFocus()) {
                    Toast.makeText(OrderSetPriceActivity.this, "总金额必须大于订金...", Toast.LENGTH_SHORT).show();
                    mBalanceEditText.setText("");
                } else {
                    left = total - blance;
                    // Example: total "100" and deposit "30.5" give "69.50". A zero or negative
                    // difference, reachable while the total has focus, shows blank.
                    mLeftTextView.setText(left <= 0 ? "" : String.format("%.2f", left));
                }
            } else {
                // Blank whenever either field is empty, so a total without a deposit shows nothing
                // owed rather than the full total.
                mLeftTextView.setText("");
            }
        }
    }

    /**
     * 发布修改前的验证
     */
    private void beforeSendCheck() {
        String s_total = mTotalEditText.getText().toString().trim();    //总金额
        // A lone "." holds no amount: as a total it is refused like an empty one, as a deposit it
        // counts as none.
        if (s_total.equals("") || s_total.equals(".")) {
            Toast.makeText(this, "请输入总金额...", Toast.LENGTH_SHORT).show();
        } else {
            String s_blance = mBalanceEditText.getText().toString().trim();     //订金
            if (s_blance.equals(".")) {
                s_blance = "";
            }
            if (!s_blance.equals("")) {
                // A blank deposit skips this comparison and is sent as an empty bailAmount.
                if (Double.valueOf(s_total) <= Double.valueOf(s_blance)) {
                    Toast.makeText(this, "总金额必须大于订金...", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            sendPriceToServer(s_total, s_blance);
        }
    }

    /**
     * 发布人修改修改金额
     */
    private void sendPriceToServer(final String total, final String blance) {
        final DldqProgressDialog pDialog = DldqUtils.getDialog(this, getString(R.string.edit_price_str));
        pDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("orderNo", mOrderModel.getOrderNo());
        params.put("fullAmount", total);
        params.put("bailAmount", blance);
        params.put("dataVN", mOrderModel.getDataVN() + "");
        params.put("method", "order.cash.update");

        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String result) {
                // The dialog closes on any reply. A null reply then ends here with no message, and
                // the screen stays open.
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (result != null) {
                    parseResult(result);
                }
            }
        });
    }

    private void parseResult(String data) {
        Result result = DldqUtils.parseResult(this, data);
        // The server's message is shown on success and failure alike. A failed update keeps the
        // edited amounts on screen for another try.
        DldqUtils.makeToastMsg(this, result.getMessage()).show();
        if (result.isSuccess()) {
            finish();
        }
    }
}
