/*
 * Static helpers shared across the app: network-state checks, toasts and a progress dialog,
 * parsing of the server's JSON reply into a Result, picture storage under an external-storage
 * folder with size and cleanup helpers, relative-time and timestamp formatting, MD5 signing, and
 * mappings from numeric codes to resources. The only mutable state is PICTRUE_PATH, which
 * getPictruePath sets on first use by calling createDir. saveFile goes through getPictruePath, but
 * getFileCount reads the field directly, so one of those two must run first. parseResult has a
 * side effect: a statusCode of 99000 sends the USER_LOGIN_OFF_ACTION broadcast instead of filling
 * data.
 */
package com.zallevia.dldq.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.HobbyLabel;
import com.zallevia.dldq.model.PostAddress;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.view.DldqProgressDialog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances and its picture path is shared
 * process-wide.
 */
public class DldqUtils {

	/**
	 * 没有网络
	 */
	public static final int NONETWORK = 0;
	
	/**
	 * 有网络，但未连接WiFi
	 */
	public static final int NOWIFI = 2;
	
	/**
	 * 有Wifi
	 */
	public static final int WIFI = 1;
	
	/**
	 * 一分钟的毫秒
	 */
	public final static long ONE_MINUTE = 60000;
	
	/**
	 * 一小时的毫秒
	 */
	public final static long ONE_HOUR = ONE_MINUTE * 60;

	/**
	 * 一天的毫秒
	 */
	public final static long ONE_DAY = ONE_HOUR * 24;

	/**
	 * 一月的毫秒
	 */
	public final static long ONE_MONTH = ONE_DAY * 30;

	/**
	 * 一年的毫秒
	 */
	public final static long ONE_YEAR = ONE_MONTH * 12;
	
	/**
	 * 加载时间3000毫秒
	 */
	public final static long LOADING_TIME = 3000;
	
	/**
	 * 图片的存放路径
	 */
	private static String PICTRUE_PATH;
	
	/**
	 * 用户信息文件名
	 */
	public final static String USER_DATA = "UserFile";
	
	/**
	 * HTTP请求的时间30秒
	 */
	public final static long HTTP_REQUEST_TIME_OUT = 30*1000;
	
	/**
	 * 结果状态
	 */
	private static final String STATE = "statusCode";
	
	/**
	 * 消息
	 */
	private static final String MESSAGE = "message";
	
	/**
	 * 数据
	 */
	private static final String DATA = "data";

	/**
	 * 又拍云加密值
	 */
	public final static String UPLOAD_KEY = "YOUR_UPLOAD_KEY";
	
	/**
	 * 又拍云空间名称
	 */
	public final static String DEFAULT_BUCKET = "dldqcdn";
	
	/**
	 * 又拍云提供的基础路径
	 */
	private final static String YOUPAI_CLOUD_URL = "http://" + DEFAULT_BUCKET + ".b0.upaiyun.com";
	
	/**
	 * 微信支付的APPID
	 */
	public final static String MM_ID = "YOUR_MM_APP_ID";
	
	/**
	 * 微信支付的APPSECRET
	 */
	public final static String MM_APP_SECRET = "YOUR_MM_APP_SECRET";
	
	/**
	 * 微信朋友圈分享的版本
	 */
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	/**
	 * 和会MD5加盐
	 */
	public final static String SIGN_SALT = "YOUR_SIGN_SALT";
	
	/**
	 * 动态分组之商品分组
	 */
	public final static String GOODS = "Goods";
	
	/**
	 * 动态分组之聊天分组
	 */
	public final static String CHATS = "Message";
	
	/**
	 * 用户登出的广播Action
	 */
	public final static String USER_LOGIN_OFF_ACTION = "com.zallevia.dldq.LoginOff";
	
	/**
	 * 网易SDK KEY
	 */
	public final static String NBS_KEY = "YOUR_NBS_KEY";
	
	/**
	 * 用户头像folder name
	 */
	public final static String AVATAR = "Avatar";
	
	/**
	 * 检测网络类型
	 * @param context
	 * @return NONETWORK:没有网络 WIFI:连接WiFi NOWIFI:有网络但未连接WiFi
	 */
	public static int checkNetWorkType(final Context context) {
		// checkNetWork decides NONETWORK first, so the Wi-Fi lookup only has to separate WIFI from
		// NOWIFI once an active network is reported available.
		int type;
		if (!checkNetWork(context)) {
			type = NONETWORK;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Connecting also counts as WIFI. A device without Wi-Fi has no Wi-Fi NetworkInfo.
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnectedOrConnecting()) {
				type = WIFI;
			} else {
				type = NOWIFI;
			}
		}
		return type;
	}
	
	/**
	 * 检测是否联网
	 * @param context
	 * @return
	 */
	public static boolean checkNetWork(final Context context) {
		// Returns true only when a ConnectivityManager exists and the active network reports
		// isAvailable, which does not require it to be connected yet.
		boolean flag = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 判断是否有网络连接
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Unlike checkNetWork, this scans every network info rather than only the active one and
		// requires the CONNECTED state; with no manager or no infos it returns false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 显示无网络问题
	 * @param context
	 */
	public static void showNoNetWork(Context context) {
		// The text comes from string resources, so it follows the device language; the toast is
		// built by makeToastMsg and shown at once.
		String msg = context.getResources().getString(R.string.no_network_str);
		makeToastMsg(context, msg).show();
	}

	/**
	 * 获取自定义ProgressDialog
	 * @param context
	 * @param msg
	 * @return
	 */
	public static DldqProgressDialog getDialog(Context context, String msg) {
		return new DldqProgressDialog(context, msg);
	}
	
	/**
	 * 后台错误Toast
	 * @param context
	 */
	public static void showConnectionError(Context context) {
		String msg = context.getResources().getString(R.string.network_error_str);
		makeToastMsg(context, msg).show();
	}
	
	/**
	 * 列表没有更多数据
	 * @param context
	 */
	public static void showHasNoMoreData(Context context) {
		String msg = context.getResources().getString(R.string.has_no_more_data_str);
		makeToastMsg(context, msg).show();
	}
	
	/**
	 * 自定义Toast
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Toast makeToastMsg(Context context, String msg) {
		// Returns the Toast without showing it, so callers must call show(); the three show
		// helpers above do that themselves.
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 通过json解析
	 * @param data
	 * @return
	 */
	public static Result parseResult(Context context, String data) {
		// The message is read before the status, so a reply without a message field drops into the
		// catch and carries only the parse-error text.
		Result result = new Result();
		JSONObject json;
		try {
			json = new JSONObject(data);
			result.setMessage(json.getString(MESSAGE));
			// 99000 sets success false, leaves data unset and broadcasts the logout action through
			// the given context.
			if (json.getInt(STATE) == 99000) {
				result.setSuccess(false);
				context.sendBroadcast(new Intent(USER_LOGIN_OFF_ACTION));
			} else {
				// statusCode is read a second time here; any value other than 200, for example 404
				// or 500, gives success false with only the message, and data is read only on 200.
				boolean success = json.getInt(STATE) == 200;
				result.setSuccess(success);
				if (success)
					result.setData(json.getString(DATA));
			}
		} catch (JSONException e) {
			result.setMessage("解析异常");
		}
		return result;
	}

	/**
	 * 检查并生成照片的路径
	 */
	public static void createDir() {
		// mkdir creates just this one folder level directly under the external storage root.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "dldq";
		File createDir = new File(path);
		if (!createDir.exists()) {
			createDir.mkdir();
		}
		// PICTRUE_PATH is assigned whether or not mkdir succeeded, and the trailing separator lets
		// callers append a bare file name, as saveFile does.
		PICTRUE_PATH = path + File.separator;
	}

	/**
	 * 获取图片存放路径
	 * @return
	 */
	public static String getPictruePath() {
		// Once set, the path is reused and createDir is not called again.
		if (PICTRUE_PATH == null)
			createDir();
		return PICTRUE_PATH;
	}

	/**
	 * 保存文件
	 * @param bm
	 * @param fileName
	 */
	public static void saveFile(Bitmap bm, String fileName) {
		// fileName is appended directly, so it must be a name relative to the picture folder.
		File myCaptureFile = new File(getPictruePath() + fileName);
		try {
			// The inner finally closes the stream even if compress or flush throws; the outer
			// catch logs and swallows every exception, so callers get no failure signal.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
				// Always written as JPEG at quality 80, whatever the bitmap's source format.
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (Exception e) {
			Log.e("DldqUtils", "save picture failed...");
		}
	}

	/**
	 * 取得文件夹大小
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static String getFileSize(File f) throws Exception {
		// Example: 1572864 bytes / 1048576 = 1.5, giving "1.5MB"; 512000 bytes is below 1 MB, so
		// 512000 / 1024 = 500 gives "500KB". The pattern keeps at most two decimals, and 0 bytes
		// gives "0KB".
		long size = getFolderSize(f);
		String fileSizeString = "";
		DecimalFormat df = new DecimalFormat("###.##");
		float temp = (float) size / (1024 * 1024);
		if (temp >= 1) {
			fileSizeString = df.format(temp) + "MB";
		} else if (temp < 1) {
			temp = size / 1024f;
			fileSizeString = df.format(temp) + "KB";
		}
		return fileSizeString;
	}

	
	/**
	 * 取得文件夹大小
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private static long getFolderSize(File file) throws Exception {
		// Sums plain-file lengths recursively; directories count only through their children.
		// listFiles returns null for a plain file or an unreadable path, so the argument must be a
		// readable directory.
		long size = 0;
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]);
			} else {
				size = size + fileList[i].length();
			}
		}
		return size;
	}

	/**
	 * 获取文件个数
	 * @return
	 */
	public static int getFileCount() {
		// Counts the entries directly in the picture folder, files and subfolders alike, without
		// recursing.
		File file = new File(PICTRUE_PATH);
		File[] fileList = file.listFiles();
		return fileList.length;
	}

	/**
	 * 删除文件夹下的文件
	 * @param filePath
	 * @param deleteThisPath
	 * @throws IOException
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath) throws IOException {
		// A null or empty path does nothing. Children are always visited with deleteThisPath true,
		// so every nested plain file is removed, while directories themselves are kept by the
		// check below; false only spares a top-level plain file.
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true);
				}
			}
			if (deleteThisPath) {
				if (!file.isDirectory()) {
					file.delete();
				} 
			}
		}
	}
	
	/**
	 * Bitmap转换成byte[]
	 * @param bmp
	 * @param needRecycle
	 * @return
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		// Compression runs before recycle, so the bytes are captured first; with needRecycle the
		// caller must not use bmp afterwards. PNG is lossless, so the quality value 100 has no
		// effect.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * 获得时间
	 * 
	 * @param context
	 * @param lastUpdateTime
	 * @return
	 */
	public static String getTimeFormat(Context context, long lastUpdateTime) {
		// A month is taken as 30 days and a year as 12 such months, 360 days. Example: an update
		// 90 minutes ago gives timePassed 5,400,000 ms, below ONE_DAY, and 5,400,000 / 3,600,000
		// truncates to 1, giving "1小时" inside the pulldown_updated_at format.
		long currentTime = System.currentTimeMillis();
		long timePassed = currentTime - lastUpdateTime;

		Resources res = context.getResources();

		String updateAtValue;
		// -1 marks "never updated" and is checked first, so the timePassed computed from it is
		// ignored; a future time gives a negative timePassed and shows as just now.
		if (lastUpdateTime == -1) {
			updateAtValue = res.getString(R.string.pulldown_not_updated_yet);

		} else if (timePassed < ONE_MINUTE) {
			updateAtValue = res.getString(R.string.pulldown_updated_just_now);

		} else if (timePassed < ONE_HOUR) {
			long timeIntoFormat = timePassed / ONE_MINUTE;
			String value = timeIntoFormat + "分钟";
			updateAtValue = String.format(res.getString(R.string.pulldown_updated_at), value);

		} else if (timePassed < ONE_DAY) {
			long timeIntoFormat = timePassed / ONE_HOUR;
			String value = timeIntoFormat + "小时";
			updateAtValue = String.format(res.getString(R.string.pulldown_updated_at), value);

		} else if (timePassed < ONE_MONTH) {
			long timeIntoFormat = timePassed / ONE_DAY;
			String value = timeIntoFormat + "天";
			updateAtValue = String.format(res.getString(R.string.pulldown_updated_at), value);

		} else if (timePassed < ONE_YEAR) {
			long timeIntoFormat = timePassed / ONE_MONTH;
			String value = timeIntoFormat + "个月";
			updateAtValue = String.format(res.getString(R.string.pulldown_updated_at), value);

		} else {
			long timeIntoFormat = timePassed / ONE_YEAR;
			String value = timeIntoFormat + "年";
			updateAtValue = String.format(res.getString(R.string.pulldown_updated_at), value);
		}
		return updateAtValue;
	}
	
	/**
	 * 判断是否是手机号码
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobile(String mobiles){
		
		boolean flag = false;
		if(mobiles != null && !mobiles.equals("")){
			// Needs exactly 11 digits: a prefix of 13x, 15x other than 154, 17x, 18x or 19x, then
			// eight more digits. [^4,\\D] excludes 4, the comma and non-digits. "15912345678"
			// matches; "15412345678", a leading + or spaces do not. null and "" return false
			// without the regex.
			Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9])|(19[0-9]))\\d{8}$");
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		}
		return flag;
	}
	
	/**
	 * 加密
	 * @param source
	 * @return
	 */
	public static String signature(String source) {
		// Returns 32 lowercase hex characters, or null only if MD5 is unavailable. getBytes uses
		// the platform default charset, so the hash of non-ASCII text depends on it.
		MessageDigest md;
	    try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
		    md.update(source.getBytes());
		    byte[] mdbytes = md.digest();
		    /**
		     * 返回与摘要相关的字符串
		     */
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0;i<mdbytes.length;i++) {
		    	// 0xff & maps the signed byte to 0-255: byte -1 becomes "ff", and byte 10 becomes
		    	// "a", padded to "0a", so each byte adds exactly two characters.
		    	String hex=Integer.toHexString(0xff & mdbytes[i]);
		    	if(hex.length()==1) hexString.append('0');
		    	hexString.append(hex);
		    }
		    return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取服务器提供加密值
	 * @param time
	 * @return
	 */
	public static String getSignCode(String time) {
		// The order matters: SIGN_SALT + time hashes differently from time + SIGN_SALT.
		return signature(SIGN_SALT + time);
	}
	
	/**
	 * 获取又拍云缩略图
	 * @param nowUrl
	 * @return
	 */
	public static String getYpyUrl(String nowUrl) {
		// The base has no trailing slash, so nowUrl needs a leading "/": "/a.jpg" yields the base
		// followed by "/a.jpg".
		return YOUPAI_CLOUD_URL + nowUrl;
	}
	
	/**
	 * 时间戳转时间格式
	 * @param timeStamp
	 * @return
	 */
	public static String timeStampToString(long timeStamp, String format) {
		// A new formatter is built each call, using the default locale and time zone; an invalid
		// pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Timestamp(timeStamp));
	}
	
	/**
	 * 时间字符串转时间戳
	 * @param date
	 * @return
	 */
	public static long stringToTimeStamp(String date) {
		// Parses year, month and day in the 年/月/日 form at midnight in the default time zone; M
		// accepts a one- or two-digit month, and unparseable text gives -1.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月dd日");
		long result = -1;
		try {
			result = sdf.parse(date).getTime();
		} catch (ParseException e) {
		}
		return result;
	}
	
	/**
	 * List转JsonArray
	 * @param data
	 * @return
	 */
	public static String jsonArrayToString(List<HobbyLabel> data) {
		// Gson serializes each HobbyLabel's fields into one array element; an empty list gives
		// "[]".
		Gson gson = new GsonBuilder().create();
		JsonArray ja = gson.toJsonTree(data).getAsJsonArray();
		return ja.toString();
	}
	
	/**
	 * 设置默认联系地址
	 * @param context
	 * @param address
	 */
	public static void setDefaultPostAddress(Context context, PostAddress address) {
		// Stored as one preference string in name, phone, address order, joined by commas; the
		// overload below builds the same format from plain strings.
		String default_address = address.getRealName() + "," + address.getPhone() + "," + address.getAddress();
		PreferenceUtils.getInstance(context).setDefaultAddress(default_address);
	}
	
	/**
	 * 设置默认联系地址
	 * @param context
	 * @param name
	 * @param phone
	 * @param address
	 */
	public static void setDefaultPostAddress(Context context, String name, String phone, String address) {
		String default_address = name + "," + phone + "," + address;
		PreferenceUtils.getInstance(context).setDefaultAddress(default_address);
	}
	
	/**
	 * 校验身份证号码
	 * @param idCard
	 * @return
	 */
	public static boolean checkIdCard(String idCard) {
		// Whole-string match of 15 to 18 characters: a non-zero digit, 13 to 16 digits, then one
		// letter or digit, so 15-digit numbers and 18-character ones ending in X both pass. A null
		// idCard throws rather than returning false.
		String reg = "[1-9]\\d{13,16}[a-zA-Z0-9]{1}";
		return Pattern.matches(reg, idCard);
	}
	
	/**
	 * 获取星级图片
	 * @param type
	 * @return
	 */
	public static int getPointPicture(int type) {
		// Any value outside 0-5, such as -1 or 6, keeps the zero-star default.
		int pictrue = R.drawable.dldq_star_0;
		switch (type) {
			case 0:
				pictrue = R.drawable.dldq_star_0;
				break;
			case 1:
				pictrue = R.drawable.dldq_star_1;
				break;
			case 2:
				pictrue = R.drawable.dldq_star_2;
				break;
			case 3:
				pictrue = R.drawable.dldq_star_3;
				break;
			case 4:
				pictrue = R.drawable.dldq_star_4;
				break;
			case 5:
				pictrue = R.drawable.dldq_star_5;
				break;
		}
		return pictrue;
	}
	
	/**
	 * 检查是否安装微信
	 * @param context
	 * @return true,安装;false,未安装.
	 */
	public static boolean checkMMInstall(Context context) {
		// Only a package with a launchable activity counts as installed, because a missing launch
		// intent returns false.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
		return intent != null;
	}
	
	/**
	 * 获取订单状态
	 * @param resources
	 * @param status
	 */
	public static String getOrderStatus(Resources resources, int status) {
		// Unlisted codes, such as 8 or -1, return null. -2 uses order_status_7 and 7 uses
		// order_status_8, so the resource suffix is not always the code.
		String result = null;
		switch (status) {
			case -2:
				result = resources.getString(R.string.order_status_7);
				break;
			case 0:
				result = resources.getString(R.string.order_status_0);
				break;
			case 1:
				result = resources.getString(R.string.order_status_1);
				break;
			case 2:
				result = resources.getString(R.string.order_status_2);
				break;
			case 3:
				result = resources.getString(R.string.order_status_3);
				break;
			case 4:
				result = resources.getString(R.string.order_status_4);
				break;
			case 5:
				result = resources.getString(R.string.order_status_5);
				break;
			case 6:
				result = resources.getString(R.string.order_status_6);
				break;
			case 7:
				result = resources.getString(R.string.order_status_8);
				break;
		}
		return result;
	}
	
	/**
	 * 相册刷新
	 * @param context
	 * @param path
	 */
	public static void scanFileAsync(Context context, String path) {
		// The broadcast asks the media scanner to index this one file; the method returns as soon
		// as it is sent and does not wait for the scan.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(new File(path));
	    mediaScanIntent.setData(contentUri);
	    context.sendBroadcast(mediaScanIntent);
	}
	
}
