/*
 * Feeds a list view of products, picking one of four row layouts from each product's image count
 * and binding the poster's avatar, name, badges, description, images, price, time, area and tags
 * into it. getView reuses recycled rows through per-layout holder classes: setItemLayoutN fills a
 * holder once and tags it onto the row, and setItemValuesN rebinds values and click listeners on
 * every call. Clicks open other screens (profile, chat, comments, image pager, shopping), toggle
 * the like state, or open a bottom sheet whose share actions are posted as messages to the handler
 * given at construction. The products list is shared with the caller and changed here: like flags
 * are flipped in place, and a successful delete removes the product and refreshes the list.
 */
package com.zallevia.dldq.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.ChatActivity;
import com.zallevia.dldq.main.CommentsActivity;
import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.main.ImagePagerActivity;
import com.zallevia.dldq.main.OnDataLoadedListener;
import com.zallevia.dldq.main.PersonInfoDetailActivity;
import com.zallevia.dldq.main.ShoppingActivity;
import com.zallevia.dldq.model.Product;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class StrollAdapter extends BaseAdapter {
	/**
	 * View type ids returned by getItemViewType; the list uses them as indices into its
	 * recycled-view pools, so they must stay within 0 to getViewTypeCount() - 1 (here 0 to 3).
	 */
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private static final int TYPE_FOUR = 3;

	private Context mContext;
	private LayoutInflater mInflater;
	private Resources mResources;
	/**
	 * Toast text shown after a product is liked, resolved once in the constructor.
	 */
	private String mAddToWished;
	/**
	 * Currency icon placed left of the price; one instance is shared by every row.
	 */
	private Drawable mPriceLeft;
	/**
	 * The caller's list itself, not a copy: like toggles change its elements and a successful
	 * delete removes from it.
	 */
	private List<Product> products;
	/**
	 * Receives the share messages (what = 100) posted from the bottom sheet; what it does with
	 * them is up to the caller.
	 */
	private Handler mHandler;

	public StrollAdapter(Context context, List<Product> products, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		mInflater = LayoutInflater.from(mContext);
		mResources = mContext.getResources();
		mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		mPriceLeft = mResources.getDrawable(R.drawable.price_china);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// here once, at the drawable's minimum size.
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		
		this.products = products;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw,
	 * since nothing here does.
	 */
	public void setProducts(List<Product> products) {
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
		// Ids are plain positions, so after a delete the same id refers to a different product.
		return position;
	}

	/**
	 * Together with isEnabled this makes no row selectable or clickable as a whole; every
	 * interaction goes through listeners on child views.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Maps the image count to a layout: 1 → TYPE_ONE, 2–3 → TYPE_TWO, 4–6 → TYPE_THREE, 7–9 →
	 * TYPE_FOUR. For example, 5 images gives TYPE_THREE. A count of 0 or above 9 hits no case and
	 * keeps TYPE_ONE.
	 */
	@Override
	public int getItemViewType(int position) {
		Product product = products.get(position);
		int viewType = TYPE_ONE;

		switch (product.getGoodsImagesCount()) {
		case 1:
			viewType = TYPE_ONE;
			break;
		case 2:
		case 3:
			viewType = TYPE_TWO;
			break;
		case 4:
		case 5:
		case 6:
			viewType = TYPE_THREE;
			break;
		case 7:
		case 8:
		case 9:
			viewType = TYPE_FOUR;
			break;
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * The list hands back a recycled row only for the same view type, so the tag on a reused
	 * contentView matches the holder class for that case.
	 */
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Product product = products.get(position);
		int viewType = getItemViewType(position);
		// The declared image count, not the split array's length, decides which image slots each
		// multi-image row fills.
		int total = product.getGoodsImagesCount();

		switch (viewType) {
		case TYPE_ONE:
			ViewHolder0 viewHolder0 = null;

			// A product with no images gets a fresh row: setItemValues0 binds no image, price or
			// action of a recycled one.
			if (contentView == null || formatArr(product.getGoodsImages()) == null) {
				viewHolder0 = new ViewHolder0();
				contentView = setItemLayout0(contentView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) contentView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
			break;
		case TYPE_TWO:
			ViewHolder1 viewHolder1 = null;

			if (contentView == null) {
				viewHolder1 = new ViewHolder1();
				contentView = setItemLayout1(contentView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) contentView.getTag();
			}
			setItemValues1(product, viewHolder1, total, position);
			break;
		case TYPE_THREE:
			ViewHolder2 viewHolder2 = null;

			if (contentView == null) {
				viewHolder2 = new ViewHolder2();
				contentView = setItemLayout2(contentView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) contentView.getTag();
			}

			setItemValues2(product, viewHolder2, total, position);
			break;
		case TYPE_FOUR:
			ViewHolder3 viewHolder3 = null;

			if (contentView == null) {
				viewHolder3 = new ViewHolder3();
				contentView = setItemLayout3(contentView, viewHolder3);
			} else {
				viewHolder3 = (ViewHolder3) contentView.getTag();
			}

			setItemValues3(product, viewHolder3, total, position);
			break;
		}
		return contentView;
	}

	// 对应一张图片的布局
	class ViewHolder0 {
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;
		ImageView image0;
		TextView price;
		TextView time;
		TextView area;
		TextView label;
		ImageView like;
		ImageView more;
		ImageView comment;
		ImageView chat;
	}

	/**
	 * The passed contentView is ignored and replaced: the shared product row is inflated, then the
	 * one-image block is inflated into its FrameLayout. Tagging the holder is what lets getView's
	 * reuse branch find it later.
	 */
	private View setItemLayout0(View contentView, ViewHolder0 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView)contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);

		// Image slots come from this inner block, while every other holder field comes from the
		// outer row.
		View view = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder.layout.addView(view);

		viewHolder.image0 = (ImageView) view.findViewById(R.id.product_oneline_one);

		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) contentView.findViewById(R.id.dldq_product_item_label);
		viewHolder.like = (ImageView) contentView.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) contentView.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) contentView.findViewById(R.id.dldq_product_item_chat);
		contentView.setTag(viewHolder);
		return contentView;
	}

	/**
	 * Poster details and the description are always bound; images, price, time, area, tags, like,
	 * comment and more are bound only when the image string splits into an array.
	 */
	private void setItemValues0(Product product, ViewHolder0 viewHolder, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		// Only role type 3 shows the badge; any other value hides it with GONE.
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		setDescription(viewHolder.description, product);

		String[] arr = formatArr(product.getGoodsImages());

		// When the image string is null or empty, the block is skipped. Price, time, area, tags,
		// like, comment and more then stay as the fresh row getView gave such a product.
		if (arr != null) {
			// Stores the split array on the product object itself, so the same Product carries it
			// wherever it is passed next.
			product.setImages(arr);
			// With a single-element array displayImage loads the large variant; if the string held
			// more entries, index 0 is loaded small.
			displayImage(arr[0], viewHolder.image0, arr, 0);
			formarPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.area, product.getPosition());
			showLable(viewHolder.label, product.getGoodsTags());
			setLikeClick(viewHolder.like, product, position);
			setCommentClick(viewHolder.comment, product);
			setMoreClick(viewHolder.more, product, position);
		}
	}

	// 对应两张或三张图片的布局
	class ViewHolder1 {
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		TextView price;
		TextView time;
		TextView area;
		TextView label;
		ImageView like;
		ImageView more;
		ImageView comment;
		ImageView chat;
	}

	private View setItemLayout1(View contentView, ViewHolder1 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView)contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);

		View view = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
		viewHolder.layout.addView(view);

		viewHolder.image0 = (ImageView) view.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) view.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) view.findViewById(R.id.product_oneline_three);

		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) contentView.findViewById(R.id.dldq_product_item_label);
		viewHolder.like = (ImageView) contentView.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) contentView.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) contentView.findViewById(R.id.dldq_product_item_chat);
		contentView.setTag(viewHolder);
		return contentView;
	}

	/**
	 * Images 0 and 1 are always bound. The third slot is set VISIBLE or INVISIBLE on every bind,
	 * because a recycled row may last have shown a product with the other count.
	 */
	private void setItemValues1(Product product, ViewHolder1 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		setDescription(viewHolder.description, product);

		String[] arr = formatArr(product.getGoodsImages());

		if (arr != null) {
			product.setImages(arr);

			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);

			if (total == 3) {
				displayImage(arr[2], viewHolder.image2, arr, 2);
				viewHolder.image2.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the empty slot's space in the layout.
				viewHolder.image2.setVisibility(View.INVISIBLE);
			}

			formarPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.area, product.getPosition());
			showLable(viewHolder.label, product.getGoodsTags());
			setLikeClick(viewHolder.like, product, position);
			setCommentClick(viewHolder.comment, product);
			setMoreClick(viewHolder.more, product, position);
		}
	}

	// 对应四，五，六张图片的布局
	class ViewHolder2 {
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		TextView price;
		TextView time;
		TextView area;
		TextView label;
		ImageView like;
		ImageView more;
		ImageView comment;
		ImageView chat;
	}

	private View setItemLayout2(View contentView, ViewHolder2 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView)contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);

		View view = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
		viewHolder.layout.addView(view);

		viewHolder.image0 = (ImageView) view.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) view.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) view.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) view.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) view.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) view.findViewById(R.id.product_oneline_six);

		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) contentView.findViewById(R.id.dldq_product_item_label);
		viewHolder.like = (ImageView) contentView.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) contentView.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) contentView.findViewById(R.id.dldq_product_item_chat);
		contentView.setTag(viewHolder);
		return contentView;
	}

	/**
	 * Images 0 and 1 are always bound; the switch on total decides which remaining slots are
	 * filled. Visibility of image2 and image5 is reset in every case because recycled rows move
	 * between 4-, 5- and 6-image products.
	 */
	private void setItemValues2(Product product, ViewHolder2 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		setDescription(viewHolder.description, product);

		String[] arr = formatArr(product.getGoodsImages());

		if (arr != null) {
			product.setImages(arr);

			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);

			switch (total) {
			// Four images skip the image2 slot: the third and fourth URLs go into image3 and
			// image4, and image2 and image5 stay empty. The index passed along still follows the
			// array, 2 and 3, so the pager opens on the right picture.
			case 4:
				displayImage(arr[2], viewHolder.image3, arr, 2);
				displayImage(arr[3], viewHolder.image4, arr, 3);

				viewHolder.image2.setVisibility(View.INVISIBLE);
				viewHolder.image5.setVisibility(View.INVISIBLE);

				break;
			case 5:
				// Five images fill slots 0 to 4 in order, leaving only image5 hidden.
				displayImage(arr[2], viewHolder.image2, arr, 2);
				displayImage(arr[3], viewHolder.image3, arr, 3);
				displayImage(arr[4], viewHolder.image4, arr, 4);

				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image5.setVisibility(View.INVISIBLE);

				break;
			case 6:
				displayImage(arr[2], viewHolder.image2, arr, 2);
				displayImage(arr[3], viewHolder.image3, arr, 3);
				displayImage(arr[4], viewHolder.image4, arr, 4);
				displayImage(arr[5], viewHolder.image5, arr, 5);

				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image5.setVisibility(View.VISIBLE);

				break;
			}

			formarPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.area, product.getPosition());
			showLable(viewHolder.label, product.getGoodsTags());
			setLikeClick(viewHolder.like, product, position);
			setCommentClick(viewHolder.comment, product);
			setMoreClick(viewHolder.more, product, position);
		}
	}

	// 对应七，八，九张图片的布局
	class ViewHolder3 {
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		ImageView image6;
		ImageView image7;
		ImageView image8;
		TextView price;
		TextView time;
		TextView area;
		TextView label;
		ImageView like;
		ImageView more;
		ImageView comment;
		ImageView chat;
	}

	private View setItemLayout3(View contentView, ViewHolder3 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView)contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);

		View view = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
		viewHolder.layout.addView(view);

		viewHolder.image0 = (ImageView) view.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) view.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) view.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) view.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) view.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) view.findViewById(R.id.product_oneline_six);
		viewHolder.image6 = (ImageView) view.findViewById(R.id.product_oneline_seven);
		viewHolder.image7 = (ImageView) view.findViewById(R.id.product_oneline_eight);
		viewHolder.image8 = (ImageView) view.findViewById(R.id.product_oneline_nine);

		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) contentView.findViewById(R.id.dldq_product_item_label);
		viewHolder.like = (ImageView) contentView.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) contentView.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) contentView.findViewById(R.id.dldq_product_item_chat);
		contentView.setTag(viewHolder);
		return contentView;
	}

	/**
	 * Slots 0 to 6 are always filled; total then decides image7 and image8. For example, total 8
	 * shows image7 and hides image8.
	 */
	private void setItemValues3(Product product, ViewHolder3 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		setDescription(viewHolder.description, product);

		String[] arr = formatArr(product.getGoodsImages());

		if (arr != null) {
			product.setImages(arr);

			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			displayImage(arr[5], viewHolder.image5, arr, 5);
			displayImage(arr[6], viewHolder.image6, arr, 6);

			switch (total) {
			case 7:
				viewHolder.image7.setVisibility(View.INVISIBLE);
				viewHolder.image8.setVisibility(View.INVISIBLE);

				break;
			case 8:
				displayImage(arr[7], viewHolder.image7, arr, 7);
				viewHolder.image7.setVisibility(View.VISIBLE);
				viewHolder.image8.setVisibility(View.INVISIBLE);

				break;
			case 9:
				displayImage(arr[7], viewHolder.image7, arr, 7);
				displayImage(arr[8], viewHolder.image8, arr, 8);

				viewHolder.image7.setVisibility(View.VISIBLE);
				viewHolder.image8.setVisibility(View.VISIBLE);

				break;
			}

			formarPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.area, product.getPosition());
			showLable(viewHolder.label, product.getGoodsTags());
			setLikeClick(viewHolder.like, product, position);
			setCommentClick(viewHolder.comment, product);
			setMoreClick(viewHolder.more, product, position);
		}
	}

	/**
	 * The area is shown as a hint, not as text, and the view is removed with GONE when the value
	 * is null or empty.
	 */
	private void setPosition(TextView pos, String position) {
		if (position == null || position.equals("")) {
			pos.setVisibility(View.GONE);
		} else {
			pos.setVisibility(View.VISIBLE);
			pos.setHint(position);
		}
	}

	/**
	 * A non-empty description also opens the comments screen when tapped, like the comment icon;
	 * an empty one is hidden and gets no listener.
	 */
	private void setDescription(TextView tv, final Product product) {
		String description = product.getDescription();

		if (description == null || description.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			setCommentClick(tv, product);
			tv.setVisibility(View.VISIBLE);
			tv.setText(description);
		}
	}

	/**
	 * Splits the comma-separated image string, e.g. "a,b,c" → ["a","b","c"]. A null or empty
	 * string gives null, which the callers treat as "no images". String.split drops trailing empty
	 * entries, so "a,b," also yields two elements.
	 */
	private String[] formatArr(String images) {
		String[] array = null;

		if (images != null && !images.equals("")) {
			array = images.split(",");
		}

		return array;
	}

	/**
	 * Shows the view only when the flag equals 1; INVISIBLE keeps its space otherwise.
	 */
	private void showMaster(TextView tv, int isSystem) {
		tv.setVisibility(isSystem == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * When isShowPrice is 0 the icon is removed and a fixed Chinese prompt replaces the price; any
	 * other value puts the shared icon 5 px left of the price. The icon is cleared explicitly
	 * because a recycled row may still carry it.
	 */
	private void formarPrice(TextView tv, Product product) {
		int isShow = product.getIsShowPrice();

		if (isShow == 0) {
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("询价请私信");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null);
			tv.setCompoundDrawablePadding(5);
			
			String price = product.getPrice();
			tv.setHint(price);
		}
	}

	/**
	 * Tags arrive comma-separated and are shown space-separated inside a string resource, e.g.
	 * "a,b" → "a b"; a null or empty value hides the view.
	 */
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str, label.replace(",", " ")));
		}
	}

	/**
	 * Picks the loader by array size and index: a one-element array loads the large variant with
	 * the big placeholder, index 0 of a longer array loads the small variant with caching, and any
	 * other index loads a plain small image. For example, three URLs at index 2 go to
	 * displayProductImage. Every slot opens the pager with the full array and its own index.
	 */
	private void displayImage(String url, ImageView image, String[] urls, int position) {
		if (urls.length == 1) {
			displayFirstImage(true, image, url);
		} else {
			if (position == 0) {
				displayFirstImage(false, image, url);
			} else {
				displayProductImage(url, image);
			}
		}
		
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Used for avatars: no placeholder and no click listener, only the "!75" suffix appended to
	 * the URL.
	 */
	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	/**
	 * Setting the placeholder first keeps a recycled ImageView from showing the previous product's
	 * bitmap while the new one loads.
	 */
	private void displayProductImage(String url, ImageView image) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	/**
	 * The placeholder and the URL suffix both follow the only flag. On completion the bitmap is
	 * also put in the loader's memory cache under the bare URL, so a lookup by the unsuffixed
	 * address finds it.
	 */
	private void displayFirstImage(boolean only, ImageView image, final String url) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, only ? R.drawable.dldq_image_default_big_bg : R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + (only ? "!500" : "!75"), image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageLoader.getInstance().getMemoryCache().put(url, loadedImage);
			}
		});
	}

	// 查看个人详情
	private void setPeronDetail(ImageView imageView, final Product product) {
		// Opens the poster's profile, passing the poster's user id.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", product.getUserInfo().getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Chat is keyed by the hx ids: matching ids for the logged-in user and the poster only show a
	 * toast, otherwise ChatActivity gets the poster's hx id and User object. The logged-in user is
	 * read at click time, not at bind time.
	 */
	private void setChatClick(ImageView img, final Product product) {
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				User currUser = DldqApplication.getInstance().getLoginUser();
				User user = product.getUserInfo();

				if (currUser.getHxUId().equals(user.getHxUId())) {
					DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
				} else {
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("userId", user.getHxUId());
					intent.putExtra("userInfo", user);
					mContext.startActivity(intent);
				}
			}
		});
	}

	// 评论
	private void setCommentClick(View view, final Product product) {
		// The goods id is passed as a String through + "", together with the image count.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", product.getGoodsId() + "");
				intent.putExtra("goodsCount", product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}

	// 赞操作，取消赞操作
	private void setLikeClick(final ImageView img, final Product product, final int position) {
		final int normalLikeRes = R.drawable.product_like_normal;
		final String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		String pUserId = product.getUserInfo().getUserId();

		if (pUserId.equals(userId)) {
			img.setImageResource(R.drawable.product_like_normal);
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			int likeRes = product.getIsMyLike() == 1 ? R.drawable.product_like_pressed : normalLikeRes;
			img.setImageResource(likeRes);

			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the product at the bound position from the current list at click time,
					// not the Product captured when the row was bound.
					Product pro = products.get(position);
					String goodsId = pro.getGoodsId() + "";
					boolean isLike = pro.getIsMyLike() == 1;
					RequestParams params = RequestUtil.getParams();
					params.put("userId", userId);
					params.put("goodsId", goodsId);
					// For example, isMyLike 1 sends "user.collect.del", sets the flag to 0 and
					// shows the normal icon; isMyLike 0 sends "user.collect.add" and also shows
					// the wished toast.
					params.put("method", isLike ? "user.collect.del" : "user.collect.add");
					pro.setIsMyLike(isLike ? 0 : 1);
					img.setImageResource(isLike ? R.drawable.product_like_normal : R.drawable.product_like_pressed);
					// No listener is passed, so the server's answer is not checked and the local
					// flag stays flipped whatever it says.
					RequestUtil.requestResultGet(params, null);

					if (!isLike) {
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		}
	}

	/**
	 * Ownership is decided at bind time; each tap builds a fresh bottom-anchored dialog whose
	 * layout depends on it, then wires its buttons.
	 */
	private void setMoreClick(final ImageView img, final Product product, final int position) {
		final String pUserId = product.getUserInfo().getUserId();
		final String userId = DldqApplication.getInstance().getLoginUser().getUserId();

		final boolean isMySelf = pUserId.equals(userId);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建dialog
				final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
				Window window = dlg.getWindow();

				window.setGravity(Gravity.BOTTOM);
				dlg.setCanceledOnTouchOutside(true);

				// 设置布局
				dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout : R.layout.alert_dialog_more_layout);
				// 分享和取消或者删除和取消
				setMoreListener(dlg, isMySelf, product, position);

				dlg.show();
			}
		});
	}

	/**
	 * Both share rows dismiss the sheet and post message 100 carrying the product, with arg1 1 for
	 * one share target and 0 for the other. The third action is delete for the user's own product
	 * and complaint otherwise.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself, final Product product, int position) {
		final String goodsId = product.getGoodsId() + "";

		View view = dialog.findViewById(R.id.product_more_weixin_friend);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 100;
				msg.obj = product;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		});
		view = dialog.findViewById(R.id.product_more_weixin);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 100;
				msg.obj = product;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		});
		// The chosen layout must contain the ids looked up here, since findViewById returns null
		// for an id it does not hold.
		view = isMyself ? dialog.findViewById(R.id.product_more_del) : dialog.findViewById(R.id.product_more_complaint);
		
		if (!isMyself) {
			// Only the layout for other users' products is expected to have the buy entry; it
			// opens the shopping screen with the product.
			View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(mContext, ShoppingActivity.class);
					intent.putExtra("product", product);
					mContext.startActivity(intent);
				}
			});
		}
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isMyself) {
					showDeleteDialog(product);
				} else {
					showComplaintDialog(goodsId);
				}
			}
		});
		// The cancel row only closes the sheet.
		view = dialog.findViewById(R.id.popup_text_cancel);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The positive button is labelled cancel and just closes the dialog; the negative button,
	 * labelled ok, runs the delete.
	 */
	private void showDeleteDialog(final Product product) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog dialog = builder.setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProduct(product);
					}
				}).create();
		dialog.show();
	}

	/**
	 * Shows a progress dialog, sends "goods.del" for the logged-in user, and on the response
	 * closes the dialog and parses the result. On success the product is removed from the shared
	 * list by object equality and the list redraws; otherwise a failure toast is shown.
	 */
	private void deleteProduct(final Product product) {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext, mResources.getString(R.string.delete_product_deling_str));
		pDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		params.put("goodsId", product.getGoodsId() + "");
		params.put("method", "goods.del");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null)
					pDialog.dismiss();
				Result result = DldqUtils.parseResult(mContext, data);
				boolean success = result.isSuccess();

				if (success) {
					products.remove(product);
					// Needed so the list drops the removed row; without it the view would keep
					// showing stale positions.
					notifyDataSetChanged();
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_success_str)).show();
				} else {
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_failed_str)).show();
				}
			}
		});
	}

	/**
	 * Same button arrangement as the delete prompt: the negative button, labelled ok, sends the
	 * complaint.
	 */
	private void showComplaintDialog(final String goodsId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog dialog = builder.setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complaintProduct(goodsId);
					}
				}).create();
		dialog.show();
	}

	/**
	 * No progress dialog is shown; whatever message the server returns is shown as a toast, on
	 * success or failure alike.
	 */
	private void complaintProduct(String goodsId) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		params.put("goodsId", goodsId);
		params.put("method", "goods.complaint");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				Result result = DldqUtils.parseResult(mContext, data);
				DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			}
		});
	}
}
