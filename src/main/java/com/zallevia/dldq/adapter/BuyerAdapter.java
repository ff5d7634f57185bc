/*
 * Binds buyer channels to list rows, each with a channel header and up to three users showing
 * avatar, nickname and an optional badge. getView caches row views in a ViewHolder tag, but
 * inflates a fresh row whenever the channel has no users; otherwise it reuses the recycled row and
 * shows or hides the second and third user slots by list size. Tapping the header opens the
 * channel's buyer list, and tapping an avatar, wired in fillData, opens that user's profile page.
 */
package com.zallevia.dldq.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.main.MoreBuyersActivity;
import com.zallevia.dldq.main.PersonInfoDetailActivity;
import com.zallevia.dldq.model.Buyer;
import com.zallevia.dldq.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BuyerAdapter extends BaseAdapter {
	class ViewHolder {
		View areaView;
		TextView area;
		ImageView firstAvatar;
		ImageView firstVTag;
		TextView firstNickName;
		View secondView;
		ImageView secondAvatar;
		ImageView secondVTag;
		TextView secondNickName;
		View thirdView;
		ImageView thirdAvatar;
		ImageView thirdVTag;
		TextView thirdNickName;
	}

	private List<Buyer> mBuyersData;
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources mResources;

	public BuyerAdapter(Context mContext, List<Buyer> mBuyersData) {
		this.mContext = mContext;
		mResources = this.mContext.getResources();
		mInflater = LayoutInflater.from(mContext);
		this.mBuyersData = mBuyersData;
	}

	@Override
	public int getCount() {
		return mBuyersData.size();
	}

	@Override
	public Object getItem(int postion) {
		return mBuyersData.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A channel with no users gets a fresh row, since it binds no user slot of a recycled one.
		if (convertView == null || mBuyersData.get(position).getUserList().isEmpty()) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.buyer_item, null);
			holder.areaView = convertView.findViewById(R.id.buyer_header);
			holder.area = (TextView) convertView.findViewById(R.id.buyer_area);
			holder.firstAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_first);
			holder.firstVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_first_authenticate);
			holder.firstNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_first);

			holder.secondView = convertView.findViewById(R.id.buyer_second_view);
			holder.secondAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_second);
			holder.secondVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_second_authenticate);
			holder.secondNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_second);

			holder.thirdView = convertView.findViewById(R.id.buyer_third_view);
			holder.thirdAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_third);
			holder.thirdVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_third_authenticate);
			holder.thirdNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_third);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Buyer buyer = mBuyersData.get(position);
		// The listener is replaced on every bind so a recycled header opens the channel it now
		// shows, not the one it held before; the channel id is sent as a string.
		holder.areaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MoreBuyersActivity.class);
				intent.putExtra("areaTag", buyer.getChannelName());
				intent.putExtra("channel_id", buyer.getChannelId() + "");
				mContext.startActivity(intent);
			}
		});
		holder.area.setHint(buyer.getChannelName());

		List<User> users = buyer.getUserList();
		int userSize = users.size();
		// With no users the row returns after binding only the header; its user slots are the
		// fresh row's.
		if (userSize == 0) {
			return convertView;
		}

		// role type 3 shows the authentication badge
		fillData(users.get(0), holder.firstAvatar, holder.firstNickName);
		holder.firstVTag.setVisibility(users.get(0).getRoleType() == 3 ? View.VISIBLE : View.GONE);

		// Slots follow the user count: 1 hides slots two and three, 2 shows slot two only, and 3
		// or more fills all three, so a channel with 5 users shows users 0 to 2 and drops the
		// rest. Each branch sets both slots' visibility because a recycled row may still carry
		// another count's layout.
		if (userSize == 1) {
			holder.secondView.setVisibility(View.GONE);
			holder.thirdView.setVisibility(View.GONE);
		} else if (userSize == 2) {
			holder.secondView.setVisibility(View.VISIBLE);
			User second = users.get(1);
			fillData(second, holder.secondAvatar, holder.secondNickName);
			holder.secondVTag.setVisibility(second.getRoleType() == 3 ? View.VISIBLE : View.GONE);
			holder.thirdView.setVisibility(View.GONE);
		} else {
			User second = users.get(1);
			User third = users.get(2);

			holder.secondView.setVisibility(View.VISIBLE);
			fillData(second, holder.secondAvatar, holder.secondNickName);
			holder.secondVTag.setVisibility(second.getRoleType() == 3 ? View.VISIBLE : View.GONE);
			holder.thirdView.setVisibility(View.VISIBLE);
			fillData(third, holder.thirdAvatar, holder.thirdNickName);
			holder.thirdVTag.setVisibility(third.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	/**
	 * Loads the avatar thumbnail, puts the nickname in as hint text, and binds a click that opens
	 * this user's profile; it runs for each shown slot on every bind, so the listener follows the
	 * user currently shown.
	 */
	private void fillData(final User user, ImageView avatar, TextView nickName) {
		ImageLoader.getInstance().displayImage(user.getAvatar() + "!75", avatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", user.getUserId());
				mContext.startActivity(intent);
			}
		});
		nickName.setHint(user.getNickName());
	}
}
