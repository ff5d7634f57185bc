/*
 * Shows the logged-in user's own profile page and sends its taps to other screens. On view
 * creation it registers a WeChat API handle and binds the views. On each resume, when a user is
 * logged in and the network check passes, getCurrentUserInfo posts a user.baseInfo request, stores
 * the returned User application-wide, and refreshData redraws the page from it. One onClick switch
 * maps view ids to start methods, most of which open an activity, while inviting friends goes
 * through a chooser dialog held in mWeixinDialog that is cleared on dismiss.
 */
package com.zallevia.dldq.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqAlert;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class MeMainFragment extends Fragment implements View.OnClickListener {

	private ImageView mAvatar;
	private ImageView mVTag;
	private ImageView mScore;
	private TextView mArea;
	private TextView mCode;
	private TextView mFollow;
	private TextView mFans;
	private TextView mSignature;
	private View mAvatarView;
	private View mInfoView;
	
	/**
	 * Logged-in user as read from the application on view creation and on each resume; null when
	 * no one is logged in.
	 */
	private User mUser;
	
	private IWXAPI weixinApi; 
	/**
	 * Invite chooser that is currently showing, or null; onClick opens a new one only while this
	 * is null.
	 */
	private Dialog mWeixinDialog;
	
	private Context mContext;

	private TextView mTitleView;
	private ImageView mSettingsView;

	private View mMyWishes;
	private View mMyOrdersView;
	private View mMyOrders;
	private View mMyApply;
	private View mMyRelease;
	private View mAddWeixinFriends;
	private View mUpgradeView;
	private TextView mUpgradeTextView;
	private ImageView mUpgradeImage;
	private TextView mUpgradeDesTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dldq_person_info_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		
		// The API handle is created and registered with the same app id before sharedToWeixin
		// sends any request through it.
		weixinApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		mUser = DldqApplication.getInstance().getLoginUser();
		// getView() returns the layout inflated in onCreateView, so initViews binds the same tree
		// that was passed in as view.
		initViews(getView());
	}

	private void initViews(View v) {
		mTitleView = (TextView) v.findViewById(R.id.dldq_userinfo_title);
		mSettingsView = (ImageView) v.findViewById(R.id.dldq_userinfo_settings);
		mSettingsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSettings();
				
			}
		});
		
		// The avatar block, the info block and the rows below all share this fragment's onClick,
		// which tells them apart by view id; only the settings icon has its own listener.
		mAvatarView = v.findViewById(R.id.dldq_userinfo_avatar_view);
		mAvatarView.setOnClickListener(this);
		mInfoView = v.findViewById(R.id.dldq_userinfo_view);
		mInfoView.setOnClickListener(this);
		
		mAvatar = (ImageView) v.findViewById(R.id.dldq_userinfo_avatar);
		mVTag = (ImageView) v.findViewById(R.id.dldq_userinfo_authenticate);
		mArea = (TextView) v.findViewById(R.id.dldq_userinfo_area);
		mCode = (TextView) v.findViewById(R.id.dldq_userinfo_code);
		mScore = (ImageView) v.findViewById(R.id.dldq_userinfo_star);
		mFollow = (TextView) v.findViewById(R.id.dldq_userinfo_like);
		mFollow.setOnClickListener(this);
		mFans = (TextView) v.findViewById(R.id.dldq_userinfo_follow);
		mFans.setOnClickListener(this);
		mSignature = (TextView) v.findViewById(R.id.dldq_userinfo_signatrue);
		
		mAddWeixinFriends = v.findViewById(R.id.dldq_userinfo_add_weixin_friends);
		mAddWeixinFriends.setOnClickListener(this);
		
		mMyRelease = v.findViewById(R.id.dldq_userinfo_my_release);
		mMyRelease.setOnClickListener(this);
		mMyApply = v.findViewById(R.id.dldq_userinfo_my_apply);
		mMyApply.setOnClickListener(this);
		
		// mMyOrdersView is the container that refreshData shows or hides by role, while mMyOrders
		// inside it takes the click.
		mMyOrdersView = v.findViewById(R.id.dldq_userinfo_my_orders_view);
		mMyOrders = v.findViewById(R.id.dldq_userinfo_my_orders);
		mMyOrders.setOnClickListener(this);
		
		mMyWishes = v.findViewById(R.id.dldq_userinfo_my_wishes);
		mMyWishes.setOnClickListener(this);
		
		mUpgradeView = v.findViewById(R.id.dldq_userinfo_upgrade_view);
		mUpgradeView.setOnClickListener(this);		
		mUpgradeImage = (ImageView) v.findViewById(R.id.upgrade_left);
		mUpgradeTextView = (TextView) v.findViewById(R.id.dldq_userinfo_upgrade);
		mUpgradeDesTextView = (TextView) v.findViewById(R.id.dldq_userinfo_upgrade_description);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// The user is read again on each resume, so a login or logout made in another screen is
		// picked up. Nothing is requested when no one is logged in or the network check fails, and
		// the page then keeps its last values.
		mUser = DldqApplication.getInstance().getLoginUser();
		if(mUser != null) {
			if(DldqUtils.checkNetWork(mContext)) {
				getCurrentUserInfo();
			}
		}
	}
	
	/**
	 * Refreshes on demand from outside the fragment. Unlike onResume it does not check for a
	 * logged-in user, and getCurrentUserInfo reads that user's id.
	 */
	public void updateUserInfo(){
		if(DldqUtils.checkNetWork(mContext)) {
			getCurrentUserInfo();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
		
	/**
	 * Redraws the page from user, putting area, code and signature into hints rather than text.
	 * Role type 1 hides the star score, the verified tag and the orders section, and shows the
	 * upgrade row with its description. Role type 2 shows and enables the star image for the
	 * user's star points, shows the orders section, and shows the upgrade row without its
	 * description. Any other value shows the score, the verified tag and the orders section, and
	 * hides the upgrade row.
	 */
	private void refreshData(User user) {
		mTitleView.setText(user.getNickName());
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(user.getAvatar(), mAvatar);
		mArea.setHint(user.getArea());
		mCode.setHint(getString(R.string.user_info_code_str, user.getUserCode()));
		mFollow.setText(getString(R.string.user_info_like_str, user.getFollowCount()));
		mFans.setText(getString(R.string.user_info_follow_str, user.getFansCount()));
		mSignature.setHint(user.getSignature());
		int type = user.getRoleType();
		if(type == 1) {
			mScore.setVisibility(View.INVISIBLE);
			mVTag.setVisibility(View.GONE);
			mMyOrdersView.setVisibility(View.GONE);
			mUpgradeView.setVisibility(View.VISIBLE);
			mUpgradeTextView.setText(R.string.user_info_upgrade_buyer_str);
			mUpgradeDesTextView.setVisibility(View.VISIBLE);
		} else if(type == 2){
			mScore.setVisibility(View.VISIBLE);
			// The star listener is attached only in the roles that show the score and is never
			// removed, so it remains after a later refresh with role 1, when the star is
			// invisible.
			mScore.setImageDrawable(getResources().getDrawable(DldqUtils.getPointPicture(user.getStarPoint())));	
			mScore.setOnClickListener(this);
			mVTag.setVisibility(View.GONE);
			mUpgradeView.setVisibility(View.VISIBLE);
			mUpgradeImage.setImageResource(R.drawable.upgrade_to_vbuyer);
			mUpgradeTextView.setText(R.string.user_info_certification_buyer_str);
			mUpgradeDesTextView.setVisibility(View.GONE);
			mMyOrdersView.setVisibility(View.VISIBLE);
		} else {
			mScore.setVisibility(View.VISIBLE);
			mScore.setImageDrawable(getResources().getDrawable(DldqUtils.getPointPicture(user.getStarPoint())));	
			mScore.setOnClickListener(this);
			mVTag.setVisibility(View.VISIBLE);
			mMyOrdersView.setVisibility(View.VISIBLE);
			mUpgradeView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_userinfo_avatar_view:
			startPrewAvatar();
			break;
		case R.id.dldq_userinfo_view:
			startEditInfo();
			break;
		case R.id.dldq_userinfo_star:		//My score points user history.
			startStarHistory();
			break;
		case R.id.dldq_userinfo_like:
			startMyFollow();
			break;
		case R.id.dldq_userinfo_follow:
			startMyFans();
			break;
		case R.id.dldq_userinfo_my_apply:
			startMyApplies();
			break;
		case R.id.dldq_userinfo_my_orders:
			startMyOrders();
			break;
		case R.id.dldq_userinfo_my_release:
			startMyRelease();
			break;
		case R.id.dldq_userinfo_my_wishes:
			startMyWishes();
			break;
		case R.id.dldq_userinfo_add_weixin_friends:
			// While a chooser is open the field is non-null and a second tap is ignored; the
			// dismiss listener set in addWeixinFriends resets it to null.
			if(mWeixinDialog == null) {
				addWeixinFriends();
			}
			break;
		case R.id.dldq_userinfo_upgrade_view:
			startUpgrade();
			break;
		default:
			break;
		}
	}
	
	private void startStarHistory() {
		Intent intent = new Intent(mContext, StarHistoryActivity.class);
		intent.putExtra("user_id", DldqApplication.getInstance().getLoginUser().getUserId());
		startActivity(intent);	
	}
	
	private void startPrewAvatar() {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		// The image viewer gets a one-element URL array with index 0, so it opens on the avatar;
		// the suffix is appended to the stored avatar URL unchanged.
		String [] images = new String[] {DldqApplication.getInstance().getLoginUser().getAvatar() + "!500"};
		intent.putExtra("image_urls", images);
		intent.putExtra("image_index", 0);
		mContext.startActivity(intent);
	}
	
	
	/**
	 * Posts a user.baseInfo request for the logged-in user's id. The listener runs later, so the
	 * fragment may have been detached by the time it runs.
	 */
	private void getCurrentUserInfo() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
		params.put("method", "user.baseInfo");
		
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String response) {
				// A null response, or a result that is not a success, leaves both the stored user
				// and the page unchanged.
				if(response != null) {
					Result result = DldqUtils.parseResult(mContext, response);
					boolean success = result.isSuccess();
					if(success) {
						Gson gson = new Gson();
						User user = gson.fromJson(result.getData(), User.class);
						// The application-wide user is replaced before the views are refreshed, so
						// later getLoginUser() calls see the new data. A fragment no longer attached
						// (its activity closed) has no views to refresh.
						DldqApplication.getInstance().setUser(user);
						if(isAdded()) {
							refreshData(user);
						}
					}
				}
			}
		});
	}
	
	private void startSettings() {
		Intent intent = new Intent(mContext, SettingsMainActiviy.class);
		startActivity(intent);
	}
	
	private void startEditInfo() {
		Intent intent = new Intent(mContext, PersonalInfoActivity.class);
		mContext.startActivity(intent);
	}
	
	private void startMyFollow() {
		Intent intent = new Intent(mContext, MyFollowActivity.class);
		mContext.startActivity(intent);
	}
	
	private void startMyFans() {
		Intent intent = new Intent(mContext, MyFansActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 邀请微信好友
	 */
	public void addWeixinFriends() {
		
		// Without the WeChat app installed, a toast shows the error and no dialog is made.
		if(!DldqUtils.checkMMInstall(mContext)) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_add_friends_error_str)).show();
			return;
		}
		
		// When the installed WeChat reports an API level below the threshold, the method ends
		// without showing anything and mWeixinDialog stays null.
		int wxSdkVersion = weixinApi.getWXAppSupportAPI();
		
		// Minimum WeChat API level that supports sharing to the timeline
		if (wxSdkVersion >= DldqUtils.TIMELINE_SUPPORTED_VERSION) {
			String [] values = getResources().getStringArray(R.array.share_to_weixin);
			// Item 0 of the share_to_weixin array calls sharedToWeixin with toFriends false, and
			// item 1 with toFriends true; any other index does nothing.
			mWeixinDialog = DldqAlert.showAlert(mContext, null, values, null, new DldqAlert.OnItemClick() {
				
				@Override
				public void onClick(int which) {
					if(which == 0) {
						sharedToWeixin(false);
					} else if(which == 1) {
						sharedToWeixin(true);
					}
				}
			});
			
			mWeixinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mWeixinDialog = null;
				}
			});
			
		}
	}
	
	/**
	 * Builds a web-page message that links to the share page with the logged-in user's id, adds
	 * fixed title and description text and an 80 by 80 pixel thumbnail scaled from the app logo,
	 * and sends it through weixinApi. toFriends true targets a chat session and false targets the
	 * timeline.
	 */
	private void sharedToWeixin(boolean toFriends) {
		WXWebpageObject webpage = new WXWebpageObject();
		
		String url = "http://share.example:8080/share/spread?appKey=android&userId=" + DldqApplication.getInstance().getLoginUser().getUserId();
		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String title = "我在用 '代来代去' App玩代购,代购专属的朋友圈,来找我吧!";
		msg.title = title;
		String description = "我在用 '代来代去' App玩代购,代购专属的朋友圈,来找我吧!";
		msg.description = description;
		
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.dldq_logo);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 80, 80, true);
		msg.thumbData = DldqUtils.bmpToByteArray(thumbBmp, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction field tags the request with the current time in milliseconds.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		/**发送到聊天界面 ———— WXSceneSession
		发送到朋友圈 ———— WXSceneTimeline*/
		req.scene = toFriends ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		weixinApi.sendReq(req);			
	}
	
	private void startMyRelease() {
		Intent intent = new Intent(mContext, MyReleaseActivity.class);
		mContext.startActivity(intent);
	}
	
	private void startMyApplies() {
		// Applies and orders open the same activity; only the isOrder extra tells them apart,
		// false here and true in startMyOrders.
		Intent intent = new Intent(mContext, OrdersMainActivity1.class);
		intent.putExtra("isOrder", false);
		mContext.startActivity(intent);
	}
	
	private void startMyOrders() {
		Intent intent = new Intent(mContext, OrdersMainActivity1.class);
		intent.putExtra("isOrder", true);
		mContext.startActivity(intent);
	}
	
	private void startMyWishes() {
		Intent intent = new Intent(mContext, MyWishesActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Confirm status 0 stops with a toast. Status 2 shows a toast but still goes on to the upgrade
	 * screen, as does any other status. Role type 2 opens UpgradeToVBuyeMainActivity and any other
	 * role opens UpgradeToBuyerActivity. Nothing happens when no user is logged in.
	 */
	private void startUpgrade() {
		User user = DldqApplication.getInstance().getLoginUser();
		if(user != null) {	//认证状态status 0:审核中 2:认证失败
			int status = user.getConfirmStatus();
			if(status == 0){
				DldqUtils.makeToastMsg(mContext,"您的资料正在审核中...").show();
				return;
			}else if(status == 2){
				DldqUtils.makeToastMsg(mContext,"您的资料审核未通过，您可以重新上传").show();
			}
			Intent intent = new Intent(mContext, user.getRoleType() == 2 ? UpgradeToVBuyeMainActivity.class : UpgradeToBuyerActivity.class);
			startActivity(intent);
		}
	}
	
}
