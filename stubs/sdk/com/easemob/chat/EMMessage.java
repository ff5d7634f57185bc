// Stand-in for the Easemob chat SDK's EMMessage (com.easemob.chat.EMMessage): one text message,
// with its sender, receiver, time and whether this account sent or received it.
package com.easemob.chat;

public class EMMessage {

	public enum Direct {
		SEND, RECEIVE
	}

	private final Direct direct;
	private final String from;
	private final String to;
	private final String text;
	private final long msgTime;

	private EMMessage(Direct direct, String from, String to, String text, long msgTime) {
		this.direct = direct;
		this.from = from;
		this.to = to;
		this.text = text;
		this.msgTime = msgTime;
	}

	/** A text message from the logged-in account to username, to be given to sendMessage. */
	public static EMMessage createTxtSendMessage(String content, String username) {
		return new EMMessage(Direct.SEND, EMChatManager.getInstance().getCurrentUser(), username, content,
				System.currentTimeMillis());
	}

	/** The receiver's copy of this message. */
	EMMessage received() {
		return new EMMessage(Direct.RECEIVE, from, to, text, msgTime);
	}

	public Direct getDirect() {
		return direct;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getText() {
		return text;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
