/*
 * Backs a grid of album images in which tapping toggles a tick. The selection flag lives on each
 * ImageItem, and pathList collects the chosen imagePath values in tap order. The combined count of
 * Bimp.drr and pathList is capped at Bimp.MAX, and the Handler is told when a pick is refused.
 */
package com.zallevia.dldq.gallary;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallevia.dldq.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册图片网格：点击图片选中或取消，选中的路径在 pathList 中
 */
public class ImageGridAdapter extends BaseAdapter {

	/**
	 * Paths chosen on this screen, in the order they were chosen.
	 */
	public List<String> pathList = new ArrayList<String>();

	private List<ImageItem> dataList;
	private Handler mHandler;
	private LayoutInflater mInflater;

	public ImageGridAdapter(Context context, List<ImageItem> list, Handler handler) {
		dataList = list;
		mHandler = handler;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_image_grid, parent, false);
			holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);
		String path = item.thumbnailPath != null ? item.thumbnailPath : item.imagePath;
		ImageLoader.getInstance().displayImage("file://" + path, holder.image);
		holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		// The listener is set again on every bind, so a recycled view acts on the item and holder
		// of its current position.
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Images chosen earlier (Bimp.drr) count towards the limit too; message 0 tells the
				// screen the limit is reached.
				if (!item.isSelected && Bimp.drr.size() + pathList.size() >= Bimp.MAX) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				// Reached when unticking, or while picks are below the cap: with 7 paths in
				// Bimp.drr and 2 in pathList, a new tick is refused since 9 >= 9.
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					pathList.add(item.imagePath);
				} else {
					pathList.remove(item.imagePath);
				}
				holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			}
		});
		return convertView;
	}

	class Holder {
		ImageView image;
		ImageView selected;
	}
}
