/*
 * Binds a list of Product records to list rows, choosing one of four row layouts by how many
 * images a product has. Each row gets a header, an image grid, price, time, area, a tag line and
 * action icons. getView picks the type through getItemViewType, reuses or builds a row through the
 * matching setItemLayout method, and fills it through the matching setItemValues method; all four
 * call the same helper binders. Those helpers attach click listeners that open other activities,
 * send like, delete and complaint requests through RequestUtil, or pass share requests to the
 * Handler given at construction. The products list is shared with the caller, read both at bind
 * time and at click time, and changed by deleteProduct.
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
import android.view.View.OnClickListener;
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

public class SearchReleaseAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * List owned by the caller and replaced by setProducts; getCount, getItem, the like click and
	 * deleteProduct all read or change this same list.
	 */
	private List<Product> products;

	private Context mContext;
	/**
	 * Receives the share messages built in setMoreListener; the adapter only sends them, and the
	 * Handler's owner decides what they do.
	 */
	private Handler mHandler;
	private Resources mResources;
	/**
	 * Price icon drawn left of the price; its bounds are set once in the constructor because
	 * setCompoundDrawables draws a drawable only at the bounds it already has.
	 */
	private Drawable mPriceLeft;
	/**
	 * Text shown as a toast after a like is turned on.
	 */
	private String mAddToWished;

	/**
	 * Row view types returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * minus one, since ListView keeps its recycled rows by these values.
	 */
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private static final int TYPE_FOUR = 3;
	
	/**
	 * Loads the resources used by every row once, so getView does not look them up per row.
	 */
	public SearchReleaseAdapter(Context context, List<Product> products, Handler mHandler) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mHandler = mHandler;
		
		mResources = mContext.getResources();
		mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		mPriceLeft = mResources.getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		
		this.products = products;
	}
	
	/**
	 * Swaps the backing list without calling notifyDataSetChanged; the caller has to call it for
	 * the list view to redraw.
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
		// Row position doubles as the item id, so ids do not follow a product when the list
		// changes.
		return position;
	}

	/**
	 * With every row reported as disabled, ListView gives rows no selection or item click; all
	 * interaction goes through the listeners set on individual child views.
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
	 * Maps the image count to a layout with room for it: 1 to TYPE_ONE, 2–3 to TYPE_TWO, 4–6 to
	 * TYPE_THREE, 7–9 to TYPE_FOUR. Any other count, such as 0 or 10, matches no case and keeps
	 * the TYPE_ONE default; for example a count of 5 gives TYPE_THREE.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ONE;
		Product product = products.get(position);
		int imgCount = product.getGoodsImagesCount();
		switch (imgCount) {
		case 1:
			type = TYPE_ONE;
			break;
		case 2:
		case 3:
			type = TYPE_TWO;
			break;
		case 4:
		case 5:
		case 6:
			type = TYPE_THREE;
			break;
		case 7:
		case 8:
		case 9:
			type = TYPE_FOUR;
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * ListView passes back only a recycled row of the same view type, which is why the tag of a
	 * reused row can be cast straight to the holder class for that type. The count read here is
	 * passed on so the value binders know how many slots to fill or hide.
	 */
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Product product = products.get(position);
		int type = getItemViewType(position);
		int total = product.getGoodsImagesCount();
		switch (type) {
		case TYPE_ONE: {
			ViewHolder0 viewHolder0;
			// A null view means nothing to recycle, so a fresh layout and holder are built; so
			// does a product with no images, as setItemValues0 then binds no image, price or
			// action. Otherwise the holder stored in the tag is reused.
			if (contentView == null || formatArr(product.getGoodsImages()) == null) {
				viewHolder0 = new ViewHolder0();
				contentView = setItemLayout0(contentView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) contentView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
			break;
		}
		case TYPE_TWO: {
			ViewHolder1 viewHolder1;
			if (contentView == null) {
				viewHolder1 = new ViewHolder1();
				contentView = setItemLayout1(contentView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) contentView.getTag();
			}
			setItemValues1(product, viewHolder1, total, position);
			break;
		}
		case TYPE_THREE: {
			ViewHolder2 viewHolder2;
			if (contentView == null) {
				viewHolder2 = new ViewHolder2();
				contentView = setItemLayout2(contentView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) contentView.getTag();
			}
			setItemValues2(product, viewHolder2, total, position);
			break;
		}
		case TYPE_FOUR: {
			ViewHolder3 viewHolder3;
			if (contentView == null) {
				viewHolder3 = new ViewHolder3();
				contentView = setItemLayout3(contentView, viewHolder3);
			} else {
				viewHolder3 = (ViewHolder3) contentView.getTag();
			}
			setItemValues3(product, viewHolder3, total, position);
			break;
		}
		}
		return contentView;
	}

	/**
	 * Inflates the shared row layout, adds the single-image grid into its FrameLayout, and caches
	 * every child view in the holder set as the row's tag, so a recycled row needs no further
	 * findViewById. The contentView argument is not read; a new view is always inflated. Layout
	 * methods 1 to 3 follow the same steps with grids of three, six and nine slots.
	 */
	private View setItemLayout0(View contentView, ViewHolder0 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);

		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder.layout.addView(child);

		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);

		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) view.findViewById(R.id.dldq_product_item_label);

		viewHolder.like = (ImageView) view.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) view.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) view.findViewById(R.id.dldq_product_item_chat);

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Binds the header, description and chat action first, then stops if the product has no image
	 * list. Only after that are the image, price, time, area, tags and the like, comment and more
	 * actions bound. The split array is stored on the product with setImages before use.
	 */
	private void setItemValues0(Product product, ViewHolder0 viewHolder, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		// Role type 3 shows the badge; any other role hides it, so a reused row drops a badge left
		// by an earlier product.
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());

		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		// 描述信息
		setDescription(viewHolder.description, product);

		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
		} else {
			return;
		}

		displayImage(arr[0], viewHolder.image0, arr, 0);

		formarPrice(viewHolder.price, product);
		// Time is set as a hint, so it shows in hint styling while the view's text is empty.
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.area, product.getPosition());
		showLable(viewHolder.label, product.getGoodsTags());

		setLikeClick(viewHolder.like, product, position);
		setCommentClick(viewHolder.comment, product);
		setMoreClick(viewHolder.more, product, position);
	}

	private View setItemLayout1(View contentView, ViewHolder1 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);

		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
		viewHolder.layout.addView(child);

		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);

		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) view.findViewById(R.id.dldq_product_item_label);

		viewHolder.like = (ImageView) view.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) view.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) view.findViewById(R.id.dldq_product_item_chat);

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Same order as setItemValues0 for two or three images. It reads arr[0] and arr[1]
	 * unconditionally, so the image list must hold at least two entries whenever the count is 2 or
	 * 3.
	 */
	private void setItemValues1(Product product, ViewHolder1 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());

		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		// 描述信息
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
		} else
			return;
		displayImage(arr[0], viewHolder.image0, arr, 0);
		displayImage(arr[1], viewHolder.image1, arr, 1);
		// The third slot is made invisible, not gone, for two images so it keeps its space. It is
		// set visible again for three because a recycled row may have hidden it.
		if (total == 3) {
			displayImage(arr[2], viewHolder.image2, arr, 2);
			viewHolder.image2.setVisibility(View.VISIBLE);
		} else {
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

	private View setItemLayout2(View contentView, ViewHolder2 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);

		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
		viewHolder.layout.addView(child);

		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) child.findViewById(R.id.product_oneline_six);

		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) view.findViewById(R.id.dldq_product_item_label);

		viewHolder.like = (ImageView) view.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) view.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) view.findViewById(R.id.dldq_product_item_chat);

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Fills a six-slot grid for four to six images. The index passed to displayImage is always the
	 * index in arr, even when the slot differs, so the image pager opens at the tapped picture.
	 */
	private void setItemValues2(Product product, ViewHolder2 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());

		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		// 描述信息
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
		} else
			return;
		displayImage(arr[0], viewHolder.image0, arr, 0);
		displayImage(arr[1], viewHolder.image1, arr, 1);
		switch (total) {
		// With four images, URLs 2 and 3 go to slots 3 and 4 while slots 2 and 5 are hidden.
		// Example: arr of a,b,c,d puts c in image3 and d in image4, and tapping image3 opens the
		// pager at index 2.
		case 4:
			displayImage(arr[2], viewHolder.image3, arr, 2);
			displayImage(arr[3], viewHolder.image4, arr, 3);
			viewHolder.image2.setVisibility(View.INVISIBLE);
			viewHolder.image5.setVisibility(View.INVISIBLE);
			break;
		// Five fills slots 0 to 4 and hides only slot 5; six fills all. Slots 2 and 5 are set
		// visible explicitly because a recycled four-image row left them hidden.
		case 5:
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

	private View setItemLayout3(View contentView, ViewHolder3 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);

		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
		viewHolder.layout.addView(child);

		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
		viewHolder.image6 = (ImageView) child.findViewById(R.id.product_oneline_seven);
		viewHolder.image7 = (ImageView) child.findViewById(R.id.product_oneline_eight);
		viewHolder.image8 = (ImageView) child.findViewById(R.id.product_oneline_nine);

		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.label = (TextView) view.findViewById(R.id.dldq_product_item_label);

		viewHolder.like = (ImageView) view.findViewById(R.id.dldq_product_item_like);
		viewHolder.comment = (ImageView) view.findViewById(R.id.dldq_product_item_comment);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		viewHolder.chat = (ImageView) view.findViewById(R.id.dldq_product_item_chat);

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Fills a nine-slot grid. Slots 0 to 6 always get URLs, so a count of 7 to 9 needs at least
	 * seven entries in arr, and the switch below shows or hides the last two slots. For 8, slot 7
	 * is shown and slot 8 hidden; visibility is reset each time since the row may come from a
	 * product with a different count.
	 */
	private void setItemValues3(Product product, ViewHolder3 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());

		showMaster(viewHolder.master, product.getIsSysRecommend());
		setChatClick(viewHolder.chat, product);
		// 描述信息
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
		} else {
			return;
		}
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

	/**
	 * A null or empty position hides the area view entirely; otherwise the text is set as a hint.
	 */
	private void setPosition(TextView pos, String position) {
		if (position != null && !position.equals("")) {
			pos.setVisibility(View.VISIBLE);
			pos.setHint(position);
		} else {
			pos.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-empty description is shown and also gets the same click as the comment icon, opening
	 * the comments screen. An empty one collapses the view with GONE.
	 */
	private void setDescription(TextView tv, Product product) {
		String description = product.getDescription();
		if (description != null && !description.equals("")) {
			setCommentClick(tv, product);
			tv.setVisibility(View.VISIBLE);
			tv.setText(description);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Splits the comma-separated image field into URLs. Null or empty input returns null, which
	 * every caller treats as no images. "a,b" gives two entries, and String.split drops trailing
	 * empty entries, so "a,b," also gives two.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if (images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}

	/**
	 * Value 1 shows the master label; any other value hides it but keeps its space.
	 */
	private void showMaster(TextView tv, int isSystem) {
		tv.setVisibility(isSystem == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * An isShowPrice of 0 clears the icon and shows a fixed hint asking for a private message. Any
	 * other value shows the icon with 5 pixels of padding and the product price as the hint.
	 * Clearing the drawables matters on recycled rows that last showed a price.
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
	 * Shows the tag string formatted through a string resource, with commas turned into spaces, so
	 * "red,new" becomes "red new" inside the template; null or empty hides the view.
	 */
	private void showLable(TextView tv, String label) {
		if (label != null && !label.equals("")) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str, label.replace(",", " ")));
		} else
			tv.setVisibility(View.GONE);
	}

	// 显示商品图片，点击进入大图浏览
	private void displayImage(final String url, final ImageView image, final String[] urls, final int position) {
		// With a single image, the slot gets the large placeholder and the "!500" suffixed URL.
		// With several, slot 0 gets the small placeholder and later slots go through
		// displayProductImage. Each slot then opens ImagePagerActivity with the whole URL array
		// and its own index.
		if (urls.length == 1) {
			displayFirstImage(true, image, url);
		} else {
			if (position == 0) {
				displayFirstImage(false, image, url);
			} else {
				displayProductImage(url, image);
			}
		}
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
	}

	// 显示头像
	private void displayImage(String url, ImageView image) {
		// Loads the avatar through the shared ImageLoader with the "!75" suffix and sets no
		// placeholder beforehand.
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	/**
	 * Puts the default bitmap in the slot before loading, so a recycled slot does not show the
	 * previous product's picture while the new one loads. The placeholder is decoded from
	 * resources on every call.
	 */
	private void displayProductImage(String url, ImageView image) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	/**
	 * After a load completes, the bitmap is also put in the loader's memory cache under the plain
	 * URL, without the suffix that was used to request it.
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

	// 个人详细资料
	private void setPeronDetail(ImageView imageView, final Product product) {
		// Tapping the avatar opens PersonInfoDetailActivity for the product's owner, passing the
		// user id under "userId".
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", product.getUserInfo().getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	// 点击聊天按钮
	private void setChatClick(ImageView img, final Product product) {
		// The logged-in user and the owner are compared by HX user id when tapped. A match shows a
		// toast and no chat opens; otherwise ChatActivity gets the owner's HX id and the User
		// object.
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				User currUser = DldqApplication.getInstance().getLoginUser();
				User user = product.getUserInfo();
				if (currUser.getHxUId().equals(user.getHxUId())) {
					DldqUtils.makeToastMsg(mContext,"不能和自己聊天").show();
				} else {
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("userId", user.getHxUId());
					intent.putExtra("userInfo", user);
					mContext.startActivity(intent);
				}
			}
		});
	}

	// 点击评论详情
	private void setCommentClick(View view, final Product product) {
		// Opens CommentsActivity with the goods id converted to a string and the image count as an
		// int; used by both the comment icon and the description text.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", product.getGoodsId()+"");
				intent.putExtra("goodsCount", product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}

	// 点击收藏按钮
	private void setLikeClick(final ImageView img, final Product product, final int position) {
		// Own products always show the normal icon and a toast on tap, with no request. For others
		// the icon reflects isMyLike at bind time, and a tap toggles it.
		final int likeNormal = R.drawable.product_like_normal;
		final String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		if (product.getUserInfo().getUserId().equals(userId)) {
			img.setImageResource(R.drawable.product_like_normal);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			img.setImageResource(product.getIsMyLike() == 1 ? R.drawable.product_like_pressed : likeNormal);

			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The product is read from the list by position when tapped, not taken from
					// the bound parameter, so the state flipped belongs to whichever product sits
					// at that position then.
					Product pro = products.get(position);
					String goodsId = pro.getGoodsId() + "";
					boolean isLike = pro.getIsMyLike() == 1;
					RequestParams params = RequestUtil.getParams();
					params.put("userId", userId);
					params.put("goodsId", goodsId);
					// Toggle example: isMyLike 1 sends user.collect.del, sets it to 0 and shows
					// the normal icon. isMyLike 0 sends user.collect.add, sets it to 1, shows the
					// pressed icon and toasts mAddToWished. Local state and icon change before the
					// request is sent.
					String method = isLike ? "user.collect.del" : "user.collect.add";
					params.put("method", method);
					pro.setIsMyLike(isLike ? 0 : 1);
					img.setImageResource(isLike ? R.drawable.product_like_normal : R.drawable.product_like_pressed);

					// Sent with a null listener, so nothing here reacts to the server's response.
					RequestUtil.requestResultGet(params, null);
					if (!isLike) {
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		}
	}

	// 更多
	private void setMoreClick(final ImageView img, final Product product, final int position) {
		// Ownership is decided at bind time by comparing user ids. It picks which dialog layout
		// the tap shows: the delete layout for own products, the buy-and-complaint layout for
		// others.
		String pUserId = product.getUserInfo().getUserId();
		String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		final boolean isMySelf = pUserId.equals(userId);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new bottom-anchored dialog is built on each tap and closes on an outside
				// touch.
				final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
				Window window = dlg.getWindow();
				window.setGravity(Gravity.BOTTOM);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout : R.layout.alert_dialog_more_layout);
				setMoreListener(dlg, isMySelf, product, position);
				dlg.show();
			}
		});
	}

	// 更多
	private void setMoreListener(final Dialog dialog, final boolean isMyself, final Product product, final int position) {
		// Both share options dismiss the dialog and send a message with what 110 and the product
		// as obj to mHandler. They differ only in arg1: 1 for the first view, 0 for the second.
		View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 110;
				msg.obj = product;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		});
		View weixin = dialog.findViewById(R.id.product_more_weixin);
		weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 110;
				msg.obj = product;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		});
		// The last action is delete for own products and complaint for others; the buy view is
		// looked up only in the non-owner layout.
		View last;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			last = dialog.findViewById(R.id.product_more_complaint);
			View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Owners with role type 1 get a toast refusing the request; any other role
					// opens ShoppingActivity with the product.
					if(product.getUserInfo().getRoleType() == 1){
						DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!").show();
					}else{
						Intent intent = new Intent(mContext, ShoppingActivity.class);
						intent.putExtra("product", product);
						mContext.startActivity(intent);
					}
				}
			});
		}
		last.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (isMyself) {// 删除发布
					showDeleteDialog(product);
				} else {// 举报发布
					showComplaintDialog(product.getGoodsId() + "");
				}
			}
		});
		View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The confirming action sits on the negative button labeled ok. The positive button labeled
	 * cancel has no listener, so it only closes the dialog.
	 */
	private void showDeleteDialog(final Product product) {
		new AlertDialog.Builder(mContext).setMessage(R.string.delete_product_msg_str).setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProduct(product);
					}
				}).create().show();
	}

	/**
	 * Shows a progress dialog and sends goods.del for the logged-in user. On a successful parsed
	 * result it removes the product from the shared list and calls notifyDataSetChanged so the row
	 * disappears. On failure the list is unchanged and a failure toast shows. The progress dialog
	 * is dismissed before parsing in both cases.
	 */
	private void deleteProduct(final Product product) {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext, mResources.getString(R.string.delete_product_deling_str));
		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		params.put("userId", userId);
		params.put("goodsId", product.getGoodsId() + "");
		params.put("method", "goods.del");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Result result = DldqUtils.parseResult(mContext, data);
				boolean success = result.isSuccess();
				if (success) {
					// Removal uses List.remove(Object), so it removes the first element equal to
					// this product.
					products.remove(product);
					notifyDataSetChanged();
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_success_str)).show();
				} else {
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_failed_str)).show();
				}
			}
		});
	}

	// 举报
	private void showComplaintDialog(final String goodsId) {
		// Same button layout as showDeleteDialog: only the negative ok button sends the complaint.
		new AlertDialog.Builder(mContext).setMessage(R.string.complaint_product_str).setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complaintProduct(goodsId);
					}
				}).create().show();
	}

	/**
	 * Sends goods.complaint for the logged-in user and shows whatever message the parsed result
	 * carries, success or not.
	 */
	private void complaintProduct(String goodsId) {
		RequestParams params = RequestUtil.getParams();
		String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		params.put("userId", userId);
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

	/**
	 * Cached child views of a single-image row, stored as the row's tag by setItemLayout0.
	 */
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
		ImageView comment;
		ImageView more;
		ImageView chat;
	}

	/**
	 * Holder for the two-to-three image row; image0 to image2 map to the three grid slots.
	 */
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
		ImageView comment;
		ImageView more;
		ImageView chat;
	}

	/**
	 * Holder for the four-to-six image row with six slots; for four images, slots 2 and 5 stay
	 * hidden.
	 */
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
		ImageView comment;
		ImageView more;
		ImageView chat;
	}

	/**
	 * Holder for the seven-to-nine image row with nine slots; slots 7 and 8 are shown or hidden by
	 * count.
	 */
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
		ImageView comment;
		ImageView more;
		ImageView chat;
	}
}
