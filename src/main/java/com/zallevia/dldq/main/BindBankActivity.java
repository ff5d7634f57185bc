/*
 * Shows a form for binding a bank card, prefilled from the server, and submits it back to the
 * server. On creation the views are wired and a query request is posted. Its JSON data is turned
 * into a BankCard that fills in the bank name, branch and card number. The bank name comes from
 * ChooseBankActivity through an activity result. The bind button checks that all three fields are
 * filled in, posts them, shows the server's message and closes the screen on success. Both
 * requests share the inherited progress dialog field.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.BankCard;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.ClearEditText;
import com.loopj.android.http.RequestParams;

public class BindBankActivity extends DldqActivity {

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the bank picker's reply.
     */
    private static final int CHOOSE_BANK = 1022;
    private View mChooseBankView;
    private TextView mBankName;
    private ClearEditText mBankBranch;
    private ClearEditText mBankCardNum;
    private TextView mBankCardName;
    private View mAddBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_bank_layout);
        initViews();
    }

    /**
     * Must run after setContentView. It reads the logged-in user's real name and id, so
     * getLoginUser must return a user by this point.
     */
    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(R.string.add_bank_title_str);

        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);

        mChooseBankView = findViewById(R.id.add_bank_name_view);
        mChooseBankView.setOnClickListener(this);
        mBankName = (TextView) findViewById(R.id.add_bank_name);
        mBankBranch = (ClearEditText) findViewById(R.id.add_bank_card_branch);
        mBankCardNum = (ClearEditText) findViewById(R.id.add_bank_card_num);
        mBankCardName = (TextView) findViewById(R.id.add_bank_card_name);
        // The holder name is only shown as a hint. startBind never reads it back or sends it.
        mBankCardName.setHint(getLoginUser().getRealName());

        mAddBtn = findViewById(R.id.add_bank_btn);
        mAddBtn.setOnClickListener(this);
        //从服务器获取最新的显示银行卡信息
        getLatestBankCard();
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first; mBackBtn, mTitle and mNextView are fields inherited
        // from DldqActivity.
        super.onClick(v);
        if (v == mBackBtn) {
            finish();
        } else if (v == mChooseBankView) {
            Intent i = new Intent(this, ChooseBankActivity.class);
            // The chosen bank comes back through onActivityResult with this same request code.
            startActivityForResult(i, CHOOSE_BANK);
        } else if (v == mAddBtn) {
            startBind();
        }
    }

    /* Called when the second activity's finished */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions must hold, so a cancelled picker or another request code leaves the
        // current bank name untouched. The null check keeps getStringExtra from being called on a
        // missing Intent.
        if (resultCode == RESULT_OK && requestCode == CHOOSE_BANK && data != null) {
            //获取选择银行的名称
            String name = data.getStringExtra("bank_name");
            mBankName.setText(name);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
    *    获取最新的银行卡信息
    *
    */
    private void getLatestBankCard() {
        // Assigned to the shared field so that the callback below can dismiss it.
        mProgressDialog = DldqUtils.getDialog(this, getString(R.string.query_str));
        mProgressDialog.show();
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("method", "buyer.getbind.bankcard");
        // The dialog is dismissed whether or not a response arrived. A null response leaves the
        // form as it is.
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String results) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (results != null) {
                    parseQueryResult(results);
                }
            }
        });
    }

    private void parseQueryResult(String str) {
        Result result = DldqUtils.parseResult(this, str);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            // Gson returns null for null data, in which case initValues leaves the fields
            // unchanged.
            BankCard card = gson.fromJson(result.getData(), BankCard.class);
            initValues(card);
        }
    }

    /**
     *    根据返回的银行卡信息显示在页面上
     */
    private void initValues(BankCard card) {
        // With no card, the fields keep whatever the user or the picker already put there.
        if (card != null) {
            mBankName.setText(card.getBankName());
            mBankBranch.setText(card.getBranchName());
            mBankCardNum.setText(card.getCardNo());
        }
    }

    /**
    *     开始绑定银行卡
    *
    */
    private void startBind() {
        //检查输入的银行信息
        String bankName = mBankName.getText().toString();
        // Because of the trim, whitespace-only input counts as empty. The checks run in the order
        // bank name, branch, card number, and the first one that fails shows its toast and stops,
        // so only one error appears at a time.
        if (bankName.trim().equals("")) {
            DldqUtils.makeToastMsg(this, getString(R.string.bank_name_error_str)).show();
            return;
        }
        String branch = mBankBranch.getText().toString();
        if (branch.trim().equals("")) {
            DldqUtils.makeToastMsg(this, getString(R.string.bank_branch_error_str)).show();
            return;
        }
        String bankNum = mBankCardNum.getText().toString();
        if (bankNum.trim().equals("")) {
            DldqUtils.makeToastMsg(this, getString(R.string.bank_num_error_str)).show();
            return;
        }
        //提交绑定银行卡请求
        mProgressDialog = DldqUtils.getDialog(this, getString(R.string.edit_price_str));
        mProgressDialog.show();
        // Same base parameters as the query, plus the three form values and the bind method name.
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("bankName", bankName);
        params.put("branchName", branch);
        params.put("bankCardNo", bankNum);
        params.put("method", "buyer.bind.bankcard");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String results) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // As with the query, the dialog is already gone, and a null response gives the
                // user no message.
                if (results != null) {
                    parseResult(results);
                }
            }
        });
    }

    private void parseResult(String str) {
        Result result = DldqUtils.parseResult(this, str);
        boolean success = result.isSuccess();
        // The server's message is shown on both success and failure.
        DldqUtils.makeToastMsg(this, result.getMessage()).show();
        // Closing only on success keeps the typed values on screen so the user can correct them
        // and retry.
        if (success) finish();
    }
}
