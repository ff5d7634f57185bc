// Stand-in for the Easemob chat SDK's EMChatManager (com.easemob.chat.EMChatManager), the client of
// Easemob's chat server. No chat server can be reached: this one keeps the accounts' conversations
// in memory, in this process. A message sent to another account lands in that account's
// conversation as a received message, and the accounts one has talked with are one's contacts.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	/** Login with an empty user name or password. */
	public static final int ERROR_INVALID_ACCOUNT = 1;
	/** A message sent while no account is logged in. */
	public static final int ERROR_NOT_LOGGED_IN = 2;

	private static EMChatManager instance;

	private String currentUser;

	/** Account -> peer -> conversation, in the order the conversations began. */
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();

	public static synchronized EMChatManager getInstance() {
		if (instance == null) {
			instance = new EMChatManager();
		}
		return instance;
	}

	/** Logs in off the caller's thread; any non-empty user and password are accepted. */
	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (username == null || username.length() == 0 || password == null || password.length() == 0) {
					callback.onError(ERROR_INVALID_ACCOUNT, "invalid user or password");
					return;
				}
				synchronized (EMChatManager.this) {
					currentUser = username;
				}
				callback.onSuccess();
			}
		}).start();
	}

	/** The logged-in account, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** The accounts the logged-in account has a conversation with. */
	public synchronized List<String> getContactUserNames() {
		if (currentUser == null) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(conversationsOf(currentUser).keySet());
	}

	/** The logged-in account's conversation with username (empty if none yet). */
	public synchronized EMConversation getConversation(String username) {
		if (currentUser == null) {
			return new EMConversation(username);
		}
		return conversation(currentUser, username);
	}

	/** Sends a message of the logged-in account; the callback runs on the caller's thread. */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		synchronized (this) {
			if (currentUser == null || !currentUser.equals(message.getFrom())) {
				message = null;
			} else {
				conversation(message.getFrom(), message.getTo()).addMessage(message);
				conversation(message.getTo(), message.getFrom()).addMessage(message.received());
			}
		}
		if (message == null) {
			callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
		} else {
			callback.onSuccess();
		}
	}

	private Map<String, EMConversation> conversationsOf(String user) {
		Map<String, EMConversation> map = conversations.get(user);
		if (map == null) {
			map = new LinkedHashMap<String, EMConversation>();
			conversations.put(user, map);
		}
		return map;
	}

	private EMConversation conversation(String user, String peer) {
		Map<String, EMConversation> map = conversationsOf(user);
		EMConversation conversation = map.get(peer);
		if (conversation == null) {
			conversation = new EMConversation(peer);
			map.put(peer, conversation);
		}
		return conversation;
	}
}
