// Stand-in for the Umeng feedback SDK's Conversation: keeps the user's replies; sync hands the
// unsent ones to the listener as sent (no developer replies ever arrive).
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> newReplyList);

		void onSendUserReply(List<Reply> replyList);
	}

	private final List<Reply> replies = new ArrayList<Reply>();

	public void addUserReply(String content) {
		replies.add(new Reply(content));
	}

	/** All replies, oldest first (for readers outside the app, e.g. tests). */
	public List<Reply> getReplyList() {
		return new ArrayList<Reply>(replies);
	}

	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>();
		for (Reply reply : replies) {
			if (!reply.sent) {
				reply.sent = true;
				sent.add(reply);
			}
		}
		listener.onReceiveDevReply(new ArrayList<DevReply>());
		listener.onSendUserReply(sent);
	}
}
