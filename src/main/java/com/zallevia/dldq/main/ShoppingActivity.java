/*
 * Order form for one product, passed in as the "product" extra. It shows the product and its
 * seller, keeps a quantity of at least 1, and collects a delivery address and a message from child
 * screens. The consignee name, phone, address and message are stored as the hints of their
 * TextViews, not as their text, and sendOrderToServer reads them back from those hints. Results
 * from LeaveMsgActivity and ChooseAddressesActivity arrive in onActivityResult, told apart by
 * REQUEST_MSG and REQUEST_AREA. A successful order.save response is parsed into an Order whose
 * number opens the detail screen before this one finishes.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.PostAddress;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShoppingActivity extends DldqActivity {
	private ImageView	mProductImage;
	private ImageView	mAvatar;
	private ImageView	mRole;
	private ImageView	mSubtractionView;
	private ImageView	mAddView;
	private EditText	mNumber;
	private TextView	mContent;
	private TextView	mAreaView;
	private TextView	mNickName;
	private TextView	mDesctiption;
	private TextView	mProductPrice;
	private TextView	mNameView;
	private TextView	mPhoneView;
	private View		mAreaChooseView;
	private View		mContentView;
	private Button		mConfirmBtn;

	private Drawable	mPriceLeft;
	private Product		mProduct;

	/**
	 * Request codes that let onActivityResult tell the message screen from the address screen.
	 */
	private static final int REQUEST_MSG = 505;
	private static final int REQUEST_AREA = 506;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.shopping_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		// When the extra is absent, mProduct is null and initValues leaves every view unfilled.
		mProduct = (Product) getIntent().getSerializableExtra("product");

		mPriceLeft = getResources().getDrawable(R.drawable.price_china);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set once here to
		// its minimum size; with the default empty bounds the icon would have no size.
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());

		mProductImage = (ImageView) findViewById(R.id.shopping_img);
		mDesctiption = (TextView) findViewById(R.id.shopping_description);
		mProductPrice = (TextView) findViewById(R.id.shopping_price);
		mAvatar = (ImageView) findViewById(R.id.shopping_avatar);
		mRole = (ImageView) findViewById(R.id.shopping_avatar_v);
		mNickName = (TextView) findViewById(R.id.shopping_nickname);
		mSubtractionView = (ImageView) findViewById(R.id.shopping_del);
		mSubtractionView.setOnClickListener(this);
		mAddView = (ImageView) findViewById(R.id.shopping_add);
		mAddView.setOnClickListener(this);
		mNumber = (EditText) findViewById(R.id.shopping_number);
		mNumber.addTextChangedListener(mTextWatcher);
		mContentView = findViewById(R.id.shopping_content_view);
		mContentView.setOnClickListener(this);
		mContent = (TextView) findViewById(R.id.shopping_content);
		mAreaChooseView = findViewById(R.id.shopping_area_view);
		mAreaChooseView.setOnClickListener(this);
		mNameView = (TextView) findViewById(R.id.shopping_area_name);
		mPhoneView = (TextView) findViewById(R.id.shopping_area_phone);
		mAreaView = (TextView) findViewById(R.id.shopping_area_area);
		mConfirmBtn = (Button) findViewById(R.id.shopping_confirm);
		mConfirmBtn.setOnClickListener(this);

		initValues(mProduct);
	}

	private void initValues(Product product) {
		if (product != null) {
			User user = product.getUserInfo();
			ImageLoader.getInstance().displayImage(product.getFirstImageUrl() + "!75", mProductImage);
			mDesctiption.setText(product.getDescription());
			// isShowPrice 0 drops the currency icon and shows a "----" hint; any other value shows
			// the icon with the price as the hint.
			int isShow = product.getIsShowPrice();
			if (isShow == 0) { // 不显示
				mProductPrice.setCompoundDrawables(null, null, null, null);
				mProductPrice.setHint("----");
			} else {
				mProductPrice.setCompoundDrawables(mPriceLeft, null, null, null);
				mProductPrice.setCompoundDrawablePadding(5);
				mProductPrice.setHint(product.getPrice());
			}
			// Role type 3 shows the badge over the seller's avatar; any other value hides it.
			if (user.getRoleType() == 3) {
				mRole.setVisibility(View.VISIBLE);
			} else {
				mRole.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage(user.getAvatar(), mAvatar);
			mNickName.setText(user.getNickName());
			// Places the cursor after the initial quantity text.
			CharSequence text = mNumber.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			// The stored default is a comma-separated "name,phone,area" string that must split
			// into at least three parts; for example, "n,p,a" sets the hints n, p and a. Without a
			// stored default the hints stay null, and confirming shows the error toast until an
			// address is picked.
			String address = PreferenceUtils.getInstance(mContext).getDefaultAddress();
			if (address != null) {
				String[] array = address.split(",");
				mNameView.setHint(array[0]);
				mPhoneView.setHint(array[1]);
				mAreaView.setHint(array[2]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.shopping_del:
			decreaseNumber();
			break;
		case R.id.shopping_add:
			increaseNumber();
			break;
		case R.id.shopping_content_view:
			startChooseMessage();
			break;
		case R.id.shopping_area_view:
			startChoosePostAddress();
			break;
		case R.id.shopping_confirm:
			sendOrderToServer();
			break;

		default:
			break;
		}
	}

	/**
	 * Keeps the quantity usable: each change moves the cursor to the end, and clearing the field
	 * puts "1" back. The setText call re-enters the watcher, but the non-empty "1" stops the
	 * recursion.
	 */
	private TextWatcher	mTextWatcher	= new TextWatcher() {

											@Override
											public void onTextChanged(CharSequence s, int start, int before, int count) {
												updateSubtractionView(mNumber.getText());
											}

											@Override
											public void beforeTextChanged(CharSequence s, int start, int count, int after) {
											}

											@Override
											public void afterTextChanged(Editable s) {
												String text = mNumber.getText().toString();
												if (text == null || text.equals("")) {
													mNumber.setText("1");
												}
											}
										};

	private void updateSubtractionView(CharSequence text) {
		if (text == null || text.equals("")) {
			text = "1";
			mNumber.setText(text);
		}
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	/**
	 * Never goes below 1: "3" becomes "2", and "1" stays unchanged.
	 */
	private void decreaseNumber() {
		String text = mNumber.getText().toString();
		int count = Integer.valueOf(text);
		if (count != 1) {
			mNumber.setText("" + --count);
		}
	}

	/**
	 * Has no upper limit: "3" becomes "4".
	 */
	private void increaseNumber() {
		String text = mNumber.getText().toString();
		int count = Integer.valueOf(text);
		mNumber.setText("" + (count + 1));
	}

	private void startChooseMessage() {
		// The current message hint is passed so the message screen can prefill it; an empty string
		// is sent when none is set.
		boolean hasMsg = mContent.getHint() != null;
		Intent intent = new Intent(this, LeaveMsgActivity.class);
		intent.putExtra("leaveMsg", hasMsg ? mContent.getHint().toString() : "");
		startActivityForResult(intent, REQUEST_MSG);
	}

	private void startChoosePostAddress() {
		Intent intent = new Intent(this, ChooseAddressesActivity.class);
		startActivityForResult(intent, REQUEST_AREA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancel, leaves the hints unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_AREA) {
				// The address screen returns a PostAddress under "address", and its three fields
				// replace the name, phone and area hints.
				PostAddress address = (PostAddress) data.getSerializableExtra("address");
				mNameView.setHint(address.getRealName());
				mPhoneView.setHint(address.getPhone());
				mAreaView.setHint(address.getAddress());
			} else if (requestCode == REQUEST_MSG) {
				// The message screen returns its text under "lmsg", and that text becomes the
				// message hint.
				String msg = data.getStringExtra("lmsg");
				mContent.setHint(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendOrderToServer() {
		CharSequence nameHint = mNameView.getHint();
		CharSequence phoneHint = mPhoneView.getHint();
		CharSequence addressHint = mAreaView.getHint();
		// All three address hints are required, while the message is optional and is sent as ""
		// when unset.
		if (nameHint != null && phoneHint != null && addressHint != null) {
			String name = nameHint.toString();
			String phone = phoneHint.toString();
			String address = addressHint.toString();
			String count = mNumber.getText().toString();
			CharSequence messageHint = mContent.getHint();
			String leaveMessage = messageHint != null ? messageHint.toString() : "";

			// A new progress dialog is created for each send and replaces any earlier reference.
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.order_sending_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("goodsId", "" + mProduct.getGoodsId());
			// The quantity is sent as the raw field text, which the watcher and the +/- buttons
			// keep at "1" or more.
			params.put("orderNum", count);
			params.put("leaveMessage", leaveMessage);
			params.put("consignee", name);
			params.put("phone", phone);
			params.put("address", address);
			params.put("method", "order.save");
			// Sent as POST; the callback always dismisses the dialog, and a null response ends
			// there.
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseData(data);
					}
				}
			});
		} else {
			DldqUtils.makeToastMsg(this, getString(R.string.order_error_str)).show();
		}
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			// On success, the server message is shown, the data is parsed into an Order, and its
			// number opens the detail screen under "order_num"; finishing this screen keeps the
			// form out of the back stack.
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
			Gson gson = new Gson();
			Order order = gson.fromJson(result.getData(), Order.class);
			startActivity(new Intent(this, OrderDetailActivity1.class).putExtra("order_num", order.getOrderNo()));
			finish();
		} else {
			// On failure, a fixed local error is shown rather than the server's message.
			DldqUtils.makeToastMsg(this, getString(R.string.order_sending_error_str)).show();
		}
	}
}
