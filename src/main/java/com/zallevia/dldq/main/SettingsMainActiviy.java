/*
 * Settings screen that sends each tapped row to a sub-screen, a cache-clearing dialog, a logout
 * request or an update check. The update path starts in checkVersion, which requests channel info.
 * parseResult compares the returned integer version with the installed versionCode and, if the
 * server's is newer, shows getUpdateDialog, whose OK button calls downloadApk. downloadApk queues
 * the APK with the system DownloadManager and records the target path in mFilePath.
 * DownloadCompleteReceiver is registered only between onResume and onPause; on completion it reads
 * that path and opens the installer only if isSignedLikeThisApp accepts the file.
 */
package com.zallevia.dldq.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMainActiviy extends DldqActivity {
	private View								mResetPasswdView;
	private View								mClearView;
	private View								mBlacklistView;
	private View								mUpdateView;
	private View								mSuggestionView;
	private View								mAgreementView;
	private View								mBoutUsView;
	private Button								mLoginOff;
	private DownloadManager						mDownloadManager;
	private DownloadCompleteReceiver			mDownloadCompleteReceiver;
	/**
	 * Absolute path of the most recently queued APK; it stays null until downloadApk runs, and a
	 * null path makes the completion receiver reject the download.
	 */
	private String								mFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_settings_layout);
		mContext = this;
		mDownloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		// The receiver is only created here; it starts listening in onResume and stops in onPause.
		mDownloadCompleteReceiver = new DownloadCompleteReceiver();
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.settings_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mResetPasswdView = findViewById(R.id.dldq_settings_reset_passwd_view);
		// Login type 0 hides the reset-password row and leaves it without a click listener; any
		// other value shows it and makes it clickable.
		int type = PreferenceUtils.getInstance(this).getLoginType();
		if (type == 0) {
			mResetPasswdView.setVisibility(View.GONE);
		} else {
			mResetPasswdView.setVisibility(View.VISIBLE);
			mResetPasswdView.setOnClickListener(this);
		}
		mClearView = findViewById(R.id.dldq_settings_clear_view);
		mClearView.setOnClickListener(this);
		mBlacklistView = findViewById(R.id.dldq_settings_blacklist_view);
		mBlacklistView.setOnClickListener(this);
		mUpdateView = findViewById(R.id.dldq_settings_update_view);
		mUpdateView.setOnClickListener(this);
		mSuggestionView = findViewById(R.id.dldq_settings_suggestion_view);
		mSuggestionView.setOnClickListener(this);
		mAgreementView = findViewById(R.id.dldq_settings_agreement_view);
		mAgreementView.setOnClickListener(this);
		mBoutUsView = findViewById(R.id.dldq_settings_about_view);
		mBoutUsView.setOnClickListener(this);
		mLoginOff = (Button) findViewById(R.id.dldq_login_off);
		mLoginOff.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_settings_reset_passwd_view:
			startResetPasswd();
			break;
		case R.id.dldq_settings_clear_view:
			clearMemory();
			break;
		case R.id.dldq_settings_update_view:
			checkVersion();
			break;
		case R.id.dldq_settings_suggestion_view:
			startSuggetion();
			break;
		case R.id.dldq_settings_agreement_view:
			startAgreement();
			break;
		case R.id.dldq_settings_about_view:
			startAbout();
			break;
		case R.id.dldq_login_off:
			showLoginOffDialog();
			break;

		default:
			break;
		}
	}

	private void startResetPasswd() {
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		intent.putExtra("password", 1);
		startActivity(intent);
	}

	private void startAgreement() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	private void startSuggetion() {
		Intent intent = new Intent(this, EditSignatureActivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	private void startAbout() {
		Intent intent = new Intent(this, SettingsAboutActiviy.class);
		startActivity(intent);
	}

	private void clearMemory() {
		final String path = DldqUtils.getPictruePath();
		// Size and count start as "0" and 0, so if measuring the folder throws, the dialog still
		// opens and shows zeros.
		String size = "0";
		int count = 0;
		try {
			size = DldqUtils.getFileSize(new File(path));
			count = DldqUtils.getFileCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.dldq_clear_memory_layout, null);
		TextView contentView = (TextView) view.findViewById(R.id.dldq_clear_memory_content);
		String content = getString(R.string.settings_clear_mem_content_str, size, count);
		contentView.setText(content);
		// OK sits in the negative slot and deletes the picture folder; Cancel sits in the positive
		// slot with a null listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getString(R.string.settings_clear_mem_str)).setIcon(null).setView(view)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Deletion runs on the UI thread when OK is tapped; a failure is only
							// logged, and the user gets no feedback either way.
							DldqUtils.deleteFolderFile(path, true);
						} catch (IOException e) {
							Log.e("SettingsMainActiviy", "delete files failed...");
						}
					}
				}).setPositiveButton(android.R.string.cancel, null).show();
	}

	private void showLoginOffDialog() {
		// As in the clear dialog, Cancel only dismisses, and OK in the negative slot starts the
		// logout request.
		new AlertDialog.Builder(mContext).setTitle(R.string.login_off_title_str).setMessage(R.string.login_off_content_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirm dialog is dismissed before loginOff shows the progress
						// dialog, so the two are never on screen together.
						dialog.dismiss();
						loginOff();
					}
				}).create().show();
	}

	private void loginOff() {
		// The progress dialog is created once and then reused, so its text is set for each use.
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.login_off_str));
		}
		mProgressDialog.setTitle(getString(R.string.login_off_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		// Needs a logged-in user, because both the id and the signed user code are read from
		// getLoginUser().
		params.put("userId", getLoginUser().getUserId());
		params.put("method", "user.logout");
		params.put("secretKey", DldqUtils.signature(getLoginUser().getUserCode()));
		// The callback always dismisses the progress dialog. A null response then ends silently; a
		// success broadcasts USER_LOGIN_OFF_ACTION for other listeners and closes this screen; a
		// failure shows the server's message.
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(SettingsMainActiviy.this, data);
					if (result.isSuccess()) {
						mContext.sendBroadcast(new Intent(DldqUtils.USER_LOGIN_OFF_ACTION));
						finish();
					} else {
						DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					}
				}
			}
		});
	}

	private void checkVersion() {
		// Shares the progress dialog with loginOff. Whichever call creates it fixes the initial
		// text, so the title is set again here.
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.check_updating_str));
		}
		mProgressDialog.setTitle(getString(R.string.check_updating_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("method", "appChannel.info");
		params.put("channelNo", "官网");
		// Sent as GET, unlike the logout POST; a null response only dismisses the dialog.
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			JSONObject json;
			try {
				json = new JSONObject(result.getData());
				// The update is offered only when the server version is strictly greater: server
				// 12 against installed 10 opens the dialog, while 10 against 10 shows the
				// up-to-date toast.
				int buildVersion = json.getInt("version");
				int current = getCurrentBuildVersion();
				if (buildVersion > current) {
					String version = json.getString("apkVersion");
					// Dots become underscores for the file name: "1.2.3" gives
					// "com.zallevia.dldq_1_2_3.apk".
					version = version.replace(".", "_");
					getUpdateDialog(version).show();
				} else {
					DldqUtils.makeToastMsg(this, "当前版本已是最新...").show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DldqUtils.makeToastMsg(this, "解析异常").show();
			}
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	private int getCurrentBuildVersion() {
		// Stays -1 when the package lookup fails, so any non-negative server version then counts
		// as newer.
		int versionCode = -1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void downloadApk(String version) {
		// The source URL is fixed, so the version argument only names the local file.
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse("http://static.appstore.example/Android/client_android.apk"));
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); // 设置允许使用的网络类型，这里是移动网络和wifi都可以
		down.setShowRunningNotification(true);
		down.setVisibleInDownloadsUi(true);
		down.setShowRunningNotification(true);
		String fileName = "com.zallevia.dldq_" + version + ".apk";
		// Built by hand to match the destination set on the next line, because the receiver needs
		// the file path and no download id is kept.
		mFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// The id returned by enqueue is discarded, so the receiver reacts to every
		// download-complete broadcast and re-checks whatever file mFilePath names.
		mDownloadManager.enqueue(down); // 添加一个下载任务
	}

	/**
	 * Runs on the UI thread when a download finishes, and opens the installer only after the
	 * signature check passes.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				if (!isSignedLikeThisApp(mFilePath)) {
					Log.e("SettingsMainActiviy", "downloaded apk does not match installed package signature");
					return;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + mFilePath), "application/vnd.android.package-archive");
				startActivity(i);
			}
		}
	}

	/**
	 * Accepts the file only if it is a regular file, parses as an APK with at least one signature,
	 * declares this app's package name, and carries the same signatures as the installed app.
	 */
	private boolean isSignedLikeThisApp(String path) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same length and equal Signature objects in the same order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * OK passes the underscored version to downloadApk; Cancel only closes the dialog.
	 */
	private Dialog getUpdateDialog(final String version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.new_version_title_str)).setIcon(null)
				.setMessage(R.string.new_version_msg_str).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(version);
					}
				}).setPositiveButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume. A download that finishes while this screen is
		// paused triggers no install prompt.
		unregisterReceiver(mDownloadCompleteReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
