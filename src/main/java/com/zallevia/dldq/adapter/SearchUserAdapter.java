/*
 * Lists users found by a search, each with avatar, badge, nickname, area, signature and a follow
 * button. Tapping the avatar opens PersonInfoDetailActivity for that user. Tapping follow sends an
 * add or cancel request, flips that user's follow status in the list, adjusts the logged-in user's
 * follow count and redraws. The logged-in user's id is read once in the constructor and decides
 * which row is the user's own.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.main.PersonInfoDetailActivity;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchUserAdapter extends BaseAdapter {

	private List<User> mUsersData;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private Drawable mFollowDrawable;
	private Drawable mFollowedDrawable;
	/**
	 * Captured at construction, so this adapter does not see a later change of the logged-in user.
	 */
	private String mCurrentUserId;

	public SearchUserAdapter(Context context,List<User> users){
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mUsersData = users;
		mFollowDrawable = context.getResources().getDrawable(R.drawable.bt_add_label);
		mFollowedDrawable = context.getResources().getDrawable(R.drawable.btn_followed_bg);
		mCurrentUserId = DldqApplication.getInstance().getLoginUser().getUserId();
	}

	@Override
	public int getCount() {
		return mUsersData.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsersData.get(position);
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
			convertView = mLayoutInflater.inflate(R.layout.search_user_item, null);
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.search_item_avatar);
			viewHolder.vUser = (ImageView)convertView.findViewById(R.id.search_item_authenticate);
			viewHolder.nickName = (TextView)convertView.findViewById(R.id.search_item_nickName);
			viewHolder.area = (TextView)convertView.findViewById(R.id.search_item_area);
			viewHolder.description = (TextView)convertView.findViewById(R.id.search_item_description);
			viewHolder.follow = (Button)convertView.findViewById(R.id.search_item_follow);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		User user = mUsersData.get(position);
		
		// Role type 3 shows the badge image; every other value hides it with GONE.
		if(user.getRoleType() == 3){
			viewHolder.vUser.setVisibility(View.VISIBLE);
		}else{
			viewHolder.vUser.setVisibility(View.GONE);
		}
		setAvatarClick(viewHolder.avatar,user);
		viewHolder.nickName.setText(user.getNickName());
		// Area and signature go into hints, which show only while these views hold no text.
		viewHolder.area.setHint(user.getArea());
		viewHolder.description.setHint(user.getSignature());
		setFollowClick(viewHolder.follow, user, position);
		return convertView;
	}
	
	/**
	 * A new listener is set on each bind, so a tap on a recycled row always opens the user bound
	 * to it now.
	 */
	private void setAvatarClick(ImageView avatar,final User user){
		ImageLoader.getInstance().displayImage(user.getAvatar() + "!75", avatar);
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", user.getUserId());
				mContext.startActivity(intent);
			}
		});
	}
	
	private void setFollowClick(Button follow,final User user,final int pos){
		// The user's own row hides the button, so no one can follow themselves from this list.
		if(user.getUserId().equals(mCurrentUserId)){//自己
			follow.setVisibility(View.GONE);
		}else {
			follow.setVisibility(View.VISIBLE);
			int state = user.getFollowStatus();
			// Status 0 shows the follow label and drawable; any other value shows the followed
			// state.
			if(state == 0){
				follow.setText(R.string.follow_str);
				follow.setBackground(mFollowDrawable);
			}else {
				follow.setText(R.string.has_followed_str);
				follow.setBackground(mFollowedDrawable);
			}
			follow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startFollow(user, pos);
				}
			});
		}
	}
	
	private void startFollow(User user,int pos){
		// As in setFollowClick, any status but 0 counts as followed, so cancel is sent for it and
		// add for 0.
		boolean hasFollowed = user.getFollowStatus() != 0;
		// The local status and count change right after the request is sent, without waiting for
		// its result.
		RequestParams rParams = RequestUtil.getParams();
		rParams.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		rParams.put("followUserId", user.getUserId());
		rParams.put("method", hasFollowed ? "user.follow.cancel" : "user.follow.add");
		RequestUtil.requestResultGet(rParams, null);
		// Writes the new status into the list entry at pos; notifyDataSetChanged then rebinds the
		// rows so the button shows it.
		mUsersData.get(pos).setFollowStatus(hasFollowed ? 0 : 1);
		updateCurrentUserInfo(hasFollowed);
		notifyDataSetChanged();
	}
	
	
	/**
	 * Parses the login user's follow count string, lowers it by one on cancel and raises it by one
	 * on add, then stores it back as a string; for example "12" becomes "11" after a cancel. A
	 * non-numeric count throws NumberFormatException.
	 */
	private void updateCurrentUserInfo(boolean hasFollowed){
		int followCount = Integer.valueOf(DldqApplication.getInstance().getLoginUser().getFollowCount());
		if(hasFollowed){
			DldqApplication.getInstance().getLoginUser().setFollowCount(String.valueOf(--followCount));
		}else{
			DldqApplication.getInstance().getLoginUser().setFollowCount(String.valueOf(++followCount));
		}
	}
	
	/**
	 * Caches the row's child views; it is kept as the row's tag.
	 */
	class ViewHolder{
		ImageView avatar;
		ImageView vUser;
		TextView nickName;
		TextView area;
		TextView description;
		Button follow;
	}


}
