/*
 * Binds comments to list rows that show the author's avatar, badge, nickname, formatted creation
 * time and content. getView reuses rows through a ViewHolder tag; setClickAvatar links the avatar
 * to the author's profile, and displayContent either shows the plain text or builds a reply line
 * in which the target's nickname is a tappable span that opens that user's profile. The reply
 * prefix is read from resources once in the constructor and is also returned by getReplyString.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.PersonInfoDetailActivity;
import com.zallevia.dldq.model.Comments;
import com.zallevia.dldq.util.DldqUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentsAdapter extends BaseAdapter {

	class ViewHolder {
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		TextView time;
		TextView conetent;
	}

	private Context mContext;
	private String mReplyString;
	private List<Comments> mCommentsData;
	private LayoutInflater mInflater;

	public CommentsAdapter(Context mContext, List<Comments> mCommentsData) {
		this.mContext = mContext;
		this.mReplyString = this.mContext.getResources().getString(R.string.comment_reply_str);
		mInflater = LayoutInflater.from(this.mContext);
		this.mCommentsData = mCommentsData;
	}

	public String getReplyString() {
		return mReplyString;
	}

	@Override
	public int getCount() {
		return mCommentsData.size();
	}

	@Override
	public Object getItem(int positon) {
		return mCommentsData.get(positon);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comments_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.comments_item_avatar);
			holder.authenticate = (ImageView) convertView.findViewById(R.id.comments_item_authenticate);
			holder.nickName = (TextView) convertView.findViewById(R.id.comments_item_nickname);
			holder.time = (TextView) convertView.findViewById(R.id.comments_item_time);
			holder.conetent = (TextView) convertView.findViewById(R.id.comments_item_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comments comment = mCommentsData.get(position);
		setClickAvatar(holder.avatar, comment);

		// role type 3 shows the authentication badge
		holder.authenticate.setVisibility(comment.getFromUserRoleType() == 3 ? View.VISIBLE : View.GONE);
		holder.nickName.setText(comment.getFromUserNickName());
		holder.time.setHint(DldqUtils.timeStampToString(comment.getCreateTime(), "MM月dd日  HH:mm"));
		displayContent(holder.conetent, comment);
		return convertView;
	}

	private void setClickAvatar(ImageView avatar, final Comments comment) {
		ImageLoader.getInstance().displayImage(comment.getFromUserAvatar(), avatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", comment.getFromUserId() + "");
				mContext.startActivity(intent);
			}
		});
	}

	private void displayContent(TextView contet, final Comments comment) {
		// 内容显示区分，1：仅评论内容；其他：用户回复
		if (comment.getStatus() == 1) {
			contet.setText(comment.getContent());
		} else {
			// The text is cleared before appending because a recycled row still holds the previous
			// comment's content.
			contet.setText(null);
			// Reply comments need a non-null target nickname, since its length sets the span
			// bounds.
			String toUserName = comment.getToUserNickName();
			int ulen = toUserName.length();
			int rlen = mReplyString.length();
			// The line reads prefix, target nickname, colon and body. The span runs from rlen - 1
			// to rlen + ulen, so with a 3-character prefix and a 4-character name it covers
			// characters 2 through 6: the prefix's last character plus the whole name, but not the
			// ": " or the body.
			String vcontent = mReplyString + toUserName + ": " + comment.getContent();
			SpannableString spanString = new SpannableString(vcontent);
			spanString.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(mContext.getResources().getColor(R.color.reply_text_color));
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
					intent.putExtra("userId", comment.getToUserId() + "");
					mContext.startActivity(intent);
				}
			}, rlen - 1, rlen + ulen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The transparent highlight hides the flash on tap, and LinkMovementMethod is what
			// routes touches to the ClickableSpan; without it the name is colored but not
			// clickable.
			contet.setHighlightColor(Color.TRANSPARENT);
			contet.append(spanString);
			contet.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
