/*
 * Binds a list of orders to rows of an Android list view, where each row shows the buyer nickname,
 * a thumbnail of the order's first image, the description, price, order count and a status label.
 * getView inflates a row once, caches its child views in a ViewHolder stored as the row's tag, and
 * refills them from the order at the given position on every call, recycled rows included. Prices
 * pass through formatPrice, which puts one currency drawable, built in the constructor, on every
 * priced row.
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
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.util.DldqUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppliesAdapter extends BaseAdapter {

	class ViewHolder {
		TextView nickname;
		ImageView image;
		TextView description;
		TextView price;
		TextView count;
		TextView status;
	}

	private List<Order> mData;
	private LayoutInflater mInflater;
	private Drawable mPriceLeft;
	private Context mContext;

	public AppliesAdapter(Context context, List<Order> data) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Bounds are set once here because setCompoundDrawables draws a drawable only with
		// explicit bounds; every priced row reuses this one instance.
		mPriceLeft = mContext.getResources().getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		this.mData = data;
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
		// The position doubles as the id, so an item's id changes when the list above it changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.applies_item, null);
			holder.nickname = (TextView) convertView.findViewById(R.id.applies_item_nickname);
			holder.image = (ImageView) convertView.findViewById(R.id.applies_item_img);
			holder.description = (TextView) convertView.findViewById(R.id.applies_item_description);
			holder.price = (TextView) convertView.findViewById(R.id.applies_item_price);
			holder.count = (TextView) convertView.findViewById(R.id.applies_item_count);
			holder.status = (TextView) convertView.findViewById(R.id.order_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Order order = mData.get(position);
		holder.nickname.setText(order.getBuyerNickName());
		// "!75" requests the 75px thumbnail of the image
		ImageLoader.getInstance().displayImage(order.getFirstImageUrl() + "!75", holder.image);
		holder.description.setText(order.getDescription());
		formatPrice(holder.price, order.getPrice());
		holder.count.setText(mContext.getResources().getString(R.string.order_count_str, order.getOrderNum()));
		holder.status.setText(DldqUtils.getOrderStatus(mContext.getResources(), order.getOrderStatus()));

		return convertView;
	}

	private void formatPrice(TextView price, String priceValue) {
		// A missing price or the exact string "0" shows a dashed placeholder with no currency
		// icon, while any other string, such as "12.50", shows the icon 5 px left of the value.
		// Both branches set the drawables, so a recycled row never keeps the icon of the row it
		// last showed.
		if (priceValue == null || priceValue.equals("0")) {
			price.setCompoundDrawables(null, null, null, null);
			price.setHint("----");
		} else {
			price.setCompoundDrawables(mPriceLeft, null, null, null);
			price.setCompoundDrawablePadding(5);
			price.setHint(priceValue);
		}
	}
}
