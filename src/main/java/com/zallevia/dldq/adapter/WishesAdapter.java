/*
 * Shows wishes as rows with a first image, a description and a price, reusing rows through a
 * ViewHolder kept in the view tag. Prices follow the same rule as in OrdersAdapter: null or "0"
 * shows "----" with no currency mark.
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
import com.zallevia.dldq.model.Wishes;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WishesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Wishes> mData;
	private Drawable mPriceLeft;
	
	public WishesAdapter(Context c,List<Wishes> data){
		mInflater = LayoutInflater.from(c);
		// Bounds are set once here because setCompoundDrawables draws a drawable only within its
		// set bounds.
		mPriceLeft = c.getResources().getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		mData = data;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wishes_item, null);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.wishes_item_img);
			viewHolder.description = (TextView)convertView.findViewById(R.id.wishes_item_description);
			viewHolder.price = (TextView)convertView.findViewById(R.id.wishes_item_price);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		Wishes wishes = mData.get(position);
		// The image, description and price are set on every bind, so recycled rows do not keep old
		// values.
		ImageLoader.getInstance().displayImage(wishes.getFirstImageUrl() + "!75", viewHolder.image);
		viewHolder.description.setText(wishes.getDescription());
		formatPrice(viewHolder.price, wishes.getPrice());
		return convertView;
	}
	
	
	/**
	 * A null or "0" price removes the mark and hints "----"; any other string, even "0.00", shows
	 * with the mark and 5 px padding. Both branches set the drawables, so a recycled row never
	 * keeps a stale mark.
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
	 * Child views are looked up once per inflated row and reused on later binds.
	 */
	class ViewHolder{
		ImageView image;
		TextView description;
		TextView price;
	}

}
