// Stand-in for the app's server (backend): users — sign-up with SMS codes, phone and WeChat login,
// password reset, logout, profile, hobby/brand labels, hot goods tags, feedback, bank card, the
// V-buyer documents, and the app version per channel.
package com.zallevia.dldq.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class UserMethods implements MethodGroup {
	/** User row fields that never leave the server. */
	private static final String[] SECRET = { "password", "payPassword", "hxPwd", "xqTags", "brands", "bankCard",
			"weixinOpenId" };
	/** User fields anyone may see (lists, embedded userInfo). */
	private static final String[] PUBLIC = { "userId", "hxUId", "userCode", "nickName", "avatar", "signature",
			"starPoint", "roleType", "area", "countryName", "cityName" };
	/** The V-buyer documents by user.upload.auth's uploadFlag. */
	private static final String[] AUTH_IMAGES = { null, null, "ADorWorkImageUrl", "localAddressImageUrl",
			"localBillImageUrl", "logisticsImageUrl", "localUserPicImageUrl" };
	/** confirmStatus of a user who has not sent the V-buyer documents (0 = under review, 2 = refused). */
	static final int NOT_APPLIED = -1;
	/** The hot goods tags answered by goods.tags.list at most. */
	private static final int HOT_TAGS = 12;

	private final SecureRandom random = new SecureRandom();

	@Override
	public void register(Backend b) {
		b.on("user.baseInfo", this::baseInfo);
		b.on("user.validate", this::validate);
		b.on("smsCode.resend", this::resend);
		b.on("user.register", this::register);
		b.on("user.login.phone", this::loginPhone);
		b.on("user.login.weixin", this::loginWeixin);
		b.on("user.forgetpwd.stepOne", this::forgetStepOne);
		b.on("user.forgetpwd.stepTwo", this::forgetStepTwo);
		b.on("user.resetpwd", this::resetPwd);
		b.on("user.logout", this::logout);
		b.on("appChannel.info", this::channelInfo);
		b.on("user.update", this::update);
		b.on("user.xqtags.list", c -> labels(c, "hobbyLabels", "xqTags"));
		b.on("user.xqtags.save", c -> saveLabels(c, "hobbyLabels", "xqTags", "兴趣"));
		b.on("user.brand.list", c -> labels(c, "brandLabels", "brands"));
		b.on("user.brand.save", c -> saveLabels(c, "brandLabels", "brands", "品牌"));
		b.on("goods.tags.list", this::hotTags);
		b.on("user.feedBack.add", this::feedback);
		b.on("buyer.getbind.bankcard", this::getBankCard);
		b.on("buyer.bind.bankcard", this::bindBankCard);
		b.on("user.upload.auth", this::uploadAuth);
	}

	// ---- user JSON ----

	/** The public JSON of a user, as other users see it (embedded userInfo, user lists). */
	public static JsonObject view(Call c, JsonObject u) {
		JsonObject o = new JsonObject();
		for (String key : PUBLIC)
			if (u.has(key))
				o.add(key, u.get(key).deepCopy());
		addDerived(c, u, o);
		return o;
	}

	/** The user's whole profile (user.baseInfo, user.update): everything but the secrets. */
	public static JsonObject profile(Call c, JsonObject u) {
		JsonObject o = Json.copy(u);
		for (String key : SECRET)
			o.remove(key);
		for (String key : AUTH_IMAGES)
			if (key != null && o.has(key))
				o.addProperty(key, c.url(Json.str(o, key)));
		if (!o.has("confirmStatus"))
			o.addProperty("confirmStatus", NOT_APPLIED);
		o.add("tagsMatchList", labelList(c, "hobbyLabels", u, "xqTags"));
		o.add("brandMatchList", labelList(c, "brandLabels", u, "brands"));
		addDerived(c, u, o);
		return o;
	}

	/** What a login or sign-up answers: the profile plus the chat password. */
	static JsonObject loginView(Call c, JsonObject u) {
		JsonObject o = profile(c, u);
		o.addProperty("hxPwd", Json.str(u, "hxPwd"));
		return o;
	}

	/** Avatar as URL, follow/fans counts and whether the caller follows this user. */
	private static void addDerived(Call c, JsonObject u, JsonObject o) {
		String id = Json.str(u, "userId");
		o.addProperty("avatar", c.url(Json.str(u, "avatar")));
		Table follows = c.store.table("follows");
		o.addProperty("followCount", String.valueOf(follows.where("userId", id).size()));
		o.addProperty("fansCount", String.valueOf(follows.where("followUserId", id).size()));
		String me = c.param("userId");
		boolean followed = me != null && !me.equals(id)
				&& !follows.where(f -> me.equals(Json.str(f, "userId")) && id.equals(Json.str(f, "followUserId")))
						.isEmpty();
		o.addProperty("followStatus", followed ? 1 : 0);
	}

	// ---- lookups ----

	private static JsonObject byPhone(Call c, String countryCode, String phone) {
		for (JsonObject u : c.store.table("users").where("phone", phone))
			if (countryCode.equals(Json.str(u, "countryCode")))
				return u;
		return null;
	}

	private static String phone(Call c) {
		String phone = c.need("phone", "手机号");
		if (!phone.matches("\\d{5,15}"))
			throw new Refusal("手机号格式不正确");
		return phone;
	}

	private static String countryCode(Call c) {
		String code = c.param("countryCode", "86").trim();
		if (code.startsWith("+"))
			code = code.substring(1);
		if (code.isEmpty())
			code = "86";
		if (!code.matches("\\d{1,4}"))
			throw new Refusal("国家区号不正确");
		return code;
	}

	private static String md5Param(Call c, String name, String label) {
		String v = c.need(name, label).toLowerCase();
		if (!v.matches("[0-9a-f]{32}"))
			throw new Refusal(label + "格式不正确");
		return v;
	}

	// ---- SMS codes ----

	/** Makes a 6-digit code for the phone, writes it to the log, answers only when it was sent (the code stays here). */
	private JsonObject sendSms(Call c, String countryCode, String phone, String what) {
		String code = String.format("%06d", random.nextInt(1000000));
		c.store.smsCode(phone, code);
		c.log("SMS to +" + countryCode + " " + phone + " (" + what + "): 验证码 " + code);
		return Json.obj("timeStamp", System.currentTimeMillis());
	}

	/** Refuses unless smsCode (md5 of the typed code) matches the last code sent to the phone; uses it up. */
	private static void checkSms(Call c, String phone) {
		String sent = c.store.smsCode(phone);
		String md5 = c.need("smsCode", "验证码").toLowerCase();
		if (sent == null)
			throw new Refusal("请先获取验证码");
		if (!Backend.md5(sent).equals(md5))
			throw new Refusal("验证码错误");
		c.store.smsCode(phone, null);
	}

	// ---- methods ----

	private Object baseInfo(Call c) {
		JsonObject u = c.store.table("users").get(c.need("userId", "用户ID"));
		if (u == null)
			throw new Refusal("用户不存在");
		return profile(c, u);
	}

	/** Sign-up step one: the phone must be free; sends the code. */
	private Object validate(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		md5Param(c, "password", "密码");
		if (byPhone(c, countryCode, phone) != null)
			throw new Refusal("该手机号已注册，请直接登录");
		c.message = "验证码已发送";
		return sendSms(c, countryCode, phone, "注册");
	}

	private Object resend(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		c.message = "验证码已重新发送";
		return sendSms(c, countryCode, phone, "重发");
	}

	private Object register(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		String password = md5Param(c, "password", "密码");
		if (byPhone(c, countryCode, phone) != null)
			throw new Refusal("该手机号已注册，请直接登录");
		checkSms(c, phone);
		JsonObject u = newUser(c, "用户" + phone.substring(Math.max(0, phone.length() - 4)));
		u.addProperty("phone", phone);
		u.addProperty("countryCode", countryCode);
		u.addProperty("password", password);
		u.addProperty("sendId", c.param("sendId", ""));
		c.message = "注册成功";
		c.log("registered user " + Json.str(u, "userId") + " +" + countryCode + " " + phone);
		return loginView(c, u);
	}

	/** A new plain user (roleType 1) with its ids, chat account and codes. */
	private JsonObject newUser(Call c, String nickName) {
		Table users = c.store.table("users");
		JsonObject u = users.insert(new JsonObject());
		String id = Json.str(u, "userId");
		u.addProperty("userCode", "DL" + (100000 + Long.parseLong(id)));
		u.addProperty("nickName", nickName);
		u.addProperty("roleType", 1);
		u.addProperty("starPoint", 0);
		u.addProperty("confirmStatus", NOT_APPLIED);
		u.addProperty("hxUId", "dldq" + id);
		u.addProperty("hxPwd", Upload.hex(8));
		u.addProperty("avatar", "");
		u.addProperty("signature", "");
		u.addProperty("area", "");
		u.addProperty("modifyTimes", "0");
		u.addProperty("registerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return u;
	}

	private Object loginPhone(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		String password = md5Param(c, "password", "密码");
		JsonObject u = byPhone(c, countryCode, phone);
		if (u == null)
			throw new Refusal("该手机号尚未注册");
		if (!password.equals(Json.str(u, "password")))
			throw new Refusal("密码错误");
		u.addProperty("sendId", c.param("sendId", ""));
		c.message = "登录成功";
		return loginView(c, u);
	}

	/**
	 * WeChat login: the server would trade the auth code for the WeChat account; here the code itself
	 * names the account. An account seen for the first time gets a new user.
	 */
	private Object loginWeixin(Call c) {
		String code = c.need("weixinAccessToken", "微信授权码");
		String openId = "wx_" + code;
		JsonObject u = c.store.table("users").first("weixinOpenId", openId);
		if (u == null) {
			u = newUser(c, "微信用户" + code.substring(0, Math.min(4, code.length())));
			u.addProperty("weixinOpenId", openId);
			c.log("new WeChat user " + Json.str(u, "userId"));
		}
		u.addProperty("sendId", c.param("sendId", ""));
		c.message = "登录成功";
		return loginView(c, u);
	}

	private Object forgetStepOne(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		if (byPhone(c, countryCode, phone) == null)
			throw new Refusal("该手机号尚未注册");
		c.message = "验证码已发送";
		return sendSms(c, countryCode, phone, "找回密码");
	}

	private Object forgetStepTwo(Call c) {
		String phone = phone(c), countryCode = countryCode(c);
		String newPwd = md5Param(c, "newPwd", "新密码");
		JsonObject u = byPhone(c, countryCode, phone);
		if (u == null)
			throw new Refusal("该手机号尚未注册");
		checkSms(c, phone);
		u.addProperty("password", newPwd);
		c.message = "密码重置成功，请重新登录";
		return new JsonObject();
	}

	private Object resetPwd(Call c) {
		JsonObject u = c.user();
		String oldPwd = md5Param(c, "oldPwd", "原密码");
		String newPwd = md5Param(c, "newPwd", "新密码");
		if (!oldPwd.equals(Json.str(u, "password")))
			throw new Refusal("原密码错误");
		u.addProperty("password", newPwd);
		c.message = "密码修改成功";
		return new JsonObject();
	}

	/** secretKey = md5(userCode) proves the caller holds the account; the push id is unbound. */
	private Object logout(Call c) {
		JsonObject u = c.user();
		String key = c.need("secretKey", "密钥");
		if (!Backend.md5(String.valueOf(Json.str(u, "userCode"))).equals(key.toLowerCase()))
			throw new Refusal("退出失败，请重试");
		u.addProperty("sendId", "");
		c.message = "已退出登录";
		return new JsonObject();
	}

	/** The latest app version of the channel: values.appChannels[channelNo] = {version, apkVersion}. */
	private Object channelInfo(Call c) {
		String channel = c.need("channelNo", "渠道号");
		JsonElement channels = c.store.value("appChannels");
		JsonElement info = channels == null ? null : channels.getAsJsonObject().get(channel);
		if (info == null)
			throw new Refusal("未知的渠道：" + channel);
		return Json.obj("channelNo", channel, "version", Json.integer(info.getAsJsonObject(), "version", 0),
				"apkVersion", Json.str(info.getAsJsonObject(), "apkVersion"));
	}

	/** Profile fields user.update may set, and what each is called in a refusal. */
	private static final Map<String, String> EDITABLE = new LinkedHashMap<>();
	static {
		EDITABLE.put("nickName", "昵称");
		EDITABLE.put("realName", "真实姓名");
		EDITABLE.put("email", "邮箱");
		EDITABLE.put("signature", "个性签名");
		EDITABLE.put("userCode", "用户编号");
		EDITABLE.put("countryName", "国家");
		EDITABLE.put("cityName", "城市");
		EDITABLE.put("weixinAccount", "微信号");
		EDITABLE.put("weiboXL", "新浪微博");
		EDITABLE.put("taobao", "淘宝账号");
		EDITABLE.put("sex", "性别");
		EDITABLE.put("borndate", "生日");
		EDITABLE.put("postalAddress", "通讯地址");
		EDITABLE.put("avatar", "头像");
	}

	/** Sets the profile fields sent (at least one); each is checked before any is stored. */
	private Object update(Call c) {
		JsonObject u = c.user();
		Map<String, String> changes = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : EDITABLE.entrySet()) {
			String v = c.param(e.getKey());
			if (v == null)
				continue;
			String key = e.getKey(), label = e.getValue();
			v = v.trim();
			switch (key) {
			case "nickName":
			case "userCode":
			case "countryName":
			case "cityName":
			case "avatar":
				if (v.isEmpty())
					throw new Refusal(label + "不能为空");
				break;
			default:
				break;
			}
			if (key.equals("nickName") && v.length() > 20)
				throw new Refusal("昵称不能超过20个字");
			if (key.equals("signature") && v.length() > 60)
				throw new Refusal("个性签名不能超过60个字");
			if (key.equals("email") && !v.isEmpty() && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Refusal("邮箱格式不正确");
			if (key.equals("userCode")) {
				if (!v.matches("[A-Za-z0-9_]{4,20}"))
					throw new Refusal("用户编号只能是4到20位字母、数字或下划线");
				for (JsonObject other : c.store.table("users").where("userCode", v))
					if (other != u)
						throw new Refusal("该用户编号已被使用");
			}
			if (key.equals("sex") && !v.isEmpty() && !v.matches("[012]|男|女"))
				throw new Refusal("性别不正确");
			if (key.equals("avatar"))
				v = c.localPath(v);
			changes.put(key, v);
		}
		if (changes.isEmpty())
			throw new Refusal("没有要修改的资料");
		for (Map.Entry<String, String> e : changes.entrySet())
			u.addProperty(e.getKey(), e.getValue());
		if (changes.containsKey("userCode"))
			u.addProperty("modifyTimes", String.valueOf(Json.integer(u, "modifyTimes", 0) + 1));
		if (changes.containsKey("countryName") || changes.containsKey("cityName")) {
			String country = Json.str(u, "countryName"), city = Json.str(u, "cityName");
			u.addProperty("area", ((country == null ? "" : country) + " " + (city == null ? "" : city)).trim());
		}
		c.message = "资料修改成功";
		return profile(c, u);
	}

	// ---- hobby / brand labels ----

	/** Every label of the table in its order, status 1 where the user chose it. */
	private static JsonArray labelList(Call c, String table, JsonObject u, String field) {
		Set<String> chosen = new TreeSet<>();
		JsonElement mine = u.get(field);
		if (mine != null && mine.isJsonArray())
			for (JsonElement e : mine.getAsJsonArray())
				chosen.add(e.getAsString());
		JsonArray out = new JsonArray();
		for (JsonObject label : c.store.table(table).all()) {
			String value = Json.str(label, "value");
			out.add(Json.obj("value", value, "status", chosen.contains(value) ? 1 : 0));
		}
		return out;
	}

	private Object labels(Call c, String table, String field) {
		return labelList(c, table, c.user(), field);
	}

	/** matchNames = the chosen label texts, comma-separated ("" = none). */
	private Object saveLabels(Call c, String table, String field, String what) {
		JsonObject u = c.user();
		Set<String> known = new TreeSet<>();
		for (JsonObject label : c.store.table(table).all())
			known.add(Json.str(label, "value"));
		JsonArray chosen = new JsonArray();
		for (String name : c.param("matchNames", "").split(",")) {
			name = name.trim();
			if (name.isEmpty())
				continue;
			if (!known.contains(name))
				throw new Refusal("没有这个" + what + "标签：" + name);
			boolean dup = false;
			for (JsonElement e : chosen)
				dup |= e.getAsString().equals(name);
			if (!dup)
				chosen.add(name);
		}
		u.add(field, chosen);
		c.message = what + "标签已保存";
		return labelList(c, table, u, field);
	}

	/**
	 * The hot goods tags: the seeded tags and the tags of the goods, most used first (ties keep the
	 * seeded order), at most HOT_TAGS.
	 */
	private Object hotTags(Call c) {
		c.user();
		Map<String, Integer> uses = new LinkedHashMap<>();
		for (JsonObject tag : c.store.table("goodsTags").all())
			uses.put(Json.str(tag, "value"), 0);
		for (JsonObject goods : c.store.table("goods").all()) {
			String tags = Json.str(goods, "goodsTags");
			if (tags == null)
				continue;
			for (String t : tags.split(",")) {
				t = t.trim();
				if (!t.isEmpty())
					uses.merge(t, 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(uses.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		JsonArray list = new JsonArray();
		for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(HOT_TAGS, sorted.size())))
			list.add(Json.obj("value", e.getKey(), "status", 0));
		return Json.obj("tagsMatchList", list);
	}

	// ---- feedback, bank card, V-buyer documents ----

	private Object feedback(Call c) {
		JsonObject u = c.user();
		String content = c.need("content", "反馈内容");
		if (content.length() > 500)
			throw new Refusal("反馈内容不能超过500个字");
		String email = c.param("email", "").trim();
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Refusal("邮箱格式不正确");
		c.store.table("feedback", "id").insert(Json.obj("userId", Json.str(u, "userId"), "content", content,
				"email", email, "createTime", System.currentTimeMillis()));
		c.message = "感谢您的反馈";
		return new JsonObject();
	}

	private static void needBuyer(JsonObject u) {
		if (Json.integer(u, "roleType", 1) == 1)
			throw new Refusal("成为买手后才能绑定银行卡");
	}

	private Object getBankCard(Call c) {
		JsonObject u = c.user();
		needBuyer(u);
		JsonElement card = u.get("bankCard");
		if (card == null || !card.isJsonObject()) {
			c.message = "尚未绑定银行卡";
			return new JsonObject();
		}
		return card.deepCopy();
	}

	private Object bindBankCard(Call c) {
		JsonObject u = c.user();
		needBuyer(u);
		String bank = c.need("bankName", "开户银行");
		String branch = c.need("branchName", "开户支行");
		String cardNo = c.need("bankCardNo", "银行卡号").replace(" ", "");
		if (!cardNo.matches("\\d{12,19}"))
			throw new Refusal("银行卡号格式不正确");
		u.add("bankCard", Json.obj("bankName", bank, "branchName", branch, "cardNo", cardNo));
		c.message = "银行卡绑定成功";
		return Json.copy(u.getAsJsonObject("bankCard"));
	}

	/**
	 * Stores one of the five V-buyer documents (uploadFlag 2..6) as the user's image URL; once all
	 * five are in, the application goes under review (confirmStatus 0).
	 */
	private Object uploadAuth(Call c) {
		JsonObject u = c.user();
		int flag = c.intParam("uploadFlag", -1);
		if (flag < 2 || flag >= AUTH_IMAGES.length)
			throw new Refusal("上传类型不正确");
		if (Json.integer(u, "roleType", 1) == 3)
			throw new Refusal("您已是认证买手");
		String path = c.localPath(c.need("imageUrl", "图片地址"));
		if (path.startsWith("/") && c.backend.fileData(path) == null)
			throw new Refusal("图片不存在，请重新上传");
		u.addProperty(AUTH_IMAGES[flag], path);
		boolean all = true;
		for (String key : AUTH_IMAGES)
			if (key != null && Json.str(u, key) == null)
				all = false;
		if (all && Json.integer(u, "confirmStatus", NOT_APPLIED) != 0) {
			u.addProperty("confirmStatus", 0);
			c.log("user " + Json.str(u, "userId") + " sent all V-buyer documents, under review");
		}
		c.message = "上传成功";
		return Json.obj("uploadFlag", flag, "imageUrl", c.url(path));
	}
}
