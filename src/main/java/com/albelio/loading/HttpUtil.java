/*
 * Sends every GET through one shared AsyncHttpClient and answers through the caller's handler;
 * getIpInfo asks the IP-info service about the caller's own address.
 */
package com.albelio.loading;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

public class HttpUtil {
	private static final String IP_INFO_URL = "http://ip.taobao.com/service/getIpInfo.php?ip=myip";
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		// Use the proxy that the system properties name, as Android names its own
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() > 0) {
			// With a host but no port property, the proxy port is 80; a non-numeric port throws
			// NumberFormatException before any request is sent.
			client.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		client.get(url, responseHandler);
	}

	public static void getIpInfo(IpInfoResponseHandler responseHandler) {
		get(IP_INFO_URL, responseHandler);
	}
}
