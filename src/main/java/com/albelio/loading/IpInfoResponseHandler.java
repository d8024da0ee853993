/*
 * Turns the IP-info answer into exactly one of two callbacks: the city, or a failure for an HTTP
 * error, a nonzero code or text that is not that JSON.
 */
package com.albelio.loading;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.TextHttpResponseHandler;

/** Reads the IP-info service's answer {"code":0,"data":{"city":...}}: any other answer is a failure. */
public abstract class IpInfoResponseHandler extends TextHttpResponseHandler {
	public abstract void onGetIpInfoSuccessed(String city);

	public abstract void onGetIpInfoFailed();

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		try {
			JSONObject info = new JSONObject(responseString);
			// A missing or non-numeric code, or a missing data or city, throws JSONException,
			// caught below as a failure; for example, code 0 with city Hangzhou calls back with
			// Hangzhou.
			if (info.getInt("code") == 0) {
				onGetIpInfoSuccessed(info.getJSONObject("data").getString("city"));
			} else {
				onGetIpInfoFailed();
			}
		} catch (JSONException e) {
			onGetIpInfoFailed();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onGetIpInfoFailed();
	}
}
