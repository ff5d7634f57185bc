/*
 * Turns a list of products into feed rows with four row layouts, chosen by how many images a
 * product has: one, two or three, four to six, or seven to nine. getView picks the layout, builds
 * a view holder or reuses the one tagged on a recycled row, and one of the setItemValues methods
 * then fills the row and attaches click handlers. Those handlers open other screens, toggle a like
 * through a request, or open a bottom sheet for sharing, buying, deleting or complaining. The
 * products list is the shared state. setProducts replaces it, a successful delete removes from it,
 * and the like handler reads it again at click time.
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

/**
 * Adapter for the product feed. It offers four view types so the list only hands back a recycled
 * row built for the same image layout.
 */
public class ProductAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, to read resources, to start activities, to send broadcasts and to
	 * build dialogs and toasts.
	 */
	private Context mContext;
 
	/**
	 * Row type for a single image. It is also the default for any count outside 1 to 9, including
	 * 0.
	 */
	private static final int TYPE_ONE = 0;

	/**
	 * Row type for two or three images. It uses a three-slot image strip.
	 */
	private static final int TYPE_TWO = 1;

	/**
	 * Row type for four to six images. It uses a six-slot grid.
	 */
	private static final int TYPE_THREE = 2;

	/**
	 * Row type for seven to nine images. It uses a nine-slot grid.
	 */
	private static final int TYPE_FOUR = 3;

	private Resources mResources;

	private LayoutInflater mInflater;

	/**
	 * Toast text shown after a like is added. It is read once here rather than on every click.
	 */
	private String mAddToWished;

	/**
	 * Drawable placed left of a shown price. It is shared by every row, so its bounds are set once
	 * in the constructor.
	 */
	private Drawable mPriceLeft;

	/**
	 * Backing list for every position-based call. Its size is the row count.
	 */
	private List<Product> products;

	public ProductAdapter(Context context, List<Product> list) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mResources = mContext.getResources();
		this.mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		this.mPriceLeft = mResources.getDrawable(R.drawable.price_china);
		// setCompoundDrawables draws a drawable within its own bounds, so without these bounds the
		// price icon would have zero size.
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(),
				mPriceLeft.getMinimumHeight());
		this.products = list;
	}

	/**
	 * Swaps in a new list without calling notifyDataSetChanged, so the caller has to trigger the
	 * refresh itself.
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
		// The position doubles as the id, so ids are not stable across inserts or removals.
		return position;
	}

	/**
	 * Every row reports itself as disabled, so the list itself never handles a row click. All
	 * interaction goes through the listeners set on the child views.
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
	 * Maps the image count to a row type. For example, 5 images matches case 5 and gives
	 * TYPE_THREE, 8 gives TYPE_FOUR, and 0 or 12 match no case and keep TYPE_ONE.
	 */
	@Override
	public int getItemViewType(int position) {
		Product product = products.get(position);
		int type = TYPE_ONE;
		int goodsImagesCount = product.getGoodsImagesCount();
		switch (goodsImagesCount) {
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

	/**
	 * Must equal the number of TYPE_ constants, which run from 0 to 3. The list keeps one recycle
	 * pool per type, and the holder casts in getView depend on that.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = products.get(position);
		// The recycler only passes a convertView that was made for this same type, so casting its
		// tag to the matching holder class is consistent.
		int itemType = getItemViewType(position);
		// The image count is passed to the bind methods so they can show or hide the optional
		// slots. The slots are indexed into the split image array.
		int imagesCount = product.getGoodsImagesCount();
		switch (itemType) {
		case TYPE_ONE:
			ViewHolder0 viewHolder0 = null;
			// A holder is built once per inflated row and kept as its tag. Later binds reuse the
			// views it holds instead of searching again. A product with no images gets a fresh
			// row, as setItemValues0 binds no image, price or action of a recycled one.
			if (convertView == null || formatArr(product.getGoodsImages()) == null) {
				viewHolder0 = new ViewHolder0();
				convertView = setItemLayout0(convertView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) convertView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
			break;
		case TYPE_TWO:
			ViewHolder1 viewHolder1 = null;
			if (convertView == null) {
				viewHolder1 = new ViewHolder1();
				convertView = setItemLayout1(convertView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) convertView.getTag();
			}
			setItemValues1(product, viewHolder1, imagesCount, position);
			break;
		case TYPE_THREE:
			ViewHolder2 viewHolder2 = null;
			if (convertView == null) {
				viewHolder2 = new ViewHolder2();
				convertView = setItemLayout2(convertView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) convertView.getTag();
			}
			setItemValues2(product, viewHolder2, imagesCount, position);

			break;
		case TYPE_FOUR:
			ViewHolder3 viewHolder3 = null;
			if (convertView == null) {
				viewHolder3 = new ViewHolder3();
				convertView = setItemLayout3(convertView, viewHolder3);
			} else {
				viewHolder3 = (ViewHolder3) convertView.getTag();
			}
			setItemValues3(product, viewHolder3, imagesCount, position);
			break;
		}
		return convertView;
	}

	/**
	 * Builds a one-image row. The null root means the inflated root's own layout_ attributes are
	 * not applied until the list attaches the row. The holder is stored as the tag so later binds
	 * skip the findViewById calls.
	 */
	private View setItemLayout0(View convertView, ViewHolder0 viewHolder0) {
		convertView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder0.header = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_img);
		viewHolder0.vTag = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder0.nickName = (TextView) convertView
				.findViewById(R.id.dldq_product_item_nickname);
		viewHolder0.master = (TextView) convertView
				.findViewById(R.id.dldq_product_item_master);
		viewHolder0.description = (TextView) convertView
				.findViewById(R.id.dldq_product_item_description);
		viewHolder0.layout = (FrameLayout) convertView
				.findViewById(R.id.dldq_product_item_gridview);
		// The image area is a separate layout placed inside the frame. image0 is looked up on this
		// child view, not on the row.
		View one = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder0.layout.addView(one);
		viewHolder0.image0 = (ImageView) one
				.findViewById(R.id.product_oneline_one);
		viewHolder0.price = (TextView) convertView
				.findViewById(R.id.dldq_product_item_price);
		viewHolder0.time = (TextView) convertView
				.findViewById(R.id.dldq_product_item_time);
		viewHolder0.area = (TextView) convertView
				.findViewById(R.id.dldq_product_item_area);
		viewHolder0.label = (TextView) convertView
				.findViewById(R.id.dldq_product_item_label);
		viewHolder0.like = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_like);
		viewHolder0.comment = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_comment);
		viewHolder0.more = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_more);
		viewHolder0.chat = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_chat);
		convertView.setTag(viewHolder0);
		return convertView;
	}

	/**
	 * Fills a one-image row. The author, badge, nickname, recommendation marker, chat and
	 * description are bound whether or not images exist. The rest is bound only when the image
	 * string is non-empty.
	 */
	private void setItemValues0(Product product, ViewHolder0 viewHolder0,
			int position) {

		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder0.header);

		int roleType = user.getRoleType();
		// The badge appears only for role type 3. Any other role hides it and removes its space.
		viewHolder0.vTag.setVisibility(roleType == 3 ? View.VISIBLE
				: View.GONE);
		setPeronDetail(viewHolder0.header, product);

		viewHolder0.nickName.setText(user.getNickName());

		showMaster(viewHolder0.master, product.getIsSysRecommend());
		setChatClick(viewHolder0.chat, product);

		setDescription(viewHolder0.description, product);
		// The image list is comma-separated. Null or empty gives null, and then everything inside
		// the following block is skipped. In that case the image slots, price, time, area, label,
		// like and more stay as the fresh row getView gave such a product. The indexing inside
		// assumes the split yields at least getGoodsImagesCount() entries.
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			// Stores the split URLs on the product itself, so any later reader of the product sees
			// the parsed array.
			product.setImages(arr);
			// The array here has one entry, so displayImage uses the large placeholder and the
			// large-size URL suffix.
			displayImage(arr[0], viewHolder0.image0, arr, 0);

			formarPrice(viewHolder0.price, product);
			viewHolder0.time.setHint(DldqUtils.getTimeFormat(mContext,
					product.getCreateTime()));
			setPosition(viewHolder0.area, product.getPosition());

			showLable(viewHolder0.label, product.getGoodsTags());

			setLikeClick(viewHolder0.like, product, position);

			setCommentClick(viewHolder0.comment, product);

			setMoreClick(viewHolder0.more, product, position);
		}
	}

	/**
	 * Builds the two-or-three-image row. It uses the same outer layout as the other types and a
	 * three-slot image strip looked up on the strip view.
	 */
	private View setItemLayout1(View convertView, ViewHolder1 viewHolder1) {
		convertView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder1.header = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_img);
		viewHolder1.vTag = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder1.nickName = (TextView) convertView
				.findViewById(R.id.dldq_product_item_nickname);
		viewHolder1.master = (TextView) convertView
				.findViewById(R.id.dldq_product_item_master);
		viewHolder1.description = (TextView) convertView
				.findViewById(R.id.dldq_product_item_description);
		viewHolder1.layout = (FrameLayout) convertView
				.findViewById(R.id.dldq_product_item_gridview);
		View two = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
		viewHolder1.layout.addView(two);
		viewHolder1.image0 = (ImageView) two
				.findViewById(R.id.product_oneline_one);
		viewHolder1.image1 = (ImageView) two
				.findViewById(R.id.product_oneline_two);
		viewHolder1.image2 = (ImageView) two
				.findViewById(R.id.product_oneline_three);
		viewHolder1.price = (TextView) convertView
				.findViewById(R.id.dldq_product_item_price);
		viewHolder1.time = (TextView) convertView
				.findViewById(R.id.dldq_product_item_time);
		viewHolder1.area = (TextView) convertView
				.findViewById(R.id.dldq_product_item_area);
		viewHolder1.label = (TextView) convertView
				.findViewById(R.id.dldq_product_item_label);
		viewHolder1.like = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_like);
		viewHolder1.comment = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_comment);
		viewHolder1.more = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_more);
		viewHolder1.chat = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_chat);
		convertView.setTag(viewHolder1);
		return convertView;
	}

	/**
	 * Fills the two-or-three-image row. arr[0] and arr[1] are read without a length check, so the
	 * split must yield at least two entries.
	 */
	private void setItemValues1(Product product, ViewHolder1 viewHolder1,
			int imagesCount, int position) {

		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder1.header);

		int roleType = user.getRoleType();
		viewHolder1.vTag.setVisibility(roleType == 3 ? View.VISIBLE
				: View.GONE);
		setPeronDetail(viewHolder1.header, product);

		viewHolder1.nickName.setText(user.getNickName());

		showMaster(viewHolder1.master, product.getIsSysRecommend());
		setChatClick(viewHolder1.chat, product);

		setDescription(viewHolder1.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder1.image0, arr, 0);
			displayImage(arr[1], viewHolder1.image1, arr, 1);

			// With 2 images the third slot is made INVISIBLE rather than GONE. It keeps its space,
			// so the first two images keep the same size as in a three-image row.
			if (imagesCount == 3) {
				displayImage(arr[2], viewHolder1.image2, arr, 2);
				viewHolder1.image2.setVisibility(View.VISIBLE);
			} else {
				viewHolder1.image2.setVisibility(View.INVISIBLE);
			}

			formarPrice(viewHolder1.price, product);
			viewHolder1.time.setHint(DldqUtils.getTimeFormat(mContext,
					product.getCreateTime()));
			setPosition(viewHolder1.area, product.getPosition());

			showLable(viewHolder1.label, product.getGoodsTags());

			setLikeClick(viewHolder1.like, product, position);

			setCommentClick(viewHolder1.comment, product);

			setMoreClick(viewHolder1.more, product, position);
		}
	}

	/**
	 * Builds the four-to-six-image row. It has six image slots, image0 to image5, in one grid
	 * view.
	 */
	private View setItemLayout2(View convertView, ViewHolder2 viewHolder2) {
		convertView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder2.header = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_img);
		viewHolder2.vTag = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder2.nickName = (TextView) convertView
				.findViewById(R.id.dldq_product_item_nickname);
		viewHolder2.master = (TextView) convertView
				.findViewById(R.id.dldq_product_item_master);
		viewHolder2.description = (TextView) convertView
				.findViewById(R.id.dldq_product_item_description);
		viewHolder2.layout = (FrameLayout) convertView
				.findViewById(R.id.dldq_product_item_gridview);
		View three = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
		viewHolder2.layout.addView(three);
		viewHolder2.image0 = (ImageView) three
				.findViewById(R.id.product_oneline_one);
		viewHolder2.image1 = (ImageView) three
				.findViewById(R.id.product_oneline_two);
		viewHolder2.image2 = (ImageView) three
				.findViewById(R.id.product_oneline_three);
		viewHolder2.image3 = (ImageView) three
				.findViewById(R.id.product_oneline_four);
		viewHolder2.image4 = (ImageView) three
				.findViewById(R.id.product_oneline_five);
		viewHolder2.image5 = (ImageView) three
				.findViewById(R.id.product_oneline_six);
		viewHolder2.price = (TextView) convertView
				.findViewById(R.id.dldq_product_item_price);
		viewHolder2.time = (TextView) convertView
				.findViewById(R.id.dldq_product_item_time);
		viewHolder2.area = (TextView) convertView
				.findViewById(R.id.dldq_product_item_area);
		viewHolder2.label = (TextView) convertView
				.findViewById(R.id.dldq_product_item_label);
		viewHolder2.like = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_like);
		viewHolder2.comment = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_comment);
		viewHolder2.more = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_more);
		viewHolder2.chat = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_chat);
		convertView.setTag(viewHolder2);
		return convertView;
	}

	/**
	 * Fills the six-slot grid. image0 and image1 always take the first two URLs. Which of the
	 * other slots are used depends on the count.
	 */
	private void setItemValues2(Product product, ViewHolder2 viewHolder2,
			int imagesCount, int position) {

		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder2.header);

		int roleType = user.getRoleType();
		viewHolder2.vTag.setVisibility(roleType == 3 ? View.VISIBLE
				: View.GONE);
		setPeronDetail(viewHolder2.header, product);

		viewHolder2.nickName.setText(user.getNickName());

		showMaster(viewHolder2.master, product.getIsSysRecommend());
		setChatClick(viewHolder2.chat, product);

		setDescription(viewHolder2.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder2.image0, arr, 0);
			displayImage(arr[1], viewHolder2.image1, arr, 1);
			switch (imagesCount) {
			// For 4 images, URLs 2 and 3 go to image3 and image4, and image2 and image5 are
			// hidden. The four pictures fill slots 0, 1, 3 and 4, while the pager index stays the
			// URL index.
			case 4:
				displayImage(arr[2], viewHolder2.image3, arr, 2);
				displayImage(arr[3], viewHolder2.image4, arr, 3);
				viewHolder2.image2.setVisibility(View.INVISIBLE);
				viewHolder2.image5.setVisibility(View.INVISIBLE);
				break;
			// For 5 images, URLs 2 to 4 fill image2 to image4 in order, and only image5 is hidden.
			// Setting image2 VISIBLE again undoes the hiding a recycled four-image row may have
			// left.
			case 5:
				displayImage(arr[2], viewHolder2.image2, arr, 2);
				displayImage(arr[3], viewHolder2.image3, arr, 3);
				displayImage(arr[4], viewHolder2.image4, arr, 4);
				viewHolder2.image2.setVisibility(View.VISIBLE);
				viewHolder2.image5.setVisibility(View.INVISIBLE);
				break;
			// For 6 images every slot is used. Both optional slots are made visible again in case
			// a recycled row had hidden them.
			case 6:
				displayImage(arr[2], viewHolder2.image2, arr, 2);
				displayImage(arr[3], viewHolder2.image3, arr, 3);
				displayImage(arr[4], viewHolder2.image4, arr, 4);
				displayImage(arr[5], viewHolder2.image5, arr, 5);
				viewHolder2.image2.setVisibility(View.VISIBLE);
				viewHolder2.image5.setVisibility(View.VISIBLE);
				break;
			}
			formarPrice(viewHolder2.price, product);
			viewHolder2.time.setHint(DldqUtils.getTimeFormat(mContext,
					product.getCreateTime()));
			setPosition(viewHolder2.area, product.getPosition());

			showLable(viewHolder2.label, product.getGoodsTags());

			setLikeClick(viewHolder2.like, product, position);

			setCommentClick(viewHolder2.comment, product);

			setMoreClick(viewHolder2.more, product, position);
		}
	}

	/**
	 * Builds the seven-to-nine-image row, which has nine image slots.
	 */
	private View setItemLayout3(View convertView, ViewHolder3 viewHolder3) {
		convertView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder3.header = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_img);
		viewHolder3.vTag = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder3.nickName = (TextView) convertView
				.findViewById(R.id.dldq_product_item_nickname);
		viewHolder3.master = (TextView) convertView
				.findViewById(R.id.dldq_product_item_master);
		viewHolder3.description = (TextView) convertView
				.findViewById(R.id.dldq_product_item_description);
		viewHolder3.layout = (FrameLayout) convertView
				.findViewById(R.id.dldq_product_item_gridview);
		View four = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
		viewHolder3.layout.addView(four);
		viewHolder3.image0 = (ImageView) four
				.findViewById(R.id.product_oneline_one);
		viewHolder3.image1 = (ImageView) four
				.findViewById(R.id.product_oneline_two);
		viewHolder3.image2 = (ImageView) four
				.findViewById(R.id.product_oneline_three);
		viewHolder3.image3 = (ImageView) four
				.findViewById(R.id.product_oneline_four);
		viewHolder3.image4 = (ImageView) four
				.findViewById(R.id.product_oneline_five);
		viewHolder3.image5 = (ImageView) four
				.findViewById(R.id.product_oneline_six);
		viewHolder3.image6 = (ImageView) four
				.findViewById(R.id.product_oneline_seven);
		viewHolder3.image7 = (ImageView) four
				.findViewById(R.id.product_oneline_eight);
		viewHolder3.image8 = (ImageView) four
				.findViewById(R.id.product_oneline_nine);

		viewHolder3.price = (TextView) convertView
				.findViewById(R.id.dldq_product_item_price);
		viewHolder3.time = (TextView) convertView
				.findViewById(R.id.dldq_product_item_time);
		viewHolder3.area = (TextView) convertView
				.findViewById(R.id.dldq_product_item_area);
		viewHolder3.label = (TextView) convertView
				.findViewById(R.id.dldq_product_item_label);
		viewHolder3.like = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_like);
		viewHolder3.comment = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_comment);
		viewHolder3.more = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_more);
		viewHolder3.chat = (ImageView) convertView
				.findViewById(R.id.dldq_product_item_chat);
		convertView.setTag(viewHolder3);
		return convertView;
	}

	/**
	 * Fills the nine-slot grid. The first seven URLs are always shown, so the split must yield at
	 * least seven entries.
	 */
	private void setItemValues3(Product product, ViewHolder3 viewHolder3,
			int imagesCount, int position) {

		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder3.header);

		int roleType = user.getRoleType();
		viewHolder3.vTag.setVisibility(roleType == 3 ? View.VISIBLE
				: View.GONE);
		setPeronDetail(viewHolder3.header, product);

		viewHolder3.nickName.setText(user.getNickName());

		showMaster(viewHolder3.master, product.getIsSysRecommend());
		setChatClick(viewHolder3.chat, product);

		setDescription(viewHolder3.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder3.image0, arr, 0);
			displayImage(arr[1], viewHolder3.image1, arr, 1);
			displayImage(arr[2], viewHolder3.image2, arr, 2);
			displayImage(arr[3], viewHolder3.image3, arr, 3);
			displayImage(arr[4], viewHolder3.image4, arr, 4);
			displayImage(arr[5], viewHolder3.image5, arr, 5);
			displayImage(arr[6], viewHolder3.image6, arr, 6);
			// Only slots 7 and 8 vary. For example, 8 images shows image7 and hides image8, while
			// 7 images hides both. Each case sets both visibilities, so a recycled row never keeps
			// stale ones.
			switch (imagesCount) {
			case 7:
				viewHolder3.image7.setVisibility(View.INVISIBLE);
				viewHolder3.image8.setVisibility(View.INVISIBLE);
				break;
			case 8:
				displayImage(arr[7], viewHolder3.image7, arr, 7);
				viewHolder3.image7.setVisibility(View.VISIBLE);
				viewHolder3.image8.setVisibility(View.INVISIBLE);
				break;
			case 9:
				displayImage(arr[7], viewHolder3.image7, arr, 7);
				displayImage(arr[8], viewHolder3.image8, arr, 8);
				viewHolder3.image7.setVisibility(View.VISIBLE);
				viewHolder3.image8.setVisibility(View.VISIBLE);
				break;
			}
			formarPrice(viewHolder3.price, product);
			viewHolder3.time.setHint(DldqUtils.getTimeFormat(mContext,
					product.getCreateTime()));
			setPosition(viewHolder3.area, product.getPosition());

			showLable(viewHolder3.label, product.getGoodsTags());

			setLikeClick(viewHolder3.like, product, position);

			setCommentClick(viewHolder3.comment, product);

			setMoreClick(viewHolder3.more, product, position);
		}
	}

	/**
	 * Shows the area text as a hint, not as text. A null or empty value removes the view from the
	 * layout.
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
	 * A non-empty description also opens the comments screen when tapped, the same as the comment
	 * icon. An empty one removes the view.
	 */
	private void setDescription(TextView tv, Product product) {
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
	 * Splits on commas with String.split, which drops trailing empty strings. For example, "a,b,"
	 * gives two entries, while "a,,b" gives three, including an empty one. Null or empty input
	 * gives null, not an empty array.
	 */
	private String[] formatArr(String str) {
		String[] array = null;
		if (str != null && !str.equals("")) {
			array = str.split(",");
		}
		return array;
	}

	/**
	 * Only a value of exactly 1 shows the marker. Otherwise it is INVISIBLE, so it still takes up
	 * space.
	 */
	private void showMaster(TextView tv, int isSystem) {
		tv.setVisibility(isSystem == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * An isShowPrice of 0 removes the price icon and shows a fixed prompt hint instead of a
	 * number. Any other value shows the shared icon and the price string. Both branches set the
	 * drawable, so a recycled row never keeps the other state.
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
	 * Replaces commas in the tag list with spaces before formatting it into a string resource. For
	 * example, "a,b" becomes "a b".
	 */
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str,
					label.replace(",", " ")));
		}
	}

	/**
	 * Chooses how to load one product image. A one-URL array uses the big placeholder and the
	 * "!500" suffix. The first URL of a longer array uses the small placeholder and "!75" and is
	 * cached. Any later URL goes through displayProductImage. The decision rests on the split
	 * array's length, not on the product's stored image count.
	 */
	private void displayImage(String url, ImageView image,
			final String[] urls, final int position) {
		if (urls.length == 1) {
			displayFirstImage(true, image, url);
		} else if (position == 0) {
			displayFirstImage(false, image, url);
		} else {
			displayProductImage(url, image);
		}
		// Each image opens the pager with the full URL array and this image's index, so the pager
		// starts on the tapped picture.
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
	 * Avatar loading. It appends the "!75" suffix and sets no placeholder, so a recycled row can
	 * show the previous avatar until the new one loads.
	 */
	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(url + "!75",
				image);
	}

	/**
	 * Sets the default bitmap first, so a recycled slot does not flash the old picture while the
	 * new URL loads. The resource is decoded again on every bind.
	 */
	private void displayProductImage(String str, ImageView image) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources,
				R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(
				str + "!75", image);
	}

	/**
	 * The placeholder size and the URL suffix both follow the only flag. For example, a single
	 * image loads url + "!500" over the big default bitmap.
	 */
	private void displayFirstImage(boolean only, ImageView image,
			final String url) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources,
				only ? R.drawable.dldq_image_default_big_bg
						: R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + (only ? "!500" : "!75"), image,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The loaded bitmap is also stored in the memory cache under the bare URL,
						// with no suffix. Other code that looks up that exact key finds it.
						ImageLoader.getInstance().getMemoryCache()
								.put(url, loadedImage);
					}
				});
	}

	/**
	 * Opens the author's profile screen and passes the author's userId.
	 */
	private void setPeronDetail(ImageView imageView, final Product product) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						PersonInfoDetailActivity.class);
				intent.putExtra("userId", product.getUserInfo()
						.getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Compares the logged-in user's HxUId with the author's at click time. A match shows a toast
	 * instead of opening a chat with oneself. Otherwise the chat screen gets the author's HxUId
	 * and User object.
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

	/**
	 * Opens the comments screen. It passes the goods id as a string and the image count.
	 */
	private void setCommentClick(View view, final Product product) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId",
						product.getGoodsId() + "");
				intent.putExtra("goodsCount",
						product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Sets up the like icon. On the user's own product the icon stays in the normal state and a
	 * tap only shows a toast. Otherwise the icon follows isMyLike, where 1 means pressed, and a
	 * tap toggles it.
	 */
	private void setLikeClick(final ImageView img, final Product product,
			final int position) {
		final String userId = DldqApplication.getInstance().getLoginUser()
				.getUserId();
		User userInfo = product.getUserInfo();
		String pUserId = userInfo.getUserId();
		if (pUserId.equals(userId)) {
			img.setImageResource(R.drawable.product_like_normal);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！",
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			img.setImageResource(product.getIsMyLike() == 1 ? R.drawable.product_like_pressed
					: R.drawable.product_like_normal);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the product from the list at the captured position when tapped, not
					// the product bound at setup time. The position must therefore still be valid
					// in the current list.
					Product pro = products.get(position);
					String goodsId = pro.getGoodsId() + "";
					boolean isLike = pro.getIsMyLike() == 1;
					RequestParams params = RequestUtil.getParams();
					params.put("userId", userId);
					params.put("goodsId", goodsId);
					// The method name picks the request. An item that is already liked is removed
					// with user.collect.del, and any other is added with user.collect.add.
					params.put(
							"method",
							isLike ? "user.collect.del"
									: "user.collect.add");
					// The model and the icon flip before the request is sent. The request has no
					// callback, so a failed request leaves the local state flipped.
					pro.setIsMyLike(isLike ? 0 : 1);
					img.setImageResource(isLike ? R.drawable.product_like_normal
							: R.drawable.product_like_pressed);
					RequestUtil.requestResultGet(params, null);

					if (!isLike) {
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		}
	}

	/**
	 * Ownership is worked out when the row is bound. The tap then opens a bottom-anchored sheet
	 * whose layout depends on it: the owner gets the layout with a delete entry, and others get
	 * the one with complaint and buy entries.
	 */
	private void setMoreClick(ImageView img, final Product product,
			final int position) {
		User userInfo = product.getUserInfo();
		String pUserId = userInfo.getUserId();
		String userId = DldqApplication.getInstance().getLoginUser().getUserId();
		final boolean isMySelf = pUserId.equals(userId);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dlg = new Dialog(mContext,
						R.style.DldqTheme_DataSheet);
				Window window = dlg.getWindow();
				window.setGravity(Gravity.BOTTOM);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout
						: R.layout.alert_dialog_more_layout);
				setMoreListener(dlg, isMySelf, product, position);
				dlg.show();
			}
		});
	}

	/**
	 * Wires the sheet's buttons. Every handler dismisses the sheet first. The chosen layout must
	 * contain each id looked up here, because the listeners are set without null checks.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself,
			final Product product, final int position) {

		final View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);

		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent intent = new Intent(
						"com.zallevia.dldq.SHARE_TO_WEIXIN_ACTION");
				// Both share buttons send the same broadcast action carrying the product. Only
				// this one adds friend=true, which tells the receiver which share target to use.
				mContext.sendBroadcast(intent.putExtra("product_info",product).putExtra("friend", true));
			}
		});

		final View weixin = dialog.findViewById(R.id.product_more_weixin);

		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent intent = new Intent(
						"com.zallevia.dldq.SHARE_TO_WEIXIN_ACTION");
				mContext.sendBroadcast(intent.putExtra("product_info",product));
			}
		});

		final View last;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			last = dialog.findViewById(R.id.product_more_complaint);

			// The buy entry exists only in the non-owner layout. Authors with role type 1 are
			// refused with a toast, and any other role opens the shopping screen with the product.
			View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (product.getUserInfo().getRoleType() == 1) {
						DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!")
								.show();
					} else {
						Intent intent = new Intent(mContext,
								ShoppingActivity.class);
						intent.putExtra("product", product);
						mContext.startActivity(intent);
					}
				}
			});
		}

		// One listener serves the last entry. The isMyself flag decides whether it asks to delete
		// the product or to complain about it.
		last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isMyself) {
					showDeleteDialog(product);
				} else {
					showComplaintDialog(product.getGoodsId() + "");
				}
			}
		});

		final View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Confirmation before deleting. The delete action sits in the negative-button slot under the
	 * "ok" label. The positive slot carries the "cancel" label and has no listener, so it only
	 * closes the dialog.
	 */
	private void showDeleteDialog(final Product product) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteProduct(product);
							}
						}).create().show();
	}

	/**
	 * Shows a progress dialog, then sends goods.del for the logged-in user. The dialog is
	 * dismissed in the callback whatever the outcome.
	 */
	private void deleteProduct(final Product product) {

		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext,
				mResources.getString(R.string.delete_product_deling_str));
		pDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance()
				.getLoginUser().getUserId());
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
				// On success the product is removed from the shared list with List.remove, which
				// removes the first element equal to it. The adapter is then refreshed, so later
				// positions move up by one.
				if (success) {
					products.remove(product);
					ProductAdapter.this.notifyDataSetChanged();
					DldqUtils.makeToastMsg(
							mContext,
							mResources
									.getString(R.string.delete_product_success_str))
							.show();
				} else {
					DldqUtils.makeToastMsg(
							mContext,
							mResources
									.getString(R.string.delete_product_failed_str))
							.show();
				}
			}
		});
	}

	/**
	 * Complaint confirmation. The button layout matches the delete dialog: the complaint runs only
	 * from the negative slot labelled "ok".
	 */
	private void showComplaintDialog(final String goodsId) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								complaintProduct(goodsId);
							}
						}).create().show();
	}

	/**
	 * Sends goods.complaint for the logged-in user. The toast shows whatever message the parsed
	 * result carries, on success or failure.
	 */
	private void complaintProduct(String goodsId) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance()
				.getLoginUser().getUserId());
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
	 * Holder for the one-image row. It holds the shared header, footer and action views plus the
	 * single image slot.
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
	 * Holder for the three-slot row. image2 is the slot that is hidden when there are only two
	 * images.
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
	 * Holder for the six-slot row. image2 and image5 are the optional slots, and which of them is
	 * used depends on the image count.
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
	 * Holder for the nine-slot row. image7 and image8 are the optional slots for eight and nine
	 * images.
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
