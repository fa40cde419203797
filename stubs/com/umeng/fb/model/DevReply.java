// Stand-in for the Umeng feedback SDK's DevReply: a reply from the developer (none come here).
package com.umeng.fb.model;

public class DevReply extends Reply {
	public DevReply(String content) {
		super(content);
	}
}
