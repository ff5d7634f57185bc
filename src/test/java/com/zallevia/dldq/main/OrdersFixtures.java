package com.zallevia.dldq.main;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.backend.Table;

import java.util.function.BooleanSupplier;

/** Users, goods, orders and follows of their own for the order and list tests, so seeded data stays as it is. */
public abstract class OrdersFixtures extends AppTestBase {
	protected static final long DAY = 24 * 3600 * 1000L;
	private static long clock = 1735000000000L;

	/** waitFor with room for a slow first reply (classes loaded on a busy machine). */
	protected static void await(BooleanSupplier condition) {
		waitFor(condition, 90000);
	}

	protected static Table table(String name, String idKey) {
		return backend.store().table(name, idKey);
	}

	/** A new user (a copy of seeded user 7 with another id, phone and nickname). */
	protected static String newUser(String nick, int roleType) {
		JsonObject u = Json.copy(table("users", "userId").get("7"));
		u.remove("userId");
		table("users", "userId").insert(u);
		String id = Json.str(u, "userId");
		u.addProperty("nickName", nick);
		u.addProperty("roleType", roleType);
		u.addProperty("phone", "1390000" + id);
		u.addProperty("hxUId", "dldq" + id);
		return id;
	}

	protected static String newGoods(String owner, String description, long createTime) {
		return Json.str(table("goods", "goodsId").insert(Json.obj("userId", owner, "description", description,
				"goodsImages", "/img/goods_1.png,/img/goods_2.png", "price", "100", "isShowPrice", 1, "goodsTags",
				"日本代购", "createTime", createTime)), "goodsId");
	}

	/** An order of a new goods of the seller, applied for by the customer, in the status given. */
	protected static JsonObject newOrder(String seller, String customer, int status, double total, double bail,
			double paid) {
		String goods = newGoods(seller, "测试商品", clock);
		JsonObject o = Json.obj("goodsId", goods, "buyerUserId", seller, "applyUserId", customer, "orderNum", 1, "price",
				"100", "consignee", "收货人", "phone", "13900000000", "address", "上海市", "orderStatus", status,
				"totalAmount", total, "totalBailAmount", bail, "totalBalanceAmount", total - bail, "totalHasPaidAmount",
				paid, "applyTimeStamp", clock += 1000, "dataVN", 1);
		o.addProperty("orderNo", String.format("2099%010d", clock / 1000 % 10000000000L));
		return table("orders", "orderNo").insert(o);
	}

	protected static void follow(String userId, String followUserId) {
		table("follows", "id").insert(Json.obj("userId", userId, "followUserId", followUserId, "createTime", clock += 1000));
	}

	protected static int status(JsonObject order) {
		return Json.integer(order, "orderStatus", -9);
	}
}
