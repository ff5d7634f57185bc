// Stand-in for the app's server (backend): people — follow and unfollow, fans and follow lists (mine
// and another user's), the image-download grants given to fans, buyers by channel, and the user
// search.
package com.zallevia.dldq.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SocialMethods implements MethodGroup {
	/** Buyers shown under each channel in buyer.classify.list. */
	private static final int BUYERS_PER_CHANNEL = 3;

	@Override
	public void register(Backend b) {
		b.on("user.follow.add", this::follow);
		b.on("user.follow.cancel", this::unfollow);
		b.on("user.fans.list", c -> fans(c, c.user(), true));
		b.on("user.follow.list", c -> followed(c, c.user()));
		b.on("otherUser.fans.list", c -> fans(c, other(c), false));
		b.on("otherUser.follow.list", c -> followed(c, other(c)));
		b.on("imgdownload.grant.add", this::grantAdd);
		b.on("imgdownload.grant.cancel", this::grantCancel);
		b.on("buyer.classify.list", this::classify);
		b.on("channel.buyer.list", this::channelBuyers);
		b.on("search.user.list", this::search);
	}

	// ---- lookups ----

	private static Table follows(Call c) {
		return c.store.table("follows", "id");
	}

	private static Table grants(Call c) {
		return c.store.table("imgGrants", "id");
	}

	/** The follows row "userId follows followUserId", or null. */
	private static JsonObject follow(Call c, String userId, String followUserId) {
		for (JsonObject f : follows(c).where("userId", userId))
			if (followUserId.equals(Json.str(f, "followUserId")))
				return f;
		return null;
	}

	private static JsonObject grant(Call c, String userId, String fansUserId) {
		for (JsonObject g : grants(c).where("userId", userId))
			if (fansUserId.equals(Json.str(g, "fansUserId")))
				return g;
		return null;
	}

	private static JsonObject other(Call c) {
		c.user();
		JsonObject u = c.store.table("users").get(c.need("otherUserId", "用户ID"));
		if (u == null)
			throw new Refusal("该用户不存在");
		return u;
	}

	/** A follows/fans list row (FollowFans) as the caller sees it. */
	private static JsonObject row(Call c, JsonObject u, boolean withGrant) {
		String me = Json.str(c.user(), "userId"), id = Json.str(u, "userId");
		JsonObject o = Json.obj("userId", id, "avatar", c.url(Json.str(u, "avatar")), "nickName",
				Json.str(u, "nickName"), "roleType", Json.integer(u, "roleType", 1), "followStatus",
				follow(c, me, id) != null ? 1 : 0);
		if (withGrant)
			o.addProperty("isImgDLAllowed", grant(c, me, id) != null ? 1 : 0);
		return o;
	}

	private static final Comparator<JsonObject> NEWEST = Comparator
			.comparingLong((JsonObject f) -> Json.lng(f, "createTime", 0)).reversed();

	// ---- methods ----

	private Object follow(Call c) {
		String me = Json.str(c.user(), "userId");
		String id = c.need("followUserId", "关注对象");
		if (c.store.table("users").get(id) == null)
			throw new Refusal("该用户不存在");
		if (id.equals(me))
			throw new Refusal("不能关注自己");
		if (follow(c, me, id) != null)
			throw new Refusal("已经关注过TA了");
		follows(c).insert(Json.obj("userId", me, "followUserId", id, "createTime", System.currentTimeMillis()));
		c.message = "关注成功";
		return new JsonObject();
	}

	/** Unfollowing also ends the image-download grant the other user gave the caller as a fan. */
	private Object unfollow(Call c) {
		String me = Json.str(c.user(), "userId");
		String id = c.need("followUserId", "关注对象");
		JsonObject f = follow(c, me, id);
		if (f == null)
			throw new Refusal("还没有关注TA");
		follows(c).delete(Json.str(f, "id"));
		JsonObject g = grant(c, id, me);
		if (g != null)
			grants(c).delete(Json.str(g, "id"));
		c.message = "已取消关注";
		return new JsonObject();
	}

	/** The user's fans, latest first; mine carry the image-download grant. */
	private Object fans(Call c, JsonObject user, boolean mine) {
		List<JsonObject> list = follows(c).where("followUserId", Json.str(user, "userId"));
		list.sort(NEWEST);
		JsonArray out = new JsonArray();
		Table users = c.store.table("users");
		for (JsonObject f : c.page(list, GoodsMethods.PAGE)) {
			JsonObject u = users.get(Json.str(f, "userId"));
			if (u != null)
				out.add(row(c, u, mine));
		}
		return out;
	}

	/** The users this user follows, latest first. */
	private Object followed(Call c, JsonObject user) {
		List<JsonObject> list = follows(c).where("userId", Json.str(user, "userId"));
		list.sort(NEWEST);
		JsonArray out = new JsonArray();
		Table users = c.store.table("users");
		for (JsonObject f : c.page(list, GoodsMethods.PAGE)) {
			JsonObject u = users.get(Json.str(f, "followUserId"));
			if (u != null)
				out.add(row(c, u, false));
		}
		return out;
	}

	/** The caller lets one of its fans download its goods' pictures. */
	private Object grantAdd(Call c) {
		String me = Json.str(c.user(), "userId");
		String fan = c.need("fansUserId", "粉丝ID");
		if (c.store.table("users").get(fan) == null)
			throw new Refusal("该用户不存在");
		if (follow(c, fan, me) == null)
			throw new Refusal("TA还不是您的粉丝");
		if (grant(c, me, fan) != null)
			throw new Refusal("已经允许TA下载图片了");
		grants(c).insert(Json.obj("userId", me, "fansUserId", fan, "createTime", System.currentTimeMillis()));
		c.message = "已允许TA一键下载图片";
		return new JsonObject();
	}

	private Object grantCancel(Call c) {
		String me = Json.str(c.user(), "userId");
		JsonObject g = grant(c, me, c.need("fansUserId", "粉丝ID"));
		if (g == null)
			throw new Refusal("TA还没有下载图片的权限");
		grants(c).delete(Json.str(g, "id"));
		c.message = "已取消TA下载图片的权限";
		return new JsonObject();
	}

	/** The buyers (roleType 2 and 3) of a channel: certified first, then by stars and fans. */
	private static List<JsonObject> buyers(Call c, String channelId) {
		List<JsonObject> list = c.store.table("users").where(
				u -> channelId.equals(Json.str(u, "channelId")) && Json.integer(u, "roleType", 1) != 1);
		Table follows = follows(c);
		list.sort(Comparator.comparingInt((JsonObject u) -> -Json.integer(u, "roleType", 1))
				.thenComparingInt(u -> -Json.integer(u, "starPoint", 0))
				.thenComparingInt(u -> -follows.where("followUserId", Json.str(u, "userId")).size())
				.thenComparingLong(u -> Json.lng(u, "userId", 0)));
		return list;
	}

	/** The channels that have buyers, page by page, each with its first three buyers. */
	private Object classify(Call c) {
		c.user();
		List<JsonObject> channels = c.store.table("channels")
				.where(ch -> !buyers(c, Json.str(ch, "channelId")).isEmpty());
		JsonArray out = new JsonArray();
		for (JsonObject ch : c.page(channels, GoodsMethods.PAGE)) {
			List<JsonObject> buyers = buyers(c, Json.str(ch, "channelId"));
			JsonArray users = new JsonArray();
			for (JsonObject u : buyers.subList(0, Math.min(BUYERS_PER_CHANNEL, buyers.size())))
				users.add(UserMethods.view(c, u));
			out.add(Json.obj("channelId", Json.str(ch, "channelId"), "channelName", Json.str(ch, "channelName"),
					"userList", users));
		}
		return out;
	}

	private Object channelBuyers(Call c) {
		c.user();
		JsonObject ch = c.store.table("channels").get(c.need("channelId", "频道ID"));
		if (ch == null)
			throw new Refusal("该频道不存在");
		JsonArray out = new JsonArray();
		for (JsonObject u : c.page(buyers(c, Json.str(ch, "channelId")), GoodsMethods.PAGE))
			out.add(UserMethods.view(c, u));
		return out;
	}

	/** Other users whose nickname holds the keyword, at most GoodsMethods.SEARCH_MAX. */
	private Object search(Call c) {
		String me = Json.str(c.user(), "userId");
		String key = c.need("keyword", "搜索内容").toLowerCase(Locale.ROOT);
		List<JsonObject> found = c.store.table("users").where(u -> {
			String n = Json.str(u, "nickName");
			return !me.equals(Json.str(u, "userId")) && n != null && n.toLowerCase(Locale.ROOT).contains(key);
		});
		JsonArray out = new JsonArray();
		for (JsonObject u : found.subList(0, Math.min(found.size(), GoodsMethods.searchSize(c))))
			out.add(UserMethods.view(c, u));
		return out;
	}
}
