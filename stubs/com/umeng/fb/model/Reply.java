// Stand-in for the Umeng feedback SDK's Reply: one message of a conversation and whether it was sent.
package com.umeng.fb.model;

public class Reply {
	public final String content;
	public boolean sent = false;

	public Reply(String content) {
		this.content = content;
	}
}
