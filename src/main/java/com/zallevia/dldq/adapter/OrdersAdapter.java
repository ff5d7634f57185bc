/*
 * Adapts a list of Order objects into rows built from the orders_item layout. getView reuses rows
 * through a ViewHolder kept in the view tag, then fills each field from the order at that
 * position: order number and count through format strings, images through the shared ImageLoader,
 * the price through formatPrice and the counterpart user through setApplayText, whose choice
 * depends on who is logged in. The adapter keeps the list it was given, so changes to that list
 * show after notifyDataSetChanged.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.util.DldqUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrdersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<Order> mData;
	/**
	 * Currency mark drawn left of non-zero prices; one instance is shared by all rows.
	 */
	private Drawable mPriceLeft;
	
	public OrdersAdapter(Context c, List<Order> datas){
		this.mContext = c;
		mInflater = LayoutInflater.from(c);
		
		mPriceLeft = c.getResources().getDrawable(R.drawable.price_china);
		// setCompoundDrawables draws a drawable only within its set bounds, so the bounds are
		// fixed once here at the drawable's minimum size.
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		mData = datas;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an order's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh row inflates the layout and caches its child views; a recycled row reuses the
		// cached holder, so every field below must be set on each call or it keeps the previous
		// order's values.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.orders_item, null);
			viewHolder.orderNo = (TextView)convertView.findViewById(R.id.orders_item_no);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.orders_item_img);
			viewHolder.description = (TextView)convertView.findViewById(R.id.orders_item_description);
			viewHolder.price = (TextView)convertView.findViewById(R.id.orders_item_price);
			viewHolder.count = (TextView)convertView.findViewById(R.id.orders_item_count);
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.orders_item_avatar);
			viewHolder.nickname = (TextView)convertView.findViewById(R.id.orders_item_nickname);
			viewHolder.applyDes = (TextView)convertView.findViewById(R.id.orders_item_apply);
			viewHolder.status = (TextView)convertView.findViewById(R.id.order_status);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Order order = mData.get(position);
		viewHolder.orderNo.setText(mContext.getResources().getString(R.string.order_detail_order_no_str,order.getOrderNo()));
		// The same "!75" suffix is appended to every image URL passed to ImageLoader in these
		// adapters.
		ImageLoader.getInstance().displayImage(order.getFirstImageUrl() + "!75" , viewHolder.image);
		viewHolder.description.setText(order.getDescription());
		formatPrice(viewHolder.price, order.getPrice());
		viewHolder.count.setText(mContext.getResources().getString(R.string.order_count_str, order.getOrderNum()));
		setApplayText(order, viewHolder.avatar, viewHolder.nickname, viewHolder.applyDes);
		viewHolder.status.setText(DldqUtils.getOrderStatus(mContext.getResources(), order.getOrderStatus()));
		return convertView;
	}
	
	/**
	 * When the logged-in user is the order's applicant, the row shows the buyer with the shopping
	 * label; otherwise it shows the applicant with the apply-to-buy label. The login user's id is
	 * a string parsed to int here, so a non-numeric id throws NumberFormatException.
	 */
	private void setApplayText(Order order, ImageView avatar, TextView nickName, TextView apply){
		if(order.getApplyUserId() == Integer.parseInt(DldqApplication.getInstance().getLoginUser().getUserId())){
			ImageLoader.getInstance().displayImage(order.getBuyerAvatar() + "!75", avatar);
			nickName.setText(order.getBuyerNickName());
			apply.setText(R.string.shopping_str);
		}else {
			ImageLoader.getInstance().displayImage(order.getApplyAvatar() + "!75", avatar);
			nickName.setText(order.getApplyNickName());
			apply.setText(R.string.apply_buy_str);
		}
	}
	
	/**
	 * A null or "0" price clears the currency mark and shows "----"; any other value shows the
	 * mark with 5 px padding. Both values go into the hint, which appears only while the view has
	 * no text, and both branches set the drawables so a recycled row never keeps a stale mark.
	 */
	private void formatPrice(TextView priceView,String price){
		if(price == null || price.equals("0")){
			priceView.setCompoundDrawables(null, null, null, null);
			priceView.setHint("----");
		}else{
			priceView.setCompoundDrawables(mPriceLeft, null, null, null);
			priceView.setCompoundDrawablePadding(5);
			priceView.setHint(price);
		}
	}
	
	/**
	 * Maps status codes 0 to 5 to their string resources and returns null for any other code.
	 */
	private String getOrderStatus(int status){
		String statusStr = null;
		switch (status) {
		case 0:
			statusStr = mContext.getResources().getString(R.string.order_status_0);
			break;
		case 1:
			statusStr = mContext.getResources().getString(R.string.order_status_1);
			break;
		case 2:
			statusStr = mContext.getResources().getString(R.string.order_status_2);
			break;
		case 3:
			statusStr = mContext.getResources().getString(R.string.order_status_3);
			break;
		case 4:
			statusStr = mContext.getResources().getString(R.string.order_status_4);
			break;
		case 5:
			statusStr = mContext.getResources().getString(R.string.order_status_5);
			break;
		default:
			break;
		}
		return statusStr;
	}
	
	/**
	 * Holds the row's child views so findViewById runs once per inflated row.
	 */
	class ViewHolder{
		TextView orderNo;
		ImageView image;
		TextView description;
		TextView price;
		TextView count;
		ImageView avatar;
		TextView nickname;
		TextView applyDes;
		TextView status;
	}
}
