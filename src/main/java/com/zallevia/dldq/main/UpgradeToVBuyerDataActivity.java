/*
 * Collects five verification photos for the buyer upgrade and saves each hosted URL on the
 * logged-in user. A tap on a row records that row in whichItem and offers camera or gallery. The
 * camera path saves a full photo to mTempFile, sends it to a crop activity and writes the returned
 * bitmap to a PNG. The gallery path asks the picker to crop straight into a JPG. Either way
 * mSdcardmTempFile names the file UploadTask uploads, after which sendImageToServer reports the
 * URL and parseResult shows the local file in that row.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.util.UpYunException;
import com.zallevia.dldq.util.UpYunUtils;
import com.zallevia.dldq.util.Uploader;
import com.zallevia.dldq.view.DldqAlert;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * v买家资料填写页面
 * @ClassName: UpgradeToVBuyerDataActivity 
 */
public class UpgradeToVBuyerDataActivity extends DldqActivity {

	/**
	 * Request codes that onActivityResult uses to tell the gallery pick, the camera shot and the
	 * crop of that shot apart.
	 */
	private static final int FROM_GALLARY = 100;
	private static final int FROM_CAMERA = 101;
	private static final int PICTURE_TAILOR = 102;
	/**
	 * Passed as both outputX and outputY with a 1:1 aspect, so both crop paths ask for a 300 x 300
	 * image.
	 */
	private static final int CROP = 300; // 裁剪后图片的大小CROP x CROP
	/**
	 * Evaluated once, when the class is initialized, not per upload; UploadTask passes it to
	 * makePolicy.
	 */
	private static final long EXPIRATION = System.currentTimeMillis() + 2000; // 上传请求过期时间

	/** 本地拍的照片 */
	private File mTempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());

	/** 裁剪后的图片存在sdcard */
	private File mSdcardmTempFile;

	/**
	 * Each tappable row and the image inside it: the row's click sets whichItem, and the image
	 * shows the stored or newly uploaded picture.
	 */
	private View adorworkView;
	private ImageView adorworkImageView;
	private View localAddressview;
	private ImageView localAddressImageView;
	private View localBillView;
	private ImageView localBillImageView;
	private View logisticsView;
	private ImageView logisticsImageView;
	private View localUserPicView;
	private ImageView localUserPicImageView;

	/** 点击的是哪个 */
	private int whichItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upgrade_to_vbuyer_layout);

		// The toasts in this class use mContext, including those raised from request callbacks and
		// UploadTask.
		mContext = this;

		initViews();
	}

	/**
	 * Binds the action bar and the five photo rows, all routing clicks to onClick, then fills the
	 * rows from the user's saved URLs.
	 */
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.upgrade_to_vbuyer_data_title_str);
		
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.actionbar_next_str);
		mNextView.setOnClickListener(this);

		adorworkView = findViewById(R.id.adorwork_view);
		adorworkView.setOnClickListener(this);
		adorworkImageView = (ImageView) findViewById(R.id.adorwork_image);

		localAddressview = findViewById(R.id.local_address_view);
		localAddressview.setOnClickListener(this);
		localAddressImageView = (ImageView) findViewById(R.id.local_address_image);

		localBillView = findViewById(R.id.local_bill_view);
		localBillView.setOnClickListener(this);
		localBillImageView = (ImageView) findViewById(R.id.local_bill_image);

		logisticsView = findViewById(R.id.logistics_view);
		logisticsView.setOnClickListener(this);
		logisticsImageView = (ImageView) findViewById(R.id.logistics_image);

		localUserPicView = findViewById(R.id.local_user_pic_view);
		localUserPicView.setOnClickListener(this);
		localUserPicImageView = (ImageView) findViewById(R.id.local_user_pic_image);

		initImages();
	}

	/**
	 * 初始化所有的图片地址
	*/
	private void initImages() {
		// Rows whose URL is still null keep their layout image; each set URL is loaded with "!200"
		// appended.
		User u = getLoginUser();

		String url = u.getADorWorkImageUrl();
		if (url != null)
			ImageLoader.getInstance().displayImage(url + "!200",
					adorworkImageView);

		url = u.getLocalAddressImageUrl();
		if (url != null)
			ImageLoader.getInstance().displayImage(url + "!200",
					localAddressImageView);

		url = u.getLocalBillImageUrl();
		if (url != null)
			ImageLoader.getInstance().displayImage(url + "!200",
					localBillImageView);

		url = u.getLogisticsImageUrl();
		if (url != null)
			ImageLoader.getInstance().displayImage(url + "!200",
					logisticsImageView);

		url = u.getLocalUserPicImageUrl();
		if (url != null)
			ImageLoader.getInstance().displayImage(url + "!200",
					localUserPicImageView);
	}

	/**
	 * Row clicks store a code from 2 to 6 in whichItem before opening the picker. That code later
	 * selects the row in updateView and is sent as uploadFlag, so it must stay unchanged until the
	 * upload finishes. For example, a tap on the bill row sets 4, and a successful upload then
	 * fills localBillImageView and the bill URL.
	 */
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			UpgradeToVBuyerDataActivity.this.finish();
			break;
			
		case R.id.dldq_actionbar_right:
			// Proceeds only when checkUserInfo finds all five URLs set; otherwise only a toast is
			// shown.
			if (checkUserInfo()) {
				toDonePage();
			} else {
				DldqUtils.makeToastMsg(
						mContext,
						getString(R.string.upgrage_check_data_error_str))
						.show();
			}
			break;
			
		case R.id.adorwork_view:
			whichItem = 2;
			choosePicture();
			break;

		case R.id.local_address_view:
			whichItem = 3;
			choosePicture();
			break;

		case R.id.local_bill_view:
			whichItem = 4;
			choosePicture();
			break;

		case R.id.logistics_view:
			whichItem = 5;
			choosePicture();
			break;

		case R.id.local_user_pic_view:
			whichItem = 6;
			choosePicture();
			break;
		}
	}

	private void toDonePage() {
		goHome();
		
		getLoginUser().setConfirmStatus(0);
		
		Intent doneintent= new Intent(this, VBuyerDoneActivity.class);
		startActivity(doneintent);
	}
	
	/**
	 * A gallery result already has its cropped file at mSdcardmTempFile and is uploaded at once,
	 * while a camera shot must first go through the crop activity. super is called after the
	 * switch for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case FROM_GALLARY:
			// A cancelled pick or photo leaves no picture to upload or crop.
			if (resultCode != RESULT_OK)
				break;
			if (mProgressDialog != null)
				mProgressDialog.show();

			new UploadTask().execute();
			break;

		case FROM_CAMERA:
			if (resultCode != RESULT_OK)
				break;
			// The crop activity reads the full-size photo that the camera wrote to mTempFile.
			startPhotoZoom(Uri.fromFile(mTempFile));
			break;

		case PICTURE_TAILOR:
			// A cancelled crop or a null intent means no cropped bitmap came back, so nothing is
			// uploaded.
			if (resultCode == RESULT_OK && data != null) {
				sentPicToNext(data);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 处理调用startPhotoZoom()之后的返回的截图
	 * 根据返回的资料生成一个Bitmap
	 * @param picdata
	 */
	private void sentPicToNext(Intent picdata) {
		// The crop was requested with return-data, so the cropped bitmap arrives as the "data"
		// extra rather than as a file.
		Bundle bundle = picdata.getExtras();

		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");

			// A bitmap that could not be saved is not uploaded; saveAsPng says so.
			if (photo != null && saveAsPng(photo)) {
				if (mProgressDialog != null)
					mProgressDialog.show();

				new UploadTask().execute();
			}
		}
	}

	/**
	 * 把传过来的Bitmap保存为png文件
	 * @param bitmap
	 * @return false, after a failure message, if the file could not be written
	 */
	private boolean saveAsPng(Bitmap bitmap) {
		// A fresh PNG path replaces mSdcardmTempFile, which UploadTask and parseResult then read.
		// The name uses the current thread's CPU time in milliseconds, not wall-clock time.
		mSdcardmTempFile = new File(DldqUtils.getPictruePath(), "tmp_pic_"
				+ SystemClock.currentThreadTimeMillis() + ".png");

		try {
			FileOutputStream fOut = new FileOutputStream(mSdcardmTempFile);
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
		return false;
	}

	/**
	 * 上传图片到服务器
	 * @param url
	 */
	private void sendImageToServer(final String url) {
		// whichItem is read when the request is built, which ties the URL to the tapped row. The
		// dialog shown before the upload is dismissed when the reply arrives, and a null reply
		// ends with no message.
		RequestParams params = RequestUtil.getParams();
		params.put("method", "user.upload.auth");
		params.put("userId", getLoginUser().getUserId());
		params.put("uploadFlag", whichItem + "");
		params.put("imageUrl", url);

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				if (data != null)
					parseResult(data, url);
			}
		});
	}

	private void parseResult(String data, String url) {
		com.zallevia.dldq.model.Result result = DldqUtils.parseResult(this, data);

		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.upgrage_data_success_str)).show();

			// The picture shown is decoded from the local file just uploaded rather than
			// downloaded again from url.
			Bitmap bmp = BitmapFactory.decodeFile(mSdcardmTempFile
					.getAbsolutePath());

			updateView(bmp, url);

		} else {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.upgrage_data_failed_str)).show();
		}
	}

	/**
	 * 调用相机或者相册
	 */
	private void choosePicture() {
		// The dialog is created once and reused for every later upload from this activity.
		if(mProgressDialog == null)
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.user_info_edit_header_str));

		String[] array = getResources().getStringArray(R.array.choose_gallary);

		DldqAlert.showAlert(this, null, array, null, new DldqAlert.OnItemClick() {
			@Override
			public void onClick(int which) {
				// Item 0 of choose_gallary opens the camera and item 1 the gallery; any other
				// index does nothing.
				if (which == 0) {
					startFromCamera();

				} else if (which == 1) {
					startFromGallary();
				}
			}
		});
	}

	/**
	 * 相机拍摄照片
	 */
	private void startFromCamera() {
		// The camera writes to mTempFile, whose name was fixed when the activity was constructed,
		// so every shot in this activity overwrites the same file.
		Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mTempFile));
		startActivityForResult(cameraintent, FROM_CAMERA);
	}

	/**
	 * 到android系统原首的照片列表截图
	 */
	private void startFromGallary() {
		// The JPG path is set before the picker opens because the cropped result is written there.
		// FROM_GALLARY then uploads it without reading the returned intent.
		mSdcardmTempFile = new File(DldqUtils.getPictruePath(), "tmp_pic_"
				+ SystemClock.currentThreadTimeMillis() + ".jpg");
		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mSdcardmTempFile));
		// These extras ask the picker for a square crop of CROP x CROP pixels.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);// 输出图片大小
		intent.putExtra("outputY", CROP);

		startActivityForResult(intent, FROM_GALLARY);
	}

	/**
	 * 为当前时间命名
	 *
	 * @return String
	 */
	private String getPhotoFileName() {
		// The quotes make IMG literal, so the name is IMG_, an eight-digit date, an underscore, a
		// six-digit time and .jpg, in the default time zone and locale.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 裁剪图片
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// With return-data true, the cropper hands the bitmap back in the result intent, where
		// sentPicToNext reads it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);
		intent.putExtra("outputY", CROP);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PICTURE_TAILOR);
	}

	/**
	 * 监听点击了哪个item用来更新mUser
	 * @param bmp
	 * @param url
	 */
	private void updateView(Bitmap bmp, String url) {
		// Only codes 2 to 6 are handled, matching those set in onClick; any other value leaves
		// both the views and the user unchanged.
		switch (whichItem) {
		case 2:
			adorworkImageView.setImageBitmap(bmp);
			getLoginUser().setADorWorkImageUrl(url);
			break;

		case 3:
			localAddressImageView.setImageBitmap(bmp);
			getLoginUser().setLocalAddressImageUrl(url);
			break;

		case 4:
			localBillImageView.setImageBitmap(bmp);
			getLoginUser().setLocalBillImageUrl(url);
			break;

		case 5:
			logisticsImageView.setImageBitmap(bmp);
			getLoginUser().setLogisticsImageUrl(url);
			break;

		case 6:
			localUserPicImageView.setImageBitmap(bmp);
			getLoginUser().setLocalUserPicImageUrl(url);
			break;
		}
	}

	/**
	 * 检查用户资料是否填写完整
	 *
	 * @return boolean
	 */
	private boolean checkUserInfo() {
		// Any one null URL among the five makes this return false.
		User u = getLoginUser();

		return !(u.getADorWorkImageUrl() == null
				|| u.getLocalAddressImageUrl() == null
				|| u.getLocalBillImageUrl() == null
				|| u.getLogisticsImageUrl() == null || u
					.getLocalUserPicImageUrl() == null);
	}

	/**
	 * 上传图片到又拍云
	 * @ClassName: UploadTask 
	 */
	public class UploadTask extends AsyncTask<Void, Void, String> {
		/**
		 * Builds an upload policy from the save key, expiry and bucket, then signs that policy
		 * joined by "&" to the form secret and uploads mSdcardmTempFile. An UpYunException is only
		 * printed and leaves the result null.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			try {
				// 上传路径
				final String pathTemplate = "{year}/{mon}/{day}/{filemd5}{hour}{min}{sec}{.suffix}";

				// 上传到又拍云的保存路径
				final String save_key = File.separator + "UserFile"
						+ File.separator + pathTemplate;

				// 生成options
				final String options = UpYunUtils.makePolicy(save_key,
						EXPIRATION, "YOUR_UPYUN_BUCKET");

				// 生成签名
				final String signature = UpYunUtils.signature(options + "&"
						+ "YOUR_UPYUN_FORM_API_SECRET");

				// 上传
				result = Uploader.upload(options, signature,
						"YOUR_UPYUN_BUCKET", mSdcardmTempFile
								.getAbsolutePath());

			} catch (UpYunException e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * A non-null result is turned into an image URL by getYpyUrl and reported to the server,
		 * which keeps the dialog open until that reply. A null result closes the dialog and shows
		 * the failure toast.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				sendImageToServer(DldqUtils.getYpyUrl(result));

			} else {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				DldqUtils.makeToastMsg(mContext,
						getString(R.string.user_info_update_failed_str)).show();
			}
		}
	}
}
