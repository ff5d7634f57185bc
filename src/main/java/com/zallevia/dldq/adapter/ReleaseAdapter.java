/*
 * Shows released products as rows with an image, a description and a date header. The header
 * appears on the first row and on every row whose calendar date differs from the row above, so
 * rows of one day fall under one label only when same-day items are adjacent in the list. Rows are
 * reused through a ViewHolder stored in the view tag.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.ProductItem;
import com.zallevia.dldq.util.DldqUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ReleaseAdapter extends BaseAdapter {

	/**
	 * Must be set through setProducts before the list asks for rows, since getCount and getView
	 * read it directly.
	 */
	private List<ProductItem> products;
	
	private LayoutInflater mInflater;
	private Resources mResources;
	
	public ReleaseAdapter(Context context){
		mResources = context.getResources();
		mInflater = LayoutInflater.from(context);
	}
	
	public List<ProductItem> getProducts() {
		return products;
	}

	public void setProducts(List<ProductItem> products) {
		this.products = products;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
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
			convertView = mInflater.inflate(R.layout.release_list_item, null);
			viewHolder.time = (TextView)convertView.findViewById(R.id.list_item_time);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.list_item_img);
			viewHolder.description = (TextView)convertView.findViewById(R.id.list_item_description);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		ProductItem product = products.get(position);
		if(position == 0){
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.time.setText(formatTime(product.getCreateTime()));
		}else if(isSameDay(product.getCreateTime(),products.get(position-1).getCreateTime())){
			// INVISIBLE rather than GONE keeps the header's space, so every row keeps the same
			// height.
			viewHolder.time.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.time.setText(formatTime(product.getCreateTime()));
			
		}
		
		// The default image is set first so a recycled row does not show the previous product's
		// picture while the new one loads.
		viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(product.getFirstImageUrl() + "!75", viewHolder.image);
		
		viewHolder.description.setText(product.getDescription());
				
		return convertView;
	}
	

	
	/**
	 * Formats both timestamps as yyyy-MM-dd through DldqUtils and compares the strings, so they
	 * match only on the same calendar date as that formatter renders it.
	 */
	private boolean isSameDay(long curr,long pre){
		String preTime = DldqUtils.timeStampToString(pre, "yyyy-MM-dd");
		String currTime = DldqUtils.timeStampToString(curr, "yyyy-MM-dd");
		return currTime.equals(preTime);
	}
	
	
	/**
	 * Formats the time as month, the literal 月 and a two-digit day, then enlarges the last two
	 * characters, the day, to 30 dip. For example "3月05" has length 4, so the span covers indexes
	 * 2 to 4, which is "05".
	 */
	private SpannableString formatTime(long time){
		String str = DldqUtils.timeStampToString(time, "M月dd");
		int len = str.length();
		SpannableString msp = new SpannableString(str);
        msp.setSpan(new AbsoluteSizeSpan(30,true),len-2, len,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return msp;
	}
	
	
	class ViewHolder{
		TextView time;
		ImageView image;
		TextView description;
	}

}
