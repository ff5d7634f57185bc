/*
 * Reports an empty list: getCount returns 0, while getItem and getView return null, so a list
 * bound to it shows no rows. Its constructor is package-private, and it carries the same same-day
 * check and date formatting as ReleaseAdapter.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.util.DldqUtils;

public class ReleaseAdpater extends BaseAdapter {

	private LayoutInflater mInflater;
	
	ReleaseAdpater(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	
	/**
	 * Two timestamps count as the same day when their yyyy-MM-dd strings from DldqUtils are equal.
	 */
	private boolean isSameDay(long curr,long pre){
		/*日期相同的是同一天*/
		if(DldqUtils.timeStampToString(curr, "yyyy-MM-dd").equals(DldqUtils.timeStampToString(pre, "yyyy-MM-dd"))){
			return true;
		}else {
			return false;
		}
		
	}
	
	
	/**
	 * Enlarges the two-digit day at the end of the month-day string to 30 dip.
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
