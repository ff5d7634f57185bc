/*
 * Shows a summary screen of order counts, one row per order status, and opens a filtered order
 * list when a row is tapped. initViews picks queryType from the login user's role and the
 * "isOrder" intent extra. That same value is then sent with the count request and used by
 * toOrdersPage to choose which list screen to open. Each onResume fetches the counts through the
 * "user.order.statInfo" method, parses the reply with Gson into OrdersModel and writes each count
 * into its row's label. The back button and every row are handled in onClick.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.OrdersModel;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class OrdersMainActivity extends DldqActivity {
    
    /**
     * Sent as the "queryType" request parameter and checked in toOrdersPage; only "1" or "2" is
     * ever assigned, and it stays "1" until initViews decides.
     */
    private String queryType = "1";
    
    /**
     * Count labels, one per status row, filled by initCounts after a successful load.
     */
    private TextView allCount;
    private TextView waitConfirmCount;
    private TextView waitMoneyCount;
    private TextView leftMoneyCount;
    private TextView waitSendCount;
    private TextView hasSendCount;
    private TextView finishedCount;
    private TextView backingMoneyCount;
    private TextView backMoneyCount;
    private TextView closedCount;
    
    /**
     * Tappable status rows; onClick matches each row's id to pick the status code passed to the
     * list screen.
     */
    private View allOrders;
    private View waitConfirmOrders;
    private View leftMoneyOrders;
    private View waitMoneyOrders;
    private View waitSendOrders;
    private View hasSendOrders;
    private View finishedOrders;
    private View backingMoneyOrders;
    private View backMoneyOrders;
    private View closedOrders;
    
    /**
     * initViews must run after setContentView, because it looks up its views in
     * orders_main_layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders_main_layout);
        
        initViews();
    }

    /**
     * Binds the action bar and the ten status rows, and fixes queryType for the life of the
     * activity before the first onResume sends it.
     */
    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        // A user with role type 1 always gets queryType "1" and the my-orders title. For any other
        // role the "isOrder" extra decides: true gives "2" with the buyer title, while false or a
        // missing extra gives "1" with the apply title.
        if (getLoginUser().getRoleType() == 1) {
            mTitle.setText(getString(R.string.my_orders_str));
            queryType = "1";
        } else {
            boolean isBuyer = getIntent().getBooleanExtra("isOrder", false);
            queryType = isBuyer ? "2" : "1";
            mTitle.setText(getString(isBuyer ? R.string.orders_buyer_title_str : R.string.orders_apply_title_str));
        }
        
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        // The right-hand action bar text is hidden, so this screen shows no secondary action.
        mNextView.setVisibility(View.GONE);
        
        allOrders = findViewById(R.id.orders_all_item);
        allOrders.setOnClickListener(this);
        allCount = (TextView) findViewById(R.id.orders_all_count);
        
        waitConfirmOrders = findViewById(R.id.orders_wait_confirm_item);
        waitConfirmOrders.setOnClickListener(this);
        waitConfirmCount = (TextView) findViewById(R.id.orders_wait_confirm_count);
        
        leftMoneyOrders = findViewById(R.id.orders_left_money_item);
        leftMoneyOrders.setOnClickListener(this);
        leftMoneyCount = (TextView) findViewById(R.id.orders_left_money_count);
        
        waitMoneyOrders = findViewById(R.id.orders_wait_money_item);
        waitMoneyOrders.setOnClickListener(this);
        waitMoneyCount = (TextView) findViewById(R.id.orders_wait_money_count);
        
        waitSendOrders = findViewById(R.id.orders_wait_send_item);
        waitSendOrders.setOnClickListener(this);
        waitSendCount = (TextView) findViewById(R.id.orders_wait_send_count);
        
        hasSendOrders = findViewById(R.id.orders_has_send_item);
        hasSendOrders.setOnClickListener(this);
        hasSendCount = (TextView) findViewById(R.id.orders_has_send_count);
        
        finishedOrders = findViewById(R.id.orders_finished_item);
        finishedOrders.setOnClickListener(this);
        finishedCount = (TextView) findViewById(R.id.orders_finished_count);
        
        backingMoneyOrders = findViewById(R.id.orders_backing_money_item);
        backingMoneyOrders.setOnClickListener(this);
        backingMoneyCount = (TextView) findViewById(R.id.orders_backing_money_count);
        
        backMoneyOrders = findViewById(R.id.orders_back_money_item);
        backMoneyOrders.setOnClickListener(this);
        backMoneyCount = (TextView) findViewById(R.id.orders_back_money_count);
        
        closedOrders = findViewById(R.id.orders_closed_item);
        closedOrders.setOnClickListener(this);
        closedCount = (TextView) findViewById(R.id.orders_closed_count);
        
    }

    /**
     * Counts are requested again on every resume, so they refresh when the user comes back from a
     * list screen opened by toOrdersPage.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestOrdersCount();
    }
    
    /**
     * Shows a progress dialog, sends a GET with the user id, queryType and the stat method name,
     * and hands a non-null reply to parseData.
     */
    private void requestOrdersCount() {
        // The dialog is built once and then reused on later resumes rather than created each time.
        if (mProgressDialog == null) {
            mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_orders_str));
        }
        mProgressDialog.show();
        
        RequestParams params = RequestUtil.getParams();
        params.put("userId", getLoginUser().getUserId());
        params.put("queryType", queryType);
        params.put("method", "user.order.statInfo");
        
        RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
            
            @Override
            public void onDataLoaded(String data) {
                // The dialog is dismissed whatever the reply is, so a failed request still clears
                // it.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A null reply skips parsing, which leaves the counts from the last successful
                // load on screen and shows no message.
                if (data != null) {
                    parseData(data);
                }
                
            }
        });
        
    }
    
    /**
     * Only a successful Result is deserialized; otherwise a fixed failure toast is shown and the
     * labels are left unchanged.
     */
    private void parseData(String data) {
        Result result = DldqUtils.parseResult(this, data);
        boolean success = result.isSuccess();
        if (success) {
            Gson gson = new Gson();
            OrdersModel model = gson.fromJson(result.getData(), OrdersModel.class);
            initCounts(model);
        } else {
            DldqUtils.makeToastMsg(this, getString(R.string.gain_orders_failed_str)).show();
        }
    }
    
    /**
     * Each count is written as the label's hint, which the TextView displays while its own text is
     * empty. The pairing of model getter to label is the only thing that ties a server count to
     * its row.
     */
    private void initCounts(OrdersModel model) {
        allCount.setHint(model.getOrderCount());                   //订单总数
        waitConfirmCount.setHint(model.getNoConfirmCount());       //待确认
        leftMoneyCount.setHint(model.getPartPaidCount());          //部分付款
        waitMoneyCount.setHint(model.getNoPaidCount());            //待付款
        waitSendCount.setHint(model.getNoSendCount());             //待发货
        hasSendCount.setHint(model.getHasSentCount());             //已发货
        finishedCount.setHint(model.getFinishedCount());           //已完成
        backingMoneyCount.setHint(model.getNoRefundCount());       //退款中
        backMoneyCount.setHint(model.getHasRefundCount());         //已退款
        closedCount.setHint(model.getClosedCount());               //已关闭
    }

    /**
     * Maps each row to the status code string for the list screen. For example, the wait-pay row
     * sends "0" while the partial-payment row sends "1". The codes do not follow row order, so any
     * new row needs its own code chosen here. The back button finishes the activity.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        
        case R.id.dldq_actionbar_back:
            finish();
            break;
            
        case R.id.orders_all_item:
            toOrdersPage("-1");
            break;
            
        case R.id.orders_wait_confirm_item:
            toOrdersPage("-2");
            break;
            
        case R.id.orders_left_money_item:
            toOrdersPage("1");
            break;
            
        case R.id.orders_wait_money_item:
            toOrdersPage("0");
            break;
            
        case R.id.orders_wait_send_item:
            toOrdersPage("2");
            break;
            
        case R.id.orders_has_send_item:
            toOrdersPage("3");
            break;
            
        case R.id.orders_finished_item:
            toOrdersPage("4");
            break;
            
        case R.id.orders_backing_money_item:
            toOrdersPage("7");
            break;
            
        case R.id.orders_back_money_item:
            toOrdersPage("5");
            break;
            
        case R.id.orders_closed_item:
            toOrdersPage("6");
            break;
            
        default:
            break;
        }
        
    }
    
    /**
     * Opens MyAppliesActivity when queryType is "1" and MyOrdersActivity otherwise, passing the
     * status as the "order_status" extra. As a result, a role-type-1 user always lands on
     * MyAppliesActivity.
     */
    private void toOrdersPage(String status) {
        Intent intent = null;
        if (queryType.equals("1")) {
            intent = new Intent(this, MyAppliesActivity.class); 
        } else {
            intent = new Intent(this, MyOrdersActivity.class);
        }
        intent.putExtra("order_status", status);
        startActivity(intent);
    }
}
