// Stand-in for the app's server (backend): shipping addresses and orders — the buy application, the
// buyer's price, Alipay payment orders (the Alipay notice of a payment never comes here, so the
// statuses after payment are reached through the seeded orders), shipping, receipt, refunds,
// closing, complaints, ratings, and the order lists and counts.
//
// Who is who: applyUserId is the customer who applies to buy ("买家"), buyerUserId the buyer who
// sells and ships ("买手"). Statuses as util/DldqUtils.getOrderStatus names them.
package com.zallevia.dldq.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderMethods implements MethodGroup {
	static final int WAIT_CONFIRM = -2, WAIT_PAY = 0, PART_PAID = 1, WAIT_SEND = 2, SENT = 3, FINISHED = 4,
			REFUNDED = 5, CLOSED = 6, REFUNDING = 7;
	/** The status names of DldqUtils.getOrderStatus, for refusals. */
	private static final Map<Integer, String> NAMES = new LinkedHashMap<>();
	static {
		NAMES.put(WAIT_CONFIRM, "待确认");
		NAMES.put(WAIT_PAY, "待付款");
		NAMES.put(PART_PAID, "尾款待支付");
		NAMES.put(WAIT_SEND, "待发货");
		NAMES.put(SENT, "已发货");
		NAMES.put(FINISHED, "已完成");
		NAMES.put(REFUNDED, "已退款");
		NAMES.put(CLOSED, "已关闭");
		NAMES.put(REFUNDING, "退款中");
	}
	/** statlist's orderType → the statuses of that tab (0 wait pay, 1 wait send, 2 wait receive, 3 finished). */
	private static final int[][] TABS = { { WAIT_CONFIRM, WAIT_PAY, PART_PAID }, { WAIT_SEND }, { SENT },
			{ FINISHED } };
	/** Addresses one user may keep. */
	private static final int MAX_ADDRESSES = 10;
	/** The amounts an order may carry at most (the app refuses 10,000,000 and more too). */
	private static final double MAX_AMOUNT = 10000000;

	@Override
	public void register(Backend b) {
		b.on("user.address.list", this::addressList);
		b.on("user.address.add", c -> saveAddress(c, null));
		b.on("user.address.update", c -> saveAddress(c, c.need("addressId", "地址ID")));
		b.on("user.address.del", this::addressDel);
		b.on("order.save", this::save);
		b.on("order.detail", this::detail);
		b.on("order.cash.update", this::cashUpdate);
		b.on("pay.alipay.query", this::payQuery);
		b.on("pay.alipay.refund", this::refund);
		b.on("order.status.close", this::close);
		b.on("order.status.remind", this::remind);
		b.on("order.status.tosend", this::toSend);
		b.on("order.status.receipt", this::receipt);
		b.on("order.complaint", this::complaint);
		b.on("order.markscore", this::markScore);
		b.on("user.order.statlist", this::statList);
		b.on("user.order.statInfo", this::statInfo);
		b.on("user.order.list", this::list);
	}

	// ---- addresses ----

	private static Table addresses(Call c) {
		return c.store.table("addresses", "id");
	}

	private static JsonObject addressView(JsonObject a) {
		return Json.obj("id", Json.lng(a, "id", 0), "realName", Json.str(a, "realName"), "phone",
				Json.str(a, "phone"), "address", Json.str(a, "address"), "isDefault", Json.integer(a, "isDefault", 0));
	}

	/** The user's addresses, the default one first, then the latest. */
	private static List<JsonObject> addressesOf(Call c, String userId) {
		List<JsonObject> list = addresses(c).where("userId", userId);
		list.sort(Comparator.comparingInt((JsonObject a) -> -Json.integer(a, "isDefault", 0))
				.thenComparingLong(a -> -Json.lng(a, "id", 0)));
		return list;
	}

	private Object addressList(Call c) {
		JsonArray out = new JsonArray();
		for (JsonObject a : addressesOf(c, Json.str(c.user(), "userId")))
			out.add(addressView(a));
		return out;
	}

	/**
	 * Adds (id null) or changes an address. The first address is the default; a default one takes
	 * the mark from the others. Answers the user's default address after the change ({} if none),
	 * which the app keeps as its local default.
	 */
	private Object saveAddress(Call c, String id) {
		String me = Json.str(c.user(), "userId");
		String name = c.need("realName", "收货人");
		String phone = c.need("phone", "联系电话");
		String address = c.need("address", "收货地址");
		if (name.length() > 20)
			throw new Refusal("收货人姓名不能超过20个字");
		if (!phone.matches("[0-9+\\- ]{5,20}"))
			throw new Refusal("联系电话格式不正确");
		if (address.length() > 100)
			throw new Refusal("收货地址不能超过100个字");
		String isDefault = c.param("isDefault", "0").trim();
		if (!isDefault.equals("0") && !isDefault.equals("1"))
			throw new Refusal("参数格式错误：isDefault");
		List<JsonObject> mine = addresses(c).where("userId", me);
		JsonObject row;
		if (id == null) {
			if (mine.size() >= MAX_ADDRESSES)
				throw new Refusal("最多只能保存" + MAX_ADDRESSES + "个收货地址");
			row = addresses(c).insert(Json.obj("userId", me));
			if (mine.isEmpty())
				isDefault = "1";
			c.message = "地址添加成功";
		} else {
			row = addresses(c).get(id);
			if (row == null || !me.equals(Json.str(row, "userId")))
				throw new Refusal("收货地址不存在");
			c.message = "地址修改成功";
		}
		row.addProperty("realName", name);
		row.addProperty("phone", phone);
		row.addProperty("address", address);
		row.addProperty("isDefault", Integer.parseInt(isDefault));
		if (isDefault.equals("1"))
			for (JsonObject a : mine)
				if (a != row)
					a.addProperty("isDefault", 0);
		for (JsonObject a : addresses(c).where("userId", me))
			if (Json.integer(a, "isDefault", 0) == 1)
				return addressView(a);
		return new JsonObject();
	}

	private Object addressDel(Call c) {
		String me = Json.str(c.user(), "userId");
		JsonObject a = addresses(c).get(c.need("addressId", "地址ID"));
		if (a == null || !me.equals(Json.str(a, "userId")))
			throw new Refusal("收货地址不存在");
		addresses(c).delete(Json.str(a, "id"));
		c.message = "地址已删除";
		return new JsonObject();
	}

	// ---- orders: JSON and checks ----

	private static Table orders(Call c) {
		return c.store.table("orders", "orderNo");
	}

	/** The stored order with the goods it was made for and both users' names joined in (Order). */
	static JsonObject view(Call c, JsonObject o) {
		JsonObject v = Json.copy(o);
		JsonObject goods = c.store.table("goods").get(Json.str(o, "goodsId"));
		if (!v.has("description") && goods != null)
			v.addProperty("description", Json.str(goods, "description"));
		if (!v.has("goodsImagesCount"))
			v.addProperty("goodsImagesCount", goods == null ? 0 : GoodsMethods.images(goods).size());
		String image = Json.str(o, "firstImageUrl");
		if (image == null && goods != null && !GoodsMethods.images(goods).isEmpty())
			image = GoodsMethods.images(goods).get(0);
		v.addProperty("firstImageUrl", c.url(image));
		Table users = c.store.table("users");
		party(c, v, "apply", users.get(Json.str(o, "applyUserId")));
		party(c, v, "buyer", users.get(Json.str(o, "buyerUserId")));
		for (String k : new String[] { "isComplained", "isMarkScored", "invoiceNo" })
			if (!v.has(k))
				v.addProperty(k, 0);
		if (!v.has("payable"))
			v.addProperty("payable", 1);
		if (!v.has("dataVN"))
			v.addProperty("dataVN", 1);
		Json.array(v, "optLogList");
		Json.array(v, "cashLogList");
		return v;
	}

	private static void party(Call c, JsonObject v, String prefix, JsonObject u) {
		if (u == null)
			return;
		v.addProperty(prefix + "UserCode", Json.str(u, "userCode"));
		v.addProperty(prefix + "NickName", Json.str(u, "nickName"));
		v.addProperty(prefix + "RoleType", Json.integer(u, "roleType", 1));
		v.addProperty(prefix + "Avatar", c.url(Json.str(u, "avatar")));
		v.addProperty(prefix + "HxUId", Json.str(u, "hxUId"));
	}

	private static JsonObject order(Call c) {
		JsonObject o = orders(c).get(c.need("orderNo", "订单号"));
		if (o == null)
			throw new Refusal("订单不存在");
		return o;
	}

	private static int status(JsonObject o) {
		return Json.integer(o, "orderStatus", WAIT_CONFIRM);
	}

	private static boolean isBuyer(JsonObject u, JsonObject o) {
		return Json.str(u, "userId").equals(Json.str(o, "buyerUserId"));
	}

	private static boolean isApplicant(JsonObject u, JsonObject o) {
		return Json.str(u, "userId").equals(Json.str(o, "applyUserId"));
	}

	/** The seller ("买手") of the order may do this. */
	private static void seller(JsonObject u, JsonObject o, String what) {
		if (!isBuyer(u, o))
			throw new Refusal(isApplicant(u, o) ? "只有买手才能" + what : "无权操作该订单");
	}

	/** The customer ("买家") of the order may do this. */
	private static void customer(JsonObject u, JsonObject o, String what) {
		if (!isApplicant(u, o))
			throw new Refusal(isBuyer(u, o) ? "只有买家才能" + what : "无权操作该订单");
	}

	/** Refuses unless the order is in one of the statuses. */
	private static void when(JsonObject o, String what, int... statuses) {
		int s = status(o);
		for (int ok : statuses)
			if (s == ok)
				return;
		throw new Refusal("订单当前为“" + NAMES.getOrDefault(s, "未知") + "”状态，不能" + what);
	}

	/** The order version the app last saw (dataVN) must be the stored one. */
	private static void version(Call c, JsonObject o) {
		c.need("dataVN", "订单版本号");
		if (c.intParam("dataVN", -1) != Json.integer(o, "dataVN", 1))
			throw new Refusal("订单信息已更新，请刷新后重试");
	}

	/** A stored change: the version goes up and the operation log gets a line. */
	private static void changed(JsonObject o, String remark) {
		o.addProperty("dataVN", Json.integer(o, "dataVN", 1) + 1);
		log(o, "optLogList", remark, 0);
	}

	private static void log(JsonObject o, String list, String remark, int optType) {
		Json.array(o, list).add(Json.obj("createTime", System.currentTimeMillis(), "cashRemark", remark, "optType",
				optType, "bailAmount", Json.dbl(o, "totalBailAmount", 0), "fullAmount",
				Json.dbl(o, "totalAmount", 0)));
	}

	private static String yuan(double d) {
		return String.format("%.2f元", d);
	}

	/** A money amount param: positive, at most two decimals; -1 when blank and not required. */
	private static double amount(Call c, String name, String label, boolean required) {
		String v = c.param(name);
		if (v == null || v.trim().isEmpty()) {
			if (required)
				throw new Refusal(label + "不能为空");
			return -1;
		}
		BigDecimal d;
		try {
			d = new BigDecimal(v.trim());
		} catch (NumberFormatException e) {
			throw new Refusal(label + "格式不正确");
		}
		if (d.signum() < 0 || d.stripTrailingZeros().scale() > 2)
			throw new Refusal(label + "格式不正确");
		if (d.doubleValue() >= MAX_AMOUNT)
			throw new Refusal(label + "过大");
		return d.doubleValue();
	}

	private static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	// ---- orders: methods ----

	/** The customer applies to buy a goods; the order waits for the buyer's price (待确认). */
	private Object save(Call c) {
		JsonObject u = c.user();
		JsonObject g = GoodsMethods.goods(c, c.need("goodsId", "商品ID"));
		JsonObject seller = c.store.table("users").get(Json.str(g, "userId"));
		if (seller == null)
			throw new Refusal("商品发布者不存在");
		if (Json.str(u, "userId").equals(Json.str(seller, "userId")))
			throw new Refusal("不能购买自己发布的商品");
		if (Json.integer(seller, "roleType", 1) == 1)
			throw new Refusal("TA不是买手，不能申请代购");
		c.need("orderNum", "购买数量");
		int num = c.intParam("orderNum", 0);
		if (num < 1 || num > 999)
			throw new Refusal("购买数量应为1到999件");
		String consignee = c.need("consignee", "收货人");
		String phone = c.need("phone", "联系电话");
		String address = c.need("address", "收货地址");
		String message = c.param("leaveMessage", "").trim();
		if (message.length() > 200)
			throw new Refusal("留言不能超过200个字");
		long now = System.currentTimeMillis();
		String orderNo;
		int seq = orders(c).size();
		do {
			orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + String.format("%06d", ++seq);
		} while (orders(c).get(orderNo) != null);
		List<String> images = GoodsMethods.images(g);
		JsonObject o = Json.obj("orderNo", orderNo, "goodsId", Json.str(g, "goodsId"), "buyerUserId",
				Json.str(seller, "userId"), "applyUserId", Json.str(u, "userId"), "orderNum", num, "price",
				Json.integer(g, "isShowPrice", 1) == 0 ? "0" : Json.str(g, "price"), "description",
				Json.str(g, "description"), "firstImageUrl", images.isEmpty() ? "" : images.get(0),
				"goodsImagesCount", images.size(), "leaveMessage", message, "consignee", consignee, "phone", phone,
				"address", address, "orderStatus", WAIT_CONFIRM, "isComplained", 0, "totalAmount", 0.0,
				"totalBailAmount", 0.0, "totalBalanceAmount", 0.0, "totalHasPaidAmount", 0.0, "totalRefundAmount",
				0.0, "applyTimeStamp", now, "payTimeStamp", 0, "shippingTimeStamp", 0, "confirmTimeStamp", 0,
				"refundTimeStamp", 0, "invoiceNo", 0, "dataVN", 1, "payable", 1, "isMarkScored", 0);
		orders(c).insert(o);
		log(o, "optLogList", "买家提交代购申请，数量" + num + "件", 0);
		c.log("order " + orderNo + " applied by user " + Json.str(u, "userId") + " for goods " + Json.str(g, "goodsId"));
		c.message = "申请已提交，请等待买手确认价格";
		return view(c, o);
	}

	private Object detail(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		if (!isBuyer(u, o) && !isApplicant(u, o))
			throw new Refusal("无权查看该订单");
		return view(c, o);
	}

	/**
	 * The buyer sets or changes the price: full amount and deposit ("" = none, else less than the
	 * full amount). 待确认 becomes 待付款; once the deposit is paid (尾款待支付) only the full amount
	 * may change, and not below the deposit.
	 */
	private Object cashUpdate(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		seller(u, o, "修改价格");
		when(o, "修改价格", WAIT_CONFIRM, WAIT_PAY, PART_PAID);
		version(c, o);
		double full = amount(c, "fullAmount", "总金额", true);
		double bail = amount(c, "bailAmount", "订金", false);
		if (full <= 0)
			throw new Refusal("总金额必须大于0");
		if (bail < 0)
			bail = 0;
		double oldFull = Json.dbl(o, "totalAmount", 0), oldBail = Json.dbl(o, "totalBailAmount", 0);
		if (status(o) == PART_PAID && Math.abs(bail - oldBail) > 0.001)
			throw new Refusal("订金已支付，不能修改订金");
		if (bail >= full)
			throw new Refusal("总金额必须大于订金");
		boolean fullChanged = Math.abs(full - oldFull) > 0.001, bailChanged = Math.abs(bail - oldBail) > 0.001;
		if (!fullChanged && !bailChanged && status(o) != WAIT_CONFIRM)
			throw new Refusal("价格没有变化");
		o.addProperty("totalAmount", full);
		o.addProperty("totalBailAmount", bail);
		o.addProperty("totalBalanceAmount", round(full - bail));
		String remark = c.param("remark", "").trim();
		String line = (status(o) == WAIT_CONFIRM ? "买手确认价格：" : "买手修改价格：") + "总价" + yuan(full)
				+ (bail > 0 ? "，订金" + yuan(bail) : "，无订金") + (remark.isEmpty() ? "" : "（" + remark + "）");
		log(o, "cashLogList", line, bailChanged && fullChanged ? 3 : bailChanged ? 1 : 2);
		if (status(o) == WAIT_CONFIRM)
			o.addProperty("orderStatus", WAIT_PAY);
		changed(o, line);
		c.message = "价格已更新";
		return view(c, o);
	}

	/**
	 * The customer asks for an Alipay payment order: payType 1 deposit, 2 balance, 3 full amount.
	 * Answers the signed order string the app hands to Alipay; the payment stays waiting until
	 * Alipay's notice, which cannot come here.
	 */
	private Object payQuery(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		customer(u, o, "付款");
		version(c, o);
		int type = c.intParam("payType", -1);
		double amount;
		String subject;
		switch (type) {
		case 1:
			when(o, "支付定金", WAIT_PAY);
			amount = Json.dbl(o, "totalBailAmount", 0);
			if (amount <= 0)
				throw new Refusal("该订单没有订金，请支付全款");
			subject = "订金";
			break;
		case 2:
			when(o, "支付尾款", PART_PAID);
			amount = Json.dbl(o, "totalBalanceAmount", 0);
			subject = "尾款";
			break;
		case 3:
			when(o, "支付全款", WAIT_PAY);
			amount = Json.dbl(o, "totalAmount", 0);
			subject = "全款";
			break;
		default:
			throw new Refusal("支付类型不正确");
		}
		if (amount <= 0)
			throw new Refusal("买手尚未确认价格");
		if (Json.integer(o, "payable", 1) != 1)
			throw new Refusal("抱歉！该卖家支付功能尚未开通！");
		String orderNo = Json.str(o, "orderNo");
		Table payments = c.store.table("payments", "id");
		JsonObject p = payments.insert(Json.obj("orderNo", orderNo, "userId", Json.str(u, "userId"), "payType", type,
				"amount", amount, "dataVN", Json.integer(o, "dataVN", 1), "status", "WAIT_BUYER_PAY", "createTime",
				System.currentTimeMillis()));
		String tradeNo = orderNo + "P" + Json.str(p, "id");
		p.addProperty("outTradeNo", tradeNo);
		String desc = Json.str(o, "description");
		if (desc == null)
			desc = "";
		if (desc.length() > 30)
			desc = desc.substring(0, 30);
		String content = "partner=\"2088000000000000\"&seller_id=\"pay@dldq.example\"&out_trade_no=\"" + tradeNo
				+ "\"&subject=\"代购订单" + orderNo + subject + "\"&body=\"" + desc.replace("\"", "") + "\"&total_fee=\""
				+ String.format("%.2f", amount) + "\"&notify_url=\"" + c.backend.baseUrl() + "/alipay/notify"
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		String sign = Backend.md5(content + "&key=" + Backend.SIGN_SALT);
		c.log("payment " + tradeNo + " waiting: " + subject + " " + String.format("%.2f", amount));
		c.message = "支付订单已生成";
		return Json.obj("urlSign", content + "&sign=\"" + sign + "\"&sign_type=\"MD5\"");
	}

	/**
	 * The buyer refunds the customer (退款中 until Alipay's refund notice): refundAmount (with
	 * refundReason and remark), or payType 4 (the deposit, while only the deposit is paid) / 5
	 * (all that was paid).
	 */
	private Object refund(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		seller(u, o, "退款");
		when(o, "退款", PART_PAID, WAIT_SEND, SENT, FINISHED);
		version(c, o);
		double paid = Json.dbl(o, "totalHasPaidAmount", 0);
		double amount = amount(c, "refundAmount", "退款金额", false);
		String reason = c.param("refundReason", "").trim();
		if (amount < 0) {
			String type = c.param("payType", "").trim();
			if (type.equals("4")) {
				when(o, "退还订金", PART_PAID);
				amount = Json.dbl(o, "totalBailAmount", 0);
				if (reason.isEmpty())
					reason = "退还订金";
			} else if (type.equals("5")) {
				amount = paid;
				if (reason.isEmpty())
					reason = "全额退款";
			} else {
				throw new Refusal("退款金额不能为空");
			}
		}
		if (reason.isEmpty())
			throw new Refusal("请选择退款原因");
		if (amount <= 0)
			throw new Refusal("退款金额必须大于0");
		if (amount > paid + 0.001)
			throw new Refusal("退款金额不能超过买家已付金额" + yuan(paid));
		String remark = c.param("remark", "").trim();
		o.addProperty("orderStatus", REFUNDING);
		o.addProperty("totalRefundAmount", amount);
		o.addProperty("refundTimeStamp", System.currentTimeMillis());
		o.addProperty("refundReason", reason);
		o.addProperty("refundRemark", remark);
		c.store.table("payments", "id").insert(Json.obj("orderNo", Json.str(o, "orderNo"), "userId",
				Json.str(o, "applyUserId"), "payType", "refund", "amount", amount, "status", "REFUNDING",
				"createTime", System.currentTimeMillis()));
		changed(o, "买手申请退款" + yuan(amount) + "：" + reason + (remark.isEmpty() ? "" : "（" + remark + "）"));
		c.message = "退款申请已提交，款项将原路退回";
		return view(c, o);
	}

	/** The buyer closes an order nobody has paid for yet. */
	private Object close(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		seller(u, o, "关闭订单");
		when(o, "关闭", WAIT_CONFIRM, WAIT_PAY);
		o.addProperty("orderStatus", CLOSED);
		changed(o, "买手关闭了订单");
		c.message = "订单已关闭";
		return view(c, o);
	}

	/** The customer reminds the buyer to ship a paid order. */
	private Object remind(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		customer(u, o, "提醒发货");
		when(o, "提醒发货", WAIT_SEND);
		log(o, "optLogList", "买家提醒买手发货", 0);
		c.log("order " + Json.str(o, "orderNo") + ": buyer " + Json.str(o, "buyerUserId") + " reminded to ship");
		c.message = "已提醒买手发货";
		return view(c, o);
	}

	private Object toSend(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		seller(u, o, "发货");
		when(o, "发货", WAIT_SEND);
		o.addProperty("orderStatus", SENT);
		o.addProperty("shippingTimeStamp", System.currentTimeMillis());
		changed(o, "买手已发货");
		c.message = "已确认发货";
		return view(c, o);
	}

	private Object receipt(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		customer(u, o, "确认收货");
		when(o, "确认收货", SENT);
		o.addProperty("orderStatus", FINISHED);
		o.addProperty("confirmTimeStamp", System.currentTimeMillis());
		changed(o, "买家已确认收货");
		c.message = "已确认收货，交易完成";
		return view(c, o);
	}

	/** The customer complains about a finished order, once. */
	private Object complaint(Call c) {
		JsonObject u = c.user();
		JsonObject o = order(c);
		customer(u, o, "投诉");
		when(o, "投诉", FINISHED);
		if (Json.integer(o, "isComplained", 0) != 0)
			throw new Refusal("您已经投诉过该订单了");
		String content = c.need("content", "投诉内容");
		if (content.length() > 500)
			throw new Refusal("投诉内容不能超过500个字");
		c.store.table("complaints", "id").insert(Json.obj("kind", "order", "orderNo", Json.str(o, "orderNo"),
				"userId", Json.str(u, "userId"), "toUserId", Json.str(o, "buyerUserId"), "content", content,
				"createTime", System.currentTimeMillis()));
		o.addProperty("isComplained", 1);
		JsonObject seller = c.store.table("users").get(Json.str(o, "buyerUserId"));
		if (seller != null)
			seller.addProperty("complaintsCount", String.valueOf(Json.integer(seller, "complaintsCount", 0) + 1));
		changed(o, "买家投诉了该订单");
		c.message = "投诉已提交，我们会尽快处理";
		return new JsonObject();
	}

	/**
	 * The customer rates the buyer of a finished order (1 to 5 stars), once; the buyer's starPoint
	 * becomes the rounded mean of the ratings.
	 */
	private Object markScore(Call c) {
		JsonObject u = c.store.table("users").get(c.need("fromUserId", "评价人"));
		if (u == null)
			throw new Refusal(Refusal.LOGIN_OFF, "用户不存在，请重新登录");
		JsonObject o = order(c);
		customer(u, o, "评价");
		if (!c.need("toUserId", "评价对象").equals(Json.str(o, "buyerUserId")))
			throw new Refusal("评价对象与订单不符");
		when(o, "评价", FINISHED);
		if (Json.integer(o, "isMarkScored", 0) != 0)
			throw new Refusal("您已经评价过该订单了");
		int score = c.intParam("score", 0);
		if (score < 1 || score > 5)
			throw new Refusal("请选择1到5星的评分");
		String content = c.param("content", "").trim();
		if (content.length() > 200)
			throw new Refusal("评价内容不能超过200个字");
		String sellerId = Json.str(o, "buyerUserId");
		Table scores = c.store.table("scores", "id");
		scores.insert(Json.obj("orderNo", Json.str(o, "orderNo"), "fromUserId", Json.str(u, "userId"), "toUserId",
				sellerId, "score", score, "content", content, "createTime", System.currentTimeMillis()));
		o.addProperty("isMarkScored", 1);
		JsonObject seller = c.store.table("users").get(sellerId);
		if (seller != null) {
			List<JsonObject> all = scores.where("toUserId", sellerId);
			double sum = 0;
			for (JsonObject s : all)
				sum += Json.integer(s, "score", 0);
			seller.addProperty("starPoint", (int) Math.round(sum / all.size()));
		}
		changed(o, "买家评价了买手：" + score + "星");
		c.message = "评价成功";
		return new JsonObject();
	}

	// ---- lists and counts ----

	/** The caller's orders as customer (queryType 1) or as buyer (2), the latest first. */
	private static List<JsonObject> mine(Call c) {
		String me = Json.str(c.user(), "userId");
		String type = c.need("queryType", "查询类型");
		String key;
		if (type.equals("1"))
			key = "applyUserId";
		else if (type.equals("2"))
			key = "buyerUserId";
		else
			throw new Refusal("查询类型不正确");
		List<JsonObject> list = orders(c).where(key, me);
		list.sort(Comparator.comparingLong((JsonObject o) -> -Json.lng(o, "applyTimeStamp", 0)));
		return list;
	}

	private static int count(List<JsonObject> orders, int... statuses) {
		int n = 0;
		for (JsonObject o : orders)
			for (int s : statuses)
				if (status(o) == s)
					n++;
		return n;
	}

	private static List<JsonObject> only(List<JsonObject> orders, int... statuses) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : orders)
			if (count(List.of(o), statuses) > 0)
				out.add(o);
		return out;
	}

	/**
	 * The tab's page of orders (orderType -1 all, 0 wait pay, 1 wait send, 2 wait receive, 3
	 * finished) with the counts of every tab.
	 */
	private Object statList(Call c) {
		List<JsonObject> mine = mine(c);
		int type = c.intParam("orderType", -1);
		List<JsonObject> tab;
		if (type == -1)
			tab = mine;
		else if (type >= 0 && type < TABS.length)
			tab = only(mine, TABS[type]);
		else
			throw new Refusal("订单类型不正确");
		JsonArray list = new JsonArray();
		for (JsonObject o : c.page(tab, GoodsMethods.PAGE))
			list.add(view(c, o));
		JsonObject counts = Json.obj("noPaidCount", count(mine, TABS[0]), "noSendCount", count(mine, TABS[1]),
				"hasSentCount", count(mine, TABS[2]), "finishedCount", count(mine, TABS[3]), "refundCount",
				count(mine, REFUNDING, REFUNDED), "closedCount", count(mine, CLOSED));
		return Json.obj("orderCount", tab.size(), "orderList", list, "countMap", counts);
	}

	/** The number of the caller's orders in each status (OrdersModel, numbers as text). */
	private Object statInfo(Call c) {
		List<JsonObject> mine = mine(c);
		return Json.obj("userId", Json.str(c.user(), "userId"), "orderCount", String.valueOf(mine.size()),
				"noConfirmCount", String.valueOf(count(mine, WAIT_CONFIRM)), "partPaidCount",
				String.valueOf(count(mine, PART_PAID)), "noPaidCount", String.valueOf(count(mine, WAIT_PAY)),
				"noSendCount", String.valueOf(count(mine, WAIT_SEND)), "hasSentCount", String.valueOf(count(mine, SENT)),
				"finishedCount", String.valueOf(count(mine, FINISHED)), "noRefundCount",
				String.valueOf(count(mine, REFUNDING)), "hasRefundCount", String.valueOf(count(mine, REFUNDED)),
				"closedCount", String.valueOf(count(mine, CLOSED)));
	}

	/** A page of the caller's orders in one status (orderStatus, -1 = all). */
	private Object list(Call c) {
		List<JsonObject> mine = mine(c);
		int status = c.intParam("orderStatus", -1);
		if (status != -1) {
			if (!NAMES.containsKey(status))
				throw new Refusal("订单状态不正确");
			mine = only(mine, status);
		}
		JsonArray out = new JsonArray();
		for (JsonObject o : c.page(mine, GoodsMethods.PAGE))
			out.add(view(c, o));
		return out;
	}
}
