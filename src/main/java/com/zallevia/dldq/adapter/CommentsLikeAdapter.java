/*
 * Binds push notifications about follows, comments and likes to list rows. getView reuses rows
 * through a ViewHolder tag, fills in the sender's avatar and nickname, then picks which of the
 * follow, like and comment labels, the content text and the goods image show, based on the numeric
 * notification type. setAvatarClick links the avatar to the sender's profile, and
 * setGoodsImageClick loads the goods thumbnail and links it to the goods comments screen, passing
 * the goods id and image count.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.CommentsActivity;
import com.zallevia.dldq.main.PersonInfoDetailActivity;
import com.zallevia.dldq.model.JPushModel;
import com.zallevia.dldq.util.DldqUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentsLikeAdapter extends BaseAdapter {
	class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView follow;
		TextView like;
		TextView comment;
		TextView time;
		TextView content;
		ImageView goodImage;
	}

	private LayoutInflater mInflater;
	private Context mContext;
	private List<JPushModel> modelDatas;

	public CommentsLikeAdapter(Context context, List<JPushModel> modelDatas) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.modelDatas = modelDatas;
	}

	@Override
	public int getCount() {
		return modelDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return modelDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_like_item, null);
			viewHoler.avatar = (ImageView) convertView.findViewById(R.id.comment_like_avatar);
			viewHoler.nickname = (TextView) convertView.findViewById(R.id.comment_like_nickname);
			viewHoler.follow = (TextView) convertView.findViewById(R.id.comment_like_follow);
			viewHoler.like = (TextView) convertView.findViewById(R.id.comment_like_like);
			viewHoler.comment = (TextView) convertView.findViewById(R.id.comment_like_comment);
			viewHoler.time = (TextView) convertView.findViewById(R.id.comment_like_time);
			viewHoler.content = (TextView) convertView.findViewById(R.id.comment_like_content);
			viewHoler.goodImage = (ImageView) convertView.findViewById(R.id.comment_like_goodsimg);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHolder) convertView.getTag();
		}

		final JPushModel model = modelDatas.get(position);
		setAvatarClick(viewHoler.avatar, model);
		viewHoler.nickname.setText(model.getNickName());
		// Each handled type sets the visibility of all five toggled views, since the row may have
		// been recycled from a notification of another type.
		switch (Integer.valueOf(model.getType())) {
		case 101: // follow
			viewHoler.follow.setVisibility(View.VISIBLE);
			viewHoler.like.setVisibility(View.GONE);
			viewHoler.comment.setVisibility(View.GONE);
			// Follow rows hide the content with INVISIBLE rather than GONE, so it still takes its
			// layout space, while the goods image is removed from the layout entirely.
			viewHoler.content.setVisibility(View.INVISIBLE);
			viewHoler.goodImage.setVisibility(View.GONE);
			break;
		case 102: // comment
			viewHoler.follow.setVisibility(View.GONE);
			viewHoler.like.setVisibility(View.GONE);
			viewHoler.comment.setVisibility(View.VISIBLE);
			viewHoler.content.setVisibility(View.VISIBLE);
			// Only comment rows show text, set as the hint from the notification content.
			viewHoler.content.setHint(model.getContent());
			viewHoler.goodImage.setVisibility(View.VISIBLE);
			setGoodsImageClick(viewHoler.goodImage, model);
			break;
		case 103: // like
			viewHoler.follow.setVisibility(View.GONE);
			viewHoler.like.setVisibility(View.VISIBLE);
			viewHoler.comment.setVisibility(View.GONE);
			viewHoler.content.setVisibility(View.INVISIBLE);
			viewHoler.goodImage.setVisibility(View.VISIBLE);
			setGoodsImageClick(viewHoler.goodImage, model);
			break;
		}

		viewHoler.time.setHint(DldqUtils.getTimeFormat(mContext, model.getTimeStamp()));
		return convertView;
	}

	private void setAvatarClick(ImageView avatar, final JPushModel model) {
		ImageLoader.getInstance().displayImage(model.getAvatar() + "!75", avatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				// The sender's id, not the recipient's, picks the profile to open.
				intent.putExtra("userId", model.getFromUserId());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Comment and like rows both call this, so the goods click is bound again to the current
	 * notification on each bind.
	 */
	private void setGoodsImageClick(ImageView goodsImagev, final JPushModel model) {
		ImageLoader.getInstance().displayImage(model.getGoodsImg() + "!75", goodsImagev);
		goodsImagev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				// The receiving screen gets the goods id plus the image count as an Integer extra.
				intent.putExtra("goodsId", model.getGoodsId());
				intent.putExtra("goodsCount", Integer.valueOf(model.getGoodsImgNum()));
				mContext.startActivity(intent);
			}
		});
	}
}
