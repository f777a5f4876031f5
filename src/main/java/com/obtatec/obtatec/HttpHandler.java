/*
 * Sends requests to the mobile backend through a single shared static AsyncHttpClient, turning
 * relative paths into absolute URLs under BASE_URL, which the obtatec.server system property can
 * redirect. The WithToken variants set auth_token, device_id and User-Agent headers before each
 * call. The headers go on the shared client itself rather than on one request, so they remain set
 * for later calls, including the plain post and put variants.
 */
package com.obtatec.obtatec;

import android.content.Context;

import com.activeandroid.query.Select;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obtatec.obtatec.models.Settings;

import org.apache.http.HttpEntity;

public class HttpHandler {
	private static final String BASE_URL = "https://app.example/mobile/";

	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Built once when the class loads, so the version values are read a single time from
	 * TabsMainActivity.
	 */
	private static String user_agent = "Obtatec for Android" + " versionName: " + TabsMainActivity.getVersionName() + " versionCode: " + TabsMainActivity.getVersionCode();
	
	public static void getWithToken(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// The token is looked up again on every call, so a token saved after login takes effect on
		// the next request.
		client.addHeader("auth_token", getToken());
		client.addHeader("device_id", getDeviceId());
		client.addHeader("User-Agent", user_agent);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void postWithToken(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.addHeader("auth_token", getToken());
		client.addHeader("device_id", getDeviceId());
		client.addHeader("User-Agent", user_agent);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void postWithToken(Context context, String url,
			HttpEntity params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		client.addHeader("auth_token", getToken());
		client.addHeader("device_id", getDeviceId());
		client.addHeader("User-Agent", user_agent);
		client.post(context, getAbsoluteUrl(url), params, contentType,
				responseHandler);
	}

	public static void putWithToken(Context context, String url,
			HttpEntity params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		client.addHeader("auth_token", getToken());
		client.addHeader("device_id", getDeviceId());
		client.addHeader("User-Agent", user_agent);
		client.put(context, getAbsoluteUrl(url), params, contentType,
				responseHandler);
	}

	public static void deleteWithToken(Context context, String url,
			AsyncHttpResponseHandler responseHandler) {
		client.addHeader("auth_token", getToken());
		client.addHeader("device_id", getDeviceId());
		client.addHeader("User-Agent", user_agent);
		client.delete(context, getAbsoluteUrl(url), responseHandler);
	}

	/*********************************************** NO AUTHENTICATION TOKEN **************************************************************/

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(Context context, String url, HttpEntity params,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		client.post(context, getAbsoluteUrl(url), params, contentType,
				responseHandler);
	}	
	
	public static void put(Context context, String url, HttpEntity params,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		client.put(context, getAbsoluteUrl(url), params, contentType,
				responseHandler);
	}

	// TOOLS FUNCTIONS
	private static String getAbsoluteUrl(String relativeUrl) {
		return serverUrl(BASE_URL + relativeUrl);
	}

	/**
	 * The system property obtatec.server (e.g. http://127.0.0.1:41234) takes the place of the
	 * scheme and host of url; unset, url stays as it is.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("obtatec.server");
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	private static String getToken() {
		Settings s = new Select().from(Settings.class)
				.where("name = ?", "AUTHENTICATION_TOKEN").executeSingle();

		String res = null;

		// With no AUTHENTICATION_TOKEN row, executeSingle yields null, and the
		// NullPointerException from reading value is caught, so the method returns null.
		try {
			res = s.value;
		} catch (NullPointerException e) {

		}

		return res;
	}
	
	private static String getDeviceId() {
		return Settings.getDeviceId();
	}
}
