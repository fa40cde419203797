package com.bravenix.otzhe.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the category table in CategoryUtils; a missing key throws, so one bad entry fails
 * the whole table.
 */
public class Category {
	private JSONObject json;
	private String cid;
	private String name;
	private String parentId;
	private String type;
	private boolean parent;

	public Category(JSONObject json) throws JSONException {
		this.json = json;
		// getString also takes numbers and gives their text.
		cid = json.getString("category_id");
		name = json.getString("category_name");
		parentId = json.getString("parent_id");
		type = json.getString("type");
		// Takes true/false or the strings "true"/"false"; anything else throws.
		parent = json.getBoolean("isParent");
	}

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	/**
	 * "channel" or "cat".
	 */
	public String getType() {
		return type;
	}

	public boolean isParent() {
		return parent;
	}

	@Override
	public String toString() {
		// Gives the whole source entry, including keys not read here.
		return json.toString();
	}
}
