/*
 * Shows the logged-in user's profile fields and sends each tappable row to its editor. onCreate
 * reads two flags from the intent extras, and initViews binds the action bar and the value views.
 * onResume then fetches the current user, and initData writes every field through showValue, so
 * any empty value shows the same hint. onClick checks the action bar view first and then switches
 * on the row id, starting editors without asking for a result, which is why the data is read again
 * on every resume.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.HobbyLabel;
import com.zallevia.dldq.model.User;

import java.util.List;

/**
 * The current user's profile, one row per field. A row whose field has an editor opens it; the
 * values are read again from getLoginUser() on every resume, so edits show on return. Started from the
 * "me" tab and, with "upgrade" (and "upgrade_to_vbuyer"), from the two upgrade intro screens; with
 * "upgrade_to_vbuyer" the right action bar button leads on to the V-buyer data upload.
 */
public class PersonalInfoActivity extends DldqActivity {
	/**
	 * Set from the "upgrade" extra; it only chooses the title, and nothing else here reads it.
	 */
	private boolean mUpgrade;
	/**
	 * Set from "upgrade_to_vbuyer"; mNextView gets a click listener only when this is true, so the
	 * next-step branch in onClick runs only in that mode.
	 */
	private boolean mUpgradeToVBuyer;

	/**
	 * Value views filled by initData; the views that take the taps are the separate *_view rows
	 * wired in initViews.
	 */
	private ImageView mAvatar;
	private TextView mCode;
	private TextView mNickName;
	private TextView mRealName;
	private TextView mGender;
	private TextView mBirthday;
	private TextView mArea;
	private TextView mMail;
	private TextView mHobby;
	private TextView mBrand;
	private TextView mSignature;
	private TextView mNewsletter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_person_info_detail_layout);
		mContext = this;
		// Extras are optional: with none, both flags stay false, giving the plain profile title
		// and no right button.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			mUpgrade = bun.getBoolean("upgrade", false);
			mUpgradeToVBuyer = bun.getBoolean("upgrade_to_vbuyer", false);
		}
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(mUpgrade ? R.string.improve_info_str : R.string.user_info_detail_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		if (mUpgradeToVBuyer) {
			mNextView.setText(R.string.actionbar_next_str);
			mNextView.setOnClickListener(this);
		} else {
			mNextView.setVisibility(View.GONE);
		}

		mAvatar = (ImageView) findViewById(R.id.dldq_person_info_detail_header_img);
		mCode = (TextView) findViewById(R.id.dldq_person_info_detail_code);
		mNickName = (TextView) findViewById(R.id.dldq_person_info_detail_nickname);
		mRealName = (TextView) findViewById(R.id.dldq_person_info_detail_realname);
		mGender = (TextView) findViewById(R.id.dldq_person_info_detail_gender);
		mBirthday = (TextView) findViewById(R.id.dldq_person_info_detail_birthday);
		mArea = (TextView) findViewById(R.id.dldq_person_info_detail_area);
		mMail = (TextView) findViewById(R.id.dldq_person_info_detail_mail);
		mHobby = (TextView) findViewById(R.id.dldq_person_info_detail_hobby);
		mBrand = (TextView) findViewById(R.id.dldq_person_info_products);
		mSignature = (TextView) findViewById(R.id.dldq_person_info_signatrue);
		mNewsletter = (TextView) findViewById(R.id.dldq_person_info_detail_newsletter);

		// Ten rows are clickable; the avatar, gender and birthday get no listener here, and the
		// bank row has no value view.
		findViewById(R.id.dldq_person_info_detail_code_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_nickname_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_realname_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_area_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_mail_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_hobby_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_products_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_signatrue_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_newsletter_view).setOnClickListener(this);
		findViewById(R.id.dldq_person_info_detail_bank_view).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume because the editors are started without a result; their
		// changes reach this screen only through getLoginUser(). With no user, the views keep
		// whatever they showed before.
		mUser = getLoginUser();
		if (mUser != null) {
			initData(mUser);
		}
	}

	private void initData(User user) {
		// The image loader loads this asynchronously; the avatar does not go through showValue, so
		// an empty URL gets no hint.
		ImageLoader.getInstance().displayImage(user.getAvatar(), mAvatar);
		showValue(mCode, user.getUserCode());
		showValue(mNickName, user.getNickName());
		showValue(mRealName, user.getRealName());
		showValue(mGender, user.getSex());
		showValue(mBirthday, user.getBorndate());
		showValue(mArea, user.getArea());
		showValue(mMail, user.getEmail());
		// Both label lists go through chosen, so a list that is null or has nothing picked shows
		// the hint, like an empty field.
		showValue(mHobby, chosen(user.getTagsMatchList()));
		showValue(mBrand, chosen(user.getBrandMatchList()));
		showValue(mSignature, user.getSignature());
		// The postal address goes in the newsletter row, the one whose tap opens
		// AddressesActivity.
		showValue(mNewsletter, user.getPostalAddress());
	}

	/** The chosen labels' texts (status 1), joined by commas as they are saved. */
	private static String chosen(List<HobbyLabel> labels) {
		// Example: labels (1,"A"), (0,"B"), (1,"C") give "A,C"; a comma goes before every appended
		// value except the first.
		StringBuilder buff = new StringBuilder();
		if (labels != null) {
			for (HobbyLabel label : labels) {
				if (label.getStatus() == 1) {
					buff.append(buff.length() == 0 ? "" : ",").append(label.getValue());
				}
			}
		}
		return buff.toString();
	}

	/** An empty value shows the "not filled in" hint instead. */
	private void showValue(TextView view, String value) {
		// The text is cleared to null first because the hint shows only while the text is empty;
		// otherwise a value set on an earlier resume would stay.
		if (value == null || value.equals("")) {
			view.setText(null);
			view.setHint(R.string.user_info_detail_unkown_str);
		} else {
			view.setText(value);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Checked by identity before the switch because the action bar view is matched as an
		// object, not by one of the row ids.
		if (v == mNextView) {
			startActivity(new Intent(this, UpgradeToVBuyerDataActivity.class));
			return;
		}
		switch (v.getId()) {
		case R.id.dldq_person_info_detail_code_view:
			startActivity(new Intent(this, EditCodeActivity.class));
			break;
		case R.id.dldq_person_info_detail_nickname_view:
			startEditNickname(0);
			break;
		case R.id.dldq_person_info_detail_realname_view:
			startEditNickname(1);
			break;
		case R.id.dldq_person_info_detail_mail_view:
			startEditNickname(2);
			break;
		case R.id.dldq_person_info_detail_area_view:
			startActivity(new Intent(this, ChooseAreaActivity.class));
			break;
		case R.id.dldq_person_info_detail_hobby_view:
			startHobbyLabel(true);
			break;
		case R.id.dldq_person_info_detail_products_view:
			startHobbyLabel(false);
			break;
		case R.id.dldq_person_info_detail_signatrue_view: {
			Intent intent = new Intent(this, EditSignatureActivity.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		}
		case R.id.dldq_person_info_detail_newsletter_view:
			startActivity(new Intent(this, AddressesActivity.class));
			break;
		case R.id.dldq_person_info_detail_bank_view:
			startActivity(new Intent(this, BindBankActivity.class));
			break;
		default:
			break;
		}
	}

	/** editType 0 nickname, 1 real name, 2 email. */
	private void startEditNickname(int editType) {
		// One editor activity serves three rows; the int extra is the only thing that tells them
		// apart, so each row in onClick must pass its matching value.
		Intent intent = new Intent(this, EditNicknameActivity.class);
		intent.putExtra("editType", editType);
		startActivity(intent);
	}

	/** true picks interest tags, false brands. */
	private void startHobbyLabel(boolean chooseHobby) {
		// The same label screen edits both lists; the boolean extra picks which one, matching the
		// tags and brand lists that initData reads.
		Intent intent = new Intent(this, HobbyLabelActivity.class);
		intent.putExtra("chooseHobby", chooseHobby);
		startActivity(intent);
	}
}
