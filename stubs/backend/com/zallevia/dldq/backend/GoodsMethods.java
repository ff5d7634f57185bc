// Stand-in for the app's server (backend): goods — the stroll feed, goods detail with its comments,
// comments and replies, likes (the wish list), delete, report, a user's page of goods, my releases,
// and the goods search.
package com.zallevia.dldq.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GoodsMethods implements MethodGroup {
	/** Page size of the feeds and lists when the app sends none. */
	static final int PAGE = 10;
	/** The search answers at most this many. */
	static final int SEARCH_MAX = 40;
	/** Order statuses in which an order still runs (待确认, 待付款, 尾款待支付, 待发货, 已发货, 退款中). */
	static final int[] OPEN_ORDER = { -2, 0, 1, 2, 3, 7 };

	@Override
	public void register(Backend b) {
		b.on("goods.list", this::list);
		b.on("goods.detail", this::detail);
		b.on("goods.comments.add", this::addComment);
		b.on("user.collect.add", this::collectAdd);
		b.on("user.collect.del", this::collectDel);
		b.on("user.collect.list", this::collectList);
		b.on("goods.del", this::delete);
		b.on("goods.complaint", this::complaint);
		b.on("goods.userInfo", this::userInfo);
		b.on("goods.mine.releases", this::mine);
		b.on("search.goods.list", this::search);
	}

	// ---- goods JSON ----

	/** The stored image paths of the goods ("/img/a.png,/img/b.png"), blanks left out. */
	static List<String> images(JsonObject goods) {
		List<String> out = new ArrayList<>();
		String all = Json.str(goods, "goodsImages");
		if (all != null)
			for (String p : all.split(","))
				if (!p.trim().isEmpty())
					out.add(p.trim());
		return out;
	}

	static String firstImage(Call c, JsonObject goods) {
		List<String> imgs = images(goods);
		return imgs.isEmpty() ? "" : c.url(imgs.get(0));
	}

	/** A goods as the feed and the detail show it (Product), seen by the caller. */
	static JsonObject product(Call c, JsonObject goods) {
		List<String> imgs = images(goods);
		List<String> urls = new ArrayList<>();
		for (String p : imgs)
			urls.add(c.url(p));
		String id = Json.str(goods, "goodsId");
		JsonObject o = new JsonObject();
		o.addProperty("goodsId", id);
		o.addProperty("description", Json.str(goods, "description"));
		o.addProperty("price", Json.str(goods, "price"));
		o.addProperty("isShowPrice", Json.integer(goods, "isShowPrice", 1));
		o.addProperty("goodsImages", String.join(",", urls));
		o.addProperty("goodsImagesCount", urls.size());
		o.addProperty("firstImageUrl", urls.isEmpty() ? "" : urls.get(0));
		o.addProperty("createTime", Json.lng(goods, "createTime", 0));
		o.addProperty("position", Json.str(goods, "position"));
		o.addProperty("goodsTags", Json.str(goods, "goodsTags"));
		o.addProperty("isSysRecommend", Json.integer(goods, "isSysRecommend", 0));
		o.addProperty("isMyLike", liked(c, c.param("userId"), id) != null ? 1 : 0);
		JsonObject owner = c.store.table("users").get(Json.str(goods, "userId"));
		if (owner != null)
			o.add("userInfo", UserMethods.view(c, owner));
		return o;
	}

	/** A goods in a user's page of goods (ProductItem). */
	static JsonObject item(Call c, JsonObject goods) {
		return Json.obj("goodsId", Json.str(goods, "goodsId"), "goodsImagesCount", images(goods).size(),
				"firstImageUrl", firstImage(c, goods), "description", Json.str(goods, "description"),
				"createTime", Json.lng(goods, "createTime", 0));
	}

	private static JsonObject comment(Call c, JsonObject row) {
		Table users = c.store.table("users");
		JsonObject from = users.get(Json.str(row, "fromUserId"));
		JsonObject to = users.get(Json.str(row, "toUserId"));
		JsonObject o = Json.obj("commentId", Json.str(row, "commentId"), "fromUserId", Json.str(row, "fromUserId"),
				"toUserId", Json.str(row, "toUserId"), "content", Json.str(row, "content"),
				"createTime", Json.lng(row, "createTime", 0), "status", Json.integer(row, "status", 1));
		if (from != null) {
			o.addProperty("fromUserNickName", Json.str(from, "nickName"));
			o.addProperty("fromUserAvatar", c.url(Json.str(from, "avatar")));
			o.addProperty("fromUserRoleType", Json.integer(from, "roleType", 1));
		}
		if (to != null)
			o.addProperty("toUserNickName", Json.str(to, "nickName"));
		return o;
	}

	// ---- lookups ----

	static JsonObject goods(Call c, String id) {
		JsonObject g = c.store.table("goods").get(id);
		if (g == null)
			throw new Refusal("商品不存在或已被删除");
		return g;
	}

	private static JsonObject liked(Call c, String userId, String goodsId) {
		if (userId == null)
			return null;
		for (JsonObject l : c.store.table("likes", "id").where("goodsId", goodsId))
			if (userId.equals(Json.str(l, "userId")))
				return l;
		return null;
	}

	/** Newest first. */
	static final Comparator<JsonObject> NEWEST = Comparator
			.comparingLong((JsonObject g) -> Json.lng(g, "createTime", 0)).reversed();

	static List<JsonObject> goodsOf(Call c, String userId) {
		List<JsonObject> list = c.store.table("goods").where("userId", userId);
		list.sort(NEWEST);
		return list;
	}

	// ---- methods ----

	/** The stroll feed: every goods, newest first, page by page. */
	private Object list(Call c) {
		c.user();
		List<JsonObject> all = c.store.table("goods").all();
		all.sort(NEWEST);
		JsonArray out = new JsonArray();
		for (JsonObject g : c.page(all, PAGE))
			out.add(product(c, g));
		return out;
	}

	/** The goods with the page "currentPage" of its comments, newest first. */
	private Object detail(Call c) {
		c.user();
		JsonObject g = goods(c, c.need("goodsId", "商品ID"));
		JsonObject o = product(c, g);
		List<JsonObject> comments = c.store.table("comments").where("goodsId", Json.str(g, "goodsId"));
		comments.sort(NEWEST);
		JsonArray list = new JsonArray();
		for (JsonObject row : c.page(comments, PAGE))
			list.add(comment(c, row));
		o.add("commentsList", list);
		return o;
	}

	/**
	 * status 1: a comment to the goods' owner; status 2: a reply to someone who commented on this
	 * goods.
	 */
	private Object addComment(Call c) {
		Table users = c.store.table("users");
		JsonObject from = users.get(c.need("fromUserId", "评论人"));
		if (from == null)
			throw new Refusal(Refusal.LOGIN_OFF, "用户不存在，请重新登录");
		JsonObject g = goods(c, c.need("goodsId", "商品ID"));
		String goodsId = Json.str(g, "goodsId");
		String toId = c.need("toUserId", "评论对象");
		if (users.get(toId) == null)
			throw new Refusal("评论对象不存在");
		int status = c.intParam("status", 1);
		String content = c.need("content", "评论内容");
		if (content.length() > 200)
			throw new Refusal("评论不能超过200个字");
		String fromId = Json.str(from, "userId");
		if (status == 1) {
			if (!toId.equals(Json.str(g, "userId")))
				throw new Refusal("评论对象应为商品发布者");
		} else if (status == 2) {
			if (toId.equals(fromId))
				throw new Refusal("不能回复自己");
			boolean commented = !c.store.table("comments")
					.where(r -> goodsId.equals(Json.str(r, "goodsId")) && toId.equals(Json.str(r, "fromUserId")))
					.isEmpty();
			if (!commented)
				throw new Refusal("TA没有评论过这件商品，无法回复");
		} else {
			throw new Refusal("评论类型不正确");
		}
		JsonObject row = c.store.table("comments").insert(Json.obj("goodsId", goodsId, "fromUserId", fromId,
				"toUserId", toId, "status", status, "content", content, "createTime", System.currentTimeMillis()));
		c.message = status == 1 ? "评论成功" : "回复成功";
		return comment(c, row);
	}

	private Object collectAdd(Call c) {
		JsonObject u = c.user();
		JsonObject g = goods(c, c.need("goodsId", "商品ID"));
		String userId = Json.str(u, "userId"), goodsId = Json.str(g, "goodsId");
		if (userId.equals(Json.str(g, "userId")))
			throw new Refusal("不能收藏自己发布的商品");
		if (liked(c, userId, goodsId) != null)
			throw new Refusal("已经在心愿单里了");
		c.store.table("likes", "id")
				.insert(Json.obj("userId", userId, "goodsId", goodsId, "createTime", System.currentTimeMillis()));
		c.message = "已加入心愿单";
		return new JsonObject();
	}

	private Object collectDel(Call c) {
		JsonObject u = c.user();
		String goodsId = c.need("goodsId", "商品ID");
		JsonObject like = liked(c, Json.str(u, "userId"), goodsId);
		if (like == null)
			throw new Refusal("心愿单里没有这件商品");
		c.store.table("likes", "id").delete(Json.str(like, "id"));
		c.message = "已移出心愿单";
		return new JsonObject();
	}

	/** The caller's wish list (Wishes), latest liked first. */
	private Object collectList(Call c) {
		JsonObject u = c.user();
		List<JsonObject> likes = c.store.table("likes", "id").where("userId", Json.str(u, "userId"));
		likes.sort(NEWEST);
		List<JsonObject> goods = new ArrayList<>();
		for (JsonObject l : likes) {
			JsonObject g = c.store.table("goods").get(Json.str(l, "goodsId"));
			if (g != null)
				goods.add(g);
		}
		JsonArray out = new JsonArray();
		for (JsonObject g : c.page(goods, PAGE)) {
			String price = Json.integer(g, "isShowPrice", 1) == 0 ? "0" : Json.str(g, "price");
			out.add(Json.obj("goodsId", Json.str(g, "goodsId"), "goodsImagesCount", images(g).size(),
					"firstImageUrl", firstImage(c, g), "description", Json.str(g, "description"), "price", price));
		}
		return out;
	}

	/** The owner deletes a goods that no running order needs; its comments and likes go with it. */
	private Object delete(Call c) {
		JsonObject u = c.user();
		JsonObject g = goods(c, c.need("goodsId", "商品ID"));
		String goodsId = Json.str(g, "goodsId");
		if (!Json.str(u, "userId").equals(Json.str(g, "userId")))
			throw new Refusal("只能删除自己发布的商品");
		for (JsonObject o : c.store.table("orders").where("goodsId", goodsId))
			for (int s : OPEN_ORDER)
				if (Json.integer(o, "orderStatus", 0) == s)
					throw new Refusal("该商品还有未完成的订单，不能删除");
		c.store.table("goods").delete(goodsId);
		Table comments = c.store.table("comments");
		for (JsonObject row : comments.where("goodsId", goodsId))
			comments.delete(Json.str(row, "commentId"));
		Table likes = c.store.table("likes", "id");
		for (JsonObject row : likes.where("goodsId", goodsId))
			likes.delete(Json.str(row, "id"));
		c.message = "删除成功";
		return new JsonObject();
	}

	/** Reports someone else's goods, once per user. */
	private Object complaint(Call c) {
		JsonObject u = c.user();
		JsonObject g = goods(c, c.need("goodsId", "商品ID"));
		String userId = Json.str(u, "userId"), goodsId = Json.str(g, "goodsId");
		if (userId.equals(Json.str(g, "userId")))
			throw new Refusal("不能举报自己发布的商品");
		Table complaints = c.store.table("complaints", "id");
		boolean done = !complaints.where(r -> "goods".equals(Json.str(r, "kind"))
				&& goodsId.equals(Json.str(r, "goodsId")) && userId.equals(Json.str(r, "userId"))).isEmpty();
		if (done)
			throw new Refusal("您已经举报过这件商品了");
		complaints.insert(Json.obj("kind", "goods", "goodsId", goodsId, "userId", userId, "toUserId",
				Json.str(g, "userId"), "createTime", System.currentTimeMillis()));
		c.message = "举报成功，我们会尽快处理";
		return new JsonObject();
	}

	/** A user's header (Release) with the page "currentPage" of the user's goods, newest first. */
	static JsonObject release(Call c, JsonObject user) {
		JsonObject o = UserMethods.view(c, user);
		JsonArray list = new JsonArray();
		for (JsonObject g : c.page(goodsOf(c, Json.str(user, "userId")), PAGE))
			list.add(item(c, g));
		o.add("userGoodsList", list);
		return o;
	}

	private Object userInfo(Call c) {
		c.user();
		JsonObject other = c.store.table("users").get(c.need("createUserId", "用户ID"));
		if (other == null)
			throw new Refusal("该用户不存在");
		return release(c, other);
	}

	/** The caller's own goods, newest first (the list groups them by day). */
	private Object mine(Call c) {
		return release(c, c.user());
	}

	/** Goods whose description holds the keyword, newest first, at most SEARCH_MAX. */
	private Object search(Call c) {
		c.user();
		String key = c.need("keyword", "搜索内容").toLowerCase(Locale.ROOT);
		List<JsonObject> found = c.store.table("goods").where(g -> {
			String d = Json.str(g, "description");
			return d != null && d.toLowerCase(Locale.ROOT).contains(key);
		});
		found.sort(NEWEST);
		JsonArray out = new JsonArray();
		for (JsonObject g : found.subList(0, Math.min(found.size(), searchSize(c))))
			out.add(product(c, g));
		return out;
	}

	static int searchSize(Call c) {
		return Math.max(1, Math.min(SEARCH_MAX, c.intParam("pageSize", SEARCH_MAX)));
	}
}
