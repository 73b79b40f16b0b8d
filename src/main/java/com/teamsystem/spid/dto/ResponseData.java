package com.teamsystem.spid.dto;

import java.util.Map;

/**
 * What the browser manager gives back: the URL to post and its fields.
 */
public class ResponseData {

	private String postUrl;
	private Map<String, String> keyvalue;

	public ResponseData(String postUrl, Map<String, String> keyvalue) {
		this.postUrl = postUrl;
		// The map is stored as given, not copied, so later changes to it show here.
		this.keyvalue = keyvalue;
	}

	public String getPostUrl() {
		return postUrl;
	}

	public Map<String, String> getKeyvalue() {
		return keyvalue;
	}
}
